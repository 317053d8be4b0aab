/*
 * Writes a strict core config and an app file declaring one Hello item, boots with both, and
 * checks that boot reports false and that no Hello item exists.
 */
package ca.selnotra.boot;

import ca.selnotra.core.Item;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Strict core config: load= is ignored, and boot returns (no exit) with nothing loaded. */
class StrictBootTest {

    @TempDir Path dir;

    @Test
    void strictIgnoresLoadAndReturns() throws Exception {
        // The true flag selects the strict core config.
        Path core = BootFixture.core(dir, true);
        Path app = dir.resolve("app.json");
        Files.writeString(app, "{ \"Hello\": { \"Class\": \"ca.selnotra.test.HelloWorld\" } }");
        assertFalse(CoreBoot.boot(new String[] { "appid=StrictT", "corepath=" + core, "load=" + app }));
        assertNull(Item.getInstance("Hello"));
    }
}
