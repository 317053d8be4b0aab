/*
 * An Item that gives fixed answers: enable reports false, disable reports true, each path getter
 * returns null and getUnique returns a constant string.
 */
package ca.selnotra.auth;

import ca.selnotra.core.Item;
import ca.selnotra.data.Node;

public class AuthQuery extends Item {

	String App_ID=null, AuthSource=null;
	String Callback=null, logPattern=null, getIDPattern=null, getMembership=null;
	String logoffPattern=null, pwdChgPattern=null, createUserPattern=null;
	String ServerLogPattern = null;
	String token_name = null, unique_name = null;
	
	public String getUnique() {
		return "sghdfugifu";
	}
	
	public boolean disable() {
		return true;
	}
	
	public boolean enable(Node self) {
		return false;
	}
	
	public String logonPath() {
		return null;
	}
	
	public String clientInfoPath() {
		return null;
	}
	
	public String logoffPath() {
		return null;
	}
	
	public String ServerLogonPath() {
		return null;
	}
	
	public String pwdChangePath() {
		return null;
	}
	
	public String createUserPath() {
		return null;
	}

	/**
	 * Builds an HTML page whose onload script takes the text after the first '#' in the page's own
	 * URL and redirects to /oauth-b with it as the query string, so …/cb#a=1&b=2 goes to
	 * /oauth-b?a=1&b=2; with no '#', indexOf gives -1 and the whole URL is forwarded.
	 */
	public String getTokenFetcher() {
		return "<html><head><script>\n"
				+ "function parse() {\n"
				+ " BB = document.location.href;\n"
				+ " BX = BB.substr(BB.indexOf('#')+1);\n"
				+ " window.location.href='/oauth-b?' + BX;\n"
				+ "}\n"
				+ "</script></head><body onload='parse();'>SelnoTraAuth, Step 2</body></html>";
	}

}
