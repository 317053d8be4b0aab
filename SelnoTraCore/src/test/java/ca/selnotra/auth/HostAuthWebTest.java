/*
 * Once for all tests, sets up a JDBC Source on a local database, recreates the HostAuth tables
 * from the bundled HostAuth.sql, and starts a HostAuth item and an HTTP server on a free loopback
 * port. The web test drives the webIdM pages through one shared HttpClient whose cookie manager
 * carries the session from call to call: form logon, status, logout and the direct app logon. The
 * membership test calls HostAuth directly and then counts the resulting GroupMembers and Access
 * rows. Both tests rely on the Apps and AppGroups rows inserted in start.
 */
package ca.selnotra.auth;

import ca.selnotra.boot.Configure;
import ca.selnotra.core.Item;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import ca.selnotra.data.Source;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/** With HostAuth on a Source: webIdM pages on an httpServer, membership rules over the shipped schema (MariaDB from .ci/run). */
class HostAuthWebTest {
    /**
     * Root URL of the web server, set in start once the port is known.
     */
    static String base;
    /**
     * The cookie manager keeps the session cookie, so logon, status and logout all act on the same
     * session.
     */
    static HttpClient web = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void start() throws Exception {
        SysMonitor.setBootInfo(Node.makeDataNode("BootInfo")); // as an app embedding the core does (DorroLio)
        Configure.loadJSon("{ \"HostDB\": { \"Class\": \"ca.selnotra.data.Source\", \"Type\": \"jdbc\", \"Driver\": \"org.mariadb.jdbc.Driver\","
                + " \"url\": \"jdbc:mariadb://127.0.0.1:33061/selnotra_test\", \"user\": \"selnotra\", \"pwd\": \"selnotra_pw\" } }");
        // Drops the four tables so that each run starts from the schema alone, and every statement
        // must answer OK.
        for (String t : new String[] {"Apps", "GroupMembers", "AppGroups", "Access"})
            assertEquals("OK", Source.apply("HostDB", "drop table if exists " + t));
        try (InputStream in = HostAuth.class.getResourceAsStream("HostAuth.sql")) {
            // Removes -- comments up to the end of the line, then splits on semicolons, skips
            // blank pieces and uses the statement as the failure message.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\n]*", "").split(";"))
                if (!sql.isBlank()) assertEquals("OK", Source.apply("HostDB", sql.trim()), sql);
        }
        Configure.loadJSon("{ \"NoApps\": { \"Class\": \"ca.selnotra.auth.HostAuth\", \"DataSource\": \"HostDB\", \"Domain\": \"none\" } }");
        assertNull(Item.getInstance("NoApps")); // enable needs at least one row in Apps
        assertEquals("OK", Source.apply("HostDB", "insert into Apps values ('web-01')"));
        // The third column holds rules separated by newlines: Package=x and Name=webapp,api.
        assertEquals("OK", Source.apply("HostDB", "insert into AppGroups values ('ops', 'prod', 'Package=x\nName=webapp,api')"));
        int port;
        // Binds port 0 to learn a free port, then closes it so the server can take that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        base = "http://127.0.0.1:" + port;
        Configure.loadJSon("{ \"Hosts\": { \"Class\": \"ca.selnotra.auth.HostAuth\", \"DataSource\": \"HostDB\", \"Domain\": \"lab\" },"
                + " \"Web\": { \"Class\": \"ca.selnotra.ip.tcpServer\", \"Handler\": \"ca.selnotra.com.handle.httpServer\","
                + " \"Bind\": \"127.0.0.1\", \"Port\": " + port + " } }");
    }

    /**
     * Sends a GET when form is null and a form-encoded POST otherwise, and any status other than
     * 200 fails with the body as the message.
     */
    static String call(String path, String form) throws Exception {
        HttpRequest.Builder B = HttpRequest.newBuilder(URI.create(base + path));
        if (form != null) B.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        HttpResponse<String> R = web.send(B.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, R.statusCode(), R.body());
        return R.body();
    }

