/*
 * A Service that listens on one TCP port, plain or TLS, and turns each accepted client into a Link
 * driven by a configured Handler class. enable first calls disable to reset, reads the
 * configuration node, then calls launch to open the server socket and run serviceInit. process is
 * called repeatedly and accepts one client per call, applying the block list, the ACL, the TLS
 * handshake and the SNI check before creating and registering the Link. Registry holds the active
 * links until deRegister removes them.
 */
package ca.selnotra.ip;

import ca.selnotra.com.Link;
import ca.selnotra.com.provide.tcpProvider;
import ca.selnotra.core.Service;
import ca.selnotra.crypto.coreSSLContext;
import ca.selnotra.data.Node;
import ca.selnotra.ip.util.BlockList;
import ca.selnotra.ip.util.NetACL;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class tcpServer extends Service
{
public static String Version="Plan-J TCP Server 3.1.6 2023-10-22";
public static boolean debug=false; 
/**
 * process removes both entries for the current thread right after each handshake, so every value
 * is read at most once.
 */
public static Hashtable ThreadPass=new Hashtable(15); // cid=boolean SNI Match, cid_N= String SNI Name, 
 int Port=0;
 String Bind=null;
 SSLContext SSLC=null;
 NetACL NACL=null;
 Class Handler=null;
 Node Cfg=null;
 boolean keepAlive=false;
 /**
  * Client read timeout in milliseconds; 0 or less leaves no timeout set.
  */
 int timeout=5000;
 String TLSName=null, ACLName=null;
 boolean strictTLS=false;
 ServerSocket SS=null;
 /**
  * Cnt counts every accepted socket, and rCnt those refused by the block list, the ACL or strict
  * SNI.
  */
 int Cnt=0, rCnt=0;
 boolean isTLS=false;
 Hashtable Registry=new Hashtable(25);

// *** Link registration 
private void register(Link L)
{
 // Keyed by the provider's Name "ip:port->localport", the name tcpProvider.cleanup deregisters.
 if(L!=null && L.getProvider()!=null) Registry.put(L.getProvider().Name,L);
}
/**
 * Logs uptime and byte counts, then cleans up the link; names not in Registry are ignored.
 */
public void deRegister(String Name)
{
 Link L=(Link)Registry.remove(Name);
 if(L!=null) try{ logApp(Name+" done in "+L.upFor()+" "+L.inBytes+" / "+L.outBytes); L.cleanup();} catch(Exception e){};
}

public Node coreStatus()
{
 Node D=super.coreStatus();
 D.addChild("Type","NetSVC");
 D.addChild("Listening",Bind+":"+Port);
 D.addChild("TLS",isTLS?TLSName:"No");
 D.addChild("Handler", Handler==null?"None":Handler.getCanonicalName());
 D.addChild("Connections",Cnt); 
 D.addChild("ActiveLinks",Registry.size());
 if(ACLName!=null) D.addChild("ACL Blocked",rCnt);
 if(ACLName!=null) D.addChild("ACL", ACLName==null?"No":ACLName);

 return D;
}
/**
 * Clears most settings so an enable without them doesn't inherit old values; timeout, keepAlive
 * and Cfg are not reset. On the first enable SS is null, so close throws, and that case returns
 * true quietly.
 */
public boolean disable()
{
 Handler=null; TLSName=null; SSLC=null; isTLS=false; ACLName=null; NACL=null; Bind=null; Port=0; strictTLS=false;
 if(isAlive()) stop();
 try{ SS.close(); logApp("Stopped and Closed");}
 catch(Exception y)
 {
  if(SS==null) return true;
  logErr("Disable error "+y.getMessage()); 
 }
 return true;
}

public boolean enable(Node D)
{
disable();
Node V=null;
if(debug) System.out.println(Name+" Pre-Enable "+Bind+":"+Port+" "+Handler+" "+TLSName+" "+ACLName+" -- "+D);
try
{
 // Read as a long and narrowed to int.
 if( (V=D.getChild("Port")) !=null) Port=(int)V.getValueAsLong();          // Port at which this service listens
 if( (V=D.getChild("Bind")) !=null) Bind=(String)V.Value; // Force network bind
 // Cfg is recorded only when a Handler is configured; it goes to every handler and also carries
 // the per-connection SNI. A class that can't be loaded leaves Handler null without an error.
 if( (V=D.getChild("Handler")) !=null)
      {
       Cfg=D;
       String cName=(String)V.Value;
       try{ Handler=Class.forName(cName); } catch(Exception e) {}
       if(debug) System.out.println("tcpSr got handler "+Handler);
      }    
     if( (V=D.getChild("sslContext")) !=null)
      { // Do something with an ssl context
       TLSName=(String)V.Value;
       SSLC=coreSSLContext.getContext(TLSName);
       if(debug) System.out.println("tcpSr got SSLC "+SSLC);
      }
     if( (V=D.getChild("netACL")) !=null)
      {
       ACLName=(String)V.Value;
       NACL=NetACL.getInstance(ACLName);
       if(debug) System.out.println("tcpSr got NACL "+NACL);
      }
 if( (V=D.getChild("TimeOut")) !=null) timeout=(int)V.getValueAsLong();  // Client Socket Timeout
 if( (V=D.getChild("KeepAlive")) !=null) keepAlive=V.getValueAsBoolean();        // Keep Client sockets Alive
 if( (V=D.getChild("StrictTLS")) !=null) strictTLS=V.getValueAsBoolean();

 if(debug) logDebug("tcpSr "+Name+" Enable "+Bind+":"+Port+" "+Handler+" "+TLSName+" "+(strictTLS?"Strict":"NotStrict")+" "+ACLName);
}
catch(Exception y)
 {
  System.out.println("Enable error "+y.getMessage());
  y.printStackTrace();
  // A configuration error stops here, so launch never runs.
  logErr("Enable error "+y.getMessage()); return false;
 }
 return launch(D);
}

/**
 * Each parameter is described as type, Required or Optional, a description and optionally a
 * category tag.
 */
public Node coreParams()
{
Node D=super.coreParams();
D.getChild("Type").setValue("NetSVC");
D.addChild("Port",new String[] {"Number","Required","Port Number of the TCP service"});
D.addChild("Bind",new String[] {"String","Optional","Force the service on a precise Network IP"});
D.addChild("Handler",new String[] {"String","Required","Communication Handler class name (http or other)","ComH"});
D.addChild("netACL",new String[] {"String","Optional","Access Control List","ACL"});
D.addChild("sslContext",new String[] {"String List","Optional","TLS Contexts based, supports multiple","TLS"});
D.addChild("TimeOut",new String[] {"Number","Optional","Sets Socket timeout"});
D.addChild("KeepAlive",new String[] {"Boolean","Optional","Sets the Socket keepAlive"});
D.addChild("StrictTLS",new String[] {"Boolean","Optional","With TLS, ensure a certificate was matched (blocks direct IP)"});

return D;
}

public boolean launch(Node D)
 {
  // The Info child is added before the socket opens, so it is present even if launch fails.
  D.addChild(Node.makeDataNode("Info",Bind+":"+Port+" "+SSLC));
  if(debug) logDebug("Launching "+Bind+":"+Port+" "+SSLC);
 
  try
  {
   if(SSLC!=null)
    {
     SSLServerSocketFactory SSLSF=SSLC.getServerSocketFactory();
     SSLServerSocket sslServerSocket=null;
     // A backlog of 255 applies only when Bind is set; without Bind, TLS shows "*" as the bind
     // while plain mode leaves it null.
     if(Bind!=null) sslServerSocket=(SSLServerSocket)SSLSF.createServerSocket(Port,255,InetAddress.getByName(Bind));
     else {sslServerSocket=(SSLServerSocket)SSLSF.createServerSocket(Port); Bind="*";}
     SS=sslServerSocket;
     isTLS=true;
    }
    else if(Bind!=null) SS=new ServerSocket(Port,255,InetAddress.getByName(Bind));
          else SS=new ServerSocket(Port);    

    if(!serviceInit(D)) return false;
 
    setName("S_"+Name+":"+Port);
    logApp("TCP Service "+Name+" UP on "+Bind+":"+Port);
    System.out.println("TCP Service "+Name+" UP on "+Bind+":"+Port);
    return true;
   } catch(Exception y) 
      {
       // Binding failures are often ports below 1024, so the message prints the two usual Linux
       // ways to allow them.
       System.out.println("TCP Server "+Bind+":"+Port+" launch error "+y.getMessage()+"\nOn Linux : setcap CAP_NET_BIND_SERVICE=+eip "+System.getProperty("java.home")+"/bin/java\nor sysctl net.ipv4.ip_unprivileged_port_start=0");
       logErr("TCP Server "+Name+" "+Bind+":"+Port+"launch error "+y.getMessage()); return false;
      }
 
 }
public boolean process()  // waits for the next Client
   {
     try
     { // Bring socket factories together in a generic manner
      // Only a failure of accept itself, such as a socket closed by disable, returns false; every
      // per-connection refusal or error returns true so accepting continues.
      Socket S=SS.accept();
      Cnt++;
      String Remote=S.getInetAddress().getHostAddress();
      if(debug) logDebug("Connect from "+Remote+":"+S.getPort());
      // The block list is checked before the ACL, and both refusals count in rCnt.
      if(!BlockList.allowed(Remote)) {rCnt++; logApp("BlackList rejected connection from "+Remote); S.close(); return true;}
      if(NACL!=null) if(!NACL.allow(Remote)) {rCnt++; logApp("ACL rejected connection from "+Remote); S.close(); return true;}
      S.setKeepAlive(keepAlive);
      if(timeout>0) S.setSoTimeout(timeout);
      // Any failure from here on is counted with addErr and logged, the socket is closed and true
      // is returned.
      try
      { if(isTLS)// TODO: check TLS client Certificate 
        {
         if(debug) System.out.println("TCP "+Thread.currentThread().getId()+" -- "+Thread.currentThread().getName());
         SSLSocket A=(SSLSocket)S;
	 // The explicit handshake makes the SNI results available before the Link is created; a failed
	 // handshake falls into the catch below.
	 A.startHandshake();
         Boolean B=(Boolean)ThreadPass.remove(Thread.currentThread().getId()); // TODO: Support Wildcards Manually
         String SNI=(String)ThreadPass.remove(Thread.currentThread().getId()+"_N");
         // Cfg is shared across connections, so SNI is set or removed for each one to keep a
         // previous client's name from reaching this handler.
         if(SNI!=null) Cfg.addChild("SNI",SNI); else Cfg.removeChild("SNI");
         if(debug) System.out.println("SNI Match "+strictTLS+" "+SNI+" "+(B==null?"No Match":(B?"Full Match":"Wildcard")));
         // In strict mode a missing entry means no certificate matched, so the client is refused;
         // both true and false values are accepted.
         if(strictTLS)
           if(B==null) {rCnt++; logApp("TLS SNI rejected connection from "+Remote); S.close(); return true;}
        }
        String LinkName=Remote+":"+S.getPort();
        // The link is named after the client's address and port.
        Link L=Link.getComLink(LinkName,new tcpProvider(S,this));
    	// Each connection gets a new handler of the configured class, initialised with the shared
    	// Cfg.
    	L.setHandler(Handler,Cfg);
    	register(L);
        logApp("Connect "+LinkName);
        return true;
       } catch(Exception y) { if(debug) y.printStackTrace(); addErr(); logErr(y.getMessage()); try{ S.close(); } catch(Exception e) {} return true;} 
    }
   catch(Exception y) {if(debug) y.printStackTrace(); return false; }
    
    }
}
