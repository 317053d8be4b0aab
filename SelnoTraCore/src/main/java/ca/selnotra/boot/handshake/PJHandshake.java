/*
 * Performs the host handshake against the Master. It gathers environment, process, system and boot
 * details, plus one fingerprint per loaded jar, into a Handshake node and adds token-based
 * validations from CryptHandler. It posts that node as JSON to the Master's /HostHandshake. The
 * reply's AppValidation and BaseValidation values are decrypted and passed to test, which checks
 * the embedded token and measures clock drift. When the Base check does not end the handshake,
 * /BaseConfigEcho is queried and the shared static stat is both set and returned.
 */
package ca.selnotra.boot.handshake;

import ca.selnotra.auth.ClientAuth;
import ca.selnotra.boot.CoreBoot;
import ca.selnotra.boot.Identify;
import ca.selnotra.com.handle.httpClient;
import ca.selnotra.com.handle.httpData;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.crypto.CryptHandler;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.log.Logger;

import java.util.Vector;

public class PJHandshake implements ClientAuth{
	
	public static String Version = "SelnoTra BaseConnect 0.0.1 2023-01-02";

	public static boolean debug = false;
	
	static httpClient CL = null;
	static String Source = null;
	
	/**
	 * Outcome of the last /BaseConfigEcho check; PJUserHandshake writes this same field.
	 */
	static boolean stat = false;
	
	/**
	 * Drift in milliseconds above which a validation is logged as clock drift; exceeding it only
	 * logs and does not reject.
	 */
	static long maxDrift = 5000;
	
	@Override
	public boolean open(Object P) {
		// An unreachable Master, an answer that is no handshake or a missing key is a failed handshake.
		try { return handshake(); } catch (Exception e) { Logger.log("Base handshake failed : "+e); return false; }
	}

