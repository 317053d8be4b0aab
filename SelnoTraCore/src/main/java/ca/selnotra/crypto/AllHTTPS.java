package ca.selnotra.crypto;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * CLI option anytls: installs a client TLS default that accepts any certificate and any host name
 * (SSLContext default, HttpsURLConnection factory and host name verifier). NetCheck does not use it.
 */
public class AllHTTPS {

	public static String Version = "SelnoTra AllHTTPS 1.0.0 2024-01-01";

	public static boolean debug = false;

	static AllHTTPS inst = null;

	SSLContext Ctx = null;

	public static synchronized AllHTTPS getInstance() {
		if (inst == null) inst = new AllHTTPS();
		return inst;
	}

	private AllHTTPS() {
		TrustManager[] all = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			public void checkClientTrusted(X509Certificate[] certs, String authType) {}
			public void checkServerTrusted(X509Certificate[] certs, String authType) {}
		} };
		try {
			Ctx = SSLContext.getInstance("TLS");
			Ctx.init(null, all, new SecureRandom());
			SSLContext.setDefault(Ctx);
			HttpsURLConnection.setDefaultSSLSocketFactory(Ctx.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
			if (debug) System.out.println("AllHTTPS : any certificate is now accepted");
		} catch (Exception e) {
			System.out.println("AllHTTPS failed : " + e);
		}
	}

	/**
	 * Has a client TLS socket check the server's host name against its certificate, as https does.
	 * A named context always checks; the platform default skips it once anytls accepts any host name.
	 */
	public static void checkHostName(SSLSocket S, String Host, boolean named) {
		if (!named && HttpsURLConnection.getDefaultHostnameVerifier().verify(Host, null)) return;
		SSLParameters P = S.getSSLParameters();
		P.setEndpointIdentificationAlgorithm("HTTPS");
		S.setSSLParameters(P);
	}
}
