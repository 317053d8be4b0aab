/*
 * Starts SelnoTraCore as a separate program through BootFixture.run and checks its exit code and
 * output, once for the built-in unit tests and once for an install into a fresh deployment folder.
 * A third test calls pjCoreTest.makeReport in this JVM on a folder of copied class files. Both
 * program runs get a free loopback port for configure, plus nogui and autoquit, so the process
 * ends by itself without opening a window.
 */
package ca.selnotra;

import ca.selnotra.boot.BootFixture;
import ca.selnotra.sys.Install;
import ca.selnotra.test.pjCoreTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** SelnoTraCore started as a program (own JVM each): built-in tests, install. */
class SelnoTraCoreTest {

    /**
     * JUnit gives each test a new empty directory and deletes it afterwards.
     */
    @TempDir Path dir;

    @Test
    void unitTestRowsAndSummaryThenExit() throws Exception {
        Path core = BootFixture.core(dir, false);
        String[] R = BootFixture.run(dir.toFile(), "appid=UnitT", "corepath=" + core,
                "configure=127.0.0.1:" + BootFixture.freePort(), "nogui", "unittest", "autoquit");
        // Exit code 0 is required, and the whole program output is the failure message.
        assertEquals("0", R[0], R[1]);
        // Expects a row for pjCoreTest on its own line that starts with OK and three spaces.
        assertTrue(R[1].matches("(?s).*\nOK {3} .*ca\\.selnotra\\.test\\.pjCoreTest\n.*"), R[1]);
        // The summary of classes and counts must be followed directly by Tests Completed.
        assertTrue(R[1].matches("(?s).*\nClasses \\d+ : OK \\d+, Fail \\d+, untested \\d+\nTests Completed\n.*"), R[1]);
    }

    /**
     * Initializing this class throws a NumberFormatException, which the report must step past.
     */
    static class BadInit { static int X = Integer.parseInt("x"); }   // its static initializer fails

    @Test
    void reportOfAnotherFolderGoesPastAClassThatCannotLoad() throws Exception {
        // Builds a small class tree that holds only these two class files, copied from the build's
        // test-classes output.
        Path classes = Files.createDirectories(dir.resolve("build/classes/ca/selnotra"));
        for (String c : new String[] { "SelnoTraCoreTest.class", "SelnoTraCoreTest$BadInit.class" })
            Files.copy(Path.of("target/test-classes/ca/selnotra", c), classes.resolve(c));
        Vector V = pjCoreTest.makeReport(dir.toString());
        assertEquals(1, V.size());
        // Only one row results, and it names the outer class, so the class that cannot load adds
        // no row and does not stop the scan.
        assertEquals("ca.selnotra.SelnoTraCoreTest", ((String[]) V.elementAt(0))[2]);
    }

    @Test
    void installSetsUpTheDeploymentThenBoots() throws Exception {
        Path core = BootFixture.core(dir, false);
        Path inst = Files.createDirectories(dir.resolve("deploy"));
        // A file that already exists in the target folder, used later to check that removal leaves
        // alone what the install did not create.
        Files.writeString(inst.resolve("mine.txt"), "the user's own");
        String[] R = BootFixture.run(dir.toFile(), "appid=InstT", "install=" + inst, "corepath=" + core,
                "configure=127.0.0.1:" + BootFixture.freePort(), "nogui", "autoquit");
        assertEquals("0", R[0], R[1]);
        // The install creates these four folders for the app under the deployment folder.
        for (String d : new String[] { "Data/InstT", "Log/InstT", "Temp/InstT", "Inst/InstT" })
            assertTrue(Files.isDirectory(inst.resolve(d)), d);
        // The installed core configuration keeps [AppID] unexpanded in its paths.
        assertTrue(Files.readString(inst.resolve("Core/SelnoTraCore.json")).contains(inst + "/Data/[AppID]"));
        File start = inst.resolve("InstT.sh").toFile();
        assertTrue(start.canExecute());
        // The start script passes the installed Core folder as corepath, followed by the appid.
        assertTrue(Files.readString(start.toPath()).contains("corepath=\"" + inst.resolve("Core") + "\" appid=InstT"));
        assertTrue(R[1].contains("Tests Skipped"), "boot goes on after the install");
        // the removal script takes away what the install made, and only that
        assertEquals(0, new ProcessBuilder("sh", inst.resolve("pjhost_remove.sh").toString()).start().waitFor());
        try (var left = Files.list(inst)) { assertEquals(List.of(inst.resolve("mine.txt")), left.toList()); }

        // a load= app config is kept where the boot reads it without load= (with load=, the boot above would run the app)
        Files.writeString(dir.resolve("app.yaml"), "Disk:\n  Class: ca.selnotra.core.rsrc.fileSystem\n  Path: " + dir + "\n");
        Install.setup(new String[] { "appid=InstT", "install=" + inst, "load=" + dir.resolve("app.yaml") });
        // The start script still has no load=, while the app configuration is stored as JSON under
        // Inst/InstT.
        assertFalse(Files.readString(start.toPath()).contains("load="));
        assertTrue(Files.readString(inst.resolve("Inst/InstT/InstT.json")).matches("(?s).*\"Disk\".*\"ca.selnotra.core.rsrc.fileSystem\".*"));
    }
}
