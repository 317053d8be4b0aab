package ca.selnotra.remote;

import ca.selnotra.boot.CoreBoot;
import ca.selnotra.boot.handshake.PJHandshake;
import ca.selnotra.core.Resource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** A Base that does not answer: it stays the Master with its CoreResource, the handshake is a failed one (false),
 *  the boot goes on with the local app. */
class BaseDownTest {

    @Test
    void deadBaseDoesNotStopTheBoot(@TempDir Path tmp) throws Exception {
        String dead = "http://127.0.0.1:" + RemoteStub.DEAD;
        RemoteStub.write(tmp.resolve("core/SelnoTraCore.json"), RemoteStub.core("\"Env_ID\": \"Local\", \"TrustLevel\": 3, \"Repo\": \"" + dead + "\"", tmp));
        RemoteStub.write(tmp.resolve("app.json"), "{ \"Disk\": { \"Class\": \"ca.selnotra.core.rsrc.fileSystem\", \"Path\": \"" + tmp + "\" } }");

        assertTrue(CoreBoot.boot(new String[] { "appid=LocalApp", "corepath=" + tmp.resolve("core"), "base=" + dead,
            "load=" + tmp.resolve("app.json"), "nogui" }));
        assertNotNull(Resource.getResource("Disk"));
        assertNotNull(Resource.getResource("CoreResource"));   // the dead Base is still the Master, watched
        assertFalse(new PJHandshake().open(null));
    }
}
