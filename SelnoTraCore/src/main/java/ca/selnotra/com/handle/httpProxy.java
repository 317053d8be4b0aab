/*
 * Acts as a reverse proxy that sits on a link. init turns the configured "ReverseProxy" entries
 * into a static pattern table shared by every instance. process reads the client's request lines
 * from the link and rewrites the URI by the first pattern matching both path and Host. At the
 * blank line it opens a plain or TLS socket to the backend, sends the rebuilt request head, and
 * relays bytes both ways. init must have filled the table before process meets a Host line,
 * because process walks Patterns.
 */
package ca.selnotra.com.handle;

import ca.selnotra.boot.Configure;
import ca.selnotra.com.Handler;
import ca.selnotra.crypto.AllHTTPS;
import ca.selnotra.data.Node;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * provides a Proxy pass-through for http sessions to resolve reverse-proxies.
 *
 */

public class httpProxy extends Handler {
	public static String Version="Plan-J HTTP Proxy Server 1.3.0 2022-06-08";
	public static boolean debug=false;

	public boolean init(Node iNd) { 
		baseInit(iNd);
		if (Patterns==null) {
			Node TM=iNd.getChild("ReverseProxy");
			if (TM!=null) {
				Patterns=new String[TM.getItemCount()][];
				for (int i=0;i<TM.getItemCount();i++) {
					// An entry that throws is printed, and the loop goes on with the next entry.
					try {
						String Sra=(String)TM.getItem(i);
						System.out.println("Generating Pattern from "+Sra);
						int idx=Sra.indexOf(" ");
						Patterns[i]=new String[6]; // source host, source path, dest host, TLS flag, dest port, dest path
						String Orig=Sra.substring(0,idx);
						String Dest=Sra.substring(idx+1);
						idx=Orig.indexOf("/");
						if (idx>-1) {
							Patterns[i][0]=Orig.substring(0,idx);
							Patterns[i][1]=Orig.substring(idx);
						} else {
							Patterns[i][0]=Orig;
							Patterns[i][1]="/";
						}
						if (Orig.contains("*")) Patterns[i][0]=null;
						if (Dest.toLowerCase().startsWith("https")) Patterns[i][3]="S";
						else Patterns[i][3]=null;
						// Only the part after "://" is kept; the scheme has already set the TLS
						// flag.
						Dest=Dest.substring(Dest.indexOf("://")+3);
						if (Dest.contains("/")) {
							Patterns[i][5]=Dest.substring(Dest.indexOf("/"));
							Dest=Dest.substring(0,Dest.indexOf("/"));
						} else Patterns[i][5]="/";
						
						if (Dest.contains(":")) {
							Patterns[i][4]=Dest.substring(Dest.indexOf(":")+1);
							Patterns[i][2]=Dest.substring(0,Dest.indexOf(":"));
						} else {
							Patterns[i][4]=null;
							Patterns[i][2]=Dest;
						}
						if (debug) System.out.println("Generated Pattern "+Patterns[i][0]+
								" - "+Patterns[i][1]+" - "+Patterns[i][2]+" - "+Patterns[i][3]+" - "+
								Patterns[i][4]+" - "+Patterns[i][5]);
					} catch(Exception e) { e.printStackTrace(); }
				}
			}
		}
		return true; 
	}
	public static Handler getHandler(String tag) { return new httpProxy(); }

	/**
	 * Static, so all handler instances share one table built from the first configuration seen.
	 */
	static String[][] Patterns=null;
	public String Method=null;
	public String URI=null;
	public String Protocol=null;
	public String Host=null;
	/**
	 * Collects every header except the request line and Host, each ending in CRLF, to be re-sent
	 * to the backend.
	 */
	public String Heads=null;

