/*
 * Logs in to the Auth service with the AppID and the core's SysToken as form fields, then asks the
 * Master's /BaseConfigEcho for a response. It records in the inherited stat whether that response
 * contains a success flag. Each reply is printed, and a missing response ends the attempt early.
 */
package ca.selnotra.boot.handshake;

import ca.selnotra.boot.CoreBoot;
import ca.selnotra.com.handle.httpClient;
import ca.selnotra.com.handle.httpData;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;

public class PJUserHandshake extends PJHandshake{
	
	public static String Version = "SelnoTra UserMode Handshake 0.0.1 2023-01-02";

	/**
	 * This field, CL and Source hide the PJHandshake fields of the same names; stat is not
	 * redeclared, so it stays shared with PJHandshake.
	 */
	public static boolean debug = true;
	
	static httpClient CL = null;
	static String Source = null;
	
	public static void open(String Pattern) {
		Node C = SysMonitor.getCoreInfo();
		Node B = SysMonitor.getBootInfo();
		String Creds = "uname="+B.getValue("AppID")+"&passwd="+C.getChild("Identity").getValue("SysToken");
		Source = CoreBoot.getAuth();
		System.out.println("User auth on "+Source+" as "+B.getValue("AppID"));
		
		httpData R = httpClient.postComplete(Source+"/UserLogin", "application/x-www-form-urlencoded", Creds.getBytes());	
		if (R == null) return;
		
		System.out.println("Auth Request returned "+R+" - "+R.resultMessage+"\n"+new String(R.Contents));
		
		Source = CoreBoot.getMaster();
		System.out.println("User Info Echo on "+Source);
		
		R = httpClient.getComplete(Source+"/BaseConfigEcho");
		if (R == null) return;
		
		String CT = new String(R.Contents);
		System.out.println("Base Request returned "+R+" - "+R.resultMessage+"\n"+CT);	

		stat = CT.contains("\"Success\": true");
	}
	
	public static void main(String[] args) {
		CoreBoot.boot(args);
		// With a null argument, overload resolution picks open(String) as more specific than the
		// inherited open(Object).
		open(null);
		System.exit(0);
	}
}
