package ca.selnotra.remote;

import ca.selnotra.boot.Configure;
import ca.selnotra.boot.CoreBoot;
import ca.selnotra.core.Resource;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.core.rsrc.tcpResource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** <!$tag$!> values of a JSON config come from Environment.Secrets; with Environment.Repo at the stand-in
 *  (trusted by the host's TrustLevel) the boot also runs Identify's repository check. */
class SecretsBootTest {

    @Test
    void secretsFilledBeforeParsing(@TempDir Path tmp) throws Exception {
        try (RemoteStub vault = new RemoteStub(tmp.resolve("vault"));
             ServerSocket db = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            RemoteStub.write(tmp.resolve("vault/secrets.txt"), "# name=value\nDbHost=127.0.0.1\nDbPort=" + db.getLocalPort() + "\n");
            RemoteStub.write(tmp.resolve("core/SelnoTraCore.json"), RemoteStub.core("\"Env_ID\": \"Local\", \"TrustLevel\": 3, \"Secrets\": \""
                + vault.url + "\", \"Repo\": \"" + vault.url + "\"", tmp));
            // <!$DbPort$!> stands bare where a number goes, so this text is only valid JSON after
            // the secret has replaced the tag.
            RemoteStub.write(tmp.resolve("app.json"), "{ \"Db\": { \"Class\": \"ca.selnotra.core.rsrc.tcpResource\", \"Host\": \"<!$DbHost$!>\", "
                + "\"Port\": <!$DbPort$!>, \"PoolLoop\": 1 } }");

            assertTrue(CoreBoot.boot(new String[] { "appid=VaultApp", "corepath=" + tmp.resolve("core"), "load=" + tmp.resolve("app.json"), "nogui" }));
            tcpResource R = (tcpResource) Resource.getResource("Db");
            assertEquals("127.0.0.1", R.Host);
            assertEquals(db.getLocalPort(), R.Port);
            // The pool tests Db in the background; wait up to about 10 s for it to reach State 1.
            for (int i = 0; i < 100 && R.State != 1; i++) Thread.sleep(100);
            assertEquals(1, R.State);
            String seen = vault.Seen.toString();
            assertTrue(seen.contains("GET /GetSecret?Tag=DbHost") && seen.contains("GET /GetSecret?Tag=DbPort"), seen);
            assertTrue(seen.contains("GET /repoCheck?package="), seen);
            Configure.addSecret("ApiKey", "k1");   // kept, encrypted, with the host's Identity
            assertTrue(((String) SysMonitor.getCoreInfo().getChild("Identity").getChild("Secrets").getItem(0)).startsWith("ApiKey="));
        }
    }
}