    /**
     * Matches a JSON pair in the text and allows spaces around the colon, but the value must be
     * followed by a comma or a newline.
     */
    static void has(String json, String key, String val) {
        assertTrue(json.matches("(?s).*\"" + key + "\"\\s*:\\s*" + val + "[,\n].*"), key + "=" + val + " in " + json);
    }

    @Test
    void logonStatusLogoutThroughWebIdM() throws Exception {
        assertTrue(call("/idmLogon", null).contains("<h1>Logon to lab.host</h1>"));
        // The form fields UU and PP carry the user and the password.
        String st = call("/idmLogon", "UU=alice&PP=s3cret");
        has(st, "Logged", "true");
        has(st, "ID", "\"alice\"");
        has(st, "Authenticator", "\"Hosts\"");
        // Reads the session cookie set by the server, and its value after '=' must appear quoted
        // in the status JSON once escaped slashes are undone.
        String sess = web.cookieHandler().get().get(URI.create(base), java.util.Map.of()).get("Cookie").get(0);
        assertTrue(st.replace("\\/", "/").contains("\"" + sess.substring(sess.indexOf('=') + 1) + "\""), st);
        assertTrue(call("/idmStat", null).contains("alice (TL=0)"));
        has(call("/idmData", null), "ID", "\"alice\"");
        assertEquals("OK - you can close the window", call("/idmLogout", null));
        // After logout the same cookie leads to a session that is no longer logged on.
        has(call("/idmData", null), "Logged", "false");

        // Direct logon posts appid, directid, Env_ID and a Message, where %3C is an encoded '<'
        // that the logon page later shows escaped.
        String dir = call("/idm/idmDirect", "appid=web-01&directid=webapp-front&Env_ID=prod&Message=a%3Cb");
        has(dir, "Logged", "true");
        has(dir, "ID", "\"web-01\"");
        has(dir, "Env_ID", "\"prod\"");
        has(call("/idmDirect", "appid=other&directid=x"), "ID", "\"web-01\""); // already a valid logon
        assertEquals("OK - you can close the window", call("/idmLogout", null));
        assertTrue(call("/idmLogon", null).contains("<td rowspan='3'>a&lt;b</td>")); // Message shown as text
    }

    @Test
    void membershipByGroupTableAndRules() {
        Configure.loadJSon("{ \"NoDom\": { \"Class\": \"ca.selnotra.auth.HostAuth\", \"DataSource\": \"HostDB\" } }");
        assertNotNull(Item.getInstance("NoDom")); // registers without a Domain
        HostAuth H = (HostAuth) Item.getInstance("Hosts");
        // doLogin with an app id and a direct id gives a User, whose added attributes are what the
        // group rules are tested against.
        User U = H.doLogin("web-02", "webapp-back");
        U.addAttrib("Env_ID", "prod");
        U.addAttrib("Package", "y");
        assertTrue(H.isMemberOf(U, "ops")); // Name=webapp rule adds it
        // The rule match is stored as one GroupMembers row for web-02.
        assertEquals(1, Source.select("HostDB", "select * from GroupMembers where GID='ops' and AppID='web-02'").getTotalCount());
        assertTrue(H.isMemberOf(U, "ops"));
        // Adds a group named web that has All as its environment and as its rules.
        assertEquals("OK", Source.apply("HostDB", "insert into AppGroups values ('web', 'All', 'All')"));
        assertFalse(H.isMemberOf(U, "dba")); // another group's rules for every environment don't apply
        User V = H.doLogin("db-01", "mysqld");
        V.addAttrib("Env_ID", "prod");
        V.addAttrib("Package", "z");
        // db-01 with package z and name mysqld matches neither rule of ops.
        assertFalse(H.isMemberOf(V, "ops"));
        // The Access table must hold one Status 1 row for web-02 and two Status 0 rows in all, as
        // left by the checks above.
        assertEquals(1, Source.select("HostDB", "select * from Access where Status=1 and Host='web-02'").getTotalCount());
        assertEquals(2, Source.select("HostDB", "select * from Access where Status=0").getTotalCount());
    }
}
