package ca.selnotra.http;

import java.util.Enumeration;
import java.util.Hashtable;

/** Stand Alone Session Manager -- keeps the client sessions of each server
 *    Each Client Session can have Attributes
 */

public class SessionJar implements Runnable {

	static Hashtable Sessions = new Hashtable(9); // Hash of Sessions

	/** Retrieve an existing session for a server and ID (created when unknown, null once expired) */
	public static clientSession getSession(String Server, String ID) {
		if (ID==null) return null;
		
		Hashtable SSess = (Hashtable) Sessions.get(Server);
			  
		if (SSess==null) {
			SSess = new Hashtable(50);
			Sessions.put(Server, SSess);
		}
				
		clientSession Z =(clientSession) SSess.get(ID);
	
		if (Z==null) {
			start();  // Start Background Worker
			Z = new clientSession(ID);
			SSess.put(ID,Z);
		}else {
			if (Z.hasExpired()) {
				SSess.remove(ID);
				return null;
			}
			Z.touch();
		}
						
		return Z;
	}

	// Micro-update a Live session with a new ID (complete invalidation an existing)
	public static String rotateID(String Server, String ID) {
		if (ID==null) return null;
		
		Hashtable SSess = (Hashtable) Sessions.get(Server);
		  
		if (SSess==null) return null;
				
		clientSession Z =(clientSession) SSess.get(ID);
	
		if (Z==null) return null;
		else {
			if (Z.hasExpired()) {
				SSess.remove(ID);
				return null;
			}else {
				String N = Z.newID();
				SSess.remove(ID);
				SSess.put(N,Z);
				return N;
			}
		}
	}

	/** Install a new Session for a given server */
	public static String newSession(String Server) {
		start();
		clientSession A = new clientSession();
		
		Hashtable SSess = (Hashtable) Sessions.get(Server);
		  
		if (SSess==null) {
			SSess = new Hashtable(50);
			Sessions.put(Server, SSess);
		}

		SSess.put(A.ID,A);
		return A.ID;
    }

	/** Combination of getSession and a clear to a session */
	public static void closeSession(String Server, String ID) {
		if (ID==null) return;
		clientSession A = getSession(Server,ID);
		if (A!=null) A.clear();
	}


	static Thread t = null;

	public static void start() {
		if (t==null) {
			t = new Thread(new SessionJar());
			t.setName("SessionJar");
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	public static void stop() {
		if (t!=null) {
			try {
				t.interrupt();
			}catch (Exception u) {}
		}
		t=null;
	}

	public void run() {
		while(t!=null) {
			try {
				Enumeration E = Sessions.keys();

				while (E.hasMoreElements()) {
					Object Srv = E.nextElement();
					Hashtable X = (Hashtable) Sessions.get(Srv);
					Enumeration F = X.keys();
					while (F.hasMoreElements()) {
						Object SID = F.nextElement();
						clientSession S = (clientSession) X.get(SID);
						if (S.hasExpired()) {
							S.clear();
							X.remove(SID);
						}
					}
				}
				Thread.sleep(5000);
			} catch (Exception y) {System.out.println(y); t=null; }
		}
	}


}
