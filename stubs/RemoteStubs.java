/*
 * RemoteStubs: plain stand-ins, on 127.0.0.1, for the three outside hosts SelnoTraCore reaches (not rebuilds of them).
 * One server answers the requests of all three from one folder; start one per host to keep them apart.
 *
 *  update repository  serves the jars of <folder> named <Pack>-<X.Y.Z>.jar:
 *                     GET /repoData?package=P[&version=_L|_S] (newest version; one channel, _L = _S),
 *                     /repoGet/<X.Y.Z>/<P>.jar, /repoGet?package=P, /repoCheck?package=P.jar&version=..&sha=<hex>
 *                     ("1" when a jar of P has that SHA-256, "-1" when none has, "0" unknown P),
 *                     /repoDriver?<class> (name of the jar holding the class)
 *  secrets server     GET /GetSecret?Tag=<name>: the value of the line name=value of <folder>/secrets.txt
 *  Base server        (commands other machines; here only what a host asks for)
 *                     GET /BaseConfig: <folder>/BaseConfig.json with Infrastructure and Environment.Base filled in,
 *                     POST /HostHandshake: checks the host's Host, App and IKnowYou signatures, answers AppValidation,
 *                     AuthToken, BaseValidation; GET /BaseConfigEcho; GET /AppConfig: <folder>/<AppID>.json of the
 *                     last good handshake; websocket GET /getSocket?<channel>: asks "bootInfo", prints the answers.
 *                     Its Infra key pair is kept in <folder>/Infra_keys.properties (made on first use).
 *
 * Start from the repository root after the build (port 0 = any free port; the first line printed is "PORT <n>"):
 *   java -cp SelnoTraCore/target/classes stubs/RemoteStubs.java <port> <folder>
 */

import ca.selnotra.boot.Configure;
import ca.selnotra.crypto.AsymCrypt;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.zip.ZipFile;

public class RemoteStubs {

	static File Where;
	static String Self;
	static Properties Infra = new Properties();
	static Key InfraPriv;
	static String LastApp = null;
	static boolean Shaken = false;

	public static void main(String[] args) throws Exception {
		Where = new File(args[1]);
		ServerSocket S = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		Self = "http://127.0.0.1:" + S.getLocalPort();
		System.out.println("PORT " + S.getLocalPort());
		System.out.flush();
		while (true) {
			Socket C = S.accept();
			new Thread(() -> serve(C)).start();
		}
	}

