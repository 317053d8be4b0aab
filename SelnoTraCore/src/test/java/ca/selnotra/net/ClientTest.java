/*
 * Starts an httpServer item on a free loopback port serving one server page, then drives
 * httpClient and tcpClient against it and against bare ServerSocket threads that misbehave on
 * purpose. The page counts visits in its session, echoes the method, parameter a and the
 * Authorization header, and answers 302 when given a to parameter. The first test keeps one server
 * and one cookie across its requests, so each expected n depends on the order of the calls before
 * it. The second test's raw server records each request head in a list, so later asserts can check
 * by index what the client sent.
 */
package ca.selnotra.net;

import ca.selnotra.boot.Configure;
import ca.selnotra.com.handle.httpClient;
import ca.selnotra.com.handle.httpData;
import ca.selnotra.com.handle.tcpClient;
import ca.selnotra.core.Item;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** httpClient and tcpClient against an httpServer item on 127.0.0.1. */
class ClientTest {

    @Test
    void getPostCookiesRedirectsAuthAndRawTcp(@TempDir File root, @TempDir File tmp) throws Exception {
        Node boot = Node.makeDataNode("BOOT");
        // Temp points at a per-test folder and is stored as process-wide boot info, so it has to
        // be set before Configure loads a server with pages on.
        boot.addChild("Temp", tmp.getAbsolutePath());
        SysMonitor.setBootInfo(boot);
        // n grows by one per request in the same session, so it shows how many requests shared one
        // cookie; a to parameter sets status 302 with that Location.
        Files.writeString(new File(root, "c.jsp").toPath(),
                "<% ca.selnotra.http.clientSession s = HSR.getSession(); Integer n = (Integer) s.getAttribute(\"n\");"
                + " n = n == null ? 1 : n + 1; s.setAttribute(\"n\", n); String to = request.getParameter(\"to\");"
                + " if (to != null) { response.setStatus(302); response.setHeader(\"Location\", to); } %>"
                + "<%= request.getMethod() %>|a=<%= request.getParameter(\"a\") %>|n=<%= n %>|auth=<%= request.getHeader(\"Authorization\") %>");
        // freePort closes its probe socket before returning, so the port is only likely, not sure,
        // to be free when the server binds it.
        int p = Net.freePort();
        // Loading this JSON starts an item named Cli13: a tcpServer on port p whose connections
        // are handled by httpServer, serving root with server pages on.
        Configure.loadJSon("{\"Cli13\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + p + ",\"TimeOut\":30000"
                + ",\"Handler\":\"ca.selnotra.com.handle.httpServer\",\"FilePath\":\"" + root.getAbsolutePath() + "\",\"pjspOn\":true}}");
        String base = "http://127.0.0.1:" + p + "/c.jsp";

        // getComplete gives status, message, header map and body together; this first answer is
        // the one that sets the session cookie.
        httpData d = httpClient.getComplete(base + "?a=1");
        assertEquals(200, d.resultCode);
        assertEquals("OK", d.resultMessage);
        assertTrue(((String) d.Heads.get("Set-Cookie")).startsWith("SelnoTraCore="));
        assertEquals("GET|a=1|n=1|auth=null", d.getString());
        // n reaches 2 and then 3 only if the client returned the first answer's cookie with each
        // later request, including the POST.
        assertEquals("GET|a=2|n=2|auth=null", httpClient.getString(base + "?a=2"));
        assertEquals("POST|a=posted|n=3|auth=null", httpClient.postString(base, null, "a=posted".getBytes()));
        // one pooled connection carried all three, and the session cookie went back each time
        assertEquals(1, ((Number) Item.getInstance("Cli13").coreStatus().getValue("Connections")).intValue());

        // The page redirects to itself with a=moved and the client follows, so the redirecting
        // request makes n 4 and the followed one makes it 5.
        assertEquals("GET|a=moved|n=5|auth=null", httpClient.getString(base + "?to=" + base + "?a=moved"));
        assertEquals("GET|a=null|n=1|auth=Basic Ym9iOnB3", httpClient.getString("http://bob:pw@localhost:" + p + "/c.jsp"));

        // The copy of System.out must be in place before connecting, so that whatever is printed
        // about the reply is caught.
        ByteArrayOutputStream out = Net.captureOut();
        tcpClient t = tcpClient.doConnect("127.0.0.1", p, false, tcpClient.class);
        assertNotNull(t);
        assertTrue(t.write("GET /none HTTP/1.1\r\nHost: x\r\n\r\n"));
        assertTrue(Net.waitFor(() -> out.toString().contains("HTTP/1.1 404 Not Found"), 5000));
        // The pause gives a duplicate print time to appear before the count below.
        Thread.sleep(300); // each line is read once
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one is the
        // exact count of matches, here 1.
        assertEquals(1, out.toString().split("HTTP/1.1 404 Not Found", -1).length - 1);

        // when the link ends, the request ends: with no answer, or with a body that runs to the close
        try (ServerSocket S = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The first accepted link reads the request and closes without answering; the second
            // answers a status line and body with no length, then closes.
            new Thread(() -> { try { for (int i = 0; i < 2; i++) try (Socket s = S.accept()) {
                s.getInputStream().read(new byte[4096]);
                if (i == 1) s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\nto the close".getBytes()); } } catch (Exception e) {} }).start();
            String u = "http://127.0.0.1:" + S.getLocalPort() + "/";
            // A link that closes with no status line yields resultCode -1; the preemptive timeout
            // fails the test instead of letting a waiting client hang it.
            assertEquals(-1, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> httpClient.get(u)).resultCode);
            // This body has no Content-Length, so only the close marks where it ends.
            assertEquals("to the close", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> httpClient.getString(u)));
        }
    }

    @Test
    void framingHeadersCookiesAndFailedLinks() throws Exception {
        // The server thread writes while the test thread reads, hence a copy-on-write list; index
        // i is the head of request i in arrival order.
        List<String> heads = new CopyOnWriteArrayList<>();
        try (ServerSocket S = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // One request per connection, closed after each answer; the loop only stops when
            // accept fails on a closed socket.
            Thread t = new Thread(() -> { while (true) try (Socket s = S.accept()) {
                String h = Net.readAll(s.getInputStream(), "\r\n\r\n");
                heads.add(h);
                OutputStream o = s.getOutputStream();
                // Every answer says Connection: close; the plain one also sends X-Test with no
                // space after the colon and a cookie scoped to Domain=localhost.
                String ok = "HTTP/1.1 200 OK\r\nConnection: close\r\n";
                // The second chunk and the zero-length end chunk come 300 ms later, so the client
                // has to keep reading across the pause.
                if (h.startsWith("GET /chunked ")) {
                    o.write((ok + "Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n").getBytes());
                    Thread.sleep(300);
                    o.write("6\r\n world\r\n0\r\n\r\n".getBytes());
                } else if (h.startsWith("GET /close ")) {
                    // No length and no chunking, so this body ends only when the socket closes
                    // after part2.
                    o.write((ok + "\r\npart1").getBytes());
                    Thread.sleep(300);
                    o.write("part2".getBytes());
                } else o.write((ok + "X-Test:abc\r\nSet-Cookie: dc=1; Domain=localhost\r\nContent-Length: 2\r\n\r\nok").getBytes());
            } catch (Exception e) { if (S.isClosed()) return; } });
            // Daemon, so the thread left blocked in accept cannot keep the JVM running.
            t.setDaemon(true);
            t.start();
            int port = S.getLocalPort();
            String u = "http://127.0.0.1:" + port + "/";

            httpData d = httpClient.getComplete(u);
            // The value comes back as abc even though the server put no space after the colon.
            assertEquals("abc", d.Heads.get("X-Test"));
            assertEquals("ok", d.getString());
            // a new link to a known host:port names the port too; a cookie for another domain is not kept
            assertEquals("ok", httpClient.getString(u));
            // heads.get(1) is the second request, sent on a fresh link to a host:port already
            // used.
            assertTrue(heads.get(1).contains("\r\nHost: 127.0.0.1:" + port + "\r\n"), heads.get(1));
            assertEquals("ok", httpClient.getString("http://localhost:" + port + "/"));
            assertFalse(heads.get(2).contains("dc=1"), heads.get(2));
            // bodies in chunks, or running to the close, come whole
            assertEquals("hello world", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> httpClient.getString(u + "chunked")));
            assertEquals("part1part2", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> httpClient.getString(u + "close")));
        }
        // no link: no answer
        String none = "http://127.0.0.1:" + Net.freePort() + "/";
        // Nothing listens on a port that was just freed, so both calls return null.
        assertNull(httpClient.getString(none));
        assertNull(httpClient.postString(none, null, "a=1".getBytes()));
    }
}