	public boolean process() {
		String sline=null;
		String[] target=null;
		URI=null;
		// Lines are taken while the link has complete ones. The blank line that ends the headers
		// triggers the relay.
		while((sline=Link.readLine())!=null) {
			if (sline.length()>0) {
				// The first non-empty line is split at its first two spaces into method, URI and
				// protocol.
				if (URI==null) {
					int M1=sline.indexOf(" ");
					int M2=sline.indexOf(" ",M1+1);
					Method=sline.substring(0,M1);
					URI=sline.substring(M1+1,M2);
					Protocol=sline.substring(M2+1).trim();
					Heads="";
				} else if (sline.startsWith("Host:")) {
					if (debug) System.out.println("HOST "+sline);
					Host=sline.substring(6).trim();
					if (debug) System.out.println("Preparing to Match for "+Host+" -> "+URI);
					for (int i=0;i<Patterns.length;i++) {
						if (URI.startsWith(Patterns[i][1])) {
							if (Patterns[i][0]==null || Patterns[i][0].equals(Host)) {
								URI=URI.substring(Patterns[i][1].length());
								URI=Patterns[i][5]+URI;
								target=Patterns[i];
								if (debug) System.out.println("Matched : "+Patterns[i][3]+"://"+Patterns[i][2]+" "+Patterns[i][4]+" "+Patterns[i][5]);
								// Setting i past the end stops the search after the first match.
								i=Patterns.length;
							}
						}
					}
					// If no pattern matches, the handler gives up at once, without reading the
					// rest of the request.
					if (target==null) return false;
				} else {
					Heads=Heads+sline+"\r\n";
				}
				
			} else {
				// End of headers - connect and relay
				try {
					if (target!=null) {
						// The request line is rebuilt with the rewritten URI, and Host names the
						// backend; the client's own Host value is not sent on. The trailing CRLF
						// closes the header block.
						Heads=Method+" "+URI+" "+Protocol+"\r\nHost: "+target[2]+"\r\n"+Heads;
						Heads=Heads+"\r\n";

						if (debug) System.out.println("Opening "+target[2]+" "+target[4]);
						// If there is not a port specified, insert the default
						if (target[4]==null) target[4]=(target[3]==null)?"80":"443";
						Socket client=null;
						if (target[3]!=null) {
							SSLSocket Scli=(SSLSocket)(((SSLSocketFactory)SSLSocketFactory.getDefault())
									.createSocket(target[2],Integer.parseInt(target[4])));
							// The backend's certificate must name it, as for https, unless anytls accepts
							// any host name.
							AllHTTPS.checkHostName(Scli,target[2],false);
							client=Scli;
						} else 
							client=new Socket(InetAddress.getByName(target[2]),Integer.parseInt(target[4]));
						BufferedInputStream is=new BufferedInputStream(client.getInputStream());
						OutputStream os=client.getOutputStream();
						if (debug) System.out.println("Socket = "+client.isConnected()+" ## "+is+" && "+os+"\n"+Heads+"<--------");
						os.write(Heads.getBytes());
						os.flush();
						// Reads wait at most 1 ms, so a backend that waits for the body, or has closed, is seen.
						client.setSoTimeout(1);
						
						// Each read moves at most 4096 bytes, copied into an exact-size array
						// before Link.write.
						byte[] buff=new byte[4096];
						int bytesRead=0;
						long tBytes=0;
						long tStart=System.currentTimeMillis();
						if (debug) System.out.println("** Connected to "+target[3]+" "+target[2]+" "+target[4]+" "+client.isClosed()+" -- "+Link.isConnected()+" --- "+Link.getProvider().isAlive()+" "+URI);
						if (target[3]!=null) {
							// For TLS a first read takes what the backend has sent, and relays it
							// before polling starts.
							try { bytesRead=is.read(buff); } catch(SocketTimeoutException w) { bytesRead=0; }
							if (bytesRead>0) {
								byte[] bts=new byte[bytesRead];
								System.arraycopy(buff,0,bts,0,bytesRead);
								Link.write(bts);
							}
							if (debug) System.out.println("Got some "+bytesRead);
						}
						
						// Both sides are polled: the backend read waits at most 1 ms, and the loop
						// sleeps 1 ms per pass. It ends when the backend closes (read gives -1) or
						// the client link disconnects.
						while (!client.isClosed() && Link.isConnected()) {
							// Most of our work will stem from the external server
							try { bytesRead=is.read(buff); } catch(SocketTimeoutException w) { bytesRead=0; }
							if (bytesRead<0) break; // the backend closed: its answer is complete
							if (bytesRead>0) {
								byte[] bts=new byte[bytesRead];
								System.arraycopy(buff,0,bts,0,bytesRead);
								tBytes+=bytesRead;
								if (debug) System.out.println("Received "+bytesRead+" Bytes from Remote end") ;
								Link.write(bts);
							}								
							// At most one chunk from the client is forwarded to the backend per
							// pass, such as a request body.
							if (Link.hasData()>0) {
								byte[] bts=Link.getNext();
								if (bts!=null && bts.length>0) {
									if (debug) System.out.println("Received "+bts.length+" Bytes from Client end");
									os.write(bts);
									os.flush();
								}
							}
							Thread.sleep(1);
						}
						if (debug) System.out.println("** DISConnected from "+target[2]+" "+client.isClosed()+" -- "+Link.isConnected()+" --- "+Link.getProvider().isAlive()+" :: "+(System.currentTimeMillis()-tStart)+" "+tBytes+"\n");
						// Both streams and the socket are closed after the relay, whichever side
						// ended it.
						is.close();
						os.close();
						client.close();
						
					} else return false;
				} catch(Exception e) { e.printStackTrace(); }
			}
		}
		
		// Keeps waiting until a request line came in; false once a request was handled.
		return URI==null;
	}
	/**
	 * Loads the sample TLS and web-server configurations through Configure, then waits one second.
	 */
	public static void main(String[] args) {
		Configure.loadJSon(jpTLS);
		Configure.loadJSon(web1);
		try { Thread.sleep(1000); } catch(Exception e) { }
	}
	/**
	 * Sample TLS context configuration mapping wildcard host names to key store files.
	 */
	static String jpTLS="{ "+
	 " \"jpTLS\": { "+
		"       \"Class\": \"ca.selnotra.crypto.pjSSLContext\", "+
		"       \"*.alpha.example\": [ \"/etc/Hover/alpha.example.jks\", \"<!$JKSPwd$!>\" ], "+
		"       \"*.beta.example\": [ \"/etc/Hover/beta.example.jks\", \"<!$JKSPwd$!>\" ], "+
	"   }"+
"}";

/**
 * Sample access list configuration in the same JSON form, with DefaultAllow false and one allowed
 * address.
 */
static String testACL="{ "+
 " \"jpACL\": { "+
  "       \"Class\": \"ca.selnotra.ip.util.NetACL\", "+
  "       \"DefaultAllow\": false, "+
  "       \"Allow\": [ \"10.9.9.20\" ], "+
 "   }"+
"}";

	/**
	 * Runs a tcpServer on port 80 with httpProxy as its handler. Its ReverseProxy list is the
	 * input that init parses into Patterns.
	 */
	static String web1="{\n" + 
								"    \"Web1\": {\n" + 
								"        \"CacheFileSize\": 16000,\n" + 
								"        \"CacheSize\": 0,\n" + 
								"        \"Class\": \"ca.selnotra.ip.tcpServer\",\n" + 
								"        \"Handler\": \"ca.selnotra.com.handle.httpProxy\",\n" + 
								"        \"Port\": 80,\n" + 
								"        \"SiteIcon\": \"/ca/selnotra/http/pjBicon.png\",\n" + 
								"        \"ReverseProxy\": [ \"*/weewx http://10.9.9.18/weewx\", \"mm1.beta.example/ https://alpha.example\", \"minim1.alpha.example/ https://beta.example\", \"mm1.alpha.example/ https://n15.alpha.example:5001\" ],\n" + 
								"        \"Modules\": [  ]\n" + 
								"    }\n" + 
								"}\n";
}
