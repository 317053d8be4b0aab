/*
 * Keeps process-wide tables of web socket channels and their connected clients, and builds, reads
 * and sends WebSocket frames. enable reads a configuration node, records the channel's handler and
 * access group, and registers the channel class. webSocket then calls getFor, which makes a fresh
 * instance; its init files the client in Members and Clients, runs the blocking process loop on
 * the calling thread, and closes the client when the loop ends. The static send methods look
 * clients up in these shared tables and write frames through each client's webSocket. readFrame
 * and makeFrame share the instance's mask key, so a key read from an inbound frame is reused for
 * outbound masked frames.
 */
package ca.selnotra.http.wss;

import ca.selnotra.auth.User;
import ca.selnotra.com.Link;
import ca.selnotra.core.Item;
import ca.selnotra.data.Node;
import ca.selnotra.util.SortBox;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/***
 * webChannel implements more or less the SDK for managing web sockets.
 *
 * There are two elements to the WS construction here. 
 *  - Creating the "channel" where the web socket exists.
 *  - Attaching the web socket to the "channel" 
 *
 * The channel can exist independently of any connections.
 */

public class webChannel extends Item {

	public static String Version = "SelnoTra webChannel 1.1.0 2023-08-13";
	public static boolean debug = false;

	/**
	 * Counter appended to each session thread's name, so repeated client IDs still give distinct
	 * thread names.
	 */
	public static int seq = 0; 

	/**
	 * Registry maps a channel name to its webChannel class. Members maps a channel name to a
	 * Hashtable of clientID to webChannel. Clients maps a clientID to its current webChannel
	 * across all channels. chanGroup maps a channel name to the group a user must belong to.
	 */
	public static Hashtable Registry = new Hashtable(15);
	public static Hashtable Members = new Hashtable(15);
	public static Hashtable Clients = new Hashtable(25);
	public static Hashtable chanGroup = new Hashtable(25);


	/**
	 * Returns null to allow the connection, or a refusal message. A channel with no chanGroup
	 * entry is open even to users who are not logged in. An empty group string only requires an
	 * active user. For example, with group "staff" and an active non-member, the result is "You
	 * are not a member of staff".
	 */
	public static String Validate(String Chan, User U) {
		String Group = (String)chanGroup.get(Chan);
		if (Group == null)  {
			return null;
		}
		if (U.active == false) {
			return "Not Logged In";
		}
		if (Group.length() > 0 && U.isMemberOf(Group) == false) {
			return "You are not a member of "+Group;
		}
		return null;
	}
	
	public boolean disable() {
		deRegister(Name);
		return true;
	}

	/**
	 * sleepDelay is static, so a SleepDelay on one channel changes the loop delay of every
	 * channel. The Handler value is what webSocket returns to the browser in its SocketHandler
	 * header.
	 */
	public boolean enable(Node D) {
		if (D.getChild("SleepDelay") != null) {
			sleepDelay = D.getChild("SleepDelay").getValueAsLong();
		}
		if (debug) System.out.println("*** SETTING UP WSSHANDLER "+D.getValue("Handler")+" for Channel "+Name);
		if (D.getChild("Handler") != null) {		// if no handler, dont register
			webSocket.socketMap.put(Name, D.getValue("Handler"));
		}
		if (D.getChild("Group") != null) {
			chanGroup.put(Name, (String)D.getValue("Group"));
		}
		Register(D.Name, this.getClass());  // register with this channel name and class
		return true;
	}

	/**
	 * The Link fields are read inside a try, so a status request on an instance with no Link yet
	 * still returns the base node.
	 */
	public Node coreStatus() {
		Node D = super.coreStatus();
		D.addChild("Type", "webChannel");
		D.addChild("Channel", Channel);
		D.addChild("Client", clientID);
		try {
		D.addChild("InBytes", Lnk.inBytes);
		D.addChild("OutBytes", Lnk.outBytes);
		D.addChild("UpFor", Lnk.upFor());
		} catch (Exception z) {}
		return D;
	}
	

