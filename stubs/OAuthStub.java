/*
 * OAuth provider stand-in for ca.selnotra.auth.oAuthClient (tests and local runs only).
 * A plain sign-in service on 127.0.0.1: it answers the three paths that oAuthClient's settings name
 * (logPattern, getIDPattern, logoffPattern) with the implicit-grant round trip:
 *   GET <logon>?app_id=..&redirect_uri=..&state=..        -> log-on form; with user=NAME it issues a token and
 *                                                           redirects (302) to redirect_uri#<token_name>=TOKEN&<unique_name>=STATE
 *   GET <id>?<token_param>=TOKEN&..                        -> {"data":{"user_id":N,"user_name":NAME},"success":true}
 *                                                           or {"error":"invalid_token","success":false}
 *   GET <logoff>[?<token_param>=TOKEN]                     -> 200, the token (if given) is revoked
 * Start: java stubs/OAuthStub.java [port=0] [logon=/UserHandshake] [id=/Retrieve] [logoff=/UserLogout]
 *        [token_param=Token] [token_name=PJToken] [unique_name=state]
 * It prints "OAuthStub listening on 127.0.0.1:<port>" once ready. Defaults follow oAuthClient's coreAuth sample.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthStub {
    static Map<String, String> cfg = new HashMap<>();
    static Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> user name
    static Map<String, Integer> ids = new ConcurrentHashMap<>();   // user name -> user id
    static SecureRandom rnd = new SecureRandom();

    public static void main(String[] args) throws Exception {
        String[] defs = {"port=0", "logon=/UserHandshake", "id=/Retrieve", "logoff=/UserLogout",
                "token_param=Token", "token_name=PJToken", "unique_name=state"};
        for (String a : defs) cfg.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        for (String a : args) if (a.contains("=")) cfg.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));

        HttpServer S = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(cfg.get("port"))), 10);
        S.createContext(cfg.get("logon"), OAuthStub::logon);
        S.createContext(cfg.get("id"), OAuthStub::id);
        S.createContext(cfg.get("logoff"), OAuthStub::logoff);
        S.start();
        System.out.println("OAuthStub listening on 127.0.0.1:" + S.getAddress().getPort());
        System.out.flush();
    }

    static Map<String, String> query(HttpExchange X) throws java.io.IOException {
        Map<String, String> q = new HashMap<>();
        String raw = X.getRequestURI().getRawQuery();
        if ("POST".equals(X.getRequestMethod())) raw = new String(X.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange X, int rc, String type, String body) throws java.io.IOException {
        byte[] B = body.getBytes(StandardCharsets.UTF_8);
        X.getResponseHeaders().set("Content-Type", type);
        X.sendResponseHeaders(rc, B.length == 0 ? -1 : B.length);
        if (B.length > 0) X.getResponseBody().write(B);
        X.close();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void logon(HttpExchange X) throws java.io.IOException {
        Map<String, String> q = query(X);
        String cb = q.get("redirect_uri"), state = q.get("state"), user = q.get("user");
        if (cb == null) { send(X, 400, "text/plain", "redirect_uri missing"); return; }
        if (user == null || user.isEmpty()) {
            StringBuilder f = new StringBuilder("<html><body><h1>Sign in to " + esc(q.get("app_id")) + "</h1><form method='GET'>");
            for (Map.Entry<String, String> e : q.entrySet())
                f.append("<input type='hidden' name='").append(esc(e.getKey())).append("' value='").append(esc(e.getValue())).append("'/>");
            f.append("User <input type='text' name='user'/> <input type='submit' value='Sign in'/></form></body></html>");
            send(X, 200, "text/html", f.toString());
            return;
        }
        // Any non-empty user name gets a token at once, with no password and no check that app_id
        // or redirect_uri were registered; a real OAuth provider authenticates the user and
        // redirects only to registered URIs.
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder tok = new StringBuilder();
        for (byte x : b) tok.append(String.format("%02x", x));
        tokens.put(tok.toString(), user);
        ids.computeIfAbsent(user, u -> 1000 + ids.size() + 1);
        String loc = cb + "#" + cfg.get("token_name") + "=" + tok
                + "&" + cfg.get("unique_name") + "=" + URLEncoder.encode(state == null ? "" : state, StandardCharsets.UTF_8);
        X.getResponseHeaders().set("Location", loc);
        send(X, 302, "text/html", "<a href='" + esc(loc) + "'>Continue</a>");
    }

    static void id(HttpExchange X) throws java.io.IOException {
        String tok = query(X).get(cfg.get("token_param"));
        String user = tok == null ? null : tokens.get(tok);
        if (user == null) send(X, 200, "application/json", "{\"error\":\"invalid_token\",\"success\":false}");
        else send(X, 200, "application/json", "{\"data\":{\"user_id\":" + ids.get(user)
                + ",\"user_name\":\"" + user.replace("\\", "\\\\").replace("\"", "\\\"") + "\"},\"success\":true}");
    }

    static void logoff(HttpExchange X) throws java.io.IOException {
        String tok = query(X).get(cfg.get("token_param"));
        if (tok != null) tokens.remove(tok);
        send(X, 200, "text/plain", "Logged off");
    }
}
