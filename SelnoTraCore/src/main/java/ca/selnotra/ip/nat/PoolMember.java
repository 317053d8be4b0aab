/*
 * Represents one backend endpoint and its health. The constructor parses a host:port token plus
 * optional "tls" and an HTTP check path with an optional expected text. isUP runs an HTTP(S) fetch
 * when a path is set and a TCP port test otherwise, then records the result through setStat.
 * setStat logs only on a change, and Layer4 reads wasUp and lastTest to choose and recheck
 * members.
 */
package ca.selnotra.ip.nat;

import ca.selnotra.ip.util.PortStatus;
import ca.selnotra.util.QuickRead;
import ca.selnotra.util.StringUtils;

import java.net.InetAddress;

public class PoolMember
{
public static String Version="SelnoTra PoolMember 1.0.0 2022-12-06";
public static boolean debug=false;

String Host=null;
int Port=0;
boolean TLS=false;
/**
 * Resolved once in the constructor; it stays null if the lookup fails, and only the port test uses
 * it.
 */
InetAddress IA=null; 
String checkPath=null, checkPattern=null, newURI=null;
long lastTest=0;
/**
 * Starts false, so the first successful test logs "is up".
 */
boolean wasUp=false;
long testDur=0;
/**
 * A single tester shared by all members, created lazily on the first port check.
 */
static PortStatus PS=null;

public boolean isUP()
{
 // Set before the test runs, so Layer4's interval counts from the start of the check.
 lastTest=System.currentTimeMillis();
 long ns=System.nanoTime();

 if(checkPath!=null)
 {
  String R="http";
  if(TLS) R+="s";
  R+="://"+Host+":"+Port+checkPath;
  if(debug) System.out.println(R);
  
  String  T=QuickRead.readWeb(R,null);
  if(debug) System.out.println((checkPattern==null?"Plain":"Pattern")+" HTTP Test\n"+T);
  // With a pattern the body must contain it as a substring; without one, any non-empty body counts
  // as up.
  if(checkPattern!=null) setStat(T!=null && T.contains(checkPattern));
  else setStat(T!=null && T.length()>0);
 }
 else setStat(portCheck());
 
 testDur=System.nanoTime()-ns;
 
 // Converts nanoseconds to milliseconds with two decimals: 12345678 ns / 10000 rounds to 1235, and
 // / 100 gives 12.35 ms.
 if(debug) System.out.println("Tested "+Host+":"+Port+" = "+wasUp+" in "+Math.round(testDur/10000.0)/100.0+" ms");
 return wasUp;
}

public boolean portCheck()
{
 if(PS==null) { PS=new PortStatus(); PortStatus.debug=debug; }
 return ( PS.test(IA,Port)>0); 
}

public void setStat(boolean stat)
{
 if(stat!=wasUp) 
 {
  if(stat) Layer4.LogStd(Host+":"+Port+" is up");
  else Layer4.LogErr(Host+":"+Port+" is down");
  wasUp=stat;
 }
}

/**
 * A[0] must contain ':'. "tls" in any case sets TLS, and the first token starting with "/" becomes
 * checkPath with the next token, if any, as checkPattern; parsing stops there. For example "h:8443
 * tls / head" gives TLS, path "/" and pattern "head".
 */
public PoolMember(String A[]) // poolmember, type of check, expected result
{
 Host=A[0].substring(0,A[0].indexOf(":"));
 try{ IA=InetAddress.getByName(Host); } catch(Exception e){}

 Port=Integer.parseInt(A[0].substring(A[0].indexOf(":")+1));
// Is SSL or Check
 
 if(A.length>1) for(int i=1; i<A.length; i++)
 {
   if(A[i].toLowerCase().equals("tls")) TLS=true;
   else if(A[i].startsWith("/")) { checkPath=A[i]; i++; try{checkPattern=A[i];} catch(Exception e){}; i=A.length;}
 }
 if(debug) System.out.println("\nCreated Pool Member "+Host+" : "+Port+" "+TLS+" "+checkPath+" >"+checkPattern+"<");
}

/**
 * Checks each sample endpoint twice with fresh objects and prints the duration in nanoseconds and
 * the result.
 */
public static void main(String args[])
{
 String tests[]=new String[] { 
				"nas.example:3307", 
				"weather.example:80", 
				"weather.example:81 /",
				"weather.example:80 /index.html weewx", 
				"www.example:8443 tls / head" 
 };
 for(int i=0; i<tests.length; i++)
 {
  PoolMember P=new PoolMember(StringUtils.ParseIt(tests[i]," "));
  boolean k=P.isUP();
  System.out.println("Test Result : "+P.testDur+" - "+k+" for "+tests[i]);
 }
 for(int i=0; i<tests.length; i++)
 {
  PoolMember P=new PoolMember(StringUtils.ParseIt(tests[i]," "));
  P.isUP(); 
  System.out.println("Test Result : "+P.testDur+" - "+P.wasUp+" for "+tests[i]);
 }
}

}
