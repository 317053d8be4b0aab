package ca.selnotra.http.wss;

import ca.selnotra.com.Link;
import ca.selnotra.com.handle.httpData;
import ca.selnotra.data.Node;

import java.util.Vector;

/***
 *
 * Client side of a web socket on an already opened Link.
 * Frames are built and read through a webChannel.
 */

public class wssClient {

	public static String Version = "SelnoTra WSS Client 0.1.1 2023-01-20";
	public static boolean debug = false;

	Link Lnk = null;
	webChannel WC = null;

	public httpData HD = null;
	public Vector inQueue = new Vector(5,4);

	public wssClient(Link L) {
		Lnk = L;
		Lnk.setTimeout(20 * 60 * 1000);		// 20 minutes timeout
		WC = new webChannel();
	}

	public void close() {
		if (Lnk != null) Lnk.disable();
	}
	public boolean isAlive() {
		if (Lnk == null) return false;
		return Lnk.isConnected();
	}

	/**
	 * Outbound messages go out via this channel.
	 */

	public synchronized void send(String Message) {
		if (Message != null) {
			Lnk.write(WC.makeFrame(Message));
		}
	}

	/**
	 * Inbound messages can be checked at will until the  "queueSize" = 0
	 */

	public String nextMessage() {
		if (inQueue.size() > 0) {
			return (String)inQueue.remove(0);
		}
		return null;
	}

	public int queueSize() {
		return inQueue.size();
	}

	public boolean process() {
		String K = readFrame();
		if (K != null) inQueue.addElement(K);
		System.out.println("WS Handler "+K);
		send("Echo !! "+K);
		return true;
	}


	public boolean hasData () {
			return (Lnk.hasData()>0);
	}

  public String readFrame() {
		return WC.readFrame (Lnk);
	}


	public boolean init(Node N) {
		return true;
	}


}
