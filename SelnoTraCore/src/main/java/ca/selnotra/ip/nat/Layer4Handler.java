/*
 * Relays one client connection to a backend chosen from a Layer4 pool. init picks a member under
 * the configuration node's name, opens a plain or TLS socket to it and starts an L4Run thread that
 * copies backend replies to the client Link. process is called to push pending client data to the
 * backend, so it depends on init having set O. kill closes the backend socket, which ends the
 * blocking read in L4Run.
 */
package ca.selnotra.ip.nat;

import ca.selnotra.com.Handler;
import ca.selnotra.data.Node;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

public class Layer4Handler extends Handler
{
public static String Version="Layer 4 Proxy Handler 1.0.0 2022-12-06";

Socket S=null;    // Outbound Connection to Target
BufferedInputStream I=null;
OutputStream O=null;
L4Run LL=null;

String L4Name=null;
String Descr=null;
/**
 * inB counts bytes sent from client to backend, outB bytes sent from backend to client, and
 * created holds the connection time in milliseconds.
 */
long inB=0, outB=0, created=0;

/**
 * Writes each chunk the Link yields to the backend, counts it in inB and flushes once after the
 * loop. It returns the client link's connection state, even after a write error, so the caller
 * keeps calling only while the client is connected.
 */
public boolean process()
{
 if(debug) System.out.print("-");
 byte[] X;
 try
 {
  while(Link.hasData()>-1) 
  {
   X=Link.getNext();
   if(X!=null)
   {
       inB+=X.length;
       if(debug) System.out.println("Request "+X.length);
       O.write(X); 
   }
  }
  O.flush();
  return Link.isConnected();
 }
 catch(Exception u) {if(debug) System.out.print("."); return Link.isConnected(); }
}

private class L4Run implements Runnable
{
 Thread t=null;
 public L4Run()
 {
   t=new Thread(this);
   t.setName("L4_"+S.getLocalPort());
   t.start();
 }

public String toString()
{
 return "L4R "+t.getState();
}

public void run()
{
 // A full 4096-byte read is passed on as-is, and a shorter one is copied to an exact-size array,
 // so a read of 1000 bytes forwards a 1000-byte array.
 byte Buf[]=new byte[4096];
 int a=0;
 try
 {
  while(I.available()>-1 )
  { a=I.read(Buf);
    if(debug) System.out.println("Response "+a);
    if(a>0)
    {
     outB+=a;
     if(a==Buf.length) Link.write(Buf); 
     else
     {
      byte B2[]=new byte[a];
      System.arraycopy(Buf,0,B2,0,a);
      Link.write(B2);
     } 
    } 
   else if(a<0) break; 
  } 
 }
 catch(Exception e){}
 // Reached on end of stream (read returns -1) or on any read or write error; the backend socket is
 // then closed.
 t.interrupt(); t=null;
 try{ S.close(); } catch(Exception e){}
 if(debug) System.out.println("Remote Server down");
 }
} 

public boolean init(Node D)
{
 if(debug) System.out.println("Layer4 INIT "+D.Name+" "+L4Name+" SNI "+D.getValue("SNI"));
 // A null member means the pool is unknown or every member is down, so the connection is refused
 // before baseInit runs.
 PoolMember P=Layer4.getPoolMember(D.Name);
 if(P==null)
 {
  if(debug) Layer4.LogErr("Handler, Target is down "+D.Name); return false; 
 }
 super.baseInit(D);
  try
  {
    if(debug) System.out.println("Initiate "+P.Host+":"+P.Port+" - "+P.TLS );
    if (P.TLS) {
          // TLS to the backend uses the JVM default SSL socket factory.
          S=SSLSocketFactory.getDefault().createSocket(P.Host,P.Port);
          }
    else S=new Socket(P.Host,P.Port);
    I=new BufferedInputStream(S.getInputStream());
    O=S.getOutputStream();
    LL=new L4Run();
    if(debug) System.out.println("Initiated L4 "+S.getLocalPort()+" "+S.isConnected()+" "+LL+" "+I+" "+O);
    Descr=S.getRemoteSocketAddress()+" to "+P.Host+":"+P.Port;
    created=System.currentTimeMillis();

    // Each connect attempt also updates the member's health, so a failed connect marks it down and
    // the health thread retries it every pass.
    P.setStat(true);
    return true;
  } 
  catch(Exception y)
  {
   if(debug) y.printStackTrace();
   P.setStat(false);
  }
 return false;
}

// The backend connection ends with the handler, after its last data went through; L4Run then ends.
public void kill()
{
 super.kill();
 try{ S.close(); } catch(Exception e){}
}

public static Handler getHandler(String Name)
 {if(debug) System.out.println("Request for Layer4 "+Name); return new Layer4Handler(); }

}
