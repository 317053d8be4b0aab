/*
 * Runs an httpServer backend and an httpProxy front on loopback, plus two raw answerers, one plain
 * and one TLS, that answer got followed by the request body and then close. Reverse-proxy rules
 * map a Host and path prefix to a backend URL; raw requests sent to the proxy are compared with
 * direct ones. The TLS answerer uses a keystore made by keytool at run time, whose context becomes
 * the JVM default so the proxy's outgoing TLS trusts it. AllHTTPS is turned on only for the last
 * step, since the step before it needs host-name checking still in force.
 */
package ca.selnotra.net;

import ca.selnotra.boot.Configure;
import ca.selnotra.crypto.AllHTTPS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.jupiter.api.Assertions.*;

/** httpProxy relays to backends on 127.0.0.1 (an httpServer, plain and TLS stand-ins), rewriting the path. */
class ProxyTest {

    @Test
    void reverseProxyRewritesPathAndRelaysAnswer(@TempDir File root) throws Exception {
        new File(root, "site/in").mkdirs();
        Files.writeString(new File(root, "site/f.txt").toPath(), "backend file");
        Files.writeString(new File(root, "site/in/g.txt").toPath(), "inner file");
        // backends that answer "got <body>" without a length and close: plain, and TLS with a certificate for localhost only
        File ks = new File(root, "b.p12");
        assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-keystore", ks.getPath(), "-storepass", "PJCorePWD",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start().waitFor());
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { k.load(in, "PJCorePWD".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(k, "PJCorePWD".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(k);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // As the JVM default, this context makes default TLS clients in the process trust the
        // certificate, including the proxy's link to the TLS answerer.
        SSLContext.setDefault(c);
        ServerSocket plain = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ServerSocket tls = c.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        for (ServerSocket S : new ServerSocket[] { plain, tls }) {
            Thread t = new Thread(() -> { while (true) try (Socket s = S.accept()) {
                InputStream in = s.getInputStream();
                String h = Net.readAll(in, "\r\n\r\n");
                // A body is read only when Content-Length is given, and the answer has no length,
                // so the proxy must take the close as its end.
                int n = h.contains("Content-Length: ") ? Integer.parseInt(h.replaceAll("(?s).*Content-Length: (\\d+).*", "$1")) : 0;
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\n\r\ngot " + new String(in.readNBytes(n))).getBytes());
            } catch (Exception e) { if (S.isClosed()) return; } });
            t.setDaemon(true);
            t.start();
        }

        int b = Net.freePort(), p = Net.freePort();
        Configure.loadJSon("{\"Back10\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + b
                + ",\"Handler\":\"ca.selnotra.com.handle.httpServer\",\"FilePath\":\"" + root.getAbsolutePath() + "\"},"
                + "\"Prox10\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + p
                + ",\"TimeOut\":30000,\"Handler\":\"ca.selnotra.com.handle.httpProxy\",\"ReverseProxy\":[\"*/app http://127.0.0.1:" + b + "/site\","
                + "\"*/in http://127.0.0.1:" + b + "/site/in\",\"close.test/ http://127.0.0.1:" + plain.getLocalPort() + "/\","
                + "\"tls.test/ https://localhost:" + tls.getLocalPort() + "/\",\"ip.test/ https://127.0.0.1:" + tls.getLocalPort() + "/\"]}}");
        // The same file fetched directly gives the reply the proxied one is compared with.
        String direct = Net.exchange(b, "GET /site/f.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "backend file");
        String r = Net.exchange(p, "GET /app/f.txt HTTP/1.1\r\nHost: front.test:" + p + "\r\nX-Kept: yes\r\n\r\n", "backend file");
        assertTrue(r.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: 12\r\n"), r);
        assertTrue(r.endsWith("\r\n\r\nbackend file"), r);
        // each client has its own session cookie
        assertEquals(direct.replaceAll("(Date|Set-Cookie): .*\r\n", ""), r.replaceAll("(Date|Set-Cookie): .*\r\n", ""));

        // a destination path that holds the source path is prefixed once
        assertTrue(Net.exchange(p, "GET /in/g.txt HTTP/1.1\r\nHost: front.test\r\n\r\n", "inner file").endsWith("\r\n\r\ninner file"));
        // a backend that ends its answer by closing ends the client's too; a TLS backend gets the body before it answers
        assertEquals("HTTP/1.1 200 OK\r\n\r\ngot ", assertTimeoutPreemptively(Duration.ofSeconds(15),
                () -> Net.exchange(p, "GET / HTTP/1.1\r\nHost: close.test\r\n\r\n")));
        // The POST body has to reach the TLS answerer before it replies; otherwise the answer
        // would be got with nothing after it.
        assertEquals("HTTP/1.1 200 OK\r\n\r\ngot a=1", assertTimeoutPreemptively(Duration.ofSeconds(15),
                () -> Net.exchange(p, "POST / HTTP/1.1\r\nHost: tls.test\r\nContent-Length: 3\r\n\r\na=1")));
        // a TLS backend whose certificate does not name it is refused, unless anytls is on
        assertEquals("", Net.exchange(p, "GET / HTTP/1.1\r\nHost: ip.test\r\n\r\n"));
        // Turning AllHTTPS on lets the same request to ip.test through despite the name mismatch.
        AllHTTPS.getInstance();
        assertEquals("HTTP/1.1 200 OK\r\n\r\ngot ", Net.exchange(p, "GET / HTTP/1.1\r\nHost: ip.test\r\n\r\n"));
        // Closing both sockets makes the answerer threads' accept fail, and since the socket is
        // closed they return.
        plain.close();
        tls.close();
    }
}
