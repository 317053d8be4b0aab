/*
 * Scores how far an endpoint can be trusted by running checks in a fixed order, each needing the
 * one before: resolve, connect, TLS handshake, chain validation, then host name match. A failing
 * step before the chain check returns early, so the later flags stay false. trustLevel builds an
 * instance, runs check and returns it; Composite and toString only read the five flags.
 */
package ca.selnotra.ip.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust score of a network endpoint: the name resolves (1), the port connects (2), it speaks TLS (2),
 * its certificate chain is valid against the JDK's own trust store (3) and the certificate names
 * the host (2). Composite() is the sum: a proper HTTPS endpoint scores 10, plain HTTP 3.
 * The certificates are judged with the JDK trust store, never with the default context (anytls).
 */
public class NetCheck {

	public static String Version = "SelnoTra NetCheck 1.0.0 2024-01-01";

	public static boolean debug = false;

	/** connect and TLS handshake timeout in ms */
	public static int Timeout = 1500;

	String Host = null;
	int Port = 0;
	boolean Resolves = false, Connects = false, TLS = false, ValidChain = false, NameMatch = false;

	/** Score of a URL (http / https, default ports 80 / 443); null when it cannot be read */
	public static NetCheck trustLevel(String url) {
		try {
			URI U = new URI(url);
			String S = U.getScheme();
			if (U.getHost() == null || S == null) return null;
			S = S.toLowerCase();
			int port = U.getPort();
			// Without an explicit port, https and wss get 443 and any other scheme 80; only those
			// two schemes attempt TLS, so an http or ws URL scores at most 3.
			if (port < 0) port = (S.equals("https") || S.equals("wss") ? 443 : 80);
			NetCheck N = new NetCheck(U.getHost(), port);
			N.check(S.equals("https") || S.equals("wss"));
			return N;
		} catch (Exception e) {
			if (debug) System.out.println("NetCheck " + url + " : " + e);
			return null;
		}
	}

	/** Score of host:port, TLS attempted; never null */
	public static NetCheck trustLevel(String host, int port) {
		NetCheck N = new NetCheck(host, port);
		N.check(true);
		return N;
	}

	NetCheck(String host, int port) {
		Host = host;
		Port = port;
	}

	void check(boolean tryTLS) {
		InetAddress A = null;
		try {
			A = InetAddress.getByName(Host);
			Resolves = (Host != null);
		} catch (Exception e) { return; }
		try (Socket S = new Socket()) {
			S.connect(new InetSocketAddress(A, Port), Timeout);
			Connects = true;
		} catch (Exception e) { return; }
		if (!tryTLS) return;
		final X509Certificate[][] Chain = new X509Certificate[1][];
		final String[] Auth = new String[1];
		// This manager judges nothing: it only records the chain and auth type the server sends,
		// so the handshake completes even for a chain the JDK would reject, and the chain is
		// judged afterwards.
		TrustManager[] keep = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) { Chain[0] = c; Auth[0] = a; }
		} };
		// A second connection is opened because try-with-resources has already closed the probe
		// socket above.
		try (Socket S = new Socket()) {
			S.connect(new InetSocketAddress(A, Port), Timeout);
			S.setSoTimeout(Timeout);
			SSLContext C = SSLContext.getInstance("TLS");
			C.init(null, keep, null);
			SSLSocket SS = (SSLSocket) C.getSocketFactory().createSocket(S, Host, Port, true);
			SS.startHandshake();
			// TLS counts only when the handshake delivered at least one certificate.
			TLS = (Chain[0] != null && Chain[0].length > 0);
			SS.close();
		} catch (Exception e) {
			if (debug) System.out.println("NetCheck " + Host + ":" + Port + " no TLS : " + e);
			return;
		}
		if (!TLS) return;
		try {
			TrustManagerFactory F = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			F.init((KeyStore) null);
			// Only the first X509TrustManager of the JDK's default factory is used;
			// checkServerTrusted throws on an invalid chain, which skips setting ValidChain.
			for (TrustManager T : F.getTrustManagers()) if (T instanceof X509TrustManager) {
				((X509TrustManager) T).checkServerTrusted(Chain[0], Auth[0] != null ? Auth[0] : "UNKNOWN");
				ValidChain = true;
				break;
			}
		} catch (Exception e) {
			if (debug) System.out.println("NetCheck " + Host + " chain : " + e);
		}
		// The name is checked on the leaf certificate even when chain validation failed, so
		// NameMatch can be true while ValidChain is false.
		NameMatch = matches(Chain[0][0], Host);
	}

	static boolean matches(X509Certificate C, String host) {
		host = host.toLowerCase();
		try {
			Collection<List<?>> SAN = C.getSubjectAlternativeNames();
			if (SAN != null) for (List<?> E : SAN) {
				int type = (Integer) E.get(0);
				String V = ((String) E.get(1)).toLowerCase();
				// Type 7 is an iPAddress entry and type 2 a dNSName entry of subjectAltName; only
				// these entries are compared, never the subject name.
				if (type == 7 && V.equals(host)) return true;
				// A wildcard covers exactly one label: "*.example.com" matches "a.example.com"
				// because both tails are ".example.com", but matches neither "a.b.example.com" nor
				// "example.com".
				if (type == 2 && (V.equals(host) || (V.startsWith("*.") && host.indexOf('.') > 0
					&& host.substring(host.indexOf('.')).equals(V.substring(1))))) return true;
			}
		} catch (Exception e) {}
		return false;
	}

	public int Composite() {
		return (Resolves ? 1 : 0) + (Connects ? 2 : 0) + (TLS ? 2 : 0) + (ValidChain ? 3 : 0) + (NameMatch ? 2 : 0);
	}

	public String toString() {
		return "NetCheck " + Host + ":" + Port + " score " + Composite() + " [resolves " + Resolves + ", connects " + Connects
			+ ", TLS " + TLS + ", valid chain " + ValidChain + ", name " + NameMatch + "]";
	}
}
