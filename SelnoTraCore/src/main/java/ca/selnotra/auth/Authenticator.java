/*
 * Defines the login, membership, password and user operations each authenticator must supply, plus
 * a static registry that maps lower-case domain names to authenticators. Subclasses call enable to
 * read Domain, AdminMail and Validity from their config Node, then register through addDomain.
 * Callers resolve an authenticator with getFor, which walks from the full domain towards its
 * parent domains and falls back to the first one registered.
 */
package ca.selnotra.auth;

import ca.selnotra.core.Item;
import ca.selnotra.data.Node;
import ca.selnotra.util.SortBox;
import ca.selnotra.util.StringUtils;

import java.util.Hashtable;

/**
 *
 * A class to manage the various authentications 
 * 
 */

public abstract class Authenticator extends Item {
	
	//Main Vars
	public static String Version = "SelnoTraCore Authenticator 0.2.3 2023-09-20";
	/** Debug the Authenticator class */
	public static boolean debug = false;
	public String AuthType = "Plain", AuthMode = "Plain", Domain = null, AdminMail = null;
	/**
	 * Session lifetime in milliseconds: 40,000,000 ms is about 11.1 hours.
	 */
	long validity = 40000000; // about 11 hours (in ms)

	public boolean enable(Node self) {
		Node atmp = null;
		if ((atmp = self.getChild("Domain")) != null)
			Domain = atmp.getValueAsString().toLowerCase();
		if ((atmp = self.getChild("AdminMail")) != null)
			AdminMail = atmp.getValueAsString().toLowerCase();
		if ((atmp = self.getChild("Validity")) != null) {
			try {
				// Config gives minutes, so 60 becomes 3,600,000 ms; if the value cannot be read as
				// a long, the exception is swallowed and the earlier validity stays.
				validity = atmp.getValueAsLong() * 60000;  // given in minutes
			} catch (Exception e) {}
		}
		
		return true;
	}
	
	public Node coreStatus() {
	    Node temp = super.coreStatus();

	    temp.addChild("Type", "Authenticator");

	    return temp;
	}
	
	public String getDomain() {
		return Domain;
	}
	
    public abstract User doLogin(String ID, String PWD);
    
    public abstract String checkToken(String ID);
    
    public abstract boolean doLogin(User test, String ID, String PWD);
    
    public abstract boolean isMemberOf(User test, String group);
    
    public abstract boolean changePassword(String ID, String OldPWD, String NewPWD);
    
    public abstract boolean createUser(String ID, String iniPWD, String email, String[] Groups);
    
    public abstract String getWebLogon();

    public abstract String getWebLogoff();

    public abstract Node listAllUsers();

    public String getAuthType() {
    	return AuthType;
    }
    
    public String getAuthMode() {
    	return AuthMode;
    }


	// static calls for Authenticator fetching
	
	private static Hashtable Domains = new Hashtable(5);
	/**
	 * The first authenticator passed to addDomain, returned by getFor when no domain matches.
	 */
	private static Authenticator Default = null;
	
	public static Authenticator getFor(String dom) {
		dom = dom.toLowerCase();
		Authenticator res = null;
		int idx=0;
		
		if (debug) System.out.println("Getting Authenticator for Domain " + dom + " ");
		// The exact lower-cased name is tried before underscores are turned into dots.
		if ( (res = (Authenticator)Domains.get(dom)) != null ) {
			// Found on first compare
			return res;
		}
		
		// Example: "app_one.host" misses, becomes "app.one.host", and the loop then tries
		// "one.host" and then "host"; the dotted form "app.one.host" itself is never looked up.
		dom = StringUtils.ReplaceStr(dom, "_", ".");
		// Parse and return parent if found
		while ( (idx=dom.indexOf(".")) > -1 ) {
			dom = dom.substring(idx+1);
			if (debug) System.out.println("Getting Domain " + dom);
			if ( (res = (Authenticator)Domains.get(dom)) != null ) {
				if (debug) System.out.println("Selected Authenticator " + res.Name);
				return res;
			}
		}
			
		// No domain (or subdomain) was returned, return default
		return Default;
	}

	/**
	 * Only the table entry is removed; Default keeps pointing at its authenticator even if it is
	 * the one removed.
	 */
	public static void removeDomain(String dom) {
		dom = dom.toLowerCase();
		Domains.remove(dom);
	}
	
	// handle where to add it 
	public static void addDomain(Authenticator Auth) {
		if (debug) System.out.println("Adding Authentication Domain " + Auth.getDomain());
		// The first authenticator added becomes the fallback even when its Domain is null, in
		// which case it is not put in the table.
		if (Default==null)
			Default = Auth;
		if (Auth.getDomain() != null)
			Domains.put(Auth.getDomain(), Auth);
	}
	
	/** Returns the active Domains */
	public static String[] getDomains() {
		// Only authenticators with a non-null Domain appear here, sorted by SortBox.
		return SortBox.sortKeys(Domains);
	}

}