	/**
	 * Builds, sends and checks the handshake; any exception it throws is turned into false by
	 * open.
	 */
	boolean handshake() {
		Node S = Node.makeDataNode("Handshake");
		S.addChild("Env_ID", SysMonitor.getCoreInfo().getChild("Environment").getValue("Env_ID"));
		if (debug) System.out.println("CORE___"+SysMonitor.getCoreInfo().describe(true)+"\n-----------"+SysMonitor.getCoreInfo().getChild("Environment").getValue("Env_ID"));
		Node E = SysMonitor.getStaticInfo();
		Node Pr = E.getChild("Process");
		Node Sy = E.getChild("System");
		if (debug) System.out.println("STATIC___"+SysMonitor.getStaticInfo().describe(true));
		
		S.addChild("User", Pr.getValue("User"));
		S.addChild("UUID", E.getValue("UUID"));
		S.addChild("HostName", Sy.getValue("HostName"));
		Node D = SysMonitor.getBootInfo();
		if (debug) System.out.println("BOOT___"+SysMonitor.getBootInfo().describe(true));
		
		S.addChild("Package", D.getChild("Package").getValueAsString());
		S.addChild("AppID", D.getChild("AppID").getValueAsString());
		
		if (debug) System.out.println("PJHandshake Open Step 1");
		
		Node O = D.getChild("Jars");
		// The jar list is optional; an error while listing it is printed and the handshake
		// continues.
		if (O != null && O.getItemCount() > 0) try {
			Node K = S.addChild("JAR", new Vector<>(O.getItemCount()+3));
			for (int i = 0;i < O.getItemCount();i++) {
				Identify J = (Identify) O.getItem(i);
				// Each entry is PackName:major.minor.patch:RefLength:SHA, e.g. VID {1,2,3} with no
				// Ref gives name:1.2.3:-1:sha.
				K.addItem(J.PackName+":"+(J.VID != null ? J.VID[0]+"."+J.VID[1]+"."+J.VID[2] : "")+":"+(J.Ref != null ? J.Ref.length() : -1)+":"+J.SHA);
			}
		} catch (Exception z) { z.printStackTrace(); };		
		
		if (debug) System.out.println("PJHandshake Open Step 2");
		// getInfoByName returns an array whose [1] is the token and [2] the public key; a null
		// result leaves that group of fields out of the request.
		String[] DTA = CryptHandler.getInfoByName("Host");
		if (DTA != null) {
			// The cookie has the form "millis token", the same layout test parses when a
			// validation comes back.
			String Cookie = System.currentTimeMillis()+" "+DTA[1];
			S.addChild("HostToken", DTA[1]);
			S.addChild("HostPubKey", DTA[2]);
			S.addChild("HostValidation", CryptHandler.cryptFrom(DTA[1],Cookie));
		}
		DTA = CryptHandler.getInfoByName("App");
		if (DTA != null) {
			String Cookie = System.currentTimeMillis()+" "+DTA[1];
			S.addChild("AppToken", DTA[1]);
			S.addChild("AppPubKey", DTA[2]);		
			S.addChild("AppValidation", CryptHandler.cryptFrom(DTA[1],Cookie));
		}
		
		DTA = CryptHandler.getInfoByName("Infra");
		if (DTA != null) {
			String Cookie = System.currentTimeMillis()+" "+DTA[1];
			// The Infra cookie is encrypted with cryptFor rather than cryptFrom, and only the
			// encrypted value is sent, with no token or key.
			S.addChild("IKnowYou",CryptHandler.cryptFor(DTA[1], Cookie));		
		}
		
		if (debug) System.out.println("PJHandshake Open Step 3");
		Source = CoreBoot.getMaster();
		if (debug) System.out.println("Base source "+Source);
		
		if (debug) System.out.println(JSonIO.getInstance().format(S));
		
		httpData R = httpClient.postComplete(Source+"/HostHandshake", "application/json", JSonIO.getInstance().format(S).getBytes());	
		if (debug) System.out.println("Base Auth Request returned "+R+" - "+R.resultMessage+"\n"+new String(R.Contents));		
		
		// ingest returns an array; element 1 holds the parsed root node.
		Node REP = JSonIO.getInstance().ingest(new String(R.Contents))[1];
		
		if (REP != null) {
			// A reply without a success child counts as a rejection, and the full response is
			// printed to stdout regardless of debug.
			if (REP.getChild("success") == null) {
				Logger.log("LOGON Rejected for "+Sy.getValue("HostName")+" "+D.getChild("AppID")+" "+D.getChild("Package"));
				System.out.println("Base Auth Request returned "+R+" - "+R.resultMessage+"\n"+new String(R.Contents));		
				return false;
			}
			Logger.log("LOGON "+REP.getChild("success").getValueAsBoolean());
		}
		
		
		if (debug) System.out.println("PJHandshake Open Step 4 - Analyze response, Base might not be trustable");
		
		// The Base must send back the App cookie; readFor decrypts it with the App token and test
		// checks that the same token returns within the drift window.
		String AV = (String)REP.getValue("AppValidation");
		String AppT = CryptHandler.getInfoByName("App")[1];
		AV = CryptHandler.readFor(AppT, AV);
		long T = test(AppT,AV);
		if (debug) System.out.println("*** AppT "+T+" :: "+AV);
		if (T > maxDrift) Logger.log("@@@@@@@@@ Large Clock Drift on AppValidation "+T);
		if (T < 0) {
			Logger.log("@@@@@@@@@ Token MisMatch on AppValidation "+T);
			return false;
		}

		String BV = (String)REP.getValue("BaseValidation");
		String AT = (String)REP.getValue("AuthToken");
		
		String BT = CryptHandler.getInfoByName("Infra")[1];
		BV = CryptHandler.readFrom(BT, BV);
		// The Base's own validation is decrypted with the Infra token and must carry the AuthToken
		// sent in the same reply.
		T = test(AT,BV);
		
		if (debug) System.out.println("*** BaseT "+T+" :: "+BV);
		if (T > maxDrift) Logger.log("@@@@@@@@@ Large Clock Drift on BaseValidation "+T);
		if (T < 0) {
			Logger.log("@@@@@@@@@ Token MisMatch on BaseValidation "+T);
			return false;
		}
		
		// A Base drift strictly between 0 and 5000 ms ends the handshake as a success; a drift of
		// exactly 0, or of 5000 ms or more, goes on to the config echo.
		if (T > 0 && T < 5000) return true;
		
		if (debug) System.out.println("PJHandshake Open Step 5");

		SysMonitor.getCoreInfo();
		R = httpClient.getComplete(Source+"/BaseConfigEcho");	
		if (R != null) {
			String CT = new String(R.Contents);
			if (debug) System.out.println("Base Request returned "+R+" - "+R.resultMessage+"\n"+CT);		
			stat = CT.contains("\"Success\": true");
		} else if (debug) System.out.println(Source+"/BaseConfigEcho not responding");
		
		// When the first echo request gets no response it is tried once more; if both fail, stat
		// keeps its earlier value.
		if (R == null) {
			R = httpClient.getComplete(Source+"/BaseConfigEcho");	
			if (R != null) {
				String CT = new String(R.Contents);
				if (debug) System.out.println("Base Request returned "+R+" - "+R.resultMessage+"\n"+CT);	 
				stat = CT.contains("\"Success\": true");
			} else if (debug) System.out.println(Source+"/BaseConfigEcho (2) not responding");
		}
		
		return stat;
	}
	
	/**
	 * Checks a "timestamp token" value against the expected token.
	 * @return the absolute time difference in ms, or -1 on mismatch or bad input
	 */
	private static long test(String Token, String Value) {
		long res = -1;
		// A value without a space makes indexOf return -1, so substring throws and the catch
		// leaves -1. Example: Value "1000 abc", Token "abc" and a clock at 1300 give 300.
		if (Value != null) try { int sep = Value.indexOf(" ");
			long t = Long.parseLong(Value.substring(0, sep)); Value = Value.substring(sep+1);
			if (Value.equals(Token)) {
				res = Math.abs(System.currentTimeMillis()-t);
			}
		} catch (Exception e) {
		}
		return res;
	}
	
	
	
	
	/**
	 * Boots the core from the command-line arguments, runs one handshake and exits whatever the
	 * outcome.
	 */
	public static void main(String[] args) {
		CoreBoot.boot(args);
		new PJHandshake().open(null);
		System.exit(0);
	}
}
