package ca.selnotra.auth;

import java.util.Hashtable;

/**
 *
 * A web user (one per client session), logged on and off through its Authenticator
 * 
 */

public class User {
	
	//Main Vars
	public static String Version = "SelnoTraCore User 0.1.0 2023-09-20";
	/** Debug the User class */
	public static boolean debug = false;
	
	public String ID = null, sessionID = null, Token = null;
	public Authenticator Auth = null;
	public boolean active = false;
	public int trustLevel = 0;
	public long logged = 0, expires = 0; // epoch ms
	public Hashtable Attrib = new Hashtable(10);
	String IP = null;
	Object[] CallBack = null;

	public User() {
	}
	
	public void setIP(String ip) {
		IP = ip;
	}
	
	public void setSessionID(String sid) {
		sessionID = sid;
	}
	
	public Object getAttrib(String name) {
		if (name == null) return null;
		return Attrib.get(name);
	}
	
	public void addAttrib(String name, Object value) {
		if (name == null || value == null) return;
		Attrib.put(name, value);
	}
	
	/** Log on through the Authenticator; no attempt without credentials */
	public boolean logon(String u, String p) {
		if (u == null || p == null || Auth == null) return false;
		if (debug) System.out.println("User logon " + u + " through " + Auth.Name);
		if (Auth.doLogin(this, u, p)) {
			Attrib.remove("Message");
			return true;
		}
		addAttrib("Message", "Logon failed for " + u);
		return false;
	}
	
	public void logout() {
		active = false;
		ID = null;
	}
	
	public boolean isMemberOf(String group) {
		return Auth != null && Auth.isMemberOf(this, group);
	}
	
	public Object[] getCallBack() {
		return CallBack;
	}
	
	public void setCallBack(Object[] cb) {
		CallBack = cb;
	}
}