	// ---------------------------------------------------------------- HTTP/1.1 with keep-alive

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream B = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') B.write(c);
		if (c < 0 && B.size() == 0) return null;
		return B.toString(StandardCharsets.UTF_8);
	}

	static void serve(Socket C) {
		try (C) {
			InputStream in = new BufferedInputStream(C.getInputStream());
			OutputStream out = C.getOutputStream();
			// The connection is kept open for the next request until the client closes it or sends
			// a line that does not start a request. A Connection: close request header, after
			// which an HTTP/1.1 server closes the connection, is not looked at.
			while (true) {
				String L = line(in);
				if (L == null || !L.contains(" ") || !Character.isLetter(L.charAt(0))) return;
				// the target may hold spaces (version strings): it runs up to the last " HTTP/"
				int a = L.indexOf(' '), b = L.lastIndexOf(" HTTP/");
				String method = L.substring(0, a), target = L.substring(a + 1, b > a ? b : L.length());
				Map<String, String> H = new HashMap<>();
				String h;
				while ((h = line(in)) != null && h.length() > 0) {
					int k = h.indexOf(':');
					if (k > 0) H.put(h.substring(0, k).trim().toLowerCase(), h.substring(k + 1).trim());
				}
				// A request body is read only by its Content-Length header, with 0 when that
				// header is absent. Chunked transfer coding, which HTTP/1.1 servers must accept,
				// is not decoded here.
				byte[] body = in.readNBytes(Integer.parseInt(H.getOrDefault("content-length", "0")));
				String path = target, query = "";
				if (target.contains("?")) { path = target.substring(0, target.indexOf('?')); query = target.substring(target.indexOf('?') + 1); }
				System.out.println(method + " " + target);
				if (path.equals("/getSocket") && H.containsKey("sec-websocket-key")) {
					socket(in, out, H.get("sec-websocket-key"));
					return;
				}
				Object[] R;
				try { R = answer(method, path, query, body); }
				catch (Exception e) { e.printStackTrace(); R = new Object[] { 500, e.toString() }; }
				int code = (Integer) R[0];
				byte[] data = R[1] instanceof byte[] ? (byte[]) R[1] : ((String) R[1]).getBytes(StandardCharsets.UTF_8);
				String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 404 ? "Not Found" : "Error";
				out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + (R.length > 2 ? R[2] : "text/plain")
					+ "\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(data);
				out.flush();
			}
		} catch (Exception e) {}
	}

	static Map<String, String> params(String query) throws Exception {
		Map<String, String> P = new HashMap<>();
		for (String kv : query.split("&")) {
			int e = kv.indexOf('=');
			// '+' stays a '+' (Base64 and versions are sent as they are)
			String k = URLDecoder.decode((e < 0 ? kv : kv.substring(0, e)).replace("+", "%2B"), "UTF-8");
			P.put(k, e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1).replace("+", "%2B"), "UTF-8"));
		}
		return P;
	}

	static Object[] answer(String method, String path, String query, byte[] body) throws Exception {
		Map<String, String> P = params(query);
		if (path.equals("/GetSecret")) {
			for (String L : Files.readAllLines(new File(Where, "secrets.txt").toPath(), StandardCharsets.UTF_8)) {
				int e = L.indexOf('=');
				if (e > 0 && !L.startsWith("#") && L.substring(0, e).trim().equals(P.get("Tag"))) return new Object[] { 200, L.substring(e + 1).trim() };
			}
			return new Object[] { 404, "No secret " + P.get("Tag") };
		}
		if (path.startsWith("/repo")) return repo(path, query, P);
		return base(method, path, body);
	}

	// ---------------------------------------------------------------- update repository

	static final Pattern JAR = Pattern.compile("(.+)-(\\d+)\\.(\\d+)\\.(\\d+)\\.jar");

	/** the jars of a package, newest first */
	static List<File> jars(String pack) {
		List<File> R = new ArrayList<>();
		File[] F = Where.listFiles();
		if (F != null) for (File f : F) {
			Matcher M = JAR.matcher(f.getName());
			if (M.matches() && M.group(1).equals(pack)) R.add(f);
		}
		R.sort((x, y) -> Long.compare(vers(y), vers(x)));
		return R;
	}

	static long vers(File f) {
		Matcher M = JAR.matcher(f.getName());
		M.matches();
		return Long.parseLong(M.group(2)) * 1000000 + Long.parseLong(M.group(3)) * 1000 + Long.parseLong(M.group(4));
	}

	static String version(File f) {
		Matcher M = JAR.matcher(f.getName());
		M.matches();
		return M.group(2) + "." + M.group(3) + "." + M.group(4);
	}

	static Object[] repo(String path, String query, Map<String, String> P) throws Exception {
		if (path.equals("/repoData")) {
			List<File> J = jars(P.get("package"));
			if (J.isEmpty()) return new Object[] { 404, "Unknown package" };
			Node N = Node.makeDataNode(P.get("package"));
			N.addChild("Version", version(J.get(0)));
			Node B = N.addChild("Binaries", new Hashtable<String, Object>());
			B.addChild("Length", J.get(0).length());
			B.addChild("File", P.get("package") + ".jar");
			return new Object[] { 200, JSonIO.getInstance().format(N), "application/json" };
		}
		if (path.startsWith("/repoGet")) {
			String pack = P.get("package"), ver = null;
			String[] S = path.split("/");		// /repoGet/<ver>/<pack>.jar
			if (S.length == 4) { ver = S[2]; pack = S[3].replaceAll("\\.jar$", ""); }
			for (File f : jars(pack)) if (ver == null || version(f).equals(ver))
				return new Object[] { 200, Files.readAllBytes(f.toPath()), "application/java-archive" };
			return new Object[] { 404, "No such jar" };
		}
		if (path.equals("/repoCheck")) {
			List<File> J = jars(P.get("package").replaceAll("\\.jar$", ""));
			if (J.isEmpty()) return new Object[] { 200, "0" };
			for (File f : J) {
				byte[] D = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()));
				StringBuilder hex = new StringBuilder();
				for (byte d : D) hex.append(String.format("%02x", d));
				if (hex.toString().equals(P.get("sha")) || Base64.getEncoder().encodeToString(D).equals(P.get("sha")))
					return new Object[] { 200, "1" };
			}
			return new Object[] { 200, "-1" };
		}
		if (path.equals("/repoDriver")) {
			String entry = URLDecoder.decode(query.replace("+", "%2B"), "UTF-8").replace('.', '/') + ".class";
			File[] F = Where.listFiles();
			if (F != null) for (File f : F) if (JAR.matcher(f.getName()).matches())
				try (ZipFile Z = new ZipFile(f)) {
					if (Z.getEntry(entry) != null) return new Object[] { 200, f.getName().replaceAll("-[\\d.]+\\.jar$", ".jar") };
				}
			return new Object[] { 200, "" };
		}
		return new Object[] { 404, "Unknown " + path };
	}

	// ---------------------------------------------------------------- Base

	static void infraKeys() throws Exception {
		if (InfraPriv != null) return;
		File K = new File(Where, "Infra_keys.properties");
		if (K.exists()) try (Reader R = new FileReader(K)) { Infra.load(R); }
		else {
			String[] pair = AsymCrypt.newKeyPair();
			Infra.setProperty("InfraToken", Configure.makeToken(30));
			Infra.setProperty("InfraPrivKey", pair[0]);
			Infra.setProperty("InfraPubKey", pair[1]);
			try (Writer W = new FileWriter(K)) { Infra.store(W, "Base stand-in Infrastructure keys"); }
		}
		InfraPriv = AsymCrypt.readKey(Infra.getProperty("InfraPrivKey"));
	}

	static Node first(String json) {
		for (Node N : JSonIO.getInstance().ingest(json)) if (!N.Name.startsWith("_")) return N;
		return null;
	}

	/** "<ms> <token>" read with the key: true when the token matches and the time is within 5 s */
	static boolean signed(String text, String key, String token) {
		try {
			String V = AsymCrypt.decryptText(text, AsymCrypt.readKey(key));
			int sp = V.indexOf(' ');
			return V.substring(sp + 1).equals(token) && Math.abs(System.currentTimeMillis() - Long.parseLong(V.substring(0, sp))) < 5000;
		} catch (Exception e) { return false; }
	}

	static synchronized Object[] base(String method, String path, byte[] body) throws Exception {
		infraKeys();
		if (path.equals("/BaseConfig")) {
			Node CF = first(Files.readString(new File(Where, "BaseConfig.json").toPath()));
			Node E = CF.getChild("Environment") != null ? CF.getChild("Environment") : CF.addChild("Environment", null);
			if (E.getChild("Base") == null) E.addChild("Base", Self);
			Node I = CF.getChild("Infrastructure") != null ? CF.getChild("Infrastructure") : CF.addChild("Infrastructure", null);
			I.addChild("InfraToken", Infra.getProperty("InfraToken"));
			I.addChild("InfraPubKey", Infra.getProperty("InfraPubKey"));
			return new Object[] { 200, JSonIO.getInstance().format(CF), "application/json" };
		}
		if (path.equals("/HostHandshake") && method.equals("POST")) {
			Node HS = first(new String(body, StandardCharsets.UTF_8));
			String AppT = (String) HS.getValue("AppToken"), AppK = (String) HS.getValue("AppPubKey");
			Node R = Node.makeDataNode("Handshake");
			Shaken = signed((String) HS.getValue("IKnowYou"), Infra.getProperty("InfraPrivKey"), Infra.getProperty("InfraToken"))
				&& signed((String) HS.getValue("HostValidation"), (String) HS.getValue("HostPubKey"), (String) HS.getValue("HostToken"))
				&& signed((String) HS.getValue("AppValidation"), AppK, AppT);
			if (Shaken) {
				LastApp = (String) HS.getValue("AppID");
				String Tok = Configure.makeToken(30);
				R.addChild("success", true);
				R.addChild("AppValidation", AsymCrypt.encryptText(System.currentTimeMillis() + " " + AppT, AsymCrypt.readKey(AppK)));
				R.addChild("AuthToken", Tok);
				R.addChild("BaseValidation", AsymCrypt.encryptText(System.currentTimeMillis() + " " + Tok, InfraPriv));
			} else R.addChild("Reason", "Host, App or Infrastructure signature not valid");
			System.out.println("Handshake " + HS.getValue("HostName") + " " + HS.getValue("AppID") + " -> " + Shaken);
			return new Object[] { 200, JSonIO.getInstance().format(R), "application/json" };
		}
		if (path.equals("/BaseConfigEcho")) {
			Node R = Node.makeDataNode("Echo");
			R.addChild("Success", Shaken);
			return new Object[] { 200, JSonIO.getInstance().format(R), "application/json" };
		}
		if (path.equals("/AppConfig")) {
			if (!Shaken || LastApp == null) return new Object[] { 401, "Handshake first" };
			File F = new File(Where, LastApp + ".json");
			if (!F.exists()) return new Object[] { 404, "No configuration for " + LastApp };
			Node N = first(Files.readString(F.toPath()));
			N.setName(LastApp);
			return new Object[] { 200, JSonIO.getInstance().format(N), "application/json" };
		}
		return new Object[] { 404, "Unknown " + path };
	}

	static void socket(InputStream in, OutputStream out, String key) throws Exception {
		String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
			.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept
			+ "\r\nSec-WebSocket-Protocol: PJCore\r\nSocketHandler: ca.selnotra.boot.BaseWSSChannel\r\nContent-Length: 0\r\n\r\n")
			.getBytes(StandardCharsets.UTF_8));
		// the first request goes out after the host's first frame (its Ping): the host reads frames only from then on
		boolean asked = false;
		while (true) {
			int b0 = in.read(), b1 = in.read();
			if (b0 < 0 || b1 < 0) return;
			long len = b1 & 0x7f;
			if (len == 126) len = (in.read() << 8) | in.read();
			else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
			byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
			byte[] D = in.readNBytes((int) len);
			if (mask != null) for (int i = 0; i < D.length; i++) D[i] ^= mask[i % 4];
			// Only a close frame (opcode 8) ends the loop, and it returns without sending the
			// close frame back that RFC 6455 has an endpoint answer with. Ping frames get no pong,
			// and continuation frames are printed as separate messages instead of being joined.
			if ((b0 & 0x0f) == 8) return;
			String M = new String(D, StandardCharsets.UTF_8);
			System.out.println("WS " + (M.contains("\n") ? M.substring(0, M.indexOf('\n')) : M) + " (" + M.length() + " chars)");
			if (!asked) send(out, "bootInfo");
			asked = true;
		}
	}

	static synchronized void send(OutputStream out, String msg) throws IOException {
		byte[] D = msg.getBytes(StandardCharsets.UTF_8);
		out.write(0x81);
		// Frame lengths are written only in the 7-bit or 16-bit form. RFC 6455 requires the 8-byte
		// form (marker 127) for payloads over 65535 bytes, and this send never writes it.
		if (D.length < 126) out.write(D.length);
		else { out.write(126); out.write(D.length >> 8); out.write(D.length & 0xff); }
		out.write(D);
		out.flush();
	}
}
