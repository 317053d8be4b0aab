/*
 * Exercises tcpServer items built from JSON by Configure.loadJSon, and the tcpProvider client.
 * Each test takes a free port from Net, configures a server on it, then talks to it over raw, TLS
 * or provider sockets and checks what comes back. The server accepts each client into a Link,
 * registers it in Link.Links under the client's address and hands its bytes to the configured
 * Handler. The TLS test must build its keystore with keytool before configuring the pjSSLContext
 * item that loads that file.
 */
package ca.selnotra.net;

import ca.selnotra.boot.Configure;
import ca.selnotra.com.Link;
import ca.selnotra.com.handle.PlainHandler;
import ca.selnotra.com.provide.tcpProvider;
import ca.selnotra.core.Item;
import ca.selnotra.data.Node;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.jupiter.api.Assertions.*;

/** tcpServer items, plain and TLS, with a NetACL. */
class TcpServerTest {

    @Test
    void plainServerGivesEachClientALinkAndHandler() throws Exception {
        // The assertions expect each received line framed as >line< in this captured output.
        ByteArrayOutputStream out = Net.captureOut();
        int p = Net.freePort();
        Configure.loadJSon("{\"Tcp1\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + p
                + ",\"Bind\":\"127.0.0.1\",\"Handler\":\"ca.selnotra.com.handle.PlainHandler\"}}");
        try (Socket s = new Socket("127.0.0.1", p)) {
            s.getOutputStream().write("hello\nworld\n".getBytes());
            String name = "127.0.0.1:" + s.getLocalPort();
            // Polls up to 3 seconds for the second line; the first is checked only afterwards, as
            // it was sent earlier on the same connection.
            assertTrue(Net.waitFor(() -> out.toString().contains(">world<"), 3000), out.toString());
            assertTrue(out.toString().contains(">hello<"));
            Link l = (Link) Link.Links.get(name);
            assertNotNull(l);
            assertTrue(l.getHandler() instanceof PlainHandler);
            // The Link was made when this socket connected, so its uptime must be well under a
            // minute.
            assertTrue(l.upFor() < 60000, "up for " + l.upFor());
        }
    }

    @Test
    void dialledOutProviderReportsCarriesDataAndEndsItsGzipStream() throws Exception {
        // Port 0 lets the system pick a port, read back on the next line; backlog 5, bound to
        // loopback.
        try (ServerSocket srv = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            int q = srv.getLocalPort();
            // The constructor dials at once, so accept below returns this connection.
            tcpProvider a = new tcpProvider("127.0.0.1", q, null, 0, null);
            Socket in = srv.accept();
            // A provider that dialled out has no Server child in its status.
            assertNull(a.getStatus().getChild("Server"));
            // The && chain runs each step only if the one before returned true: open a gzip
            // stream, write through it, then end it so the gzip trailer is sent; without that last
            // step GZIPInputStream below would fail at end of input.
            assertTrue(a.outZip(true) && a.write("zipped".getBytes()) && a.outZip(false));
            a.stop();
            // readAllBytes returns once stop has closed the connection.
            assertEquals("zipped", new String(new GZIPInputStream(new ByteArrayInputStream(in.getInputStream().readAllBytes())).readAllBytes()));

            // a provider set up from a configuration node
            tcpProvider b = new tcpProvider("127.0.0.1", Net.freePort(), null, 0, null);
            // The Link wraps b before init, so data that b receives after re-dialling is queued on
            // this Link.
            Link l = Link.getComLink("Dial", b);
            Node n = Node.makeDataNode("Dial");
            n.addChild("Host", "127.0.0.1");
            n.addChild("Port", (long) q);
            // init redirects b to the Host and Port in the node, which is why the server accepts a
            // second connection below.
            assertTrue(b.init(n));
            in = srv.accept();
            in.getOutputStream().write("hi".getBytes());
            // Waits up to 5 seconds for hasData to report queued bytes.
            assertTrue(Net.waitFor(() -> l.hasData() > 0, 5000));
            assertEquals("hi", new String(l.getNext()));
            assertTrue(b.write("ok".getBytes()));
            // Only the first byte is read: the o of ok.
            assertEquals('o', in.getInputStream().read());
            b.stop();
        }
    }

    @Test
    void aclRejectsAndTlsUsesTheKeystore(@TempDir File dir) throws Exception {
        int p1 = Net.freePort(), p2 = Net.freePort();
        Configure.loadJSon("{\"NoLocal\":{\"Class\":\"ca.selnotra.ip.util.NetACL\",\"DefaultAllow\":false,\"Allow\":[\"10.0.0.0/8\"]},"
                + "\"Tcp2\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + p1
                + ",\"Handler\":\"ca.selnotra.com.handle.httpServer\",\"netACL\":\"NoLocal\"}}");
        assertEquals("", Net.exchange(p1, "GET / HTTP/1.1\r\nHost: x\r\n\r\n"));

        File ks = new File(dir, "srv.p12");
        Process kt = new ProcessBuilder("keytool", "-genkeypair", "-keystore", ks.getPath(), "-storepass", "PJCorePWD",
                "-keyalg", "RSA", "-dname", "CN=Tls1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        // Exit code 0 means the keystore file exists before the Tls1 item is configured to load
        // it.
        assertEquals(0, kt.waitFor());
        Configure.loadJSon("{\"Tls1\":{\"Class\":\"ca.selnotra.crypto.pjSSLContext\",\"*\":[\"" + ks.getAbsolutePath() + "\",\"PJCorePWD\"]},"
                + "\"Tcp3\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + p2
                + ",\"Handler\":\"ca.selnotra.com.handle.httpServer\",\"sslContext\":\"Tls1\"}}");

        // The client trusts exactly the generated certificate and presents no key of its own.
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { k.load(in, "PJCorePWD".toCharArray()); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(k);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(null, tmf.getTrustManagers(), null);
        try (SSLSocket s = (SSLSocket) c.getSocketFactory().createSocket("127.0.0.1", p2)) {
            s.setSoTimeout(3000);
            s.startHandshake();
            s.getOutputStream().write("GET /none HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes());
            // /none has no content, so the httpServer handler answers 404.
            assertTrue(Net.readAll(s.getInputStream()).startsWith("HTTP/1.1 404 Not Found"));
        }
        // a client through the named context checks the host name: the certificate names 127.0.0.1 only
        tcpProvider ok = new tcpProvider("127.0.0.1", p2, null, 0, "Tls1");
        assertTrue(ok.isAlive());
        ok.stop();
        // localhost does not match the certificate's IP SAN, so the handshake fails and the
        // provider is not alive.
        assertFalse(new tcpProvider("localhost", p2, null, 0, "Tls1").isAlive());
        // a client that never starts the handshake is closed once the timeout passes
        try (Socket s = new Socket("127.0.0.1", p2)) {
            s.setSoTimeout(20000);
            // readAllBytes ending without a SocketTimeoutException inside 20 seconds shows the
            // server closed the idle connection first.
            assertDoesNotThrow(() -> s.getInputStream().readAllBytes());
        }
        // enabled again without a context, the service is plain, and the old accepting thread ending
        // late doesn't stop the new one
        Configure.loadJSon("{\"Tcp3\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + p2
                + ",\"Handler\":\"ca.selnotra.com.handle.httpServer\"}}");
        // Plain HTTP now works on the port that served TLS before.
        assertTrue(Net.exchange(p2, "GET /none HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
    }
}
