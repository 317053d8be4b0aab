package ca.selnotra.remote;

import ca.selnotra.boot.CoreBoot;
import ca.selnotra.core.Resource;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.crypto.CryptHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Trust gate: with the default TrustLevel (10) a plain-HTTP loopback Base and repository score too low (3):
 *  the BaseConfig is refused, and nothing else is asked of that Base or repository (no AppConfig, handshake,
 *  websocket or repository check); the app boots from its cached config as for a dead Base. */
class BaseRefusedTest {

    @Test
    void untrustedBaseAndRepoAreNotUsed(@TempDir Path tmp) throws Exception {
        try (RemoteStub base = new RemoteStub(tmp.resolve("base"))) {
            String app = "{ \"Disk\": { \"Class\": \"ca.selnotra.core.rsrc.fileSystem\", \"Path\": \"" + tmp + "\" } }";
            RemoteStub.write(tmp.resolve("base/BaseConfig.json"), RemoteStub.core("\"Env_ID\": \"TestEnv\", \"TrustLevel\": 3", tmp));
            RemoteStub.write(tmp.resolve("base/LocalApp.json"), "{ \"LocalApp\": " + app + " }");
            RemoteStub.write(tmp.resolve("core/SelnoTraCore.json"), RemoteStub.core("\"Env_ID\": \"Local\", \"Base\": \"" + base.url + "\", \"Repo\": \"" + base.url + "\"", tmp));
            RemoteStub.write(tmp.resolve("inst/LocalApp.json"), app);   // the cached app config

            assertTrue(CoreBoot.boot(new String[] { "appid=LocalApp", "corepath=" + tmp.resolve("core"), "base=" + base.url, "nogui" }));
            assertNotNull(Resource.getResource("Disk"));
            assertNull(Resource.getResource("CoreResource"));
            assertNull(CryptHandler.getInfoByName("Infra"));
            assertFalse(Files.readString(tmp.resolve("core/SelnoTraCore.json")).contains("InfraPubKey"));
            assertNull(SysMonitor.getBootInfo().getValue("BootFromBase"));
            Thread.sleep(500);
            String seen = base.Seen.toString();
            assertTrue(seen.matches("(GET /BaseConfig\n)+"), seen);   // base= and Environment.Base, each refused
        }
    }
}
