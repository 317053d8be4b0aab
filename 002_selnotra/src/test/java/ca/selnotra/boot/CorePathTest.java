package ca.selnotra.boot;

import ca.selnotra.data.Node;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** C1: a corepath= folder is the one used, even when a default folder holds a core file. */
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
}
