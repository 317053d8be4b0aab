package ca.selnotra.auth;

import ca.selnotra.boot.Configure;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** With oAuthClient: webIdM pages and the log-on round trip against the OAuth stand-in in stubs/. */
class OAuthWebTest {
    static Process stub;
    static String base, src, cb;
    static HttpClient web = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // The java launcher runs the source file directly, and the port it listens on is read back
        // from its first output line.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/OAuthStub.java", "port=0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        src = "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1);
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        base = "http://127.0.0.1:" + port;
        cb = base + "/idmCallback";
        // token_name PJToken and unique_name state name the parameters that the redirect carries
        // back, which the matcher below expects.
        Configure.loadJSon("{ \"SSO\": { \"Class\": \"ca.selnotra.auth.oAuthClient\", \"Domain\": \"sso.test\","
                + " \"App_ID\": \"APP7\", \"AuthSource\": \"" + src + "\", \"Callback\": \"" + cb + "\","
                + " \"logPattern\": \"/UserHandshake?app_id=<app_id>&scope=user_id&redirect_uri=<callback>&state=<unique>\","
                + " \"getIDPattern\": \"/Retrieve?Token=<token>&state=<unique>&app_id=<app_id>\","
                + " \"logoffPattern\": \"/UserLogout\", \"token_name\": \"PJToken\", \"unique_name\": \"state\" },"
                + " \"Web\": { \"Class\": \"ca.selnotra.ip.tcpServer\", \"Handler\": \"ca.selnotra.com.handle.httpServer\","
                + " \"Bind\": \"127.0.0.1\", \"Port\": " + port + " } }");
    }

    @AfterAll
    static void stop() {
        stub.destroy();
    }

    static HttpResponse<String> get(String url) throws Exception {
        return web.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void logonRoundTripThroughStandIn() throws Exception {
        String data = get(base + "/idmData").body();
        assertTrue(data.matches("(?s).*\"Logged\"\\s*:\\s*false.*"), data);
        Matcher m = Pattern.compile("\"LOGON\"\\s*:\\s*\"([^\"]+)\"").matcher(data);
        assertTrue(m.find(), data);
        // The JSON escapes slashes as \/, so they are undone before comparing.
        String logon = m.group(1).replace("\\/", "/");
        String prefix = src + "/UserHandshake?app_id=APP7&scope=user_id&redirect_uri=" + cb + "&state=";
        assertTrue(logon.startsWith(prefix), logon);
        // What follows state= is the generated unique value, which must be 8 characters long.
        String state = logon.substring(prefix.length());
        assertEquals(8, state.length());

        HttpResponse<String> js = get(base + "/idm/idmScript");
        assertEquals("application/javascript", js.headers().firstValue("Content-Type").orElse(null));
        // The script must embed the same handshake URL, so both pages build it from one pattern.
        assertTrue(js.body().contains("src='" + prefix), js.body());

        // the browser signs in at the provider and is sent back to Callback with the token in the fragment
        HttpResponse<String> red = get(logon + "&user=alice");
        assertEquals(302, red.statusCode());
        String loc = red.headers().firstValue("Location").orElseThrow();
        // The token comes in the URL fragment, and the same state is echoed back after it.
        Matcher t = Pattern.compile(Pattern.quote(cb) + "#PJToken=(\\w+)&state=" + state).matcher(loc);
        assertTrue(t.matches(), loc);
        // The fragment is cut off before the callback is requested, because a browser does not
        // send it to the server.
        assertEquals("Logon Callback", get(loc.substring(0, loc.indexOf('#'))).body());

        // The authenticator is found by a host inside its domain: web.sso.test under sso.test.
        oAuthClient sso = (oAuthClient) Authenticator.getFor("web.sso.test");
        // checkToken returns the provider's JSON answer for the token as text.
        String id = sso.checkToken(t.group(1));
        assertTrue(id.contains("\"user_name\":\"alice\"") && id.contains("\"success\":true"), id);
        // An unknown token gets the provider's invalid_token error and not a user.
        assertTrue(sso.checkToken("forged").contains("\"error\":\"invalid_token\""));
    }
}
