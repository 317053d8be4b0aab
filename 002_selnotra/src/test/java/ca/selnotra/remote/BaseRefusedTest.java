package ca.selnotra.remote;

import ca.selnotra.boot.CoreBoot;
import ca.selnotra.boot.handshake.PJHandshake;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.crypto.CryptHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Trust gate: with the default TrustLevel (10) a plain-HTTP loopback Base and repository score too low (3):
 *  the BaseConfig is refused, no repository check runs, the handshake fails; the app still boots locally. */
class BaseRefusedTest {

    @Test
    void untrustedBaseAndRepoAreNotUsed(@TempDir Path tmp) throws Exception {
        try (RemoteStub base = new RemoteStub(tmp.resolve("base"))) {
            RemoteStub.write(tmp.resolve("base/BaseConfig.json"), RemoteStub.core("\"Env_ID\": \"TestEnv\", \"TrustLevel\": 3", tmp));
            RemoteStub.write(tmp.resolve("core/SelnoTraCore.json"), RemoteStub.core("\"Env_ID\": \"Local\", \"Repo\": \"" + base.url + "\"", tmp));
            RemoteStub.write(tmp.resolve("app.json"), "{ \"Disk\": { \"Class\": \"ca.selnotra.core.rsrc.fileSystem\", \"Path\": \"" + tmp + "\" } }");

            assertTrue(CoreBoot.boot(new String[] { "appid=LocalApp", "corepath=" + tmp.resolve("core"), "base=" + base.url,
                "load=" + tmp.resolve("app.json"), "nogui" }));
            assertNull(CryptHandler.getInfoByName("Infra"));
            assertFalse(Files.readString(tmp.resolve("core/SelnoTraCore.json")).contains("InfraPubKey"));
            assertNull(SysMonitor.getBootInfo().getValue("BootFromBase"));
            assertFalse(new PJHandshake().open(null));
            String seen = base.Seen.toString();
            assertTrue(seen.contains("GET /BaseConfig"), seen);
            assertFalse(seen.contains("/repoCheck"), seen);
            assertTrue(seen.matches("(?s).*Handshake \\S+ LocalApp -> false.*"), seen);   // no IKnowYou without the Infra key
        }
    }
}
