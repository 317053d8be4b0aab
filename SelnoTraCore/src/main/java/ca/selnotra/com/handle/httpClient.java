/*
 * Implements an HTTP/1.1 client on top of the tcpClient link layer, with reuse of kept-alive
 * connections, per-host sessions that carry headers and cookies, and a WebSocket upgrade. The
 * static entry points get, post and getWebSocket call connect, which parses the URL and takes an
 * idle connection for the same host:port key from the Cache pool or opens a new one through
 * tcpClient.doConnect, then writes the request. process() parses the reply as data arrives: step 0
 * reads the status line, step 1 the headers, and step 2 the body, which goes into an httpData.
 * Callers poll until step reaches 2 and then poll httpData.progress(); a finished body calls
 * release(), which returns the connection to the pool. A background thread kills pooled
 * connections that are not in WebSocket mode every five seconds.
 */
package ca.selnotra.com.handle;

import ca.selnotra.boot.Configure;
import ca.selnotra.com.Handler;
import ca.selnotra.com.Link;
import ca.selnotra.com.provide.tcpProvider;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.crypto.SHA256Hash;
import ca.selnotra.data.Node;
import ca.selnotra.http.wss.wssClient;
import ca.selnotra.util.EncodeMgr;
import ca.selnotra.util.SortBox;
import ca.selnotra.util.StringUtils;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class httpClient extends tcpClient {
	public static String Version = "SelnoTraCore httpClient 2.2.5 2023-10-24";
    public static boolean debug = false;

    public static String PubVers=null;
    /**
     * Drops the last space-separated word of Version, then keeps the last word of what is left, so
     * a Version of the form name, component, version, date yields the fixed prefix, a slash and
     * the version token. Computed on first call and cached in PubVers.
     */
    public static String getPubVers() {
        if(PubVers==null) {
            PubVers = Version.substring(0, Version.lastIndexOf(" "));
            PubVers = "SelnoTraCore/" + PubVers.substring(PubVers.lastIndexOf(" ") + 1);
        }
        return PubVers;
    }
	public static String V2 = null;
	/**
	 * Built once from the System child of the static system info (OS name and version) plus
	 * getPubVers(), then cached; every request sends it as its User-Agent.
	 */
	private static String getV2() {
		if( V2==null ) {
			Node S = SysMonitor.getStaticInfo();
			S = S.getChild("System");
			V2 = "SelnoTraCore (" + S.getValue("OSName") + " " + S.getValue("OSVers") + ") " + getPubVers();
			System.out.println("Setting User-Agent: "+V2);
		}
		return V2;
	}
    
    /**
     * Response of the request in flight; cleanup() sets it back to null before the connection is
     * reused.
     */
    httpData DTA = null;
    
    public String URI = null;
    /**
     * Appended verbatim to every request, so each header in it must end with CRLF; the empty
     * default adds nothing.
     */
    public static String globalHeaders = "";

    /**
     * Shared by every connection to the same IDD through the Clients table, so headers and cookies
     * outlive any one connection.
     */
    public cSess CS = null;
    /**
     * True when the URL named a port, so the Host header repeats it.
     */
    boolean xPort = false;
    /**
     * Body bytes received so far, compared against ContentLength to detect the end of the body.
     */
    int cIn = 0;
    
    public Node getStatus() {
    	Node R = super.getStatus();
    	if( URI != null ) R.addChild("URI", URI);
    	return R;
    }
    
    String Usr = null, Pass = null;
    public String Host = null;
    public int Port = 0;
    /**
     * Pool and session key "host:port" taken from the URL; the default port is appended when none
     * is given.
     */
    String IDD = null;
    
    /**
     * Set by an HTTP/1.0 status line or "Connection: close"; release() then does not pool this
     * connection.
     */
    boolean closing = false;
    /**
     * Guards release() so a connection enters the pool at most once per use.
     */
    boolean inuse = true;
	/**
	 * When set, process() hands all data to WSS, and the purge thread leaves this connection in
	 * the pool.
	 */
	boolean inWSS = false;
	wssClient WSS = null;

    /**
     * Single cleanup thread, started by the first constructor call.
     */
    static hPurge HP = null;
    private class hPurge implements Runnable {
    	Thread pt = null;
    	public hPurge() {
    		pt = new Thread(this);
    		pt.setName("HttpCleanup");
    		pt.setPriority(Thread.MIN_PRIORITY);
    		pt.start();
    	}
    	public void run() { // periodically purge the cache
    		// The thread tests its own liveness, so the loop runs for as long as the thread does,
    		// waking every 5 seconds.
    		while(pt.isAlive()) {
    			try { Thread.sleep(5000); } catch (Exception S) {}
    			if( Cache != null ) {
			    	String[] t = SortBox.sortKeys(Cache);
			    	for (int i = 0; i < t.length; i++) {
			    		Vector V = (Vector) Cache.get(t[i]);
			    		// Counts the WebSocket entries kept at the front; removing an entry shifts
			    		// the rest down, so the index only advances past kept ones.
			    		int arewss = 0;
			    		while( V.size()>arewss ) { 
			    			httpClient H = (httpClient) V.elementAt(arewss);
			    			if( !H.inWSS ) {
			    				V.remove(arewss);
			    				H.kill();	
			    			} else arewss++;
			    		}
			    	}		        
		        }
    		}    		
    		pt.interrupt();
    		HP = null;
    	}    	
    }
    
    /**
     * Each handler gets a distinct name by suffixing a running count.
     */
    public static Handler getHandler(String N) {
    	return new httpClient( N+"_"+(Cnt++));
    }
    
    /**
     * Maps IDD to a Vector of idle, still-open connections, oldest first.
     */
    private static Hashtable Cache = new Hashtable(15);
    /**
     * Takes connections from the front; any whose link has dropped is killed and the next one is
     * tried. The first connected one gets its per-request state reset and normal thread priority,
     * with sleep 3 in place of the 20 set while idle. Returns null when none is left.
     */
    private static httpClient getLink( String IDD ) {
    	Vector V = (Vector) Cache.get(IDD);
    	if( V ==null ) return null;
    	while( V.size()>0 ) {
    		httpClient R = (httpClient) V.remove(0);
    		R.cleanup(); // Just to Reset Counters
    		R.inuse = true;
    		if( R.Link.isConnected() ) {
    			R.t.setPriority(Thread.NORM_PRIORITY);
    			R.sleep = 3;
    			return R;
    		} else R.kill();
    	}
    	return null;
    }
    /**
     * Kills every pooled connection, WebSocket ones included, unlike the periodic cleanup.
     */
    public static void purge() {
    	if( Cache != null ) {
	    	String[] t = SortBox.sortKeys(Cache);
	    	for (int i = 0; i < t.length; i++) {
	    		Vector V = (Vector) Cache.get(t[i]);
	    		while( V.size()>0 ) { 
	    			httpClient H = (httpClient) V.remove(0);
	    			System.out.println("Purging "+H);
	    			H.kill();
	    		}
	    	}		        
        }
    }
    /**
     * Returns this connection to the pool for its IDD, creating that pool on first use; the debug
     * branch prints the caller's stack.
     */
    public void release() {
    	if( debug ) {
    		System.out.println("Releasing "+Name+" "+Link+" :: "+inuse+" // "+Link.hasData());
    	    StackTraceElement S[] = Thread.currentThread().getStackTrace();
    	    for(int i=0;i<S.length;i++)
    		   System.out.println("\t"+S[i].toString());
    	}
    	if( !inuse ) return;
    	inuse = false;
    	Vector V = (Vector) Cache.get(IDD);
    	if(V==null) {
    		V = new Vector(5,4);
    		Cache.put(IDD, V);
    	}
    	// At most three idle connections are kept per key. With three already pooled, or a link
    	// that is closing or dropped, the link is handed to Link.cleanup instead of being pooled.
    	if( Link!=null && Link.isConnected() && ( V.size()<3 ) && !closing ) {
    		t.setPriority(Thread.MIN_PRIORITY);
    		sleep = 20;
    		V.addElement(this);
    	} else if( Link!=null ) {
    		Link.cleanup();
    	}
    }

    /**
     * Maps IDD to its cSess, so a new connection to a known host:port picks up the earlier headers
     * and cookies.
     */
    private static Hashtable Clients = new Hashtable(15);
    /**
     * Per host:port session state. Headers and Cookies are ready-made request text rebuilt from
     * the Head and Cook tables on every change.
     */
    public class cSess {
    	String Usr = null, Pass = null, Headers = null, Cookies = null;
    	Hashtable Head = new Hashtable(5,4f);
    	/**
    	 * A null or blank value removes the header. Headers is then rebuilt from the whole table
    	 * as "Name: Val\r\n" lines in Hashtable order, and stays null once the table is empty.
    	 */
    	public void setHeader( String Name, String Val ) {
    		if( Val == null ) Head.remove(Name);
    		else if( Val.trim().length()<1) Head.remove(Name);
    		else Head.put(Name, Val);
    		Headers=null;
    		if( Head.size()>0 ) {
    			Enumeration E = Head.keys();
    			while( E.hasMoreElements() ) {
    				Object T = E.nextElement();
    				if (Headers==null) Headers = T +": "+Head.get(T)+"\r\n";
    				else Headers += T +": "+Head.get(T)+"\r\n";
    			}
    		}
    	}
    	Hashtable Cook = new Hashtable(5,4f);
    	/**
    	 * Takes a "name=value" pair; an empty value deletes the cookie. Cookies becomes, for
    	 * example, "Cookie: a=1; b=2" with no line end, which getCookie adds.
    	 */
    	public void setCookie( String Setter ) {
    		String[] CC = StringUtils.ParseIt(Setter, "=");
    		if( CC[1].trim().length()<1) Cook.remove(CC[0]);
    		else Cook.put(CC[0], CC[1]);
    		Cookies=null;
    		if( Cook.size()>0 ) {
    			Enumeration E = Cook.keys();
    			while( E.hasMoreElements() ) {
    				Object T = E.nextElement();
    				if (Cookies==null) Cookies = "Cookie: "+T +"="+Cook.get(T);
    				else Cookies += "; "+T +"="+Cook.get(T);
    			}
    		}
    	}
    	/**
    	 * Adds the cookies stored for every domain that Host equals or ends with after a dot, and
    	 * skips names the session already holds, so session cookies win. The leading dot makes
    	 * host x.y.z match domain y.z but not host wy.z. Host is that of the httpClient that
    	 * created this session. Returns the line with CRLF, or an empty string, so callers can
    	 * append it as it stands.
    	 */
    	public String getCookie( ) {
    		String MC = Cookies;
        	String[] DC= SortBox.sortKeys(DomCookies);
    		for( int i=0;i<DC.length;i++ ) {
    			if( ("."+Host).endsWith("."+DC[i]) ) {
    				Hashtable H = (Hashtable)DomCookies.get(DC[i]);
            		String[] CN = SortBox.sortKeys(H);
            		for( int j=0;j<CN.length;j++ ) 
            			if( !Cook.containsKey(CN[j]) ) {
                			if( MC==null ) MC = "Cookie: "+CN[j]+"="+H.get(CN[j]);
                			else MC+= "; "+CN[j]+"="+H.get(CN[j]);
            			}
    			}
    		}
    		if( MC==null ) MC="";
    		else MC += "\r\n";
    		return MC;
    	}
    }
    /**
     * Shared by all sessions: domain to (cookie name to value).
     */
    private static Hashtable DomCookies = new Hashtable(5,4f);
    /**
     * Splits at the first "=", so the value may itself contain "="; a cookie with no "=" is
     * ignored.
     */
    private void domCookie( String Dom, String Cook ) {
		int a = Cook.indexOf("=");
		if( a>-1 ) {
			String CN = Cook.substring(0,a);
			String CV = Cook.substring(a+1);
			Hashtable H = (Hashtable)DomCookies.get(Dom);
			if( H == null ) {
				H = new Hashtable(5);
				DomCookies.put(Dom,H);
			}
			H.put(CN,CV);
		}    	
    }
    
    public httpClient( String N ) {
		if( HP==null ) HP = new hPurge();
		if( debug ) System.out.println("New HTTP Client "+N);
    	Name = N;
    }
    
	/**
	 * Runs the base setup and keeps the node as this handler's configuration.
	 */
	public boolean init(Node N) {
		baseInit(N);
		CFG = N;
		return true;
	}

    public void initSess() {
    	CS = new cSess();
    }
    
    public static httpClient connect( String URx ) {
    	int a = URx.indexOf("://");
    	// Also rejects an empty scheme such as "://h", where a is 0.
    	if( a < 1 ) {
    		System.out.println(" **** httpClient URx issue "+URx);
    		return null;
    	}
    	int b = URx.indexOf("/",a+3);
    	String URI = "/";
    	if( b<0 ) b = URx.length();
    	else URI = URx.substring(b);
    	if( debug ) System.out.println("httpClient : "+URx);
    	// Any scheme containing an "s" selects TLS and port 443.
    	boolean TLS = URx.substring(0,a).toLowerCase().contains("s");
    	String HostC = URx.substring(a+3,b);
    	String US = null, PW = null;
    	if( (a=HostC.indexOf("@"))>-1) {
    		String UP = HostC.substring(0,a);
    		if((b=UP.indexOf(":"))>-1) {
    			US = UP.substring(0,b);
    			PW = UP.substring(b+1);    			
    		} else US = UP;
    		HostC = HostC.substring(a+1);
    	}
    	String IDD = HostC;
    	boolean XP = false;
    	int Port = (TLS) ? 443 : 80;
    	if( (a=HostC.indexOf(":"))>-1) { 
    		// A port that is not a number makes parseInt throw NumberFormatException out of
    		// connect.
    		Port = Integer.parseInt(HostC.substring(a+1));
    		HostC= HostC.substring(0,a).toLowerCase();
    		XP = true;
    	} else IDD += ":"+Port;
    	if( debug ) System.out.println("$$$$$$ %%%%% Prepped "+IDD+" "+US+" "+HostC);
		httpClient res = getLink(IDD); //Cached Connection
		if( debug ) System.out.println(IDD+" Cached Connection got "+res);
    	// A pooled connection keeps its session; only the per-request fields are refreshed here.
    	if( res != null ) {
    		res.cleanup();
    		res.URI = URI;
			res.CS.Usr = US;
			res.CS.Pass = PW;
			res.inuse = true;
    		res.Host = HostC;
    		return res;
    	}
    	res = (httpClient)tcpClient.doConnect(HostC,Port,TLS,httpClient.class);
    	if( res==null ) return null;
    	// A session already known for this IDD is reused as is. Only a new session takes the URL's
    	// credentials and, when both user and password are given, a Basic Authorization header,
    	// which is sent even without TLS.
    	res.CS = (cSess)Clients.get(IDD);
    	res.IDD = IDD;
    	if( res.CS == null) {
    		res.initSess();
    		res.CS.Usr = US;
    		res.CS.Pass = PW;
    		res.Port = Port;
    		res.xPort = XP;
    		res.Host = HostC;
    		Clients.put(IDD, res.CS);
    		if( US != null && PW !=null) {
    			if( !TLS ) {
    				System.out.println("Insecure Basic Authentication on "+IDD);
    			}
    			res.CS.setHeader("Authorization","Basic "+EncodeMgr.ToBase64(US+":"+PW));
    		}
    	}
		res.inuse = true;
		if( debug ) System.out.println(IDD+" Fresh Connection got "+res);
		res.URI = URI;
		res.Host = HostC;
		res.Port = Port;
		res.xPort = XP;
    	return res;
    }

    /**
     * Per-mille progress of the current response; 0 when no request has been made.
     */
    public int progress() { // pctProg*10
        if( DTA!=null ) return DTA.progress();
        return 0;
    }

    /**
     * Sends a GET whose lines run request line, Host (with the port only if the URL gave one),
     * User-Agent, global headers, session headers, cookies, then a blank line. Returns the
     * httpData once the headers are parsed or the link has been killed, before the body has
     * necessarily arrived; returns null if the connection or the write fails.
     */
    public static httpData get( String URx ) {
    	httpClient A = connect(URx);
    	if( A == null ) return null;
    	if( A.Host == null ) System.out.println("***** &&&&&&&&&& Null Host on "+URx);
    	String Req = "GET "+A.URI+" HTTP/1.1\r\nHost: "+A.Host+((A.xPort)?":"+A.Port:"")+"\r\nUser-Agent: "+getV2()+"\r\n";
        if( globalHeaders !=null ) Req += globalHeaders;
        if( A.CS.Headers !=null ) Req += A.CS.Headers;
        Req += A.CS.getCookie();
        if( debug ) System.out.println("Req-------------\n"+Req+"-------------- "+A.Link);
		A.t0=System.currentTimeMillis();
        A.DTA = new httpData(A.URI,A);
        if( A.write(Req+"\r\n") ) {
            // kill() also sets step to 2, so a dropped link ends this wait.
            while( A.step<2 ) try { Thread.sleep(1); } catch (Exception S) {}
            return A.DTA;
        }
        // Write failed.
        A.kill();
        if( debug ) {
        	System.out.println("httpClient GET Write Failed on "+URx+" ("+A.URI+") "+A.DTA);
            StackTraceElement S[] = Thread.currentThread().getStackTrace();
            for(int i=0;i<S.length;i++)
                System.out.println("\t"+S[i]);
        }
        A.DTA.resultCode = -1;
        return null;
    }

    /**
     * Sends a POST with the same headers as get plus Content-Type (form-encoded when cType is
     * null) and Content-Length, then the body bytes; DTA must not be null. Unlike get, a failed
     * body write returns the httpData with resultCode -1.
     */
    public static httpData post( String URx, String cType, byte[] DTA ) {
    	httpClient A = connect(URx);
    	if( A == null ) return null;
        if( cType==null ) cType = "application/x-www-form-urlencoded";
    	String Req = "POST "+A.URI+" HTTP/1.1\r\nHost: "+A.Host+((A.xPort)?":"+A.Port:"")+"\r\nUser-Agent: "+getV2()+"\r\n";
        if( globalHeaders !=null ) Req += globalHeaders;
        if( A.CS.Headers !=null ) Req += A.CS.Headers;
        Req += A.CS.getCookie();
        Req += "Content-Type: "+cType+"\r\n";
        Req += "Content-Length: "+DTA.length+"\r\n";
		A.t0=System.currentTimeMillis();        
		A.DTA = new httpData(A.URI,A);
		A.write(Req+"\r\n");
        if( !A.write(DTA) ) {
        	if( debug ) {
        		System.out.println("httpClient POST Write Failed on "+URx);
                StackTraceElement S[] = Thread.currentThread().getStackTrace();
                for(int i=0;i<S.length;i++)
                    System.out.println("\t"+S[i]);
        	}
        	A.kill();
            A.DTA.resultCode = -1;
            return A.DTA;
        }
        while( A.step<2 ) try { Thread.sleep(1); } catch (Exception S) {}
        return A.DTA;        
    }
    
    /**
     * Waits until the response reports 1000 per mille, then calls its release before returning it.
     */
    public static httpData getComplete( String URx ) {
    	httpData HD = get(URx);
    	if( debug ) System.out.println("HD "+HD);
    	if( HD == null ) return null;
    	while( HD.progress()<1000 ) try { Thread.sleep(1); } catch (Exception S) {}
    	HD.release();
        return HD;
    }
    public static String getString( String URx ) {
    	httpData HD = getComplete(URx);
    	return (HD==null)?null:HD.getString();
    }
    public static byte[] getData( String URx ) {
    	httpData HD = getComplete(URx);
    	return (HD==null)?null:HD.getBytes();
    }

    public static httpData postComplete( String URx, String cType, byte[] Data ) {
    	httpData HD = post(URx,cType,Data);
    	if( HD == null ) return null;
    	while( HD.progress()<1000 ) try { Thread.sleep(2); } catch (Exception S) {}
    	HD.release();
        return HD;
    }
    public static String postString( String URx, String cType, byte[] Data ) {
    	httpData HD = postComplete(URx,cType,Data);
    	return (HD==null)?null:HD.getString();
    }
    public static byte[] postData( String URx, String cType, byte[] Data ) {
    	httpData HD = postComplete(URx,cType,Data);
    	return (HD==null)?null:HD.getBytes();
    }

    
	public static wssClient getWebSocket(String URx) {
		if(URx.startsWith("ws")) URx = "http"+URx.substring(2);
    	httpClient A = connect(URx);
    	if( A == null ) return null; // Connect Failed
    	String Req = "GET "+A.URI+" HTTP/1.1\r\nHost: "+A.Host+((A.xPort)?":"+A.Port:"")+"\r\nUser-Agent: "+getV2()+"\r\n";
        if( globalHeaders !=null ) Req += globalHeaders;
        if( A.CS.Headers !=null ) Req += A.CS.Headers;
        Req += A.CS.getCookie();
		String wsTok = Configure.makeToken();
		Req += "Sec-WebSocket-Protocol: PJCore\r\n";
		Req += "Sec-WebSocket-Key: "+wsTok+"\r\n";
        if( debug ) System.out.println("Req-------------\n"+Req+"-------------- "+A.Link);
		A.t0=System.currentTimeMillis();
        A.DTA = new httpData(A.URI,A);
        // Expected Sec-WebSocket-Accept: SHA-1 of key plus the WebSocket GUID
        String wsResp = wsTok+"258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
        wsResp = SHA256Hash.getInstance().getSHA_1(wsResp);
        if( A.write(Req+"\r\n") ) {
            while( A.step<2 ) try { Thread.yield(); } catch (Exception S) {}
        	if( A.DTA.resultCode < 0 ) return null; // the link ended without an answer
        	if( debug ) System.out.println("WSS Req Result "+A.DTA.resultCode+" -- "+A.DTA.Heads.get("Sec-WebSocket-Accept"));
        	String SWA = (String)A.DTA.Heads.get("Sec-WebSocket-Accept");
        	if( A.DTA.resultCode == 401) {
        		if( debug ) System.out.println("*****  Websocket Result - "+A.DTA.getString());
        		return null;
        	} else if( A.DTA.resultCode == 101 && wsResp.equals(SWA) ) {
        		// The reply may name a handler class in a SocketHandler header. The class is
        		// loaded without being initialized and used only if it extends wssClient and has a
        		// constructor taking a Link; any failure is printed and the plain wssClient is
        		// used.
        		String sHandler = (String)A.DTA.Heads.get("SocketHandler");
        		if( debug ) System.out.println("***** SOCKETHANDLER 1 "+sHandler);
            	if(sHandler != null ) {
            		try 
                    {
                        Class CC = Class.forName(sHandler, false, httpClient.class.getClassLoader());
                        if( wssClient.class.isAssignableFrom(CC) ) {
                            Constructor CO = CC.getConstructor(Link.class);
                            A.WSS = (wssClient)CO.newInstance(A.Link);
                        }
                    } catch( Exception u ) { u.printStackTrace(); }
            	}
            	if( A.WSS == null ) A.WSS = new wssClient(A.Link);
        		if( debug ) System.out.println("***** SOCKETHANDLER 2 "+A.WSS);
        		// From here on process() delegates to WSS and the purge thread keeps this
        		// connection; the provider timeout is raised to 180000.
        		A.inWSS = true;
        		A.WSS.HD = A.DTA;
        		A.Link.getProvider().setTimeout(180000);
        		if( debug ) System.out.println("%%%%% Timeout set on "+Thread.currentThread().getName()+" / "+A.t.getName()+" / "+A.Link.getProvider().t.getName());
        		return A.WSS;
        	}
        }
        return A.WSS;   		
	}	    
        
    /**
     * 0 awaits the status line, 1 reads headers, 2 reads the body or marks the request finished.
     */
    int step = 0;
    int chunk = -1; // chunked body: bytes left in the chunk, 0 before a size line, -2 after the last chunk; -1 not chunked
    /**
     * Consumes whatever the link has buffered and advances the state machine. Returns false once
     * the link is finished (not HTTP, or the provider is gone), true otherwise; t2 records the
     * first call.
     */
    public boolean process() {
    	if( t2==0 ) t2 = System.currentTimeMillis();
    	String L = null;
    	if( inWSS ) return WSS.process();
        while( Link.hasData()>0 ) {
            if( step==0 ) {
                L = Link.readLine();
            	if( debug ) System.out.println("Step 0 "+L);
            	if( L==null ) return true;
                // A reply that does not start with "HTTP/" is drained and the link closed, marking
                // the request done.
                if( !L.startsWith("HTTP/") ) {
                	if( debug ) System.out.println("Non HTTP Service");
                	while( Link.hasData()>0 ) Link.getNext();
                	if( debug ) System.out.println("Non HTTP Service closing");
                	Link.closeProvider();
                	step=2;
                	if( DTA!=null ) DTA.close();
                	stop();
                	if( debug ) System.out.println("Non HTTP Service should be dead...");
                	return false;
                }
            	// Any status line containing "1.0", such as "HTTP/1.0 200 OK", marks the
            	// connection as not reusable.
            	if( L.contains("1.0") ) closing = true;
            	// The code lies between the first two spaces: "HTTP/1.1 404 Not Found" gives 404
            	// and message "Not Found".
            	int a = L.indexOf(" ")+1;
            	int b = L.indexOf(" ",a);
            	DTA.resultCode = Integer.parseInt(L.substring(a,b));
            	DTA.resultMessage = L.substring(b).trim();
            	// For 200, toClose starts true; 204, 304 and codes below 200 start false because
            	// they carry no body.
            	DTA.toClose = DTA.resultCode>=200 && DTA.resultCode!=204 && DTA.resultCode!=304; // until a Content-Length or the last chunk is read
            	if( debug ) System.out.println("Got ResultCode "+DTA.resultCode);
            	// Time from the request write to the status line.
            	DTA.rLat = System.currentTimeMillis()-t0;
                step=1;
                if( debug && DTA.resultCode == 401 ) {
                	System.out.println("Sept 2023 httpClient ResultCode "+DTA.resultCode+" "+DTA.resultMessage);
                }
            } else if( step==1 ) {
                L = Link.readLine();
            	if( L==null ) return true;                
            	if( debug ) System.out.println("Step 1 "+L);
                if( L.trim().length()<1 ) {
                	step=2;
                	// For a redirect the Location is fetched with a fresh get, its result stored
                	// in Sub, and this reply's body is not read.
                	if( DTA.resultCode==301||DTA.resultCode==302||
                		DTA.resultCode==303||DTA.resultCode==307||DTA.resultCode==308) {
                		String Dest = (String)DTA.Heads.get("Location");
                		DTA.Sub = get(Dest);
                		return true;
                	} else if( DTA.resultCode==300 ) System.out.println("MultiChoice (300) "+L);
                	else if( DTA.resultCode==401 && DTA.Heads!=null && DTA.Heads.get("WWW-Authenticate")!=null ) {
                		if(debug)System.out.println("Login Requested (401) = Check Domain and type "+L);
                		// WWW-Authenticate: Basic realm="example", charset="UTF-8"
                		String Mode = (String)DTA.Heads.get("WWW-Authenticate");
                		int a = Mode.indexOf(" ");
                		String Domain = Mode.substring(a+1);
                		Mode = Mode.substring(0,a);
                		if( Mode.equals("Basic") ) CS.setHeader("Authorization",Mode+" "+EncodeMgr.ToBase64(CS.Usr+":"+CS.Pass));
                		if( Mode.equals("OAuth") ) {}
                		if( Mode.equals("Digest") ) {}
                	}
                	// With no Content-Length and no body expected, the reply is finished at step
                	// 2; otherwise reading goes on into the body in the same call.
                	if(DTA.ContentLength < 1 && !DTA.toClose) return true;
                    continue;
                }
            	// Splits at the first colon; the value is trimmed and the name compared
            	// case-insensitively below.
            	int a = L.indexOf(":");
                String HH = L.substring(0,a);
                String HV = (L.substring(a+1)).trim();
                DTA.addHeader(HH,HV);
                String HL = HH.toLowerCase();
                if( HL.equals("content-length") ) {
                    // A known length replaces the end-on-close rule.
                    DTA.ContentLength = Integer.parseInt(HV);
                    DTA.toClose = false;
                	if( debug ) System.out.println("CLength "+DTA.ContentLength);
                } else if( HL.equals("content-type") ) {
                    DTA.ContentType = HV;
                	if( debug ) System.out.println("CType "+DTA.ContentType);
                } else if( HL.equals("connection") ) { 
                	if( HV.toLowerCase().contains("close")) closing = true;
                } else if( HL.equals("transfer-encoding") ) {
                	// Routes body reading to the chunk branch.
                	if( HV.toLowerCase().contains("chunked") ) chunk = 0;
                } else if( HL.equals("set-cookie") ) {
                	if( debug ) System.out.println("Set Cookie "+HV);
                	// The first part, "name=value", goes into the session. A Domain attribute,
                	// without its leading dot, also stores the cookie in the shared domain table,
                	// but only when it is a strict parent of this host: host a.b.c with
                	// Domain=.b.c stores it under b.c.
                	String[] Parts = StringUtils.ParseIt(HV,"; ");
                	CS.setCookie(Parts[0]);
                	if( Parts.length>1 ) for(int i=1;i<Parts.length;i++) if( Parts[i].toLowerCase().startsWith("domain=") ) {
                		String Dom = Parts[i].substring(7).replaceFirst("^\\.","");
                		if( debug ) System.out.println("Cookie domain "+Dom+" --- "+Host);
                		if( !Dom.equals(Host) && Host.endsWith("."+Dom) ) { // only a domain this host belongs to
                			domCookie(Dom,Parts[0]);
                		}
                	}
                } else {
                	if( debug ) System.out.println(L);
                }
            } else if( chunk!=-1 ) { // each chunk is a hex size line, that many bytes and a line end
            	// Reads up to the rest of the current chunk one byte at a time; an exception stops
            	// early and keeps the bytes read, and the smaller chunk count lets the next pass
            	// carry on.
            	if( chunk>0 ) {
            		byte[] X = new byte[chunk];
            		int n = 0;
            		try { while( n<X.length ) { X[n] = Link.readOne(); n++; } } catch (Exception S) {}
            		chunk -= n;
            		cIn += n;
            		DTA.grab(Arrays.copyOf(X,n));
            		continue;
            	}
            	// For "5\r\nhello\r\n0\r\n\r\n": 5 is read as the size, then the 5 data bytes; the
            	// empty line after the data is skipped while chunk is 0; "0" sets -2, and the
            	// final empty line completes the body.
            	L = Link.readLine();
            	if( L==null ) return true;
            	if( chunk==0 && L.trim().length()>0 ) {
            		// The size is hex and ignores extensions after ";": "1a;x=y" gives 26.
            		chunk = Integer.parseInt(L.split(";")[0].trim(),16);
            		if( chunk==0 ) chunk = -2; // the last chunk: trailer lines up to an empty one follow
            	} else if( chunk==-2 && L.trim().length()<1 ) { // the body is complete
            		chunk = -1;
            		DTA.toClose = false;
            		DTA.tTime = System.currentTimeMillis() - t0;
            		release();
            		return true;
            	}
            } else {
            	if( debug ) System.out.println("Step 2 "+L);
            	// Plain body: takes whatever block the link has buffered.
            	byte[] X = Link.getNext();
            	if( X!=null ) {
                	if( DTA.dLat == 0 ) DTA.dLat = System.currentTimeMillis()-t0;
                	cIn += X.length;
                	if( debug ) {
                		System.out.println("++++ Fetched "+X.length+" ::: "+cIn+" / "+DTA.ContentLength+" / "+DTA.ContentType+" // "+Link.hasData());
                		String T = new String(X);
                		System.out.println(T);
                	}
                	DTA.grab(X);
            	}
            	if( cIn >= DTA.ContentLength && !DTA.toClose ) { // a body without length ends with the link
            		DTA.tTime = System.currentTimeMillis() - t0;
                	if( debug ) System.out.println("------------- Lat "+DTA.rLat+" Tot "+DTA.tTime);
                	if( Link.hasData()<1 ) { // Only release Connection if all Data is fetched
                		// Bytes beyond the declared length raise ContentLength to the count
                		// received, e.g. 100 declared and 104 read gives 104.
                		if( cIn>DTA.ContentLength ) DTA.ContentLength=cIn;
                		release();
                		return true;
                	}
                }
            }
        }
        // A negative count means the provider is gone, which also ends a body that had no length.
        if (Link.hasData()<0) {
        	if( debug ) System.out.println("tcpClient Provider dead");
            if( DTA!=null ) DTA.close();
        	stop();
            return false;
        }
        return true;
    }
    /**
     * Clears per-request state so a pooled connection can carry the next request.
     */
    public void cleanup() { t2=t1=t0=0; DTA = null; step=0; cIn=0; chunk=-1; }

    /** The link has ended: the request ends with what came, or with no answer (-1). */
    public void kill() {
    	if( DTA!=null ) {
    		if( step<2 ) DTA.resultCode = -1;
    		DTA.allIn = true;
    	}
    	// Setting step to 2 ends the waits in get, post and getWebSocket.
    	step = 2;
    	super.kill();
    }
    
    /**
     * Replaces the session header text outright, bypassing the Head table, so a later setHeader
     * rebuilds from Head and drops these. Rows that are null or have fewer than two entries are
     * skipped by the catch.
     */
    public void setHeaders( String[][] H ) {
    	CS.Headers = "";
    	if( H==null ) return;
    	for( int i=0;i<H.length;i++ ) try { CS.Headers += H[i][0]+": "+H[i][1]+"\r\n"; } catch( Exception S ) {}
    }

    static String test = "{\n" + 
    		"    \"VLH\": {\n" + 
    		"        \"Class\": \"ca.selnotra.core.rsrc.pjCoreResource\",\n" + 
    		"        \"Host\": \"https://mm1.site-one.example/\"\n"+
    		"        \"HostID\": \"testclient\"\n"+
    		"        \"AppID\": \"testapp\"\n"+
    		"    }\n" + 
    		"}\n";
    public static void Test() {
		try { Thread.sleep(2000); } catch (Exception S) {}
    }

    
    /**
     * Sends one GET and prints the status and body, or a note when the connection fails.
     */
    public static void QuickTest( String URL ) {
    	try {
    		System.out.println("httpClient QuickTest - ------------ "+URL);
    		httpData Z = get(URL);
    		if(Z==null) System.out.println("Did Not Connect"); else {
    			System.out.println("Connected : "+Z.resultCode+" -> "+Z.resultMessage);
    			System.out.println(Z.getString());
    		}
    	} catch (Exception e) { e.printStackTrace(); } 
    }
    
    /**
     * Silences the debug flags, runs several GETs, then holds a WebSocket open for up to 60
     * seconds, sending a message every 10 seconds, before clearing the pool and exiting.
     */
    public static void main(String[] args) {
    	ca.selnotra.com.Link.debug = false;
    	tcpClient.debug = false;
    	Handler.debug = false;
    	tcpProvider.debug = false;

    	Node Sy = SysMonitor.getStaticInfo();
        System.out.println("AAA Process ID is "+Sy.getValue("Process.ProcessID"));
        
        QuickTest("http://10.9.9.116:8786/Bingo.sh");
        QuickTest("https://mm1.site-one.example:9999/");
        QuickTest("http://admin:<!$JKSPwd$!>@10.1.2.14/");
        QuickTest("https://router.site-two.example/api/users/self");
        QuickTest("https://n22.site-two.example/file/webapi/entry.cgi/SYNO.API.Auth.UIConfig"); 
        
        try {
			wssClient X = getWebSocket("https://mm1.site-one.example:9999/getSocket?BaseChan");
			long timeLim = System.currentTimeMillis()+60000;
	    	long NM = System.currentTimeMillis();
	    	// A failed upgrade skips the loop and prints "Completed null".
	    	if(X!=null )
	    	while( X.isAlive()&&(System.currentTimeMillis()<timeLim ) ) {
	    		try {
		    		String P = X.nextMessage();
		    		if( P!=null ) System.out.println("Received : "+P);
		    		// NM starts at the current time, so the first message goes out on the first
		    		// pass.
		    		if( System.currentTimeMillis()>NM ) {
		    			X.send("Time to tell you a Joke");
			    		NM = System.currentTimeMillis()+10000;
				    	Thread.sleep(500);		    			
		    		}
	    		} catch( Exception B ) {}
	    	}
	    	System.out.println("Completed "+X);
		} catch (Exception e) {
			e.printStackTrace();
		}

        try { Thread.sleep(500); } catch (Exception S) {}

        // Kills the pooled connections before the process exits.
        purge();

        System.exit(0);

    }
}
