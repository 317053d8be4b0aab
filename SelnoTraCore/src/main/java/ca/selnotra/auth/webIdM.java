/*
 * Serves identity endpoints for the HTTP server and turns the session's User into status reports.
 * process picks a branch by the suffix of the request URI, writes a header and body to H.Link and
 * returns true, or returns false to leave the request unhandled. The User comes from the session
 * attribute User, and its Auth authenticator supplies logon addresses and the domain. getStatus
 * gathers the user's state into a Node that getJSonStatus renders as JSON and getHTMLStatus
 * renders as HTML with escaped values. LogJS and LogForm are text templates whose placeholders the
 * /idmScript and /idmLogon branches fill.
 */
package ca.selnotra.auth;

import ca.selnotra.boot.Configure;
import ca.selnotra.com.handle.httpServer;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.http.httpModule;
import ca.selnotra.util.SortBox;
import ca.selnotra.util.StringUtils;

import java.util.Enumeration;

public class webIdM implements httpModule {
    public static String Version="SelnoTraCore IdM 0.1.0 2022-10-09";
    /**
     * When true, process, getHTMLStatus and getStatus print a trace line to standard output.
     */
    public static boolean debug=false;
    /**
     * Returns a new module object on each call.
     */
    public webIdM getInstance() {
        return new webIdM();
    }
    public Node dNodeParams() {
        return null;
    }
    /**
     * Every handled suffix starts with /idm, so for these Usr is read from the session; the
     * branches that use Usr assume the session already holds a User, and a URI matching no suffix
     * reaches return false.
     */
    public boolean process(httpServer H) {
        if (debug) System.out.println(" ** webIdM "+H.URI);
        User Usr=null;
        if (H.URI.contains("/idm")) Usr=(User)H.getSession().getAttribute("User");
        // The element id DivID is created once per session with makeToken(8) and stored there, so
        // repeated script loads in one session reuse the same id.
        if (H.URI.endsWith("/idmScript")) {
            String Divs=(String)H.getSession().getAttribute("DivID");
            if (Divs == null) {
                Divs=Configure.makeToken(8);
                H.getSession().setAttribute("DivID",Divs);
            }
            // Fills the two LogJS placeholders: <#DivID#> with the session's id and <#LogPath#>
            // with the authenticator's web logon address.
            String usrJS=StringUtils.ReplaceStr(LogJS,"<#DivID#>",Divs);
            usrJS=StringUtils.ReplaceStr(usrJS,"<#LogPath#>",Usr.Auth.getWebLogon());
            H.Link.write(H.getHeader(200,usrJS.length(),"application/javascript",null));
            H.Link.write(usrJS);
            return true;
        }
        if (H.URI.endsWith("/idmStat")) {
            // Replies with the HTML fragment that LogJS loads into the PlanJIDM element.
            String DTA=getHTMLStatus(Usr);
            String[][] Heads= {
                {"Origin",H.getHostName()},
                {"Access-Control-Allow-Origin","*"},
            };
            H.Link.write(H.getHeader(200,DTA.length(),"text/html",null));
            H.Link.write(DTA);
            return true;
        }
        if (H.URI.endsWith("/idmData")) {
            // getStatus advertises this address as LogInfo; the content is the getStatus Node as
            // JSON.
            String DTA=getJSonStatus(Usr);
            H.Link.write(H.getHeader(200,DTA.length(),"application/json",null));
            H.Link.write(DTA);
            return true;
        }
        if (H.URI.endsWith("/idmLogon")) {
            String AID=(String)H.Params.get("appid");
            String RED=(String)H.Params.get("redirect");
            String SCO=(String)H.Params.get("scope");
            String HID=(String)H.Params.get("hostid");
            String PuK=(String)H.Params.get("pubkey");
            String TAu=(String)H.Params.get("toauth");
            String FrH=(String)H.Params.get("fromhost");
            String UU=(String)H.Params.get("UU");
            String PP=(String)H.Params.get("PP");
            // A logon with the posted UU and PP is tried first, then an already active user also
            // gets the JSON status; the form is sent only when both fail.
            if (Usr.logon(UU,PP)) {
                String DTA=getJSonStatus(Usr);
                H.Link.write(H.getHeader(200,DTA.length(),"application/json",null));
                H.Link.write(DTA);
                return true;
            }
            if (Usr.active) {
                String DTA=getJSonStatus(Usr);
                H.Link.write(H.getHeader(200,DTA.length(),"application/json",null));
                H.Link.write(DTA);
                return true;
            }
            System.out.println("Load Template from "+SysMonitor.getBootInfo().getValue("DataPath")+" -- "+UU);
            String templ=StringUtils.ReplaceStr(LogForm,"<%Domain%>",Usr.Auth.getDomain());
            templ=StringUtils.ReplaceStr(templ,"<%newUser%>",newUser);
            // The Message attribute is HTML-escaped before insertion, and when it is absent a
            // non-breaking space fills the table cell.
            String Msg=(String)Usr.getAttrib("Message");
            if  (Msg == null) Msg="&nbsp;";
            else Msg=escapeHtml(Msg);
            // The hidden fields get the fixed appid testapp, the redirect /idmCallback and a scope
            // token from makeToken(6).
            templ=StringUtils.ReplaceStr(templ,"<%appid%>","testapp");
            templ=StringUtils.ReplaceStr(templ,"<%redirect%>","/idmCallback");
            templ=StringUtils.ReplaceStr(templ,"<%scope%>",Configure.makeToken(6));
            templ=StringUtils.ReplaceStr(templ,"<%Message%>",Msg);
            // The plain-text warning is added only when the session's isSecure is false.
            templ=StringUtils.ReplaceStr(templ,"<%noTLS%>",(H.getSession().isSecure())?"":
                "<hr><font color='#ff5555'>WARNING : Insecure (not https) Plain Communication can be intercepted</font>");
            System.out.println("Session Secure = "+H.getSession().isSecure());
            H.Link.write(H.getHeader(200,templ.length(),"text/html",null));
            H.Link.write(templ);
            return true;
        }
        if (H.URI.endsWith("/idmCreate")) {
            String DTA="Create User Form";
            H.Link.write(H.getHeader(200,DTA.length(),"text/html",null));
            H.Link.write(DTA);
            return true;
        }
        if (H.URI.endsWith("/idmEdit")) {
            String DTA="Logon Form";
            H.Link.write(H.getHeader(200,DTA.length(),"text/html",null));
            H.Link.write(DTA);
            return true;
        }
        if (H.URI.endsWith("/idmLogout")) {
            Usr.logout();
            String DTA="OK - you can close the window";
            H.Link.write(H.getHeader(200,DTA.length(),"text/plain",null));
            H.Link.write(DTA);
            return true;
        }
        // /idmSkipper is only logged and is not treated as handled, so control reaches return
        // false; LogJS requests it when the page unloads.
        if (H.URI.endsWith("/idmSkipper")) {
            System.out.println("idmSkipper called");
        } else if (H.URI.endsWith("/idmCallback")) {
            H.Params.get("app_id");
            H.Params.get("Token");
            H.Params.get("Scope");
            // The user's getCallBack does the callback work, then a fixed text is sent.
            Usr.getCallBack();
            String DTA="Logon Callback";
            H.Link.write(H.getHeader(200,DTA.length(),"text/html",null));
            H.Link.write(DTA);
            return true;
        } else if (H.URI.endsWith("/idmDirect")) {
            // A user on any other authenticator type is logged out and moved to the authenticator
            // that Authenticator.getFor returns for selnotra-hostdomain before the direct logon.
            if (! Usr.Auth.getAuthType().equals("Host")) {
                System.out.println("Incoming "+Usr.Auth.getAuthType());
                Usr.logout();
                Usr.Auth=Authenticator.getFor("selnotra-hostdomain");
            }
            boolean stat;
            // Only an inactive user is logged on: every request parameter is copied into the
            // user's attributes first, then doLogin gets the appid and directid parameters; the
            // result is only printed, and the reply is the JSON status either way.
            if (! Usr.active) {
                for(Enumeration E=H.getRequest().getParameterNames();E.hasMoreElements();) {
                    String P=(String)E.nextElement();
                    System.out.println(Usr.Auth.getAuthType()+" idmDirect "+P+" = "+H.getRequest().getParameter(P));
                    Usr.addAttrib(P,H.getRequest().getParameter(P));
                }
                System.out.println("Pre Log "+Usr);
                stat = Usr.Auth.doLogin(Usr,H.getRequest().getParameter("appid"),H.getRequest().getParameter("directid"));
                System.out.println("Log got "+stat);
            } else System.out.println("Already a valid logon");
            String DTA=getJSonStatus(Usr);
            H.Link.write(H.getHeader(200,DTA.length(),"application/json",null));
            H.Link.write(DTA);
            return true;
        }
        return false;
    }
    /**
     * Returns a fixed message when the user has no authenticator; otherwise the cast of Logged to
     * Boolean relies on getStatus, which always adds Logged when Auth is set.
     */
    public static String getHTMLStatus(User U) {
        if (debug) System.out.println(" ** webIdM HTMLStatus");
        if (U.Auth == null) return ("No Authentication Module");
        Node D=getStatus(U);
        String Logoff=null;
        String LogPlus=null;
        String DTA="\n";
        if ((Boolean)D.getValue("Logged")) {
            // The ID texts are escaped as HTML, and each link value goes through escapeJsAttr
            // because it sits inside a JavaScript string inside a single-quoted attribute.
            DTA=escapeHtml(D.getValue("User_Status.ID"))+" "+escapeHtml(U.ID)+" (TL="+U.trustLevel+")";
            if ((Logoff=(String)D.getValue("User_Status.LOGOFF")) != null) DTA+="<br>" +
                "<input type='button' onclick='asyncGet(null,\""+escapeJsAttr(Logoff)+"\");' " +
                    "value='Log out' />";
            if ((LogPlus=(String)D.getValue("User_Status.LOGPLUS")) != null) DTA+=" " +
                "<input type='button' onclick='window.open(\""+escapeJsAttr(LogPlus)+"\",\"_logonfloater\",\"height=500,width=500,top=100,left=100,modal=true\");' " +
                    "value='TrustLevel'/>";
            String LogMan=(String)D.getValue("LOGMAN");
            if (LogMan != null) DTA+=" " +
                "<input type='button' onclick='window.open(\""+escapeJsAttr(LogMan)+"\",\"_logonfloater\",\"height=500,width=500,top=100,left=100,modal=true\");' " +
                    "value='Profile'/>";
        } else {
            String Logon=(String)D.getValue("LOGON");
            // The Log in button calls login(), which the LogJS script defines, so the page must
            // have loaded /idmScript.
            if (Logon != null) DTA+=escapeHtml(D.getValue("User_Status.ID"))+"<br>" +
                "<input type='button' onclick='login();' value='Log in'/>";
            else DTA+="<br>No Logon options";
        }
        if (D.getChild("Domain") != null) DTA+="<br>Using "+escapeHtml(U.Auth.getAuthType())+", on Domain : "+escapeHtml(D.getValue("Domain"));
        return DTA;
    }
    /**
     * String.valueOf turns any object into text, so null becomes the text null, then the five
     * characters special in HTML text and quoted attributes are replaced; for example a<b&'c
     * becomes a&lt;b&amp;&#39;c.
     */
    private static String escapeHtml(Object O) {
        String S=String.valueOf(O);
        StringBuilder B=new StringBuilder(S.length());
        for (int i=0; i<S.length(); i++) {
            char C=S.charAt(i);
            switch (C) {
                case '&': B.append("&amp;"); break;
                case '<': B.append("&lt;"); break;
                case '>': B.append("&gt;"); break;
                case '"': B.append("&quot;"); break;
                case '\'': B.append("&#39;"); break;
                default: B.append(C);
            }
        }
        return B.toString();
    }
    /**
     * Escapes for a JavaScript string literal first and for HTML second, the reverse of the
     * browser, which decodes the attribute and then parses the script. For a"b the first pass
     * gives a\"b and the second a\&quot;b, which the browser reads back as the string a"b. Each
     * character is handled once, so an inserted backslash is never escaped again; S must not be
     * null.
     */
    private static String escapeJsAttr(String S) {
        StringBuilder B=new StringBuilder(S.length());
        for (int i=0; i<S.length(); i++) {
            char C=S.charAt(i);
            switch (C) {
                case '\\': B.append("\\\\"); break;
                case '"': B.append("\\\""); break;
                case '\'': B.append("\\'"); break;
                case '\n': B.append("\\n"); break;
                case '\r': B.append("\\r"); break;
                case '<': B.append("\\x3c"); break;
                case '>': B.append("\\x3e"); break;
                default: B.append(C);
            }
        }
        return escapeHtml(B.toString());
    }
    public static String getJSonStatus(User U) {
        return JSonIO.getInstance().format(getStatus(U));
    }
    /**
     * Three cases: a null user yields only ID [None], a user without authenticator only
     * Authenticator [None], and otherwise the full state, including the fixed HostLog and LogInfo
     * addresses /idm/idmDirect and /idm/idmData.
     */
    public static Node getStatus(User U) {
        if (debug) System.out.println(" ** webIdM getStatus");
        Node Res=Node.makeDataNode("User_Status");
        if (U != null) {
            if (U.Auth != null) {
                Res.addChild("ID",(U.ID == null)?"[Not Logged In]":U.ID);
                Res.addChild("Logged",U.active);
                Res.addChild("Session",U.sessionID);
                Res.addChild("TrustLevel",U.trustLevel);
                Res.addChild("Authenticator",U.Auth.Name);
                Res.addChild("Domain",U.Auth.getDomain());
                Res.addChild("HostLog","/idm/idmDirect");
                Res.addChild("LogInfo","/idm/idmData");
                System.out.println("IDM Stat3 "+U.Attrib+" "+U.Auth.getAuthType());
                // User attributes are added as strings in the order SortBox.sortKeys returns; a
                // key that already names a child, such as ID or Logged, is skipped so attributes
                // cannot replace the built-in entries, and the four LOG keys are skipped because
                // the branches below set them. With attributes ID=x and Message=hi, only
                // Message=hi is added.
                String[] ATTR=SortBox.sortKeys(U.Attrib);
                if (ATTR != null) for (int i=0; i<ATTR.length; i++) {
                    if (Res.getChild(ATTR[i]) != null || ATTR[i].equals("LOGON") || ATTR[i].equals("LOGOFF")
                        || ATTR[i].equals("LOGPLUS") || ATTR[i].equals("LOGMAN")) continue;
                    Res.addChild(ATTR[i],""+U.Attrib.get(ATTR[i]));
                }
                // HTTP authenticators get raw 401 responses with a Basic realm equal to the
                // domain; OAuth and LDAP get the authenticator's web logon and logoff values plus
                // fixed LOGPLUS and LOGMAN text; any other type, such as Host, gets none of these
                // four entries.
                if (U.Auth.getAuthType().equals("HTTP")) {
                    Res.addChild("LOGON","HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\""+U.Auth.getDomain()+"\"\r\n\r\n");
                    Res.addChild("LOGOFF","HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\""+U.Auth.getDomain()+"\"\r\n\r\n");
                } else if (U.Auth.getAuthType().equals("OAuth")) {
                    Res.addChild("LOGON",U.Auth.getWebLogon());
                    Res.addChild("LOGOFF",U.Auth.getWebLogoff());
                    Res.addChild("LOGPLUS","[LogElev-2FA etc]");
                    Res.addChild("LOGMAN","[LogManage]");
                } else if (U.Auth.getAuthType().equals("LDAP")) {
                    System.out.println("PreStat "+U.Auth.getWebLogon());
                    Res.addChild("LOGON",U.Auth.getWebLogon());
                    Res.addChild("LOGOFF",U.Auth.getWebLogoff());
                    Res.addChild("LOGPLUS","[LogElev-2FA etc]");
                    Res.addChild("LOGMAN","[LogManage]");
                }
            } else Res.addChild("Authenticator","[None]");
        } else Res.addChild("ID","[None]");
        return Res;
    }
    /**
     * Inserted into LogForm at <%newUser%>.
     */
    static String newUser="<input type='button' value='New User' onclick='window.location=\\\"/idmCreate\\\"' />";
    /**
     * Filled by the /idmLogon branch; the form posts UU and PP back to /idmLogon, where process
     * reads them, together with the hidden appid, redirect and scope fields.
     */
    static String LogForm="<html<head><title>SelnoTraCore webIdM Log-In form</title></head><body>\n"+
"        <center><h1>Logon to <%Domain%></h1>\n"+
"        <form method='POST' action='/idmLogon'><table>\n"+
"            <tr><td>Username</td><td><input type='text' name='UU' /></td></tr>\n"+
"            <tr><td>Password</td><td><input type='password' name='PP' /></td></tr>\n"+
"            <tr><td rowspan='3'><%Message%></td><td align='right'><input type='submit' value='Log In' /></td></tr>\n"+
"            <tr><td><%newUser%></td></tr>\n"+
"            <tr><td><input type='button' value='Remember Me' onclick='/idmRemember' /> This will set a persistent Cookie for this site</td></tr>\n"+
"            <tr><td><input type='button' value='Domain SSO' onclick='/idmSSO' /> This will set a persistent Cookie, domain wide</td></tr>\n"+
"        </table>\n"+
"        <input type='hidden' name='appid' value='<%appid%>' />\n"+
"        <input type='hidden' name='redirect' value='<%redirect%>' />\n"+
"        <input type='hidden' name='scope' value='<%scope%>' />\n"+
"        </form><%noTLS%>\n<br>SelnoTraCore Identity Manager uses a single 'Session' cookie with each host, use of any other cookie type will be explicitely requested"+
"    </center>\n"+
"</body></html>";
    /**
     * Served by /idmScript once its two placeholders are filled. On load it creates the mask and
     * floater elements once, the floater holding an embed whose id is the DivID; it fetches
     * /idmStat into PlanJIDM and requests /idmSkipper on unload, and it logs into Messages, so the
     * page must supply both elements. doModal sizes the floater from its w and h arguments before
     * reusing w and h for the window size to center it: an 800-pixel window and a 528-pixel
     * offsetHeight give top 136px.
     */
    static String LogJS="// SelnoTraCore User Management Scripts - (c) 1996-2022 Example Author / Example Software\n "+
        "        function login() {\n "+
        "            doModal(400,500,'<#LogPath#>'); "+
        "        }\n "+
        "        function doModal(w,h,src) {\n "+
        "            document.getElementById('Messages').innerHTML += '<br>Info <#DivID#> ' + document.getElementById('<#DivID#>');\n "+
        "            var win = document.getElementById('mask');\n "+
        "            win.style.opacity = '0.5';\n "+
        "            win.style.zIndex = '8';\n "+
        "            win.style.position = 'absolute';\n "+
        "            win.style.left = '0';\n "+
        "            win.style.top = '0';\n "+
        "            win.style.width = '100%';\n "+
        "            win.style.height = '100%';\n "+
        "            win.style.display = 'block';\n "+
        "            win.style.backgroundColor = '#444444';\n "+
        "            win = document.getElementById('floater');\n "+
        "            win.style.opacity = '1.0';\n "+
        "            win.style.zIndex = '9';\n "+
        "            win.style.position = 'absolute';\n "+
        "            win.style.borderRadius = '15px';\n "+
        "            win.style.border = '2px solid #73AD21';\n "+
        "            win.style.overflow = 'auto';\n "+
        "            win.style.padding = '12px';\n "+
        "            win.style.backgroundColor = '#FEFEFE';\n "+
        "            win.style.width = w + \"px\";\n "+
        "            win.style.height = h + \"px\";\n "+
        "            win.style.display = 'block';\n "+
        "            var w = window.innerWidth;\n "+
        "            var h = window.innerHeight;\n             "+
        "win.style.top = Math.round((h - win.offsetHeight)/2) + \"px\";\n "+
        "            win.style.left = Math.round((w - win.offsetWidth)/2) + \"px\";\n "+
        "            //win.innerHTML = txt;\n "+
        "            //if (src != null) asyncGet('floater',src)\n "+
        "            if (src != null) asyncObj('<#DivID#>',src)\n "+
        "            //win.innerHTML += \"<button id='closer' onclick='closeme()'>Close</button>\";\n "+
        "        }\n"+
        "        function closeme() {\n "+
        "            document.getElementById('floater').style.display = 'none';\n "+
        "            document.getElementById('mask').style.display = 'none';\n "+
        "            asyncGet(\"PlanJIDM\",\"/idmStat\");\n "+
        "        }\n "+
        "      function asyncObj(tgt,link) {\n"+
        "           document.getElementById('Messages').innerHTML += '<br>Getting embed ' + link + ' into ' + tgt;\n"+
        "           if (tgt != null) "+
        "{               document.getElementById(tgt).display = 'none';\n"+
        "               document.getElementById(tgt).src = link;\n"+
        "               document.getElementById(tgt).display = 'block';\n"+
        "           }\n"+
        "       }\n"+
        "       function asyncGet(tgt,link) {\n"+
        "           document.getElementById('Messages').innerHTML += '<br>Getting local ' + link + ' into ' + tgt;\n"+
        "           "+
        "var request = new XMLHttpRequest(); //makeHttpObject();\n"+
        "           request.open(\"GET\", link, true);\n"+
        "           request.onload = function(e) {\n"+
        "               var result = request.responseText;\n"+
        "               document.getElementById('Messages').innerHTML += '<br>Result came in '\n"+
        "               if (tgt != null) document.getElementById(tgt).innerHTML = result;\n"+
        "           };\n"+
        "           "+
        "request.send(null);\n"+
        "       }\n"+
        "       if (document.getElementById('mask') == null) "+
        "{\n"+
        "            var T1 = document.createElement('div');\n"+
        "            "+
        "T1.id = 'mask';\n"+
        "            T1.style.display = 'None';\n"+
        "            document.body.appendChild(T1);\n"+
        "            "+
        "T2 = document.createElement('div');\n"+
        "            T2.id = 'floater';\n"+
        "            "+
        "T2.innerHTML = \"<embed id='<#DivID#>' height='80%' width='98%'; src='<#LogPath#>' scrolling='yes'></embed><hr><button id='closer' onclick='closeme()'>Close</button>\";\n"+
        "            "+
        "T2.style.display = 'None';\n            "+
        "document.body.appendChild(T2);\n"+
        "       }\n"+
        "       asyncGet(\"PlanJIDM\",\"/idmStat\");\n"+
        "       document.getElementById('Messages').innerHTML += '<br>Info <#DivID#> ' + document.getElementById('<#DivID#>');\n"+
        "       window.addEventListener('beforeunload',function (e) { asyncGet(null,'/idmSkipper'); });";
}
