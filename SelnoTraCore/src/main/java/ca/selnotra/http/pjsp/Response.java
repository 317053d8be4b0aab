package ca.selnotra.http.pjsp;

import ca.selnotra.com.handle.httpServer;
import ca.selnotra.util.ISODate;
import ca.selnotra.util.SortBox;

import java.util.Hashtable;

/*
 * Simple implementation of a JEE API like response structure for webServer.
 */
public class Response{
  httpServer server=null;
  int stat=200;
  String CType="text/html";
  Hashtable Heads=null;
  String Res="";
  boolean sent=false;

  public Response(httpServer server) { 
    this.server=server;
    Heads=new Hashtable(9);
  }

  public void add(Object txt) {
     // The body builds up as one String. send() uses its byte count as the content length.
     Res=Res+txt ;
  }

  /**
   * Writes a 500 text/plain reply straight to Link, ignoring stat, Heads and Res. It returns
   * true so generated code can return it directly.
   */
  public boolean Exc(Exception e) {
    String msg="webServlet Exception in "+server.URI+" : "+e.getMessage()+"\n";
    StackTraceElement stack[]=e.getStackTrace();
    for(int i=0;i<stack.length;i++) msg+="\t"+stack[i]+"\n";   
    msg+="\n"+ISODate.getISODate();
    String HH=server.getHeader(500,msg.length(),"text/plain",null);
    server.Link.write(HH);
    server.Link.write(msg);
    return true;
  }

  public void setStatus(int Sta){ stat=Sta; }
  public void setHeader(String n,String v) {  Heads.put(n,v); }
  public void setContentType(String t){ CType=t; }
  public void setContentLength(int l){  }

  public boolean isCommitted() {
    return sent;
  }
  public  boolean  containsHeader(String name) { return Heads.containsKey(name); }

  public void send() {
    // Names are sorted so header order is deterministic. Each slot is then rewritten in place as
    // "name: value".
    String Heads[]=SortBox.sortKeys(this.Heads);
    for(int i=0;i<Heads.length;i++) Heads[i]=Heads[i]+": "+this.Heads.get(Heads[i]);
    String HH=server.getHeader(stat,Res.getBytes().length,CType,Heads);
    server.Link.write(HH);
    server.Link.write(Res);
    // Set only after both writes return. isCommitted() reports it.
    sent=true;
  }

}
