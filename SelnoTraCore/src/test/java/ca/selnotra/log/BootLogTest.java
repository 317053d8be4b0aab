/*
 * Boots the core with a hand-written core config whose Paths put data, log, temp and inst folders
 * under the temp folder with [AppID] in each. It loads one logger item and passes bootlog= and
 * console. System.out is captured during the boot to see BOOT records on the console, then the
 * test waits for the boot log file named by the pattern to appear under the log path.
 */
package ca.selnotra.log;

import ca.selnotra.boot.CoreBoot;
import ca.selnotra.core.monit.SysMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The bootlog=pattern and console switches of a core boot. */
class BootLogTest {

    @TempDir static Path dir;

    @Test
    void bootlogWritesBootRecordsUnderLogPath() throws Exception {
        Path core = Files.createDirectories(dir.resolve("core"));
        String d = dir.toAbsolutePath().toString();
        // Strict is false so load= is honoured; [AppID] in each path becomes BootLogT, as the
        // LogPath check below confirms.
        Files.writeString(core.resolve("SelnoTraCore.json"), "{ \"CoreDef\": { \"Environment\": { \"Strict\": false,"
                + " \"TrustLevel\": 10, \"Env_ID\": \"Standalone\", \"Repo\": \"http://127.0.0.1:9\" }, \"Paths\": {"
                + " \"Data\": \"" + d + "/data/[AppID]\", \"Log\": \"" + d + "/log/[AppID]\", \"Temp\": \"" + d
                + "/temp/[AppID]\", \"Inst\": \"" + d + "/inst/[AppID]\" } } }");
        Path app = dir.resolve("app.json");
        Files.writeString(app, "{ \"AppLog\": { \"Class\": \"ca.selnotra.log.PJLogger\" } }");
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            // The pattern $A_boot_$Y.log becomes BootLogT_boot_<year>.log, matching the file name
            // built below from the app id and the year.
            assertTrue(CoreBoot.boot(new String[] { "appid=BootLogT", "corepath=" + core, "load=" + app,
                    "bootlog=$A_boot_$Y.log", "console" }));
        } finally {
            // Restored in finally so a throwing boot cannot leave System.out captured.
            System.setOut(out);
        }
        assertTrue(console.toString().contains("\tBOOT\tConfigure Enabled AppLog"));
        File logDir = new File((String) SysMonitor.getBootInfo().getValue("LogPath"));
        assertEquals(dir.resolve("log/BootLogT").toFile(), logDir);
        // The year is the first four characters of the ISO date.
        File F = new File(logDir, "BootLogT_boot_" + ca.selnotra.util.ISODate.getISODate().substring(0, 4) + ".log");
        // The file is written asynchronously, so the test waits up to 3 s, in 30 steps of 100 ms.
        for (int i = 0; i < 30 && !F.exists(); i++) Thread.sleep(100);
        String txt = Files.readString(F.toPath());
        assertTrue(txt.contains("\tBOOT\tCreated Boot File Logger $A_boot_$Y.log"), txt);
    }
}