	public String clientID = null;
	public String Channel = null;
	public webSocket H = null;
	/**
	 * When true, makeFrame sets the mask bit and masks payloads. webSocket passes true for Firefox
	 * user agents, and process clears it on a matching message.
	 */
	public boolean BDM = false;	// Is the masked bit set 
	public Link Lnk = null;

	public webChannel() {
		// default - null constructor
	}

	public static long sleepDelay = 5000;	// default to 5 seconds
	/**
	 * Blocks the calling thread until process returns, then removes this client through close. An
	 * earlier session with the same clientID is closed before the new one is filed, so a
	 * reconnecting client replaces it.
	 */
	public void init(String Chann, String Name, webSocket HS, boolean FF) {
		
		if (debug) System.out.println("Opening WebChannel for "+Chann+" - "+Name);
		Channel = Chann;
		clientID = Name;
		H = HS;
		Lnk = H.LN;
		BDM = FF;
		Hashtable AA = (Hashtable)Members.get(Channel);
		if (AA == null) {
			AA = new Hashtable(15);
			Members.put(Channel, AA);
		}
		webChannel W = (webChannel)Clients.get(clientID);
		if (W != null) W.close();
		Clients.put(Name, this); // list client with channel
		AA.put(clientID, this);  // add to channel list
		Thread.currentThread().setName("WSS_"+clientID+"_"+seq++);
		if (debug) System.out.println("WSS Thread was Named "+Thread.currentThread().getName()+" for "+H.getUser().ID);
		process();
		close();
	}

	public void close() {
		// The two-argument remove only drops the entry if it still maps to this instance, so
		// closing an old session after a reconnect keeps the new entry. This also applies to the
		// channel table below.
		Clients.remove(clientID, this); // remove client from list of ALL clients, unless it reconnected since
		Hashtable AA = (Hashtable)Members.get(Channel);
		if (AA != null) AA.remove(clientID, this);
		try {Lnk.disable();} catch (Exception z) {}
	}



