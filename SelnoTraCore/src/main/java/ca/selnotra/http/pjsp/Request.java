/*
 * Gives generated pages a servlet-style view of the current request. Each getter reads, on every
 * call, from the wrapped httpServer: its request fields, its Link connection's properties or its
 * Session. Values therefore show the server's state at call time, not a copy taken in the
 * constructor.
 */
package ca.selnotra.http.pjsp;

import ca.selnotra.com.handle.httpServer;
import ca.selnotra.http.clientSession;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Implementation of a JEE API like request structure for webServer.
 */
public class Request {
    httpServer server=null;
    Hashtable Params=null;

    public Request(httpServer server) {
        this.server=server;
        Params=new Hashtable(9);
    }

    public int getContentLength() { 
        return server.ContentLength;
    }

    public String getContentType() {
        return server.ContentType;
    }

    public int getServerPort() { 
        // LocalPort must be an Integer property: any other type throws ClassCastException, and a
        // missing one throws NullPointerException on unboxing.
        return (Integer)server.Link.getProperty("LocalPort");
    }

    public int getLocalPort() { 
        return (Integer)server.Link.getProperty("LocalPort");
    }

    public String getRequestURI() { 
        return server.URI;
    }

    public String getRequestURL() { 
        return "URL..."+server.URI;
    }

    public boolean isSecure() {
        // A connection counts as secure exactly when Link has an sslSession property. Its value
        // is not inspected.
        return server.Link.getProperty("sslSession")!=null;
    }

    public String getMethod() {
        return server.Method;
    }

    public String getHeader(String name) {
        return (String)server.Heads.get(name);
    }

    public Enumeration getHeaderNames() {
        return server.Heads.keys();
    }

    public Enumeration getParameterNames() { 
        return server.Params.keys();
    }

    public String getParameter(String name) { 
        return (String)server.Params.get(name);
    }

    public String getRemoteAddr() { 
        return (String)server.Link.getProperty("RemoteAddress");
    }

    public String getRemoteHost() { 
        // Returns the same RemoteAddress value as getRemoteAddr; no host name lookup is made.
        return (String)server.Link.getProperty("RemoteAddress");
    }

    public String getRemoteUser() { 
        // Session must be non-null here and in the session getters that follow, or they throw
        // NullPointerException.
        return server.Session.loggedUser;
    }

    public String getRequestedSessionId() {
        return server.Session.getId();
    }

    public String getAuthType() {
        return (String)server.Session.getAttribute("authType");
    }

    public Enumeration getAttributeNames() {
        return server.Session.getAttributeNames();    
    }

    public Object getAttribute(String name) {
        return server.Session.getAttribute(name);
    }

    public String getProtocol() {
        return server.Protocol;
    }

    public String getQueryString() {
        // Joins URI and the raw Parameters text with '?', e.g. "/a.jsp" and "x=1" give
        // "/a.jsp?x=1"; with no parameters only the URI is returned.
        return server.URI+(server.Parameters!=null ? "?"+ server.Parameters:"");
    }

    public clientSession getSession(){
        return server.getSession();
    }
}
