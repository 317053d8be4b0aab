/*
 * An HTTP module that serves two views of the per-IP Bouncer records. /BNode either purges all
 * clients or returns every client's data as one JSON document. /BView renders an HTML report in
 * two passes over the client IPs from Bouncer.Clients: the first gathers distinct countries,
 * origins, forwarded hosts and rejection reasons for the drop-down filters, and the second applies
 * the filters chosen in the URL and writes one table row per shown client. The page then lists the
 * active configuration and the current httpBounce mode flags. process returns true only after
 * writing a response; any other URI returns false.
 */
package ca.selnotra.bounce;

import ca.selnotra.SelnoTraCore;
import ca.selnotra.com.handle.httpServer;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.http.httpModule;
import ca.selnotra.ip.util.IPOrigin;
import ca.selnotra.log.Logger;
import ca.selnotra.util.EncodeMgr;
import ca.selnotra.util.ISODate;
import ca.selnotra.util.SortBox;
import ca.selnotra.util.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

import dorrolio.DorroLio;

public class BounceView implements httpModule
// implements specific Bouncer / Bounce stats viewer
{
   public static String Version="SelnoTra BounceView 0.6.3 2023-10-25";
   /**
    * When true, process prints tracing and build timing to standard output.
    */
   public static boolean debug=false; // debug mode

   /**
    * Returns this same object, so the cached ConfigRows value is shared by every request served
    * through it.
    */
   @Override public httpModule getInstance()
   { return this; }

   /**
    * Describes the module as a data node named after the class's canonical name, with one child
    * Type set to httpM.
    */
   @Override public Node dNodeParams()
   { Node D=Node.makeDataNode(getClass().getCanonicalName());
     D.addChild(Node.makeDataNode("Type","httpM"));
     return D;
   }

   static String esc(Object o)
   // escapes HTML special characters of client supplied text
   { String s=String.valueOf(o);
     // The ampersand is replaced first so the entities made by the later replacements are not
     // escaped again; for example a<b becomes a&lt;b, not a&amp;lt;b. String.valueOf turns a null
     // argument into the text null.
     return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("'","&#39;").replace("\"","&quot;");
   }

   @Override public boolean process(httpServer H)
   // services the various views required
   // return true if this module takes control of this client
   { if(H.URI.startsWith("/BNode"))
     { String R="NoOp"; // default response
       String CT="text/plain";
       // Only the presence of purge is checked, so /BNode?purge flushes every client whatever its
       // value, and the reply is a plain-text message, not JSON.
       if(H.Params.get("purge")!=null) { Bouncer.Flush(); R="Flushing all Bouncer Clients"; }
       else // build Dnode array
       { Node N=Node.makeDataNode("SelnoTraBouncerData");
         String[] IPs=SortBox.sortKeys(Bouncer.Clients);
         for(int i=0;i<IPs.length;i++)
         { try
           { Bouncer B=Bouncer.getFor(IPs[i]);
             N.addChild(B.getData());
           }
           catch(Exception e) { }
         }
         R=JSonIO.getInstance().format(N)+"\n";
         CT="application/json";
       }
       if(R!=null)
       { byte[] K=R.getBytes();
         H.Link.write(H.getHeader(200,K.length,CT,null));
         H.Link.write(K);
         if(debug) System.out.println("Sent "+H.Link);
         return true;
       }
     }
     else if(H.URI.startsWith("/BView"))
     { long t=System.currentTimeMillis();
       String R="<html><head><title>Bouncer Stats</title></head>"+
                "<style>body {\n  font-family: sans-serif;\n  font-size: 14px;\n}\n"+
                ".bt {\n  font-family: sans-serif;\n  font-size: 12px;\n}\n"+
                "table {\n  border: 1px solid black;\n  border-collapse: collapse;\n}\n"+
                "th, td {\n  border: 1px solid black;\n  font-family: sans-serif;\n  font-size: 12px;\n}\n"+
                "</style><script>\n";
         R+="function getPing() {\n document.location=getUR() + '?Pings';  \n}\n";
         R+="function getUR() {\n var UR = document.URL;\n if (UR.indexOf('?') > -1) UR = UR.substring(0,UR.indexOf('?'));\n return UR;  \n}\n";
         // getUR drops the whole query string before adding name=value, so picking one filter
         // clears any other filter already in the URL.
         R+="function setFilt(cbo) {\n document.location=getUR() + '?' + cbo.name + '=' + cbo.value;  \n}\n";
         R+="</script>\n<body>\n";
         R+="<b>"+Version+" -  refreshed on "+ISODate.getISODate()+"</b>";
         R+="<br>IP Origin Resolver : "+IPOrigin.getVersion()+"<br><br>";
       String[] IPs;
       IPs=SortBox.sortKeys(Bouncer.Clients);
       // A null key list and an empty one get different messages.
       if(IPs==null) R+="<hr><center>*** No Data ***</center><hr>";
       else if(IPs.length<1) R+="<hr><center>*** Empty Data ***</center><hr>";
       else
       { String M="-"; // marker
         Hashtable Countries=new Hashtable(15);
         Hashtable Origins=new Hashtable(15);
         Hashtable Hosts=new Hashtable(15);
         Hashtable Reasons=new Hashtable(15);
         for(int i=0;i<IPs.length;i++)
         { try
           { Bouncer B=Bouncer.getFor(IPs[i]);
             // In this view O[0] feeds the Origin filter, O[1] the Country filter and O[2] the
             // Origin column. Null entries are skipped because a Hashtable rejects null keys.
             String[] O= B.getOrigin();
             if(O[1]!=null) Countries.put(O[1],M);
             if(O[0]!=null) Origins.put(O[0],M);
             if(debug) System.out.println("Adding "+O[0]+" - "+O[1]);
             
             for(int j=0;j<B.Good.size();j++)
             { try { if(debug) System.out.print("GoodL "+j+" ");
                     // The host is the text from index 20 up to the first space found at or after
                     // index 21, then trimmed. An entry too short or with no such space throws,
                     // and the catch below skips just that entry.
                     String T=(String)B.Good.elementAt(j); T=T.substring(20,T.indexOf(" ",21)).trim();
                     if(debug) System.out.println("Adding "+T);
                     Hosts.put(T,M);
                   }
               catch(Exception e) { }
             }
             for(int j=0;j<B.Bad.size();j++)
             { try { if(debug) System.out.print("BadL "+j+" ");
                     // The reason is the text from index 20 up to the first space-colon pair found
                     // at or after index 21, not trimmed. For example, with a 20-character prefix
                     // followed by NoProc : /x.php, the reason is NoProc.
                     String T=(String)B.Bad.elementAt(j); T=T.substring(20,T.indexOf(" :",21));
                     if(debug) System.out.println("Adding "+T);
                     Reasons.put(T,M);
                   }
               catch(Exception e) { }
             }
           }
           catch(Exception S) { Logger.log("Error","BounceView","PrepFilter "+IPs[i]+" "+S+" "+S.getStackTrace()[1]); }
         }
         // Filters
         R+="<hr>Filters : ";
         // A missing parameter becomes an empty string, which means that filter is off in the
         // checks below.
         String Orig=(String)H.Params.get("Origin"); if(Orig==null) Orig="";
         String Coun=(String)H.Params.get("Country"); if(Coun==null) Coun="";
         String Reas=(String)H.Params.get("Reason"); if(Reas==null) Reas="";
         // Only the Reason value is unescaped, so the reason it is compared against is in decoded
         // form.
         Reas=EncodeMgr.UnEscape(Reas);
         String Hos=(String)H.Params.get("Host"); if(Hos==null) Hos="";
         // Pings is on when the parameter is present, whatever its value.
         boolean Pi=(H.Params.get("Pings")!=null);
         if(debug) System.out.println("O "+Orig+"\nC "+Coun+"\nR "+Reas+"\nH "+Hos+"\nP "+Pi);
         String[] A=null;
         if(Countries!=null)
         { A=SortBox.sortKeys(Countries); R+="Country : <select name='Country' onchange='setFilt(this)'><option>-</option>";
           // The option matching the active filter is marked selected. Values and labels are
           // escaped because they come from client-supplied request data.
           for(int i=0;i<A.length;i++) { String Z=""; if(Coun.length()>0 && Coun.equals(A[i])) Z=" selected"; R+="<option value='"+esc(A[i])+"'"+Z+">"+esc(A[i])+"</option>"; }
           R+="</select>\n";
         }
         if(Origins!=null)
         { A=SortBox.sortKeys(Origins); R+=" - Origin : <select name='Origin' onchange='setFilt(this)'><option>-</option>";
           for(int i=0;i<A.length;i++) { String Z=""; if(Orig.length()>0 && Orig.equals(A[i])) Z=" selected"; R+="<option value='"+esc(A[i])+"'"+Z+">"+esc(A[i])+"</option>"; }
           R+="</select>\n";
         }
         if(Hosts!=null)
         { A=SortBox.sortKeys(Hosts); R+=" - Host : <select name='Host' onchange='setFilt(this)'><option>-</option>";
           for(int i=0;i<A.length;i++) { String Z=""; if(Hos.length()>0 && Hos.equals(A[i])) Z=" selected"; R+="<option value='"+esc(A[i])+"'"+Z+">"+esc(A[i])+"</option>"; }
           R+="</select>\n";
         }
         if(Reasons!=null)
         { A=SortBox.sortKeys(Reasons); R+=" - Reason : <select name='Reason' onchange='setFilt(this)'><option>-</option>";
           for(int i=0;i<A.length;i++) { String Z=""; if(Reas.length()>0 && Reas.equals(A[i])) Z=" selected"; R+="<option value='"+esc(A[i])+"'"+Z+">"+esc(A[i])+"</option>"; }
           R+="</select>\n";
         }
         R+=" - <input type='button' value='Pingers' onclick='getPing();' />\n";
         R+=" - <input type='button' value='Full List' onclick='document.location=getUR();' />\n";
         R+=" - - - - - - - - - - - - - - - <input type='button' value='Purge DB' onclick='document.location=\"/BNode?purge\";' />\n";
         R+=" - <input type='button' value='Get Data' onclick='document.location=\"/BNode\";' />\n";
         R+="<hr>";

         // The count in the header is the number of all clients, not the number of rows that pass
         // the filters.
         R+="<table width='95%'><tr><th>IP / DNS / UA ("+IPs.length+")</th><th>Repl / Hits</th><th>Stripped</th><th>Origin</th><th>Forwarded Requests</th><th>Rejected Requests</th></tr>\n";
         for(int i=0;i<IPs.length;i++)
         { try
           { Bouncer B=Bouncer.getFor(IPs[i]);
             String[] O= B.getOrigin();
             String Goods="";
             Vector V=B.filterGood();
             for(int j=0;j<V.size();j++)
             { String P=(Goods.length()>0?"<br>":"");
               String S=P+esc(V.elementAt(j));
               // The host filter is a substring match on the raw entry with its separator prefix,
               // while the escaped text is what gets appended. For example, a.com also keeps
               // entries for xa.com.
               if(Hos.length()>0)
               { if((P+V.elementAt(j)).contains(Hos)) Goods+=S;
               }
               else Goods+=S;
             }
                 String Bads="";
                 V=B.filterBad();
                 for(int j=0;j<V.size();j++) 
                 { String P=(Bads.length()>0?"<br>":"");
                   String S=P+esc(V.elementAt(j));
                     // The same substring rule keeps only the rejected entries that contain the
                     // decoded Reason filter.
                     if(Reas.length()>0)
                     { if((P+V.elementAt(j)).contains(Reas)) Bads+=S;
                     }
                     else Bads+=S;
                 }

             // Starts as shown only when no filter is set. A client that the checks below do not
             // turn to true is left out.
             boolean doDisp=Orig.length()<1 && Coun.length()<1 && Reas.length()<1 && Hos.length()<1;
             // A client with no forwarded and no rejected entries is shown when Pings is
             // requested.
             if(Pi && B.Good.size()==0 && B.Bad.size()==0) doDisp=true;
             if(debug) System.out.println("Disp-0="+doDisp);
             if(!doDisp)
             { String Z= O[1];
               // When a Country filter is set it decides first. Origin is tested only if Country
               // did not match.
               if(Coun.length()>0) doDisp=Z.equals(Coun);
               if(!doDisp && Orig.length()>0) doDisp=Orig.equals(O[0]);
             }
             if(debug) System.out.println("Disp-1="+doDisp);
             if(!doDisp)
             { if(Hos.length()>0 && Goods.length()>0) doDisp=true;
               if(Reas.length()>0 && Bads.length()>0) doDisp=true;
             }
             if(debug) System.out.println("Disp-2="+doDisp);
             if(doDisp)
             { String OR= O[2]; if(OR==null) OR="Unknown"; int sp=0;
               // The origin text is split onto two lines at its first space, but only if that
               // space lies after index 3. For example, Paris France (space at 5) becomes
               // Paris<br>France, while US Texas (space at 2) stays on one line.
               if((sp=OR.indexOf(" "))>3) OR=esc(OR.substring(0,sp))+"<br>"+esc(OR.substring(sp+1));
               else OR=esc(OR);
               String D=B.getDNS();
               // The DNS name is added only when it differs from the IP, and the user agent only
               // when it is present. The second cell shows Logged / Count.
               R+="<tr><td valign='top'>"+esc(IPs[i])+(D.equals(IPs[i])?"":"<br>"+esc(D))+
                   (B.UserAgent!=null?"<br>"+esc(B.UserAgent):"")+"</td><td valign='top' align='center'>"+B.Logged+" / "+B.Count+
                   "</td><td valign='top' align='center'>"+B.Stripped+
                   "</td><td valign='top'>"+OR+
                   "</td><td valign='top'>"+Goods;
               R+="</td><td valign='top'>"+Bads;
               R+="</td></tr>\n";
             }
           }
           catch(Exception z) { Logger.log("Error","BounceView","Prepdata "+z+" "+z.getStackTrace()[0]); }
         }

         R+="</table>";
       }
       if(debug) System.out.println("BounceView Built Response "+(System.currentTimeMillis()-t));
       R+="<br>End of Report<br>"+DorroLio.Version+" on "+SelnoTraCore.Version+" - &copy; 1996-2023 <a href='mailto:info@vendor.example'>Example Software Ltd.</a> <a href='https://vendor.example'>https://vendor.example</a>";
       R+="<br><br><table cellpadding='5'><tr><td valign='top'>";
       // Computed on the first request only: the number of newline-separated pieces in
       // DorroLio.Bounce plus one. It sizes the configuration textarea and is then reused because
       // ConfigRows keeps its value.
       if(ConfigRows<0) ConfigRows=StringUtils.ParseIt(DorroLio.Bounce, "\n").length+1;
       R+="To customize, edit <b>"+SysMonitor.getBootInfo().getValue("AppFile")+"</b><br>"+
                   "It is autogenerated if not present<br>"+
                   "Active Configuration<br>"+
                   "<textarea cols='100' rows='"+ConfigRows+"' class='bt'>"+
                   DorroLio.Bounce+"</textarea>";
       R+="<br>The default configuration has<br>"+
          "- a Bouncer server on Port 8786 - where you can forward Internet port 80<br>"+
          "- a Status Server with only /BView and /PJStatus on port 8787<br>"+
          "The Status server loads an Access Control List (LAN_ACL) to only allow access from a Local Area Network";
       R+="</td><td valign='top'>";
       R+="<b>Active Modes and configuration<br></b><br><table>";
       // Prefix and Suffix are read live from httpBounce, showing how the redirect target is built
       // around the request's Host header.
       R+="<tr><td>Pattern</td><td colspan='4'>"+httpBounce.Prefix+"[Host Header Value]"+httpBounce.Suffix+" - can specify a fixed or host redirect and include a suffix</td></tr>";
       R+="<tr><td>Modes</td><td>Current</td><td>Default</td><td>Strict</td><td>specify restrictions (optional console output with Track and Debug modes)</td></tr>";
       // Only the Current column reads live flags. The Default and Strict columns are fixed text.
       R+="<tr><td>Polite</td><th>"+httpBounce.Polite+"</th><td>true</td><td>false</td><td>if true, sends a 404 response on GET and noProc, if false, just cuts off the connection</td></tr>";
       R+="<tr><td>Strip</td><th>"+httpBounce.Strip+"</th><td>true</td><td>true</td><td>if true, removes all URL Parameter before redirecting URI?Param=Val - request is redirected with lower risk</td></tr>";
       R+="<tr><td>GET</td><th>"+httpBounce.Get+"</th><td>true</td><td>true</td><td>if true, only let GET Methods through, rejects POST, HEAD, PUT, DELETE etc</td></tr>";
       R+="<tr><td>noProc</td><th>"+httpBounce.noProc+"</th><td>true</td><td>true</td><td>if true, rejects all requests for .jsp, .asp(x), .php, .pl, .sh, .cgi, /shell invocations</td></tr>";
       R+="<tr><td>noNum</td><th>"+httpBounce.noNum+"</th><td>true</td><td>true</td><td>if true, rejects all IP Host requests (non DNS)</td></tr>";
       R+="</table><br>Note : you may use an API based IPOrigin resolver, the default whois takes over in case of error<br>"+
          "Simply add the optional core.Items (or custom ones)<br>"+
          "<textarea cols='100' rows='6' class='bt'>    \"IPO\": {\n"+
          "        \"Class\": \"ca.selnotra.bounce.origin.BigDataCloud\",\n"+
          "        \"API\": \"https://api.bigdatacloud.net/data/ip-geolocation?ip=[IP]&localityLanguage=en&key=[key]\",\n"+
          "        \"Key\": \"<!$BDCAPI_key$!>\"\n"+
          "   },\n"+
          "</textarea><br>for the BigDataCloud resolver or<br>"+
          "<textarea cols='100' rows='6' class='bt'>    \"IPO\": {\n"+
          "        \"Class\": \"ca.selnotra.bounce.origin.IPRegistry\",\n"+
          "        \"API\": \"https://api.ipregistry.co/[IP]?key=[key]\",\n"+
          "        \"Key\": \"<!$IPReg_key$!>\",\n"+
          "    },\n"+
          "</textarea><br>for the IPRegistry API"+
          " - with your keys, to the DorroLio.json file and use the load= parameter<br>"+
          "Note that resolver sources are OpenSource in the PJBSources.zip file";
          
       R+="<br><br>To add SSL/TLS on the Status server, you need an existing 'jks' file with "+
          "your certificate (should match the FQDN)<br>"+
          "- add this core.Item configuration before Status<br>"+
          "<textarea cols='100' rows='5' class='bt'>"+
          "  \"myTLS\": {\n"+
          "        \"Class\": \"ca.selnotra.crypto.pjSSLContext\",\n"+
          "        \"*\": [ \"Path_To_Your_JKS\", \"PWD_for_JKS\" ]\n"+
          "    },\n"+
          "</textarea><br>"+
          "Then add the matching line in the Status section : "+
          "\"sslContext\": \"myTLS\",";
       R+="</td><tr></table>";
       
       R+="</body></html>";
       if(R!=null)
       { H.Link.write(H.getHeader(200,R.length(),"text/html",null));
         H.Link.write(R);
         if(debug) System.out.println("Sent "+H.Link);
         return true;
       }
     }
     // Reached for URIs that neither branch handles, leaving the client to other modules.
     return false;
   }
   /**
    * -1 means the configuration row count has not been computed yet; it is filled in on first use
    * while building the /BView page.
    */
   int ConfigRows=-1;
}
