/*
 * Authenticates hosts and applications against tables in a named data source, registering itself
 * under a domain ending in ".host". doLogin only fills in the User, storing its second argument as
 * the "gecos" attribute, and isMemberOf later reads that value as the application name. Membership
 * is a row in GroupMembers; when none exists, the AutoAdd rules of AppGroups may grant it by
 * inserting that row, so later checks succeed on the first query. Each grant or denial is written
 * to the Access table by accessLog.
 */
package ca.selnotra.auth;

import ca.selnotra.data.Node;
import ca.selnotra.data.Source;
import ca.selnotra.data.Table;
import ca.selnotra.util.ISODate;
import ca.selnotra.util.StringUtils;
import ca.selnotra.util.Toolbox;

/**
 *
 * An authenticator for hosts and applications backed by a data source
 * 
 */

public class HostAuth extends Authenticator {
	
	//Main Vars
	public static String Version = "Plan-J Host Authenticator 0.3.0 2023-08-01";
	public static boolean debug = false;
	String DSource = null;

	public String checkToken(String ID) {
		return null;
	}

	public Node listAllUsers() {
		return null;
	}
	
	public String getWebLogoff() {
		return "/HostLogoff";
	}
	
	public String getWebLogon() {
		return "/HostHandshake";
	}
	
	public boolean createUser(String ID, String iniPWD, String email, String[] Groups) { return false; }
	public boolean changePassword(String ID, String OldPWD, String NewPWD)  { return false; }
	
	// escape a value for use inside a quoted SQL literal
	private static String dbStr(Object value) {
		// Escapes a value for use inside quotes; a null value becomes the four letters null inside
		// the quotes, not an SQL NULL.
		return value == null ? "null" : Toolbox.ReplaceDBStr(value.toString());
	}
	
	public boolean isMemberOf(User test, String grp) {
		Table tmp = Source.select(DSource, 
				"select * from GroupMembers where AppID='"+ dbStr(test.ID) + "' and GID='" + dbStr(grp) + "'");
		
		if (debug) System.out.println("HostAuth isMember " + tmp.getTotalCount() + " ::::: && ::::: " + tmp.Errors + "\n" + tmp.Request);

		if (tmp.getTotalCount() > 0)
			return true;
		
		// Nothing, try and find the group for possible rules
		tmp = Source.select(DSource, 
				"select AutoAdd from AppGroups where GID='"+ dbStr(grp) + "' and (Envir='"+ dbStr(test.getAttrib("Env_ID")) + "' or Envir='All')");
		
		String App = (String)test.getAttrib("gecos");
				
		if (tmp.getTotalCount() > 0) {
			// follow the rules
			try {
				// Only the AutoAdd column of the first matching row is used.
				Object[] rs = tmp.getRow(0);
				// Rules are one per line and checked in order; the first one that grants
				// membership ends the call.
				String[] rules = StringUtils.ParseIt((String)rs[0], "\n");
				
				for (int i=0; i < rules.length; i++) {
					// An "All" rule grants membership to any user.
					if (rules[i].equals("All")) {
						String msg = Source.apply(DSource, 
								"insert into GroupMembers values ('"+ dbStr(grp) + "','"+ dbStr(test.ID) + "')");
						if (debug) System.out.println("ADD GRP0 " + msg);
						accessLog(true, test.ID, App, "Was granted membership in group " + grp);
						return true;
					}
					if (rules[i].startsWith("Package=")) {
						String inst = (String)test.getAttrib("Package");
						String[] sub = StringUtils.ParseIt(rules[i].substring(8), ",");
						
						for (int a=0; a < sub.length; a++) {
							// "Package=a,b" grants membership when the user's Package attribute
							// equals one of the listed names exactly.
							if (inst.equals(sub[a])) {
								String msg = Source.apply(DSource, 
										"insert into GroupMembers values ('"+ dbStr(grp) + "','"+ dbStr(test.ID) + "')");
								if (debug) System.out.println("ADD GRP1 " + msg);
								accessLog(true, test.ID, App, "Was granted membership in group " + grp);
								return true;	
							}
						}
						
					} else if (rules[i].startsWith("Name=")) {
						String[] sub = StringUtils.ParseIt(rules[i].substring(5), ",");
						
						for (int a=0; a < sub.length; a++) {
							// "Name=x,y" grants membership when the application name starts with
							// one of the listed prefixes, so "x" matches "xserver".
							if (App.startsWith(sub[a])) {
								String msg = Source.apply(DSource, 
										"insert into GroupMembers values ('"+ dbStr(grp) + "','"+ dbStr(test.ID) + "')");
								if (debug) System.out.println("ADD GRP2 " + msg);
								accessLog(true, test.ID, App, "Was granted membership in group " + grp);
								return true;	
							}
						}
						
					}
					
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		accessLog(false, test.ID, App, "Was denied membership in group " + grp);
		return false; // No match in group or by rule
	}
			

	public void accessLog(boolean status, String Host, String App, String msg) {
		String dt = ISODate.getISODate();
		String cols = "TS, Status, Host, App, Message";
		msg = "insert into Access (" + cols + ") values ('" +
				dt + "', " + (status?"1":"0") + " ,'" + 
				dbStr(Host) + "','" + dbStr(App) + "','" + 
				Toolbox.ReplaceDBStr(msg) + "')";
		Source.apply(DSource, msg);
	}

	
    public User doLogin(String ID, String PWD) {
    	User temp = new User();
    	doLogin(temp, ID, PWD);
    	return temp;
    }
    
    public boolean doLogin(User user, String ID, String PWD) {
    	// Sets ID, login time and expiry (login time plus validity), and always marks the user
    	// active; the second argument is kept as "gecos", the application name used by isMemberOf
    	// and accessLog.
    	if (debug) System.out.println("Logging " + user + " " + ID + " " + PWD + " ******** " + user.getAttrib("Env_ID"));
    	user.ID = ID;
    	user.addAttrib("gecos", PWD);
    	user.logged = System.currentTimeMillis();
    	user.expires = user.logged + validity;
    	user.active = true;
    	return user.active;
    }
	
	public boolean disable() {
		return true;
	}
	
	public boolean enable(Node self) {
		// The parent reads Domain in lower case; the lines below read it again and keep its case.
		super.enable(self);
		
		AuthType = "Host";
		AuthMode = "API";

		Node atmp = null;

		if ((atmp = self.getChild("DataSource")) != null)
			DSource = atmp.getValueAsString();

		if ((atmp = self.getChild("Domain")) != null) {
			Domain = atmp.getValueAsString();
			// "apps" becomes "apps.host", while "apps.host" is left as it is.
			if (! Domain.endsWith(".host"))
				Domain += ".host";
		}
				
		// The authenticator is registered only when the Apps table returns at least one row; with
		// none, enable returns false and getFor cannot return it.
		if (testDS()) {
			addDomain(this);
			return true;
		}
		return false;
	}
	
	private boolean testDS() {
		Table test = Source.select(DSource, "select * from Apps");
		if (test.getTotalCount() > 0) return true;
		return false;
	}

}
