package ca.selnotra.boot;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/** Core folder and HTTP helpers shared by the boot tests (each boot test class runs in its own JVM). */
public class BootFixture {

    /** A core folder whose SelnoTraCore.json keeps everything under dir: its own paths, Repo on a closed loopback port. */
    public static Path core(Path dir, boolean strict) throws Exception {
        Path core = Files.createDirectories(dir.resolve("core"));
        String d = dir.toAbsolutePath().toString();
        Files.writeString(core.resolve("SelnoTraCore.json"), "{ \"CoreDef\": {\n"
                + " \"Environment\": { \"Strict\": " + strict + ", \"TrustLevel\": 10, \"Env_ID\": \"Standalone\", \"Repo\": \"http://127.0.0.1:" + freePort() + "\" },\n"
                + " \"Paths\": { \"Data\": \"" + d + "/data/[AppID]\", \"Log\": \"" + d + "/log/[AppID]\", \"Temp\": \"" + d + "/temp/[AppID]\", \"Inst\": \"" + d + "/inst/[AppID]\" } } }");
        return core;
    }

    public static int freePort() throws Exception {
        try (ServerSocket S = new ServerSocket(0)) { return S.getLocalPort(); }
    }

    /** {status, content type, body} */
    public static String[] get(String url) throws Exception {
        HttpURLConnection C = (HttpURLConnection) new URL(url).openConnection();
        C.setConnectTimeout(5000);
        C.setReadTimeout(60000);
        int code = C.getResponseCode();
        String body = new String((code < 400 ? C.getInputStream() : C.getErrorStream()).readAllBytes());
        return new String[] { "" + code, C.getContentType(), body };
    }

    /** Runs SelnoTraCore in a new JVM in folder dir; {exit code, output} */
    public static String[] run(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "ca.selnotra.SelnoTraCore";
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process P = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(P.getInputStream().readAllBytes());
        P.waitFor();
        return new String[] { "" + P.exitValue(), out };
    }
}