	/**
	 * The instance is created only to prove the class can be constructed and cast to webChannel;
	 * if either fails, the result is false. The channel's member table is replaced with an empty
	 * one.
	 */
	public static boolean Register(String Channel, Class C) {
		System.out.println("Registering webChannel "+Channel+" "+C);
		try {
			webChannel W = (webChannel) C.newInstance();
			Registry.put(Channel, C);
			Members.put(Channel, new Hashtable(15));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Closes every remaining member over a sorted copy of the keys, since close removes entries
	 * from the same table. Any failure is swallowed.
	 */
	public static void deRegister(String C) {
		if (Registry.containsKey(C) == false) return;
		try {
			Registry.remove(C);
			// there should be no members by now... try and remove them first
			Hashtable M = (Hashtable)Members.get(C);
			String [] MN = SortBox.sortKeys(M);
			if (MN != null) for (int i=0; i<MN.length; i++) {
				webChannel W = (webChannel)M.get(MN[i]);
				W.close();
			}
			Members.remove(C);
		} catch (Exception z) {}
	}


	/**
	 * For an unregistered channel the Registry lookup yields null, and the resulting exception is
	 * only printed, so no session runs.
	 */
	public static void getFor(String Channel, String clientName, webSocket H, boolean FF) {
		System.out.println("GetChannel for "+Channel);
		try {
			webChannel W = (webChannel)((Class)Registry.get(Channel)).newInstance();
			System.out.println("GetChannel from Registry "+Channel+" "+W+" for "+clientName);
			W.init(Channel, clientName, H, FF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String [] getChannelMembers(String Channel) {
		Hashtable M = (Hashtable)Members.get(Channel);
		return SortBox.sortKeys(M);
	}

	public static String [] getAllClients() {
		return SortBox.sortKeys(Clients);
	}

	/**
	 * Returns the link state after the write, or false when the client is unknown.
	 */
	public static boolean sendToClient(String client, String Msg) {
		webChannel W = (webChannel)Clients.get(client);
		if (W != null) {
			W.H.write(W.makeFrame(Msg));
			return W.Lnk.isConnected();
		}
		return false;
	}

	/**
	 * Sends to each member in sorted key order and ignores the per-client results.
	 */
	public static void sendToChannel(String Chan, String Msg) {
		Hashtable ML = (Hashtable)Members.get(Chan);
		String [] m = SortBox.sortKeys(ML);
		if (m != null) for (int i=0; i<m.length; i++) {
			sendToClient(m[i], Msg);
		}
	}

	public static void sendAll(String Msg) {
		String [] m = SortBox.sortKeys(Clients);
		if (m != null) for (int i=0; i<m.length; i++) {
			sendToClient(m[i], Msg);
		}
	}

	/**
	 * Each pass sends a status frame, echoes one inbound frame if bytes are waiting, then sleeps
	 * sleepDelay milliseconds. i counts passes, not elapsed time. The loop ends when the link
	 * disconnects or a call throws.
	 */
	public void process() {
		int i=0;
		try {
			while (Lnk.isConnected()) {
				H.write(makeFrame("Channel Up for "+(i++)+" seconds"));
				if (Lnk.hasData()>0) {		// is there anything on the wire? 
					String Z = readFrame(Lnk);
					if (Z.trim().contains("Masked from server")) {
						BDM = false;
					}
					if (Z != null) {
						System.out.println("webChannel received "+Z);
						// Very short payloads are also dumped as unsigned byte values for
						// inspection.
						if (Z.length() < 5) {
							byte [] X = Z.getBytes();
							for (int j=0; j<X.length; j++) System.out.print((X[j]&0xff)+" ");
							System.out.println();
						}
					}
					Lnk.write(makeFrame("Echo "+Z));
				}
				try {Thread.sleep(sleepDelay);} catch (Exception e) {}
			}
		} catch (Exception y) {
		y.printStackTrace();
		}
		if (debug) System.out.println("Channel was closed");
	}

	
	byte [] mask = null;

	/**
	 * Parses a frame header. The first byte holds the FIN bit and the opcode, which is only
	 * printed. The second byte holds the mask bit and a 7-bit length, where 126 or 127 mean a 2-
	 * or 8-byte big-endian length follows. For example, 0xFE then 0x01 0x00 gives MASK true and a
	 * length of 256.
	 */
	public String readFrame(Link Ln) {
		if (Ln == null) return null;
		try {
			if (Ln.hasData()<0) return null;
			int starter = read(Ln);		// read the first byte
			if (starter < 0) return null;
			if (debug) System.out.println("Read Frame "+starter);
			if (debug) System.out.println("Byte1 "+starter+" "+Integer.toBinaryString(starter));
			boolean Final = (starter & 0x80) == 0x80;
			if (debug) System.out.println("Packet Final "+Final);
			if (debug) System.out.println("Byte Part "+starter+" "+Integer.toBinaryString(starter));
			boolean UTF = (starter & 0x01) == 0x01;
			boolean BIN = (starter & 0x02) == 0x02;
			boolean LAST  = (starter & 0x08) == 0x08;
			boolean PING  = (starter & 0x09) == 0x09;
			boolean PONG  = (starter & 0x0a) == 0x0a;
			if (debug) System.out.println("Packet OPCode UTF-"+UTF+" Bin-"+BIN+" Last-"+LAST+" PP-"+PING+"/"+PONG);
			starter = read(Ln);							// length and mask key
			if (starter<0) return null;
			if (debug) System.out.println("Byte2 "+starter+" "+Integer.toBinaryString(starter));
			boolean MASK = (starter & 0x80) == 0x80;
			if (debug) System.out.println("Masked "+MASK);
			starter = starter & 0x7f;
			if (debug) System.out.println("Payload "+starter+" "+Integer.toBinaryString(starter));
			long length = starter;
			if (starter==126) length = (read(Ln)*0x100) + read(Ln);
			if (starter==127) { length = 0; for (int k=0; k<8; k++) length = (length*0x100) + read(Ln); }
			if (debug) System.out.println("Length : "+length);
			if (MASK) {
				// Kept in the field, so later masked frames from makeFrame reuse the client's key.
				mask = new byte [] {(byte)read(Ln), (byte)read(Ln), (byte)read(Ln), (byte)read(Ln)};
				if (debug) System.out.println("Mask Key "+mask[0]+" "+mask[1]+" "+mask[2]+" "+mask[3]);
			}
			// Rejects lengths that cannot be held in a byte array.
			if (length < 0 || length > Integer.MAX_VALUE) return null;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();	// get the balance of the bytes
			for (long i=0; i<length; i++) {
				int b = read(Ln);
				if (b < 0) return null;
				buf.write(b);
			}
			byte [] pl = buf.toByteArray();
			return new String(MASK ? mask(pl) : pl, StandardCharsets.UTF_8);
		} catch (Exception z) {
			z.printStackTrace();
			return null;
		}
	}

	/**
	 * Polls every 5 ms while the link reports zero or more bytes and returns the byte as 0..255.
	 * It returns -1 once the link reports a negative count.
	 */
	private int read(Link Ln) {
		while (Ln.hasData() > -1) {
			if (Ln.hasData()>0) {
				try {
					return Ln.readOne() & 0xff;
				} catch (Exception e) {
					continue;
				}
			}
			try {Thread.sleep(5);} catch (Exception e) {}
		}
		return -1;
	}

	/**
	 * XORs byte i with key byte i%4. Applying it twice restores the data, so one method both masks
	 * and unmasks.
	 */
	private byte [] mask(byte [] dta) {
		if (mask == null) mask = new byte []{'@',' ','_',(byte)12};
		byte [] res = new byte[dta.length];
		for (int i=0; i<dta.length; i++) res[i] = (byte)(dta[i]^mask[i%4]);
		return res;
	}



	/**
	* Make a packet frame for the message provided
	* @param Msg String message to put in build
	* @return byte [] of the WebSocket frame wrapper
	*/

	public synchronized byte [] makeFrame(String Msg) {
		// The header size is 2, plus 4 for a mask key, plus 2 or 8 more for an extended length.
		// For a 200-byte message with BDM set, pad is 8: res[1] is 254, res[2..3] are 0 and 200,
		// the key fills 4..7 and the payload starts at 8.
		if (debug) System.out.println("MakeFrame "+Msg.length()+"\n"+Msg);
		byte [] PL = Msg.getBytes(StandardCharsets.UTF_8);
		int pad = 2;
		if (BDM) pad+=4;
		if (PL.length>125) pad+=2;
		if (PL.length>65535) pad+=6;
		byte [] res = new byte[PL.length+pad];
		int length  = PL.length;
		if (debug) System.out.println("MakeFrame for Buffer="+(res.length)+" pad="+pad+" Mask="+BDM+" Thread="+Thread.currentThread().getName());
		int KS=2;
		if (length<126) {
			res[1] = (byte)(length+(BDM ? 128 : 0) );
			if (debug) System.out.println("Short Payload "+(res[1]&0xff));
		} else if (length < 65536) {		// 2 byte length, big endian
			res[1] = (byte)(126+(BDM ? 128 : 0));
			res[2] = (byte)(length / 256);
			res[3] = (byte)(length % 256);
			KS=4;
			if (debug) System.out.println("Medium Payload "+(res[1]&0xff)+" "+(res[2]&0xff));
		} else {							// 8 byte length, big endian
			res[1] = (byte)(127+(BDM ? 128 : 0));
			int P1 = length / 65536;
			int P2 = length % 65536;
			res[6] = (byte)(P1 / 256);
			res[7] = (byte)(P1 % 256);
			res[8] = (byte)(P2 / 256);
			res[9] = (byte)(P2 % 256);
			KS=10;
			if (debug) System.out.println("Large Payload "+(res[1]&0xff)+" "+(res[2]&0xff));
		}
		// 0x81: the FIN bit set with the text opcode.
		res[0] = -127;
		if (debug) System.out.println("Makeframe @ "+KS);
		if (BDM) {
			if (mask==null) mask = new byte []{'@',' ','_',(byte)12};
			res[KS] = mask[0];
			res[KS+1] = mask[1];
			res[KS+2] = mask[2];
			res[KS+3] = mask[3];
			KS+=4;
			PL = mask(PL);
		}
		for (int i=0; i<PL.length; i++) {
			res[i+KS]=PL[i];
		}
		if (debug) System.out.println("Makeframe Prepared "+KS+" "+res.length);
		return res;
	}
	
	
}
