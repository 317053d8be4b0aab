/*
 * Puts two members on loopback, a bare socket thread that always answers A and an httpServer item
 * serving B with a health file, then puts Layer4 pools in front and reads which member answered
 * through each pool. One pool alternates between the two; the other lists a port with no listener
 * first and B second. A last pool checks that when the client closes, the link to the member is
 * closed too.
 */
package ca.selnotra.net;

import ca.selnotra.boot.Configure;
import ca.selnotra.com.Handler;
import ca.selnotra.data.Node;
import ca.selnotra.ip.nat.Layer4Handler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** Layer4 pools relay TCP to live members, round robin or fallback, with TCP and HTTP checks. */
class Layer4Test {

    /**
     * Reads until </i>, since the relay may keep the link open, then keeps the text from <i> on.
     */
    static String body(int port) throws Exception {
        String r = Net.exchange(port, "GET / HTTP/1.1\r\nHost: lb\r\nConnection: close\r\n\r\n", "</i>");
        return r.substring(r.indexOf("<i>"));
    }

    @Test
    void robinAlternatesAndFallbackSkipsADownMember(@TempDir File b) throws Exception {
        Files.writeString(new File(b, "index.html").toPath(), "<i>B</i>");
        Files.writeString(new File(b, "health").toPath(), "all OK");
        // member A: a plain socket answering every connection with a fixed page
        ServerSocket ma = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // Reads once and sends the same fixed page for each connection; the thread ends when
            // accept or the write throws.
            while (true) try (Socket s = ma.accept()) {
                s.getInputStream().read(new byte[4096]);
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\n<i>A</i>".getBytes());
            } catch (Exception e) { return; }
        });
        t.setDaemon(true);
        t.start();
        int pa = ma.getLocalPort(), pb = Net.freePort(), dead = Net.freePort(), p1 = Net.freePort(), p2 = Net.freePort();
        Configure.loadJSon("{\"MemB\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + pb
                + ",\"Handler\":\"ca.selnotra.com.handle.httpServer\",\"FilePath\":\"" + b.getAbsolutePath() + "\"}}");
        // Robin alternates between A and B, with B checked on /health; Fall tries its members in
        // order, and its first has no listener.
        Configure.loadJSon("{\"LB\":{\"Class\":\"ca.selnotra.ip.nat.Layer4\","
                + "\"Robin\":{\"Port\":" + p1 + ",\"LBMode\":\"robin\",\"Pool\":[\"127.0.0.1:" + pa + "\",\"127.0.0.1:" + pb + " /health OK\"]},"
                + "\"Fall\":{\"Port\":" + p2 + ",\"Pool\":[\"127.0.0.1:" + dead + "\",\"127.0.0.1:" + pb + " /health\"]}}}");
        // Robin begins with A, then alternates: A, B, A.
        assertEquals("<i>A</i>", body(p1));
        assertEquals("<i>B</i>", body(p1));
        assertEquals("<i>A</i>", body(p1));
        // Fall skips the dead first member on every request.
        assertEquals("<i>B</i>", body(p2));
        assertEquals("<i>B</i>", body(p2));

        // a handler that reached its member reports success
        Handler h = Layer4Handler.getHandler("Fall");
        assertTrue(h.init(Node.makeDataNode("Fall")));
        // kill releases the handler once the check is done.
        h.kill();

        // when the client leaves, the balancer closes its connection to the member
        try (ServerSocket mc = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            int p3 = Net.freePort();
            Configure.loadJSon("{\"LB2\":{\"Class\":\"ca.selnotra.ip.nat.Layer4\",\"Hold\":{\"Port\":" + p3
                    + ",\"Pool\":[\"127.0.0.1:" + mc.getLocalPort() + "\"]}}}");
            mc.setSoTimeout(10000);
            Socket s;
            // The first link accepted may be the pool's probe, which sends no x, so links are
            // skipped until one carries the client's byte.
            try (Socket c = new Socket("127.0.0.1", p3)) {
                c.getOutputStream().write('x');
                while ((s = mc.accept()).getInputStream().read() != 'x') s.close(); // skips the health probe
            }
            s.setSoTimeout(10000);
            // After the client socket closed, the member side has to see end of stream (-1) before
            // its 10-second timeout.
            assertEquals(-1, s.getInputStream().read());
        }
    }
}
