package ca.selnotra.http;

import ca.selnotra.auth.User;
import ca.selnotra.crypto.SHA256Hash;
import ca.selnotra.util.SortBox;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

/** Client Session -- designed to help client Applications 
 *  
 *  Requirements
 *  ------------ 
 *  Needs to maintain attributes
 *  Needs to maintain State -- expiry is checked by the SessionJar background thread
 *  
 *  Maintain X seconds between access.
 */

public class clientSession  {

	public static String Version = "SelnoTraCore httpClient 1.1.1 2023-01-16";
	public static boolean debug = false;

	// Source of unpredictable session IDs
	private static final SecureRandom idRandom = new SecureRandom();

	String ID = null;
    public String loggedUser = null;

    Hashtable Attr = null;

    long created=0; // When SessionID Created
    long lastset=0; // When SessionID was last rotated/set/first used
    long lastseen=0; // Last Time seen for SessionID
    long expires=0;  // Max Session Time 24 hours be default
    long maxInact=20*60*1000; // max inactivity allowed (20 mins)
    long maxLife= 24*60*60*1000; // Maximum Time of existence - never extended
    boolean secure=false;

    public clientSession() {
    	newID();
        created = System.currentTimeMillis();
        lastseen = created;
        expires =created+maxLife;
    	Attr = new Hashtable(15);
    }

    public clientSession(String id) {
        ID = id;
    	created = System.currentTimeMillis();
        lastset = created;
        lastseen = created;
        expires =created+maxLife;
    	Attr = new Hashtable(15);
    }

    public void setSecure(boolean sec) {
    	secure=sec;
    }

    public boolean isSecure() {
    	return secure;
    }

    public boolean hasExpired() {
    	  long T = System.currentTimeMillis();
    	  if ((lastseen+maxInact)<T)  return true;
    	  if (expires<T) return true;
    	  return false;
    }

    public void touch() {
    	lastseen = System.currentTimeMillis();
    }

    public void clear() { // Additional Functionality is it forces even a logged user to get left behind
    	loggedUser=null;
    	if (Attr!=null) Attr.clear();
    	expires = System.currentTimeMillis();
    }

    public User getUser() {
          return (User) Attr.get("User");
    }

    public String newID() {
        String Seed = "" + idRandom.nextLong() + idRandom.nextLong() +System.currentTimeMillis();
        ID = SHA256Hash.getInstance().getSHA(Seed);

        while (ID.endsWith("=")) ID = ID.substring(0,ID.length()-1);
        lastset=System.currentTimeMillis();
        return ID;
    }

    public int sessAge() {
         return (int) (System.currentTimeMillis()-created)/1000;
    }

    public int idAge() {
         return (int) (System.currentTimeMillis()-lastset)/1000;
    }

    public int idleFor() {
         return (int) (System.currentTimeMillis()-lastseen)/1000;
    }

// Attribute Support
    public String[] getAttributes() {
         return SortBox.sortKeys(Attr);
    }

    public Enumeration getAttributeNames() {
        return Attr.keys();
    }

    public Object getAttribute (String name)  {
       return Attr.get(name);
    }

    public void setAttribute(String N, Object V) {
         if (N!=null) Attr.put(N,V);
    }

    public void removeAttribute(String Name) {
         if (Name!=null) Attr.remove(Name);
    }

// --------------- JSP Session object Functions Support
    public void invalidate() {
         clear();
    }

    public String getId() {
        return ID;
    }

    public long getCreationTime(){ return created;}

    public long getLastAccessedTime(){
        return lastseen;
    }

    public long getMaxInactiveInterval() { return maxInact; }

    public void setMaxInactiveInterval(long interval) { maxInact=interval;}

    public boolean isNew() {
        return idAge()<1;
    }

     // Deprecated Functions -- but always reference old ones
    public void putValue(String N, Object V) {
         setAttribute(N,V);
    }

    public Object getValue(String Na) {
     return getAttribute(Na);
    }

    public String[] getValueNames() {
       return getAttributes();
    }

    public void removeValue(String N) {
         if (N!=null) Attr.remove(N);
    }

    public Object getServletContext() {
         return null;
    }

    public Object getSessionContext() {
         return null;
    }
}
