package ca.selnotra.boot;

import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** A corepath= folder is the one used, even when a default folder holds a core file; Identify's own main reads it too. */
class CorePathTest {

    @Test
    void corepathWinsOverADefaultFolder(@TempDir Path dir) throws Exception {
        Identify.BOOT = Node.makeDataNode("BootInfo");
        Identify.WD = dir.toString();
        Identify.corePathOptions = new String[] { BootFixture.core(dir, false).toString() };   // a default folder with a core file
        Identify.CPath = dir.resolve("mine").toString();
        assertNull(Identify.resolveCorePath());
        assertEquals(dir.resolve("mine/SelnoTraCore.json").toFile(), Identify.CoreFile);
    }

    @Test
    void standaloneMainReadsTheCoreFileAndArguments(@TempDir Path dir) throws Exception {
        Identify.main(new String[] { "appid=Solo", "corepath=" + BootFixture.core(dir, false), "secrets=http://127.0.0.1:1", "pki=http://127.0.0.1:2" });
        Node B = SysMonitor.getBootInfo();
        SysMonitor.setCoreInfo(null);   // the other case resolves its own core path
        assertEquals(dir.resolve("inst/Solo").toString(), B.getValue("InstPath"));
        assertEquals("http://127.0.0.1:1", B.getValue("Secrets"));
        assertEquals("http://127.0.0.1:2", B.getValue("PKI"));
        // no core file yet: the work folder's deployment layout (own JVM, it writes there)
        Path w = Files.createDirectories(dir.resolve("w"));
        Process P = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "ca.selnotra.boot.Identify", "appid=Solo", "corepath=" + dir.resolve("none")).directory(w.toFile()).redirectErrorStream(true).start();
        String out = new String(P.getInputStream().readAllBytes());
        assertTrue(out.contains("\tIns " + w.resolve("Inst/Solo") + "\n"), out);
    }
}
