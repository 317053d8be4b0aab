package ca.selnotra.remote;

import ca.selnotra.boot.Configure;
import ca.selnotra.core.Resource;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.core.rsrc.WSSResource;
import ca.selnotra.core.rsrc.fileSystem;
import ca.selnotra.core.rsrc.tcpResource;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.log.Logger;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** Resource items in the pool, states kept current by SelnoTra_RsrcPool against 127.0.0.1 endpoints. */
class ResourcePoolTest {

    /** a resource whose test fails with an exception it does not catch */
    public static class Boom extends Resource {
        /**
         * Listed with PoolLoop 1, as Tcp is, so its uncaught exception is raised under the same
         * pool setting whose Tcp item must still go up and then down below.
         */
        public int test() { throw new IllegalStateException("no link"); }
        public byte[] readBinary(String v) { return null; }
    }

    /**
     * Polls every 100 ms up to 100 times (about 10 s) and returns the last State even when want
     * never came, so a failing assertEquals shows the value seen: a Tcp stuck at 0 returns 0, not
     * 1.
     */
    static int state(String name, int want) throws Exception {
        for (int i = 0; i < 100 && Resource.getResource(name).State != want; i++) Thread.sleep(100);
        return Resource.getResource(name).State;
    }

    @Test
    void poolKeepsStatesCurrent(@TempDir Path tmp) throws Exception {
        // This socket never accepts, but the system still completes connects into its backlog of
        // 50, so a TCP test against it succeeds until it is closed.
        ServerSocket tcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
        // Only /secret answers 401, which WebAuth must turn into -1; every other path gets a 200
        // with the two-byte body ok.
        web.createContext("/", x -> { int code = x.getRequestURI().getPath().equals("/secret") ? 401 : 200;
            x.sendResponseHeaders(code, 2); x.getResponseBody().write("ok".getBytes()); x.close(); });
        web.start();
        ServerSocket mute = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));   // reads the request, closes without answering
        // Each accepted connection is read once with a 2 s timeout and then closed by
        // try-with-resources, so WebMute's request ends without any response.
        new Thread(() -> { try { while (true) try (var s = mute.accept()) { s.setSoTimeout(2000); s.getInputStream().read(new byte[4096]); } } catch (Exception e) {} }).start();
        assertNull(new fileSystem().coreStatus().getValue("Path"));   // a status before the first test
        String w = "http://127.0.0.1:" + web.getAddress().getPort();
        try (RemoteStub base = new RemoteStub(tmp)) {
            SysMonitor.setCoreInfo(JSonIO.getInstance().ingest("{ \"SelnoTraCore\": { \"Environment\": { \"Base\": \"" + base.url + "\" } } }")[0]);
            // TcpDead gives its port inside Host as host:port, while NoPort gives none and must
            // get 443 from its https scheme.
            Configure.loadJSon("{ \"Boom\": { \"Class\": \"ca.selnotra.remote.ResourcePoolTest$Boom\", \"PoolLoop\": 1 },"
                + " \"Tcp\": { \"Class\": \"ca.selnotra.core.rsrc.tcpResource\", \"Host\": \"127.0.0.1\", \"Port\": " + tcp.getLocalPort()
                + ", \"PoolLoop\": 1, \"TestFreq\": 0, \"Timeout\": 500 },"
                + " \"TcpDead\": { \"Class\": \"ca.selnotra.core.rsrc.tcpResource\", \"Host\": \"127.0.0.1:" + RemoteStub.DEAD + "\" },"
                + " \"Web\": { \"Class\": \"ca.selnotra.core.rsrc.httpResource\", \"URL\": \"" + w + "/\" },"
                + " \"WebAuth\": { \"Class\": \"ca.selnotra.core.rsrc.httpResource\", \"URL\": \"" + w + "/secret\" },"
                + " \"WebMute\": { \"Class\": \"ca.selnotra.core.rsrc.httpResource\", \"URL\": \"http://127.0.0.1:" + mute.getLocalPort() + "/\" },"
                + " \"Disk\": { \"Class\": \"ca.selnotra.core.rsrc.fileSystem\", \"Path\": \"" + tmp.resolve("vol") + "\", \"Create\": true, \"DeadFreq\": 0 },"
                + " \"Mnt\": { \"Class\": \"ca.selnotra.core.rsrc.fileSystem\", \"Path\": \"" + tmp.resolve("mnt") + "\", \"Mount\": \"mkdir " + tmp.resolve("mnt") + "\", \"DeadFreq\": 0 },"
                + " \"Sock\": { \"Class\": \"ca.selnotra.core.rsrc.WSSResource\", \"Host\": \"" + base.url + "\" },"
                + " \"Core\": { \"Class\": \"ca.selnotra.core.rsrc.pjCoreResource\" },"
                + " \"NoPort\": { \"Class\": \"ca.selnotra.core.rsrc.WSSResource\", \"Host\": \"https://127.0.0.1\" } }");

            assertEquals(1, state("Tcp", 1));
            assertEquals(2, state("Web", 2));
            assertEquals(-1, state("WebAuth", -1));
            assertEquals(7, state("Disk", 7));
            assertEquals(1, state("Sock", 1));
            assertEquals(7, state("Mnt", 7));   // the Mount command made the missing folder
            // a ping that falls due while the socket stays up goes out
            Field due = WSSResource.class.getDeclaredField("nextPing");
            due.setAccessible(true);
            due.setLong(Resource.getResource("Sock"), 0);
            assertEquals(1, Resource.getResource("Sock").test());
            // split gives one more piece than there are matches when text follows the last one, so
            // length 3 means two WS Ping lines: "a WS Ping b WS Ping c" splits into a, b and c.
            for (int i = 0; i < 100 && base.Seen.toString().split("WS Ping").length < 3; i++) Thread.sleep(100);
            assertEquals(3, base.Seen.toString().split("WS Ping").length, base.Seen.toString());
            assertEquals(2, state("Core", 2));
            assertEquals(0, Resource.getResource("TcpDead").State);
            // a Host without a port takes the port of its scheme
            assertEquals(443, ((tcpResource) Resource.getResource("NoPort")).Port);
            // each test sets lastCheck: TcpDead (DeadFreq 60 s) waits while Tcp (TestFreq 0) is tested on every pass
            long dead = Resource.getResource("TcpDead").lastCheck, up = Resource.getResource("Tcp").lastCheck;
            for (int i = 0; i < 50 && Resource.getResource("Tcp").lastCheck == up; i++) Thread.sleep(100);
            assertTrue(dead > 0 && Resource.getResource("Tcp").lastCheck > up);
            assertEquals(dead, Resource.getResource("TcpDead").lastCheck);
            assertTrue(Resource.getResource("WebMute").lastCheck > 0);   // its request ended
            assertEquals(0, Resource.getResource("WebMute").State);

            // With the listener closed, connects are refused, so the pool's next Tcp test must
            // drop it to 0.
            tcp.close();
            assertEquals(0, state("Tcp", 0));
            String log = String.join("\n", Logger.getLogger("Resource_Pool").getBuffer());
            assertTrue(log.contains("Tcp is UP") && log.contains("Tcp is Down"), log);
        } finally {
            web.stop(0);
        }
    }
}
