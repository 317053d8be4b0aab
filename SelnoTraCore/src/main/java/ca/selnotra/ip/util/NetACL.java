/*
 * Decides whether an IPv4 address may pass. enable parses each Allow entry into a network and mask
 * pair, and allow tests the address against the pairs in order, falling back to DefaultAllow when
 * none matches.
 */
package ca.selnotra.ip.util;

import ca.selnotra.core.Item;
import ca.selnotra.data.Node;

import java.util.Vector;

/**
 * Access Control List item: "Allow" holds IPv4 CIDRs (a.b.c.d/n) or bare addresses (/32). An
 * address matching none of them gets "DefaultAllow".
 */
public class NetACL extends Item
{
public static String Version="SelnoTra NetACL 0.1.0 2024-05-01";
public static boolean debug=false;

boolean DefaultAllow=false;
/**
 * Each element holds the network already masked, so a match needs one AND and one compare.
 */
Vector Allow=new Vector(5,5);   // long[]{network,mask}

public NetACL() { itemType="ACL"; }

/** The enabled ACL of that name, null when there is none. */
public static NetACL getInstance(String name)
{
 Item I=Item.getInstance(name);
 if(I instanceof NetACL) return (NetACL)I;
 return null;
}

public boolean allow(String ip)
{
 // An IPv6 or malformed address gives -1, skips the loop and gets DefaultAllow.
 long a=toLong(ip);
 if(a>=0) for(int i=0;i<Allow.size();i++)
 {
  long[] R=(long[])Allow.elementAt(i);
  if((a&R[1])==R[0]) return true;
 }
 if(debug) logDebug("No match for "+ip+" default "+DefaultAllow);
 return DefaultAllow;
}

/** IPv4 dotted address as a number, -1 when it is not one. */
static long toLong(String ip)
{
 if(ip==null) return -1;
 String[] P=ip.trim().split("\\.");
 if(P.length!=4) return -1;
 long r=0;
 try
 {
  for(int i=0;i<4;i++)
  {
   int v=Integer.parseInt(P[i]);
   if(v<0 || v>255) return -1;
   r=(r<<8)|v;
  }
 } catch(Exception y) { return -1; }
 return r;
}

public boolean enable(Node N)
{
 // Resets both fields so a second enable replaces the list instead of adding to it.
 DefaultAllow=false; Allow=new Vector(5,5);
 Node V=null;
 if((V=N.getChild("DefaultAllow"))!=null) DefaultAllow=V.getValueAsBoolean();
 if((V=N.getChild("Allow"))!=null)
 {
  Vector L=V.getItems();
  // A single Allow value with no item list is treated as a one-entry list.
  if(L==null && V.Value!=null) { L=new Vector(1); L.addElement(V.Value); }
  if(L!=null) for(int i=0;i<L.size();i++)
  {
   String E=(""+L.elementAt(i)).trim();
   int bits=32;
   int s=E.indexOf("/");
   try { if(s>0) { bits=Integer.parseInt(E.substring(s+1).trim()); E=E.substring(0,s); } }
   catch(Exception y) { bits=-1; }
   long a=toLong(E);
   // The first bad entry stops enable with false and leaves the entries parsed before it in Allow.
   if(a<0 || bits<0 || bits>32) { logErr("Invalid Allow entry "+L.elementAt(i)); return false; }
   long mask=bits==0?0L:(0xFFFFFFFFL<<(32-bits))&0xFFFFFFFFL;
   Allow.addElement(new long[]{a&mask,mask});
  }
 }
 if(debug) logDebug("ACL "+Allow.size()+" entries, DefaultAllow "+DefaultAllow);
 return true;
}

public boolean disable()
{
 return true;
}

public Node coreStatus()
{
 Node D=super.coreStatus();
 D.addChild("DefaultAllow",DefaultAllow);
 D.addChild("Entries",Long.valueOf(Allow.size()));
 return D;
}

public Node coreParams()
{
 Node D=super.coreParams();
 D.addChild("DefaultAllow",new String[] {"Boolean","Optional","Answer for addresses matching no entry (false)"});
 D.addChild("Allow",new String[] {"String List","Optional","IPv4 CIDRs (a.b.c.d/n) or addresses allowed"});
 return D;
}
}
