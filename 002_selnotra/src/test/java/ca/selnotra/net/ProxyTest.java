package ca.selnotra.net;

import ca.selnotra.boot.Configure;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** C10: httpProxy relays to a backend httpServer on 127.0.0.1, rewriting the path. */
class ProxyTest {

    @Test
    void reverseProxyRewritesPathAndRelaysAnswer(@TempDir File root) throws Exception {
        new File(root, "site").mkdir();
        Files.writeString(new File(root, "site/f.txt").toPath(), "backend file");
        int b = Net.freePort(), p = Net.freePort();
        Configure.loadJSon("{\"Back10\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + b
                + ",\"Handler\":\"ca.selnotra.com.handle.httpServer\",\"FilePath\":\"" + root.getAbsolutePath() + "\"},"
                + "\"Prox10\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + p
                + ",\"Handler\":\"ca.selnotra.com.handle.httpProxy\",\"ReverseProxy\":[\"*/app http://127.0.0.1:" + b + "/site\"]}}");
        String direct = Net.exchange(b, "GET /site/f.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "backend file");
        String r = Net.exchange(p, "GET /app/f.txt HTTP/1.1\r\nHost: front.test:" + p + "\r\nX-Kept: yes\r\n\r\n", "backend file");
        assertTrue(r.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: 12\r\n"), r);
        assertTrue(r.endsWith("\r\n\r\nbackend file"), r);
        // each client has its own session cookie
        assertEquals(direct.replaceAll("(Date|Set-Cookie): .*\r\n", ""), r.replaceAll("(Date|Set-Cookie): .*\r\n", ""));
    }
}
