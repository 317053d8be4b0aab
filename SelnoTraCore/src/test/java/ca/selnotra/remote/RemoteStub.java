package ca.selnotra.remote;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/** Starts stubs/RemoteStubs.java (repository, secrets and Base stand-in) on a free 127.0.0.1 port for a test. */
class RemoteStub implements AutoCloseable {
    final Process P;
    final int port;
    final String url;
    final StringBuffer Seen = new StringBuffer();   // what the stand-in printed: requests, handshakes

    RemoteStub(Path folder) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        P = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(),
                new File("../stubs/RemoteStubs.java").getAbsolutePath(), "0", folder.toString())
                .redirectErrorStream(true).start();
        BufferedReader R = new BufferedReader(new InputStreamReader(P.getInputStream()));
        String L = R.readLine();
        if (L == null || !L.startsWith("PORT ")) throw new IllegalStateException("stand-in did not start: " + L);
        port = Integer.parseInt(L.substring(5).trim());
        url = "http://127.0.0.1:" + port;
        Thread T = new Thread(() -> { try { String l; while ((l = R.readLine()) != null) Seen.append(l).append('\n'); } catch (Exception e) {} });
        T.setDaemon(true);
        T.start();
    }

    /** a 127.0.0.1 port with nothing listening: below the ephemeral range, so no other test's server takes it meanwhile */
    static final int DEAD = 1;

    /** a free port for a server the program under test opens */
    static int freePort() throws Exception {
        try (ServerSocket S = new ServerSocket(0)) { return S.getLocalPort(); }
    }

    /** core config (Environment members as JSON text) with all paths in a temp folder */
    static String core(String env, Path tmp) {
        return "{ \"SelnoTraCore\": { \"Environment\": { " + env + " }, \"Paths\": { \"Group\": \"[User]\", \"User\": \"[User]\""
            + ", \"Data\": \"" + tmp.resolve("data") + "\", \"Log\": \"" + tmp.resolve("log") + "\", \"Temp\": \"" + tmp.resolve("temp")
            + "\", \"Inst\": \"" + tmp.resolve("inst") + "\" } } }";
    }

    static void write(Path p, String text) throws Exception {
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    public void close() { P.destroy(); }
}
