/*
 * Boots the core once for the whole class from a written app config that declares one TCP server
 * item, Web, with an HTTP handler and a status page path. The tests then check the booted item,
 * the key and core files the boot leaves in the temp folder, and each status dashboard sub-page
 * served over loopback. The static fields are filled by the @BeforeAll boot and read by the tests:
 * the temp folder, the core folder, the chosen port and the boot result. Every test relies on that
 * one boot having run first.
 */
package ca.selnotra.boot;

import ca.selnotra.com.Link;
import ca.selnotra.core.Item;
import ca.selnotra.core.monit.SysMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import static ca.selnotra.boot.BootFixture.get;
import static org.junit.jupiter.api.Assertions.*;

/** Boot of an app from load=, and the status dashboard that app serves. */
class CoreBootTest {

    @TempDir static Path dir;
    static Path core;
    static int port;
    static boolean booted;

    @BeforeAll
    static void boot() throws Exception {
        // The false flag gives a non-strict core config, which is what lets load= take effect;
        // StrictBootTest passes true and gets nothing loaded.
        core = BootFixture.core(dir, false);
        // The port is picked before the config is written so the JSON can embed it and the tests
        // can reach the server afterwards.
        port = BootFixture.freePort();
        Path app = dir.resolve("app.json");
        Files.writeString(app, "{ \"Web\": { \"Class\": \"ca.selnotra.ip.tcpServer\", \"Port\": " + port + ", \"Bind\": \"127.0.0.1\","
                + " \"Handler\": \"ca.selnotra.com.handle.httpServer\", \"StatusPage\": \"/PJStatus\" } }");
        // Boot takes key=value arguments; appid BootT names the data and log subfolders checked
        // below, and the result is kept for the first test to assert.
        booted = CoreBoot.boot(new String[] { "appid=BootT", "corepath=" + core, "load=" + app });
    }

    @Test
    void bootsTheAppItemsWithKeysAndPaths() throws Exception {
        assertTrue(booted);
        Item web = Item.getInstance("Web");
        assertNotNull(web);
        // The Running child of the item's core status reads Yes once the Web item has been
        // started.
        assertEquals("Yes", web.coreStatus().getChild("Running").getValueAsString());
        // The key file is named after the app id and sits under data/<AppID>.
        assertTrue(Files.exists(dir.resolve("data/BootT/BootT_keys.json")));
        assertTrue(Files.readString(core.resolve("SelnoTraCore.json")).contains("\"Identity\""));
        assertEquals(dir.resolve("log/BootT").toString(), SysMonitor.getBootInfo().getChild("LogPath").getValueAsString());
    }

    @Test
    void statusDashboardAnswersWithThisMachine() throws Exception {
        String base = "http://127.0.0.1:" + port + "/PJStatus";
        // get returns an array whose element 1 is the content type and element 2 the body, as
        // PortalTest also uses it.
        String page = get(base)[2];
        assertTrue(page.contains("BootT"));
        // the whole page, U+00A0 included, and its Paths box reads the core file where Identify writes it
        assertEquals(page.getBytes().length, new URL(base).openConnection().getContentLength());
        assertTrue(page.contains("BOOT.CoreCFG"));
        assertEquals(core.resolve("SelnoTraCore.json").toString(), SysMonitor.getBootInfo().getValue("CoreCFG"));
        // The script body is passed as the failure message, so a failing run prints what was
        // served.
        String js = get(base + "/StatJS")[2];
        assertTrue(js.contains("function evalAll(") && js.contains("function asyncEval("), js);
        // The server runs inside the test JVM, so SysInfo must report this process's own PID.
        assertTrue(get(base + "/SysInfo")[2].contains("\"ProcessID\": \"" + ProcessHandle.current().pid() + "\""));
        assertTrue(get(base + "/ListenInfo")[2].contains("\"Port\": " + port));
        assertTrue(get(base + "/ProcInfo")[2].contains("\"_Count\""));
        assertTrue(get(base + "/DiskInfo")[2].contains("\"PercentUse\""));
        assertTrue(get(base + "/NetInfo")[2].contains("127.0.0.1"));
        assertTrue(get(base + "/CoreInfo")[2].contains("\"Web\""));
        assertTrue(get(base + "/BootInfo")[2].contains("\"AppID\": \"BootT\""));
        assertTrue(get(base + "/JVMInfo")[2].contains("\"UsedSysMem\""));
        assertTrue(get(base + "/USBInfo")[2].contains("\"USB\""));
        assertTrue(get(base + "/LogInfo")[2].contains("\"BOOT\""));
        // ItemInfo takes the item name as the whole query string.
        assertTrue(get(base + "/ItemInfo?Web")[2].contains("Listening=127.0.0.1:" + port));
        assertTrue(get(base + "/ThreadInfo")[2].contains("Is this null"));
    }

    @Test
    void threadDetailsShowTheRequestAsText() throws Exception {
        // A raw socket sends the path /a<b exactly as written, with no client-side encoding.
        try (Socket S = new Socket("127.0.0.1", port)) {
            S.getOutputStream().write("GET /a<b HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
            // Reading one byte blocks until the server has answered, so the handler's lastURI is
            // set before the lookup below.
            S.getInputStream().read();   // answered; the link stays open with its last URI
            String T = null;
            // The Links map is locked while iterating; the loop keeps the thread name of the
            // handler whose lastURI is the path just sent, and T stays null if none matches, which
            // makes URLEncoder.encode throw.
            synchronized (Link.Links) { for (Object o : Link.Links.values()) { Link L = (Link) o;
                if (L.getHandler() != null && "/a<b".equals(L.getHandler().getStatus().getValue("lastURI"))) T = L.getHandler().t.getName(); } }
            // The thread name becomes the query, so it is URL-encoded first.
            String R = get("http://127.0.0.1:" + port + "/PJStatus/ThreadInfo?" + URLEncoder.encode(T, "UTF-8"))[2];
            // The details escape < as &lt;, so the URI shows as text inside the HTML.
            assertTrue(R.contains("<br>LastURI /a&lt;b"), R);
        }
    }

    @Test
    void listenersCarryTheOwningProcess() throws Exception {
        // A second listener on an ephemeral loopback port in this process; try-with-resources
        // keeps it open while ListenInfo is fetched.
        try (ServerSocket S = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            String L = get("http://127.0.0.1:" + port + "/PJStatus/ListenInfo")[2];
            // indexOf returns -1 when the port is missing from the listing, which fails the next
            // check.
            int a = L.indexOf("\"Port\": " + S.getLocalPort());
            assertTrue(a > 0);
            // The substring runs from the port to the next }, so the PID must appear in that
            // listener's own entry and not elsewhere.
            assertTrue(L.substring(a, L.indexOf("}", a)).contains("\"PID\": " + ProcessHandle.current().pid()));
        }
    }
}
