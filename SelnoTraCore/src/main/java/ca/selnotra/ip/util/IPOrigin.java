package ca.selnotra.ip.util;

import ca.selnotra.core.Item;
import ca.selnotra.data.Node;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Origin of an IP address as V = {org, country, text}: V[1] the two-letter country (ZZ unknown),
 * V[2] the words found followed by " "+V[1], V[0] the first word of V[2] cut at "-" then "_".
 * fetchFor never blocks: an unknown address is looked up in the background and answers
 * "Processing ..." until done. The enabled resolver item (a subclass or this class) is used
 * first; the default whois (server from the "Whois" setting, host[:port]) takes over on error.
 */
public class IPOrigin extends Item
{
public static String Version="SelnoTra IPOrigin whois 0.1.0 2024-05-01";
public static boolean debug=false;

static IPOrigin Active=null;       // enabled resolver
static String Whois=null;          // host[:port] of the whois server
static Hashtable Cache=new Hashtable(99);
static Hashtable Pending=new Hashtable(15);
static Hashtable DNS=new Hashtable(99);

/** A resolver answer and the resolver that produced it. */
public static class ori
{
 public IPOrigin From=null;
 public String[] V=null;
 public ori(IPOrigin O) { From=O; }
}

public IPOrigin() { itemType="IPOrigin"; }

/** Default resolver: whois. */
public ori process(String ip)
{
 ori result=new ori(this);
 result.V=whois(ip);
 Health=(byte)(result.V==null?0:1);
 if(result.V==null) result.V=new String[]{"-Unknown-","ZZ","Stub for "+ip+" ZZ"};
 return result;
}

public String getV() { return Version; }

public static String getVersion()
{
 IPOrigin A=Active;
 return A!=null?A.getV():Version;
}

public static String[] fetchFor(final String ip)
{
 if(ip==null) return new String[]{"-Unknown-","ZZ","Stub for null ZZ"};
 String[] V=(String[])Cache.get(ip);
 if(V!=null) return V;
 V=local(ip);
 if(V!=null) { Cache.put(ip,V); return V; }
 if(Pending.put(ip,ip)==null)
 {
  Thread T=new Thread(new Runnable() { public void run() { lookup(ip); } });
  T.setName("IPOrigin "+ip);
  T.setDaemon(true);
  T.start();
 }
 return new String[]{"-","ZZ","Processing "+ip+" ZZ"};
}

static void lookup(String ip)
{
 String[] V=null;
 try
 {
  IPOrigin A=Active;
  if(A!=null)
  {
   ori O=A.process(ip);
   if(O!=null && A.Health>0) V=O.V;
   if(debug) System.out.println("IPOrigin "+A.getV()+" "+ip+" -> "+(V==null?"failed":V[2]));
  }
  if(V==null && (A==null || A.getClass()!=IPOrigin.class)) V=whois(ip);
 }
 catch(Exception y) { if(debug) y.printStackTrace(); }
 if(V==null) V=new String[]{"-Unknown-","ZZ","Stub for "+ip+" ZZ"};
 Cache.put(ip,V);
 Pending.remove(ip);
}

/** Loopback, private and link-local addresses are answered without network. */
static String[] local(String ip)
{
 try
 {
  if(!Character.isDigit(ip.charAt(0)) && ip.indexOf(":")<0) return null;
  InetAddress I=InetAddress.getByName(ip);
  String T=null;
  if(I.isLoopbackAddress()) T="Loopback";
  else if(I.isSiteLocalAddress() || ip.toLowerCase().startsWith("fd") || ip.toLowerCase().startsWith("fc")) T="LAN";
  else if(I.isLinkLocalAddress()) T="LinkLocal";
  else if(I.isAnyLocalAddress()) T="Any";
  if(T!=null) return new String[]{T,"ZZ",T+" "+ip+" ZZ"};
 }
 catch(Exception y) {}
 return null;
}

/** RFC 3912: send the address, read the text, map the known keys. Null on failure. */
static String[] whois(String ip)
{
 String W=Whois;
 if(W==null) return null;
 String[] V={null,null,""};
 Socket S=null;
 try
 {
  int p=W.lastIndexOf(":");
  S=new Socket();
  S.connect(new InetSocketAddress(p>0?W.substring(0,p):W,p>0?Integer.parseInt(W.substring(p+1)):43),5000);
  S.setSoTimeout(10000);
  OutputStream O=S.getOutputStream();
  O.write((ip+"\r\n").getBytes("UTF-8"));
  O.flush();
  BufferedReader R=new BufferedReader(new InputStreamReader(S.getInputStream(),"UTF-8"));
  String L=null;
  Hashtable seen=new Hashtable(9);
  while((L=R.readLine())!=null)
  {
   int c=L.indexOf(":");
   if(c<1) continue;
   String K=L.substring(0,c).trim().toLowerCase();
   String Val=L.substring(c+1).trim();
   if(Val.length()==0 || seen.containsKey(K)) continue;
   if(K.equals("country")) { seen.put(K,K); V[1]=Val.toUpperCase(); }
   else if(K.equals("netname") || K.equals("orgname") || K.equals("org-name") || K.equals("descr"))
   { seen.put(K,K); V[2]=V[2]+Val+" "; }
  }
 }
 catch(Exception y) { if(debug) System.out.println("IPOrigin whois "+W+" "+ip+" "+y); return null; }
 finally { try { S.close(); } catch(Exception z) {} }
 if(V[2].length()==0) return null;
 if(V[1]==null) V[1]="ZZ";
 V[2]=V[2]+V[1];
 V[0]=V[2].substring(0,V[2].indexOf(" "));
 if(V[0].contains("-")) V[0]=V[0].substring(0,V[0].indexOf("-"));
 if(V[0].contains("_")) V[0]=V[0].substring(0,V[0].indexOf("_"));
 return V;
}

/** Reverse DNS, the address itself when there is no name (or none within 300 ms). */
public static String getDNS(final String ip)
{
 String D=(String)DNS.get(ip);
 if(D!=null) return D;
 Thread T=new Thread(new Runnable() { public void run()
 {
  try { DNS.put(ip,InetAddress.getByName(ip).getCanonicalHostName()); }
  catch(Exception y) { DNS.put(ip,ip); }
 }});
 T.setName("IPOrigin DNS "+ip);
 T.setDaemon(true);
 T.start();
 try { T.join(300); } catch(Exception y) {}
 D=(String)DNS.get(ip);
 return D!=null?D:ip;
}

public boolean enable(Node N)
{
 Node V=null;
 if((V=N.getChild("Whois"))!=null) Whois=V.getValueAsString();
 Active=this;
 return true;
}

public boolean disable()
{
 if(Active==this) Active=null;
 return true;
}

public Node coreParams()
{
 Node D=super.coreParams();
 D.addChild("Whois",new String[] {"String","Optional","whois server host[:port] of the default resolver"});
 return D;
}
}
