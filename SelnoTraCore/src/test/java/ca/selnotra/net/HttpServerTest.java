/*
 * Checks httpServer items by sending raw HTTP/1.1 requests on loopback: static files and default
 * pages, a virtual host, a server page that counts in its session, the built-in icon, 404, auth
 * redirects, page rebuilds and LF-only requests. Each test loads its own tcpServer item through
 * Configure on a free port, and each request says Connection: close so the reply ends when the
 * socket closes. Sessions are followed by pulling the configured cookie's value out of Set-Cookie
 * and sending it back on later connections. Tests with server pages first set Temp in the boot
 * info.
 */
package ca.selnotra.net;

import ca.selnotra.boot.Configure;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import ca.selnotra.http.SessionJar;
import ca.selnotra.http.pjsp.serverPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** httpServer with files, virtual hosts, server pages, cookie sessions, favicon and 404. */
class HttpServerTest {

    /**
     * Connection: close makes the server end the link after answering, so exchange reads the whole
     * reply and then stops.
     */
    static String get(int port, String host, String uri, String cookie) throws Exception {
        return Net.exchange(port, "GET " + uri + " HTTP/1.1\r\nHost: " + host + "\r\n"
                + (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "Connection: close\r\n\r\n");
    }

    static String cookie(String r) {
        // Finds the value only when the cookie carries exactly these attributes in this order; any
        // other form gives null, which makes the caller's asserts fail.
        Matcher m = Pattern.compile("Set-Cookie: WebSess=(\\S+); HttpOnly; SameSite=Strict\r\n").matcher(r);
        return m.find() ? m.group(1) : null;
    }

    @Test
    void filesPagesSessionsIconAndNotFound(@TempDir File root, @TempDir File vhost, @TempDir File tmp) throws Exception {
        Node boot = Node.makeDataNode("BOOT");
        boot.addChild("Temp", tmp.getAbsolutePath());
        SysMonitor.setBootInfo(boot);
        // DefPage lists index.jsp first; root has none, so a request for / falls back to
        // index.html.
        Files.writeString(new File(root, "index.html").toPath(), "<b>home</b>");
        Files.writeString(new File(vhost, "index.html").toPath(), "other site");
        new File(root, "sub").mkdir();
        Files.writeString(new File(root, "sub/count.jsp").toPath(),
                "<p>é n=<% ca.selnotra.http.clientSession s = HSR.getSession(); Integer n = (Integer) s.getAttribute(\"n\");"
                + " n = n == null ? 1 : n + 1; s.setAttribute(\"n\", n); %><%= n %>|<%= request.getRequestURI() %></p>");
        int p = Net.freePort();
        // VirtualHosts sends requests whose Host is vh.test to the second folder; every other host
        // uses FilePath.
        Configure.loadJSon("{\"Web9\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + p
                + ",\"TimeOut\":30000,\"Handler\":\"ca.selnotra.com.handle.httpServer\",\"FilePath\":\"" + root.getAbsolutePath()
                + "\",\"DefPage\":\"index.jsp,index.html\",\"pjspOn\":true,\"CookieName\":\"WebSess\""
                + ",\"VirtualHosts\":[\"vh.test=" + vhost.getAbsolutePath() + "\"]}}");

        String r = get(p, "127.0.0.1", "/", null);
        assertTrue(r.startsWith("HTTP/1.1 200 OK\r\n"), r);
        assertTrue(r.contains("Content-Type: text/html; charset=UTF-8\r\n"), r);
        assertTrue(r.contains("Last-Modified: "), r);
        // Matching the end after the blank line shows that the body is exactly the file's text.
        assertTrue(r.endsWith("\r\n\r\n<b>home</b>"), r);
        // the file is now cached; a second cookie-less client still gets a session of its own
        String first = cookie(r);
        assertNotNull(first, r);
        // The second fetch of / comes from the cache, yet a client that sent no cookie still gets
        // a new session id.
        assertNotEquals(first, cookie(get(p, "127.0.0.1", "/", null)));
        assertTrue(get(p, "vh.test", "/", null).endsWith("other site"));

        r = get(p, "127.0.0.1", "/sub/count.jsp", null);
        // n is 1 because no cookie was sent, and the é has to come through the page intact.
        assertTrue(r.endsWith("<p>é n=1|/sub/count.jsp</p>"), r);
        // Content-Length counts the bytes of the non-ASCII body
        assertTrue(r.contains("Content-Length: " + "<p>é n=1|/sub/count.jsp</p>".getBytes().length + "\r\n"), r);
        // the same session on later connections, found under the configured cookie name
        String c = "WebSess=" + cookie(r);
        r = get(p, "127.0.0.1", "/sub/count.jsp", c);
        assertTrue(r.endsWith("n=2|/sub/count.jsp</p>"), r);
        r = get(p, "127.0.0.1", "/sub/count.jsp", c);
        assertTrue(r.endsWith("n=3|/sub/count.jsp</p>"), r);
        // Once the client presents a valid session cookie, the server sends no new one.
        assertFalse(r.contains("Set-Cookie"), r);

        r = get(p, "127.0.0.1", "/favicon.ico", null);
        assertTrue(r.startsWith("HTTP/1.1 200 OK\r\nContent-Type: image/x-icon\r\n"), r);
        // The icon data contains the PNG signature, although it is served as image/x-icon.
        assertTrue(r.contains("PNG"));
        // the cached icon carries no client's session cookie to the next client
        assertFalse(get(p, "127.0.0.1", "/favicon.ico", null).contains("Set-Cookie"));
        r = get(p, "127.0.0.1", "/nothing.txt", null);
        assertTrue(r.startsWith("HTTP/1.1 404 Not Found\r\n"), r);
        assertTrue(r.contains("Resource Not Found /nothing.txt"), r);

        // a second server whose netFile has its own Path, relative as the default WWW is
        Files.writeString(new File(vhost, "p.jsp").toPath(), "<%= getClass().getName() %>");
        // Path is given relative to the working directory, so netFile has to resolve it from
        // there.
        String rel = new File("").getAbsoluteFile().toPath().relativize(vhost.toPath()).toString();
        int q = Net.freePort();
        Configure.loadJSon("{\"Web9c\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + q
                + ",\"Handler\":\"ca.selnotra.com.handle.httpServer\",\"Modules\":[\"ca.selnotra.http.netFile\"]"
                + ",\"Path\":\"" + rel + "\",\"pjspOn\":true}}");
        // The page prints the name of its own generated class, which is named after the file, so
        // the body is exactly p.
        r = get(q, "127.0.0.1", "/p.jsp", null);
        assertTrue(r.endsWith("\r\n\r\np"), r);
    }

    @Test
    void authRedirectPostsAndExpiredSession() throws Exception {
        int p = Net.freePort();
        Configure.loadJSon("{\"Web9d\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + p
                + ",\"Handler\":\"ca.selnotra.com.handle.httpServer\",\"AuthBase\":\"/idmLogon\"}}");
        // a user not logged on gets the redirect alone; the log-on pages still answer
        assertEquals("HTTP/1.1 302 Auth Redirect\r\nLocation: /idmLogon\r\n\r\n", get(p, "h", "/page", null));
        String post = "POST /idmCreate HTTP/1.1\r\nHost: h\r\nConnection: close\r\n";
        // A one-byte body with no form Content-Type; the create page still answers with its form.
        String r = Net.exchange(p, post + "Content-Length: 1\r\n\r\nx");
        assertTrue(r.endsWith("Create User Form"), r);
        // A form body where a has no equals sign; parameter parsing has to cope and the page still
        // answers.
        r = Net.exchange(p, post + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 5\r\n\r\na&b=1");
        assertTrue(r.endsWith("Create User Form"), r);
        // an expired session is not handed out again
        String id = SessionJar.newSession("Web9d");
        // A negative limit makes any idle time too long, so the next lookup treats the session as
        // expired.
        SessionJar.getSession("Web9d", id).setMaxInactiveInterval(-1); // inactive for longer than allowed
        assertNull(SessionJar.getSession("Web9d", id));
    }

    @Test
    void serverPagesRunAsWritten(@TempDir File root, @TempDir File tmp) throws Exception {
        Node boot = Node.makeDataNode("BOOT");
        boot.addChild("Temp", tmp.getAbsolutePath());
        SysMonitor.setBootInfo(boot);
        // The directive sets text/plain, the backslash and CRLF have to pass through as written, a
        // // comment inside a scriptlet ends at %>, and a header set in one scriptlet is seen by a
        // later expression.
        Files.writeString(new File(root, "p.jsp").toPath(), "<%@ page contentType=\"text/plain\" %>a\\b\r\n"
                + "<%out.print(\"w\"); // w%>|<% response.setHeader(\"X-A\", \"1\"); %><%= response.containsHeader(\"X-A\") %>"
                + "|<%= request.getHeader(\"X-None\") == null %>");
        File c = new File(root, "c.jsp");
        Files.writeString(c.toPath(), "page one");
        int p = Net.freePort();
        Configure.loadJSon("{\"Web9e\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + p
                + ",\"TimeOut\":30000,\"Handler\":\"ca.selnotra.com.handle.httpServer\",\"FilePath\":\""
                + root.getAbsolutePath() + "\",\"pjspOn\":true}}");
        // serverPage keeps its work folder in a static, read once: have it read this test's, and the next one's after
        Field once = serverPage.class.getDeclaredField("tPath");
        once.setAccessible(true);
        once.set(null, null);

        String r = get(p, "127.0.0.1", "/p.jsp", null);
        assertTrue(r.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n"), r);
        assertTrue(r.endsWith("\r\n\r\na\\b\r\nw|true|true"), r);

        // The first build of c.jsp; it has no tags, so the body is its text.
        assertTrue(get(p, "127.0.0.1", "/c.jsp", null).endsWith("\r\n\r\npage one"));
        // an edited page that no longer compiles gives an error, not its earlier build
        Files.writeString(c.toPath(), "<% int x = ; %>");
        // Moving the file time two seconds ahead makes the edit show even where file times are
        // coarse, so the page counts as newer than its build.
        c.setLastModified(c.lastModified() + 2000);
        r = get(p, "127.0.0.1", "/c.jsp", null);
        assertTrue(r.startsWith("HTTP/1.1 500"), r);
        once.set(null, null);
    }

    @Test
    void lfOnlyRequestIsAnswered() throws Exception {
        int p = Net.freePort();
        Configure.loadJSon("{\"Web9b\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + p
                + ",\"Handler\":\"ca.selnotra.com.handle.httpServer\"}}");
        // Lines end in LF alone; the server still has to find the end of the head and answer.
        String r = Net.exchange(p, "GET /x HTTP/1.1\nHost: h\nConnection: close\n\n");
        assertTrue(r.startsWith("HTTP/1.1 404 Not Found"), r);
    }
}
