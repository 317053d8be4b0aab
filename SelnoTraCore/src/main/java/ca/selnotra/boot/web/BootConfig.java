package ca.selnotra.boot.web;

import ca.selnotra.boot.Configure;
import ca.selnotra.core.Item;
import ca.selnotra.data.Node;
import ca.selnotra.ip.util.PortStatus;
import ca.selnotra.ip.util.netInfo;

import java.util.Vector;

/**
 * Initial Web-Based Boot Configuration<br><br>
 * 
 * Starts a TCP Server on the next free port, using the /ca/selnotra/boot/web package components:<br>
 * 
 * tcpServer
 * 		- Port
 * 		- Modules (list of module classes)
 * 			- ca.selnotra.boot.web.BootConf - Configuration Page
 * 			- ca.selnotra.boot.web.HelloWorld - Debug Informative Page
 * 		- Sessions / Rotate
 * 
 * A TLS context is configured first when JKSPath is set.
 */

public class BootConfig {
	
	public static String JKSPath = null;
	public static String JKSPwd = null;
	public static String TLSName = "LocalTLS";
	
	public static String Bind = null;
	public static int Port = 8000;
	
	public static boolean debugMode = true;
	
	static String started = null;

	public static String init() {
		if (started != null) return started;

		long port = new PortStatus().nextFreePort("127.0.0.1", Port); 

		netInfo[] N = netInfo.getNetInfo();
		String II = "";
		for (int i = 0;i < N.length;i++) if (N[i].IPv4 != null) {
			II += "\thttp"+(JKSPath != null ? "s" : "")+"://"+N[i].plainIP+":"+port+"\n"; 
		}

		Item.debug = debugMode;
		Configure.debug = debugMode;
		
		if (JKSPath != null) {
			Node S = Node.makeDataNode(TLSName);
			S.addChild("Class", "ca.selnotra.crypto.pjSSLContext");
			S.addChild("Protocol", "TLSv1.2");
			Vector Y = new Vector(5,4);
			Y.addElement(JKSPath);
			Y.addElement(JKSPwd);
			S.addChild("*", Y);
			Configure.load(S);
		}
		
		//--------------------------------------------
		// HTTP configuration portal
		Node D = Node.makeDataNode("Config");
		D.addChild("Class", "ca.selnotra.ip.tcpServer");
		D.addChild("StatusPage", "/PJStatus");
		D.addChild("Port", port);
		if (Bind != null) D.addChild("Bind", Bind);
		D.addChild("Handler", "ca.selnotra.com.handle.httpServer");
		if (JKSPath != null) D.addChild("sslContext", TLSName);
		Vector C = new Vector(5,4);
		D.addChild("Modules", C);
			C.addElement("ca.selnotra.boot.web.BootConf");
			C.addElement("ca.selnotra.boot.web.HelloWorld");
		Node E = D.addChild("Sessions", null); 
		E.addChild("Rotate", 30L);				

		Configure.load(D);
		
		return started = "\nConfiguration Portal Active, connect to \n"+II+" to setup or refer to https://docs.example/core/configuration";
	}
	
}
