package ca.selnotra.remote;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.*;

/** A CheckUpdate item pointed at the repository stand-in; /PJStatus/UpdateInfo lists the newer version and
 *  ?doit replaces the running jar and ends the JVM. Runs SelnoTraCore in its own process (the update exits it). */
class UpdateTest {

    /**
     * The manifest's Main-Class and the single empty entry named by marker make the old and new
     * jars differ in bytes, so the final byte comparison shows which one sits at the running path.
     */
    static void jar(Path p, String marker) throws Exception {
        Manifest M = new Manifest();
        M.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        M.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "ca.selnotra.SelnoTraCore");
        Files.createDirectories(p.getParent());
        try (JarOutputStream J = new JarOutputStream(new FileOutputStream(p.toFile()), M)) {
            J.putNextEntry(new ZipEntry(marker));
            J.closeEntry();
        }
    }

    static String get(String url, String... headers) throws Exception {
        HttpRequest.Builder B = HttpRequest.newBuilder(URI.create(url));
        // headers holds name, value pairs in turn, as HttpRequest.Builder.headers expects.
        if (headers.length > 0) B.headers(headers);
        return HttpClient.newHttpClient().send(B.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void updateListedAndApplied(@TempDir Path tmp) throws Exception {
        Path running = tmp.resolve("app/SelnoTraCore.jar");   // Main-Class SelnoTraCore: version 0.15.x
        jar(running, "old");
        try (RemoteStub repo = new RemoteStub(tmp.resolve("repo"))) {
            // The port is only known to be free when checked; the socket is closed again before
            // the child binds it.
            int web = RemoteStub.freePort();
            RemoteStub.write(tmp.resolve("core/SelnoTraCore.json"), RemoteStub.core("\"Env_ID\": \"Local\", \"TrustLevel\": 3, \"Repo\": \"" + repo.url + "\"", tmp));
            RemoteStub.write(tmp.resolve("app.json"), "{ \"Updater\": { \"Class\": \"ca.selnotra.boot.CheckUpdate\", \"Repo\": \"" + repo.url
                + "\", \"TaskDelay\": 600000 }, \"Status\": { \"Class\": \"ca.selnotra.ip.tcpServer\", \"Handler\": \"ca.selnotra.com.handle.httpServer\", "
                + "\"Modules\": [], \"Bind\": \"127.0.0.1\", \"Port\": " + web + ", \"StatusPage\": \"/PJStatus\" } }");
            // The running jar comes first on the class path, ahead of target/classes and every jar
            // under target/lib.
            String cp = running + File.pathSeparator + new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib/*").getAbsolutePath();
            Process P = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "ca.selnotra.SelnoTraCore", "appid=UpdApp",
                "corepath=" + tmp.resolve("core"), "load=" + tmp.resolve("app.json"), "nogui")
                .redirectErrorStream(true).redirectOutput(tmp.resolve("out.txt").toFile()).start();
            try {
                // the task's first run (1 s after enable) finds nothing newer
                for (int i = 0; i < 300 && !repo.Seen.toString().contains("/repoData?package=SelnoTraCore"); i++) Thread.sleep(100);
                String page = "http://127.0.0.1:" + web + "/PJStatus/UpdateInfo";
                assertTrue(get(page).contains("No Updates"));

                Path newer = tmp.resolve("repo/SelnoTraCore-9.1.0.jar");
                jar(newer, "new");
                String R = get(page);
                assertTrue(R.contains("Updates found for :<br>- SelnoTraCore 9.1.0") && R.contains("Apply Update"), R);
                // a browser's request from another site's page only lists it
                assertTrue(get(page + "?doit", "Sec-Fetch-Site", "cross-site").contains("Apply Update"));
                assertTrue(P.isAlive());
                // The answer may be cut off as the child exits, so its failure is ignored and only
                // the exit below is checked.
                try { get(page + "?doit"); } catch (Exception e) { }   // the JVM ends while answering
                assertTrue(P.waitFor(30, TimeUnit.SECONDS), Files.readString(tmp.resolve("out.txt")));
                assertEquals(0, P.exitValue());
                assertArrayEquals(Files.readAllBytes(newer), Files.readAllBytes(running));
                assertTrue(repo.Seen.toString().contains("GET /repoGet/9.1.0/SelnoTraCore.jar"));
            } finally {
                P.destroyForcibly();
            }
        }
    }
}
