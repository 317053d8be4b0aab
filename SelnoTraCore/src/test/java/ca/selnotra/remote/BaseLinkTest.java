/*
 * Boots the core with base= pointing at a RemoteStub, which serves BaseConfig and the app config
 * from files under tmp/base and records each request in Seen. The host's own core file sets
 * TrustLevel 3, so a plain-HTTP loopback Base passes the trust check. The assertions then check
 * what the boot produced: the app's resource, the cached app config, the stored Infra key and the
 * handshake logged by the stub. Last, they check that CoreResource reaches State 1.
 */
package ca.selnotra.remote;

import ca.selnotra.boot.CoreBoot;
import ca.selnotra.boot.handshake.PJHandshake;
import ca.selnotra.core.Resource;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.crypto.CryptHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** base= reads BaseConfig and AppConfig from the Base stand-in, runs PJHandshake, opens the CoreResource websocket. */
class BaseLinkTest {

    @Test
    void bootFromBase(@TempDir Path tmp) throws Exception {
        try (RemoteStub base = new RemoteStub(tmp.resolve("base"))) {
            RemoteStub.write(tmp.resolve("base/BaseConfig.json"), RemoteStub.core("\"Env_ID\": \"TestEnv\", \"TrustLevel\": 3, "
                + "\"AuthPattern\": \"ca.selnotra.boot.handshake.PJHandshake\", \"Repo\": \"" + base.url + "\"", tmp));
            RemoteStub.write(tmp.resolve("base/BaseApp.json"), "{ \"BaseApp\": { \"AppDisk\": { \"Class\": \"ca.selnotra.core.rsrc.fileSystem\", \"Path\": \""
                + tmp + "\" } } }");
            // the host's own core file: a loopback Base passes with TrustLevel 3 (resolves + connects, no TLS)
            RemoteStub.write(tmp.resolve("core/SelnoTraCore.json"), RemoteStub.core("\"Env_ID\": \"Local\", \"TrustLevel\": 3", tmp));

            assertTrue(CoreBoot.boot(new String[] { "appid=BaseApp", "corepath=" + tmp.resolve("core"), "base=" + base.url, "nogui" }));
            assertEquals("OK", SysMonitor.getBootInfo().getValue("BootFromBase"));
            assertNotNull(Resource.getResource("AppDisk"));
            assertTrue(Files.exists(tmp.resolve("inst/BaseApp.json")));
            assertNotNull(CryptHandler.getInfoByName("Infra"));
            assertTrue(Files.readString(tmp.resolve("core/SelnoTraCore.json")).contains("InfraPubKey"));
            // The stub must have logged a successful handshake for BaseApp.
            assertTrue(base.Seen.toString().matches("(?s).*Handshake \\S+ BaseApp -> true.*"), base.Seen.toString());
            // Polls up to 10 seconds for the CoreResource link to come up.
            for (int i = 0; i < 100 && Resource.getResource("CoreResource").State != 1; i++) Thread.sleep(100);
            assertEquals(1, Resource.getResource("CoreResource").State);
            assertTrue(new PJHandshake().open(null));
        }
    }
}
