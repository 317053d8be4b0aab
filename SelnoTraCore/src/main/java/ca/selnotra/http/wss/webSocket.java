package ca.selnotra.http.wss;

import ca.selnotra.auth.User;
import ca.selnotra.com.Link;
import ca.selnotra.com.handle.httpServer;
import ca.selnotra.crypto.SHA256Hash;
import ca.selnotra.data.Node;
import ca.selnotra.http.httpModule;
import ca.selnotra.util.SortBox;

import java.util.Hashtable;

/**
 * Wrap the webSocket from the input stream
 * Build the socket and hand it over to the webChannel
 * registered for the requested channel
 */

public class webSocket implements httpModule {

	public static String Version = "SelnoTraWebSocket 2.0.2 2023-09-21";
	public static boolean debug = false;

	public static Hashtable socketMap = new Hashtable(5);

	boolean BDM = false;
	httpServer HA = null;
	Link LN = null;
	
	static int wssTimeout = -1;		// Socket Timeout in milliseconds 
									// -1 show that its not set as of yet

	public webSocket() {
	}

	public httpModule getInstance() {
		return new webSocket();
	}	
	
	public Node dNodeParams() {
		return null;
	}
	
	public User getUser() {
		return (User)HA.getSession().getAttribute("User");
	}
	

	public boolean process(httpServer H) {
		if (H.URI.endsWith("/getSocket") == false) return false;
		if (H.Parameters == null) return false;
		HA = H;
		String Channel = H.Parameters;		
		
		if (debug) {
			System.out.println("Web Socket Request for Channel "+Channel);
			String [] HH = SortBox.sortKeys(H.Heads);
			for (int i=0; i<HH.length; i++) System.out.println("-- "+HH[i]+" == "+H.Heads.get(HH[i]));
		}
		if (Channel == null) return false;	// Nothing to provide

		if (wssTimeout < 5000 && H.CFG.getChild("wssTimeout") != null) {
			wssTimeout = (int)H.CFG.getChild("wssTimeout").getValueAsLong();		// Set Passed Param
		}
		if (wssTimeout < 5000) wssTimeout = 20 * 60 * 1000;		// Set 20 mins default timeout in milliseconds
		LN = H.Link;
		String UA = (String)H.Heads.get("User-Agent");
		if (UA != null) BDM = UA.contains("Firefox");		
		String TP = (String)H.Heads.get("Sec-WebSocket-Protocol");
		String TT = (String)H.Heads.get("Sec-WebSocket-Key");
		if (debug) System.out.println("WEBSock "+TP+" :: "+TT);
		if (TT == null) return false;
		String wsshandler = (String)socketMap.get(Channel);
		
		String Msg = webChannel.Validate(Channel, getUser());
		if (Msg != null) {
			String R = "HTTP/1.1 401 Unauthorized\r\n"
							+"Message: "+Msg+"\r\n"
							+"WWW-Authenticate: ca.selnotra.boot.handshake.PJHandshake,"+(getUser().Auth.getAuthMode())+"\r\n"
							+"Content-Type: text/plain\r\n\r\nYou are not Authorized";
			H.Link.write(R);
			return true;
		}		
		
		// uses system socket handler if none passed
		if (wsshandler == null) wsshandler = "ca.selnotra.http.wss.wssClient";
		if (debug) System.out.println("***** Provide SocketHandler = "+wsshandler);
		String TZ = TT+"258EAFA5-E914-47DA-95CA-C5AB0DC85B11";	// magic string for compliance 
		String R = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+"Sec-WebSocket-Accept: "+(SHA256Hash.getInstance().getSHA_1(TZ))+"\r\n"
					+"SocketHandler: "+wsshandler+"\r\n"
					+"\r\n";
		
		// Create a VERY low priority on this thread 
		// This should free the machine resources when available
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		H.Link.setTimeout(wssTimeout);
		H.Link.write(R);
		
		// a user not logged on is known on the channel by the session ID
		String client = getUser().ID != null ? getUser().ID : H.sessionID;
		webChannel.getFor(Channel, client, this, BDM);  // wrap up inits and close channel when done looping.
		return false;
	}
	
	
	public void write(String X) {
		write(X.getBytes());
	}
	
	public void write(byte [] X) {
		try {
			HA.Link.write(X);
		} catch (Exception t) {
			if (LN != null) LN.cleanup();
			if (HA != null && HA.Link != null) HA.Link.cleanup();
			if (HA != null) HA.stop();
			// make sure everything is closed
			LN = null;
			HA = null;
		}
	}

	
}
