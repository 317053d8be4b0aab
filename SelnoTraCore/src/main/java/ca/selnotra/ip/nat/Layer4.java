/*
 * Keeps named pools of backend endpoints in a static table and picks one member per new
 * connection, either always the first member that is up (fallback) or in turn (round robin).
 * enable turns each child of a configuration node into a pool: it builds the members from the
 * node's Pool items and marks the node to run as a tcpServer with Layer4Handler. It then passes
 * the node to Configure.load, and each handler later asks getPoolMember for a target under the
 * node's name. The first instance starts one shared background thread that rechecks members every
 * 30 seconds. LogStd and LogErr write through that same first instance.
 */
package ca.selnotra.ip.nat;

import ca.selnotra.boot.Configure;
import ca.selnotra.core.Item;
import ca.selnotra.data.Node;
import ca.selnotra.util.ISODate;
import ca.selnotra.util.SortBox;
import ca.selnotra.util.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

public class Layer4 extends Item implements Runnable
{
public static String Version="SelnoTra Layer4 Reverse Proxy 0.0.2 2022-12-06";
public static boolean debug=false;
/**
 * Shared by all instances and keyed by pool name; Layer4Handler finds its pool here under the name
 * of its own configuration node.
 */
private static Hashtable Pools=new Hashtable(15);
/**
 * The single health-check thread; run loops while this is non-null, and initialize starts a thread
 * only while it is null.
 */
private static Thread t=null;
/**
 * The instance that started the thread; LogStd and LogErr do nothing until it is set.
 */
private static Layer4 base=null;

private String Name=null;
private Vector Members=null;
/**
 * Next round-robin index; it wraps back to 0 after the last member.
 */
private int curm=0;
/**
 * 0 means fallback (member 0 preferred), 1 means round robin; enable sets it from LBMode.
 */
int mode=0;
/**
 * Milliseconds between rechecks of a member that is up; TestInterval in the configuration
 * overrides it.
 */
private long testInterval=300000; // 5 minutes

/**
 * Registers the new pool under its name at once and makes sure the health thread is running.
 */
public Layer4(String Na)
{
 System.out.println("----- Creating Layer4 Pool "+Na);
 Name=Na;
 Pools.put(Name,this);
 initialize();
}

public Layer4(){}

/**
 * Returns null for an unknown pool name or when getMember finds no live member.
 */
public static PoolMember getPoolMember(String Pool)
{
 Layer4 L4=(Layer4) Pools.get(Pool);
 if(L4!=null) return L4.getMember();
 return null;
}

public void addMember(PoolMember P)
{
 // Created lazily, starting with room for 5 and growing by 4.
 if(Members==null) Members=new Vector(5,4);
 Members.addElement(P);
}

public static void LogStd(String Message)
{
 if(base!=null) base.logApp(Message);
}
public static void LogErr(String Message)
{
 if(base!=null) base.logErr(Message);

}

/**
 * Round robin takes the member at curm and advances it, so with 3 members the picks run 0, 1, 2,
 * 0. Fallback always starts from member 0. If the pick was last seen down and other members exist,
 * the first member that is up is returned instead. A pool with a single member returns it even
 * when it is down.
 */
public PoolMember getMember()
{
 PoolMember res=null;
 if(mode==1) 
 {
  res=(PoolMember)Members.get(curm);
 
  curm++;
  if(curm>=Members.size()) curm=0;
 }
 else res=(PoolMember)Members.get(0); // Default is Fallback

// Fast fail.. is it really found ? (round robin and fallback)
 if(!res.wasUp)
  if(Members.size()>1) 
  {
   if(debug) System.out.println("Layer4 Fallback/RoundRobin Failure Mode");
   // The scan always starts at index 0, so during a failure every connection goes to the
   // lowest-indexed live member, whatever the mode.
   for(int j=0; j<Members.size(); j++)
   {
    res=(PoolMember)Members.get(j);
    if(res.wasUp) return res;
   }
   // Every member is down; Layer4Handler.init treats null as a target that is down.
   res=null;
  }
 return res;
}

/**
 * It sleeps before each pass, so the first recheck comes 30 seconds after start; enable has
 * already tested every member once when it created it.
 */
public void run()
 {
  while(t!=null)
  {
  try
  {
   Thread.sleep(30000); // 30 seconds
   String[] LL=SortBox.sortKeys(Pools);
   if(debug) System.out.println("Test Loop "+LL);
   if(LL!=null)
   for(int i=0; i<LL.length; i++)
   {
    if(debug) System.out.println("*** Layer4 Pool Testing "+LL[i]+" @ "+ISODate.getISODate());
    Layer4 L=(Layer4)Pools.get(LL[i]);
    for(int j=0; j<L.Members.size(); j++)
    {
     PoolMember P=(PoolMember)L.Members.elementAt(j);
     // A down member is retried on every pass. An up member is retested only once lastTest plus
     // the pool's interval has passed, so the default 300000 ms means about every 5 minutes,
     // rounded up to the 30-second pass.
     if(!P.wasUp) P.isUP(); 
     else // Retest UP hosts once the test interval has passed
      if((P.lastTest+L.testInterval)<System.currentTimeMillis()) P.isUP();
    }
   }
  } catch(Exception y){y.printStackTrace();}
  }
 }

private void initialize()
{
 if(t==null)
 {
  if(debug) System.out.println("Starting the Layer4 test Thread");
  // The first instance to get here becomes base for logging; priority 3 is below the normal 5.
  base=this; t=new Thread(base);
  t.setName("Layer4 Proxy Test Thread");
  t.setPriority(3);
  t.start();
 }
}

/**
 * Every child except "Class" defines one pool, named after that child.
 */
public boolean enable(Node D)
{
 if(debug) System.out.println("Setting up Layer4 "+D.Name); initialize();
 String C[]=D.getChildNames();
 if(C!=null) for(int i=0; i<C.length; i++)
 {
  if(!C[i].equals("Class"))
  {
   if(debug) System.out.println("Configuring Layer4 "+C[i]);
   Node N=D.getChild(C[i]);
   Layer4 L4=new Layer4(N.Name);
   // These two entries make Configure.load start a TCP listener whose handler draws targets from
   // this pool.
   N.addChild("Class","ca.selnotra.ip.tcpServer");
   N.addChild("Handler","ca.selnotra.ip.nat.Layer4Handler");
   String Z=(String)N.getValue("LBMode");
   if(Z!=null)
    if(Z.toLowerCase().contains("robin")) L4.mode=1;
   Long K=(Long)N.getValue("TestInterval");
   if(K!=null) L4.testInterval=K.longValue();

   Node P=N.getChild("Pool");
   if(debug) System.out.println("\nPool Prep Layer4 "+N.Name+" has "+P.getItemCount()+" members");
   for(int j=0; j<P.getItemCount(); j++)
   {
    String M=(String)P.getItem(j);
    // Each item reads as "host:port [tls] [/path [pattern]]" and is split on spaces.
    PoolMember PM=new PoolMember(StringUtils.ParseIt(M," "));
// Check that it is up
    PM.isUP();
    if(debug) System.out.println(j+" = "+M+" -> ");
    L4.addMember(PM);
   }
   Pools.put(N.Name,L4);
   // Loaded only after the pool is filled and registered, so the first handler finds members.
   Configure.load(N);
   if(debug) System.out.println("Loaded Layer4 "+N.Name);
  }
 }

 return true;
}

public boolean disable()
{
 return true;
}

/**
 * Builds a listener node from positional values: 0 bind, 1 port, 2 sslContext, 3 netACL, 4 target
 * host, 5 target port, 6 TLS flag. The text "null" or an empty string leaves an optional entry
 * out, and any exception is swallowed.
 */
boolean makeL4(String[] Vals)
{
try
{
 Node N=Node.makeDataNode("L4_"+Vals[0]+"_"+Vals[1]);
 N.addChild("Class","ca.selnotra.ip.tcpServer");
 N.addChild("Handler","ca.selnotra.proxy.Layer4Handler");

 if(Vals[0]!=null && !Vals[0].equals("null") && Vals[0].length()>0) N.addChild("Bind",Vals[0] );
 N.addChild("Port", Long.parseLong(Vals[1]) ); 

 if(Vals[2]!=null && !Vals[2].equals("null") && Vals[2].length()>0) N.addChild("sslContext",Vals[2] ); 
 if(Vals[3]!=null && !Vals[3].equals("null") && Vals[3].length()>0) N.addChild("netACL",Vals[3] ); 

 N.addChild("TargetHost", Vals[4] );
 if(debug) System.out.println("TP "+Vals[5]);
 N.addChild("TargetPort",Long.parseLong(Vals[5]));
 if(Vals[6]!=null) N.addChild("TargetTLS",Vals[6].contains("true"));

 if(debug) System.out.println("Ready to Load L4");
 Configure.load(N);
}
 catch(Exception e){} 

return false;
}

}
