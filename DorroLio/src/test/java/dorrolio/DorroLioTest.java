/*
 * Runs DorroLio end to end as a separate JVM in a fresh temporary folder, then talks raw HTTP to
 * its bounce and status services over loopback sockets. Start-up writes a config derived from the
 * default one, with free ports and an unknown extra module, and passes it along with an empty file
 * and an absent one. The tests then read the captured console output, the redirects and rejections
 * on the bounce port, and the status pages. All tests share the one running process, so client
 * records, counters and logs carry over between them.
 */
package dorrolio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DorroLio started as its users start it, in an empty work folder, on free ports. */
public class DorroLioTest
{
 static Process app;
 static Path dir, out;
 static int bounce, status;

 /**
  * The OS picks a free port for the bound socket, and the socket is closed on return so the child
  * process can bind that port itself.
  */
 static int freePort() throws Exception
 {
  try(ServerSocket S=new ServerSocket(0,1,InetAddress.getByName("127.0.0.1"))) { return S.getLocalPort(); }
 }

 @BeforeAll static void start() throws Exception
 {
  dir=Files.createTempDirectory("dorrolio");
  out=dir.resolve("out.txt");
  bounce=freePort(); status=freePort();
  // Puts the chosen ports in place of 8786 and 8787 in the default config text and adds
  // no.such.Module after the BounceView module class, so one listed module cannot be loaded.
  Files.writeString(dir.resolve("cfg.json"),
   DorroLio.Bounce.replace("8786",""+bounce).replace("8787",""+status)
    .replace("\"ca.selnotra.bounce.BounceView\"","\"ca.selnotra.bounce.BounceView\", \"no.such.Module\""));
  Files.writeString(dir.resolve("short.json"),"{ }");
  // The child uses this test's class path and the temp folder as its working directory, so
  // relative load= paths and the written DorroLio.json land there. Its stdout and stderr both go
  // to out.txt.
  app=new ProcessBuilder("java","-cp",System.getProperty("java.class.path"),"dorrolio.DorroLio",
   "load=cfg.json","load=short.json","load=missing.json").directory(dir.toFile())
   .redirectErrorStream(true).redirectOutput(out.toFile()).start();
  // Waits at most 200 × 100 ms = 20 s for the status service to report it is up. Nothing fails
  // here; a late start shows up as failed assertions later.
  for(int i=0;i<200 && !Files.readString(out).contains("TCP Service Status UP");i++) Thread.sleep(100);
 }

 @AfterAll static void stop() { app.destroy(); }

 /** One request from the given source address; the answer up to Content-Length or close. */
 static String http(String from, int port, String req) throws Exception
 {
  try(Socket S=new Socket())
  {
   // Binding the local end to the given address lets a test pose as a different client, as d4 does
   // with a second loopback address against the status port's ACL.
   S.bind(new InetSocketAddress(from,0));
   S.connect(new InetSocketAddress("127.0.0.1",port));
   S.setSoTimeout(3000);
   OutputStream O=S.getOutputStream();
   O.write(req.getBytes());
   O.flush();
   InputStream I=S.getInputStream();
   ByteArrayOutputStream B=new ByteArrayOutputStream();
   byte[] buf=new byte[8192];
   int n;
   while((n=I.read(buf))>0)
   {
    B.write(buf,0,n);
    String R=B.toString();
    int h=R.indexOf("\r\n\r\n"), c=R.indexOf("Content-Length: ");
    // Stops once the header block is complete and at least Content-Length characters follow it;
    // for example, a header end at 100 with Content-Length: 5 needs a total length of 109. Without
    // that header it reads until the server closes, and the 3 s timeout throws instead.
    if(h>0 && c>0 && c<h && R.length()-h-4>=Integer.parseInt(R.substring(c+16,R.indexOf("\r",c)))) break;
   }
   return B.toString();
  }
 }

 static String get(int port, String host, String uri) throws Exception
 {
  return http("127.0.0.1",port,"GET "+uri+" HTTP/1.1\r\nHost: "+host+"\r\nUser-Agent: junit\r\n\r\n");
 }

 @Test void d1StartWritesDefaultConfigAndRejectsBadLoad() throws Exception
 {
  // In an empty working folder, the default config is written out verbatim as DorroLio.json.
  assertEquals(DorroLio.Bounce.trim(),Files.readString(dir.resolve("DorroLio.json")).trim());
  String O=Files.readString(out);
  assertTrue(O.contains("Invalid configuration file at short.json"),O);
  assertTrue(O.contains("Invalid configuration file at missing.json"),O);
  assertTrue(O.contains("TCP Service Bounce UP on null:"+bounce),O);
  assertTrue(O.contains("TCP Service Status UP on null:"+status),O);
 }

 @Test void d2Bounce() throws Exception
 {
  String R=get(bounce,"www.example.org","/a/b?x=1");
  assertTrue(R.startsWith("HTTP/1.1 301 "),R);
  assertTrue(R.contains("\r\nLocation: https://www.example.org/a/b\r\n"),R);
  R=http("127.0.0.1",bounce,"POST / HTTP/1.1\r\nHost: www.example.org\r\nContent-Length: 0\r\n\r\n");
  assertTrue(R.startsWith("HTTP/1.1 405 ") && R.endsWith("POST not allowed"),R);
  R=get(bounce,"127.0.0.1:"+bounce,"/");
  assertTrue(R.startsWith("HTTP/1.1 400 ") && R.endsWith("Host FQDN required"),R);
  for(String U:new String[]{"/index.php","/../etc/passwd","/.env"})
  {
   R=get(bounce,"www.example.org",U);
   assertTrue(R.startsWith("HTTP/1.1 404 ") && R.endsWith("Executable rejected"),R);
  }
  // Links are deregistered after the answer is sent, so a short wait comes before the ActiveLinks
  // count is read.
  Thread.sleep(400);
  // every link is deregistered once done
  assertTrue(get(status,"localhost","/PJStatus/ItemInfo?Bounce").contains("ActiveLinks=0"));
 }

 @Test void d3Statistics() throws Exception
 {
  get(bounce,"stats.example.org","/s");
  get(bounce,"stats.example.org","/t.php");
  // Gives the service time to record both requests before the view is queried.
  Thread.sleep(300);
  String R=get(status,"localhost","/BView");
  assertTrue(R.startsWith("HTTP/1.1 200 ") && R.contains("127.0.0.1") && R.contains("stats.example.org /s"),R);
  assertTrue(R.contains("edit <b>"+dir.toRealPath().resolve("DorroLio.json")),R);
  R=get(status,"localhost","/BView?Reason=Executable%20rejected");
  assertTrue(R.contains("Executable rejected : stats.example.org : /t.php"),R);
  // Filtering on Country=CA drops the loopback client, whose origin country is ZZ.
  assertFalse(get(status,"localhost","/BView?Country=CA").contains("stats.example.org /s"));
  R=get(status,"localhost","/BNode");
  // Node names store the client address with its dots turned into underscores.
  assertTrue(R.contains("application/json") && R.contains("\"127_0_0_1\"") && R.contains("\"Origin\": \"Loopback 127.0.0.1 ZZ\""),R);
  assertTrue(get(status,"localhost","/BNode?purge").endsWith("Flushing all Bouncer Clients"));
  assertFalse(get(status,"localhost","/BNode").contains("127_0_0_1"));
  // a module that failed to load is skipped; a request without Host is still answered
  R=get(status,"localhost","/nothing");
  assertTrue(R.startsWith("HTTP/1.1 404 ") && R.contains("Resource Not Found /nothing"),R);
  assertTrue(http("127.0.0.1",status,"GET /BNode HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200 "));
 }

 @Test void d4StatusIsLanOnly() throws Exception
 {
  // A source outside the allowed range has its connection closed with no bytes sent, so http
  // returns the empty string. The rejection is counted and logged, which the next two checks read.
  assertEquals("",http("127.0.0.2",status,"GET /BView HTTP/1.1\r\nHost: localhost\r\n\r\n"));
  assertTrue(get(status,"localhost","/PJStatus/ItemInfo?Status").contains("ACL Blocked=1"));
  String L=get(status,"localhost","/PJStatus/LogInfo?log=App");
  assertTrue(L.contains("ACL rejected connection from 127.0.0.2"),L);
 }
}
