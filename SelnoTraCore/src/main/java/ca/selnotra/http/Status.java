/*
 * Serves a status dashboard and its data over HTTP for any request whose URI starts with a
 * configured prefix, and picks the answer by the URI suffix. Most suffixes collect a Node from
 * SysMonitor, LocalSystem, Logger or Item and turn it into JSON through the shared JSonIO
 * instance. ThreadInfo, ItemInfo and UpdateInfo build HTML fragments, and their parameters can
 * terminate a thread, disable an item or apply an update. Any other suffix returns the embedded
 * page, whose script fetches the other suffixes. Static fields hold the state kept between
 * requests: the prefix, the formatter, and the page after its one-time title and version
 * substitution.
 */
package ca.selnotra.http;

import ca.selnotra.boot.CheckUpdate;
import ca.selnotra.boot.Configure;
import ca.selnotra.com.Link;
import ca.selnotra.com.handle.httpServer;
import ca.selnotra.core.Item;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.log.Logger;
import ca.selnotra.log.PJLogger;
import ca.selnotra.sys.LocalSystem;
import ca.selnotra.util.EncodeMgr;
import ca.selnotra.util.ISODate;
import ca.selnotra.util.Inspector;
import ca.selnotra.util.QuickRead;
import ca.selnotra.util.StringUtils;

import java.util.Hashtable;
import java.util.logging.LogManager;

/**
 * A page for status of the running app
 */
public class Status implements httpModule {
    /**
     * Version goes into the main page footer when "[Version]" is replaced, and is appended to the
     * svg test page. NPT stays null until the first main-page request and then holds the page
     * title, so it also marks that the placeholder replacement has been done.
     */
    public static String Version 		= "SelnoTraCore StatusPage 0.4.1 2023-10-22",
                         NPT            = null;
    /**
     * Prefix that a URI must start with before this module answers. It is read from the
     * "StatusPage" config child on the first call, and read again on later calls for as long as
     * that value stays null.
     */
    static String Pattern               = null;
    /**
     * When true, process traces the URI, the chosen content type and some branch steps to standard
     * output.
     */
    public static boolean debug 		= false;

    /**
     * Returns this object rather than a new one, so every caller shares the static fields below.
     */
    @Override
    public httpModule getInstance() {
        return this;
    }    

    @Override
    public Node		dNodeParams() {
        // Describes the module as a data node named by the class's canonical name, with a "Type"
        // child of "httpM".
        Node D = Node.makeDataNode( getClass().getCanonicalName() );
        D.addChild("Type", "httpM");
        return D;
    }

    /**
     * Returns true only after it has written a header and body to H.Link. It returns false when no
     * prefix is configured, when the URI does not start with the prefix, or when the chosen branch
     * leaves R null, so another module can handle the request.
     */
    @Override
    public boolean process(httpServer H) {
        // Status page prefix is read from the config once
        if (Pattern == null) Pattern = H.CFG.getChild("StatusPage").getValueAsString();
        
        // Still null after the config read means no status page is configured, so the request is
        // declined.
        if (Pattern == null) return false;
        if (!H.URI.startsWith(Pattern)) return false;
        // Every branch may override the JSON default type. R stays null until a branch builds the
        // body.
        String CTY = "application/json", R = null;
        if (debug) System.out.println("In Status "+H.URI);
        
        // Always JSON, but can request HTML
        boolean br = false;
        // The test is a case-insensitive substring search over the whole raw parameter string. For
        // example "?HTML" or "?log=xhtml" both switch the type to text/html and set br, which the
        // JSON branches use to add "<br>" after each newline.
        if ( (H.Parameters != null) && H.Parameters.toLowerCase().contains("html"))
        { if (debug) System.out.println("HTML Data requested"); CTY="text/html"; br = true; }

        // The formatter is created on first use and is then shared by every later request through
        // the static JSO field.
        if (JSO == null) JSO = JSonIO.getInstance ();
        
        // Suffix tests use endsWith and run in this order, so the first matching suffix wins and
        // any unmatched URI under the prefix falls through to the main page.
        if ( H.URI.endsWith("/SysInfo") ) // Static Info - JSON
        {
            // Static host and process facts. The main page script reads their "StaticInfo" part.
            Node D = SysMonitor.getStaticInfo();
            R = JSO.format( D );
            // Each newline is kept and "<br>" is put in front of it, so the JSON still reads line
            // by line when the browser renders it as HTML.
            if (br) R = StringUtils.ReplaceStr(R, "\n", "<br>\n");
        }
        else if ( H.URI.endsWith("/ThreadInfo") ) // Thread details and Kill
        {
            // Always HTML, whatever the html parameter says, because the result is inserted
            // straight into the page's Details box.
            CTY="text/html";
            // The whole unescaped parameter string is the argument. For "?Worker-1", PP is
            // "Worker-1"; for "?kill=Worker-1", the kill branch runs.
            String PP = EncodeMgr.UnEscape(H.Parameters);
                if (PP != null) {
                    if (PP.startsWith("kill=")) {
                        // Index 5 skips the five characters of "kill=", leaving only the thread
                        // name.
                        String TN = PP.substring(5);
                        // The name is escaped because it comes from the request and is echoed back
                        // inside HTML.
                        if ( Inspector.killThread(TN) )
                             R = toHtml(TN) + " was terminated";
                        else R = toHtml(TN) + " could not be terminated";
                    } else {
                        // The text is escaped first and "<br>" is added after, because escaping in
                        // the other order would turn the added line breaks into visible
                        // "&lt;br&gt;" text.
                        R = toHtml(Inspector.ThreadInfo( PP ));
                        R = StringUtils.ReplaceStr(R, "\n", "<br>\n");
                        // The presence of "id=" in the inspector text is taken as a sign that a
                        // thread was found. Only then is a Kill button added, which calls the
                        // page's killThread and so requests "?kill=" plus the name.
                        if (R.contains("id=")) {
                            // toJsArg makes the name fit inside the double-quoted JavaScript
                            // string that sits within the single-quoted onclick attribute.
                            R += "<br><hr><input type='button' value='Kill Thread' onclick='killThread(\"" + toJsArg(PP) + "\");' />";
                            // When the thread belongs to a Link, the link's traffic counters and
                            // its handler's state are appended below the thread details.
                            Link L = Inspector.hasLink(PP);
                            if (L != null) {
                                R += "<hr>";
                                Node ST = L.coreStatus();
                                // Idle is reported in milliseconds, and In and Out as byte counts,
                                // as the labels show.
                                R += "Link Status: Idle " + ST.getValue("Idle") + "ms <br>" + ST.getValue("In") + " bytes In, " + ST.getValue("Out") + " bytes Out";
                                Node N = L.getHandler().getStatus();
                                // Each handler field has its own try. A missing or differently
                                // typed value (for example a ClassCastException on the String
                                // cast) skips only that line. The lastURI, Module and URI lines
                                // append the exception text instead of skipping. Only the two URI
                                // values go through toHtml.
                                try { String Mod = (String)N.getValue("Class"); if (Mod != null) R += "<br>Handler " + Mod; } catch (Exception Y) {}
                                try { String Mod = (String)N.getValue("Host"); if (Mod != null) R += "<br>Host " + Mod; } catch (Exception Y) {}
                                try { String Mod = (String)N.getValue("lastURI"); if (Mod != null) R += "<br>LastURI " + toHtml(Mod); } catch (Exception Z) { R += Z; }
                                try { String Mod = (String)N.getValue("Module");  if (Mod != null) R += "<br>Active Module " + Mod; } catch (Exception Z) { R += Z; }
                                try { String Mod = (String)N.getValue("URI");     if (Mod != null) R += "<br>Processing URI " + toHtml(Mod); } catch (Exception Z) { R += Z; }
                                // Casting an Object to long unboxes through Long, so a Loops value
                                // stored as an Integer throws ClassCastException and the line is
                                // left out.
                                try { long   Mod = (long)N.getValue("Loops"); R += "<br>Loops " + Mod; } catch (Exception Y) {}
                            }
                        }
                    }
                } else R = "Is this null, "+PP;
        }
        else if ( H.URI.endsWith("/ItemInfo") ) // Item Status and Disable
        {
            // Same request shape as ThreadInfo: "?name" shows an item and "?kill=name" disables
            // it. The answer is always HTML.
            CTY="text/html";
            String PP = EncodeMgr.UnEscape(H.Parameters);
                if (PP != null) {
                    if (PP.startsWith("kill=")) {
                        String TN = PP.substring(5);
                        // Item.getInstance looks the item up by name. A null result is reported as
                        // not disabled instead of being dereferenced.
                        Item I = Item.getInstance(TN);
                        if (I != null) { I.disable(); R = toHtml(TN) + " was disabled"; }
                        else R = toHtml(TN) + " could not be disabled";
                    } else {
                        Item I = Item.getInstance( PP );
                        if (I == null) R = toHtml(PP) + " could not be loaded";
                        else {
                            // The item's status node is rendered with describe(true), and its
                            // newlines are then turned into HTML line breaks.
                            R = I.coreStatus().describe( true );
                            R = StringUtils.ReplaceStr(R, "\n", "<br>\n");
                            // The button calls the page's killItem, which requests "?kill=" plus
                            // the item name under ItemInfo.
                            R += "<br><hr><input type='button' value='Disable Item' onclick='killItem(\"" + toJsArg(PP) + "\");' />";
                        }
                    }
                } else R = "Is this null, "+PP;
        }
        else if ( H.URI.endsWith("/JVMInfo") ) // Dynamic Info - JSON
        {
            // Dynamic JVM and system figures. The main page reloads this suffix every DynReload
            // milliseconds through readDyn.
            if (debug) System.out.println("Getting DynInfo");
            Node D = SysMonitor.getDynamicInfo();
            R = JSO.format( D );
            if (br) R = StringUtils.ReplaceStr(R, "\n", "<br>\n");
            if (debug) System.out.println("Got DynInfo "+R.length());
        }
        else if ( H.URI.endsWith("/BootInfo") ) // Boot Info - JSON
        {
            // Boot details such as AppID and the configured paths. The main page uses them for its
            // Application and Paths boxes.
            Node D = SysMonitor.getBootInfo();
            R = JSO.format( D );
            if (br) R = StringUtils.ReplaceStr(R, "\n", "<br>\n");
        }
        else if ( H.URI.endsWith("/DiskInfo") ) // Disks Info - JSON
        {
            // The result is nested as group, then disk. The page's readDisk reads Mount, Flags,
            // Total and PercentUse from each disk.
            Node D = SysMonitor.getDiskInfo();
            R = JSO.format( D );
            if (br) R = StringUtils.ReplaceStr(R, "\n", "<br>\n");
        }
        else if ( H.URI.endsWith("/NetInfo") ) // Network Info - JSON
        {
            // The result is keyed by interface. The page shows PlainIP, MAC and PlainV6 for each
            // key.
            Node D = SysMonitor.getNetwInfo();
            R = JSO.format( D );
            if (br) R = StringUtils.ReplaceStr(R, "\n", "<br>\n");
        }
        else if ( H.URI.endsWith("/CPUInfo") ) // CPU Info - JSON
        {
            // Performance test results. The page reads Cores, Warmup, Duration and the per-run
            // Index values.
            Node D = SysMonitor.getCPUInfo();
            R = JSO.format( D );
            if (br) R = StringUtils.ReplaceStr(R, "\n", "<br>\n");
        }
        else if ( H.URI.endsWith("/USBInfo") ) // USB Info - JSON
        {
            // The result is a USB tree whose nested "Wires" objects the page walks down to five
            // levels.
            Node D = SysMonitor.getUSBInfo();
            R = JSO.format( D );
            if (br) R = StringUtils.ReplaceStr(R, "\n", "<br>\n");
        }
        else if ( H.URI.endsWith("/ListenInfo") ) // Listener Info - JSON
        {
            // Listening ports of the local system. The page skips any key containing "_Count" and
            // shows Protocol, Port, Bind and PID.
            Node D = LocalSystem.getLocalSys().getListenPorts();
            R = JSO.format( D );
            if (br) R = StringUtils.ReplaceStr(R, "\n", "<br>\n");
        }
        else if ( H.URI.endsWith("/ProcInfo") ) // Procs - JSON
        {
            // Process list. The page reads _Count, _MaxPID and the PIDs array of {pid: {Command,
            // CPUTime, Memory}}.
            Node D = LocalSystem.getLocalSys().top10Processes();
            R = JSO.format( D );
            if (br) R = StringUtils.ReplaceStr(R, "\n", "<br>\n");
        }
        else if ( H.URI.endsWith("/LogInfo") ) // Logs
        {
            // The "log" parameter chooses the mode. Without it, the answer is one summary node per
            // named log. With it, the answer is the buffered entries of that one log.
            String Det = (String)H.Params.get("log");
            Node N = null;
            if (Det == null) {
                N = Node.makeDataNode( "Logs" );
                String Logs[] = Logger.logNames();
                for (int i=0; i<Logs.length; i++) {
                    PJLogger MLog = Logger.getLogger(Logs[i]);
                    // Each logger's status node is renamed to the log name, so the JSON key is the
                    // log name. The page reads Buffer and Count from it.
                    Node X = MLog.coreStatus();
                    X.Name = Logs[i];
                    N.addChild( X );
                }
            } else {
                // The detail form is always JSON, even when html was asked for. br still applies,
                // so its newlines still get "<br>".
                CTY = "application/json";
                PJLogger MLog = Logger.getLogger(Det);
                N = Node.makeDataNode(Det);
                String Buf[] = MLog.getBuffer();
                // An empty buffer still yields a one-element list, which the page's logDet shows
                // as a single line.
                if (Buf.length <1) N.addItem("-- No Entries --");
                else for (int j=0; j<Buf.length; j++) {
                    // Index reversal: with 3 buffered entries, j=0 reads index 2, j=1 reads index
                    // 1 and j=2 reads index 0, so the newest entry is listed first.
                    String V = Buf[Buf.length-1-j]; // buffer in reverse order
                    // Each tab becomes two spaces.
                    V = StringUtils.ReplaceStr(V, "\t", "  ");
                    N.addItem(V);
                }
            }
            R = JSO.format( N );
            if (br) R = StringUtils.ReplaceStr(R, "\n", "<br>\n");
        }
        else if ( H.URI.endsWith("/UpdateInfo") ) // Updates
        {
            CTY="text/html";
            String FS = (String)H.Heads.get("Sec-Fetch-Site"); // a browser marks a request sent from another site's page
            // The update is applied only when the parameters contain "doit" and the fetch-site
            // header is absent, "same-origin" or "none". The check that follows then reports the
            // state after any apply.
            if (H.Parameters != null)
                if (H.Parameters.contains("doit") && (FS == null || FS.equals("same-origin") || FS.equals("none"))) CheckUpdate.applyUpdate();
            // A null result from checkUpdate means there is nothing to update. Otherwise the text
            // is reshaped into HTML lines.
            R = CheckUpdate.checkUpdate();
            if (R == null) R = ISODate.getISODate()+"<br>No Updates";
            else {
                // Both " : " and ", " become a line break followed by a dash. For example "A :
                // 1.2, B : 1.3" becomes "A :<br>- 1.2 :<br>- B :<br>- 1.3" before newlines are
                // also turned into "<br>- ".
                R = StringUtils.ReplaceStr(R, " : ", " :<br>- ");
                R = StringUtils.ReplaceStr(R, ", ", " :<br>- ");
                R = ISODate.getISODate()+"<br>"+StringUtils.ReplaceStr(R, "\n", "<br>- ") + "<br>";
                // The button calls the page's getT helper with the prefix plus "/UpdateInfo?doit",
                // which is the only request form that reaches applyUpdate above.
                R += "<input type='button' onclick='getT(\"" + Pattern + "/UpdateInfo?doit\");' value='Apply Update' /><br>";
                R += "WARNING Applying the update will stop this Application, it may require a manual restart";
            }
        }
        else if ( H.URI.endsWith("/CoreInfo") ) // Items
        {
            // Groups core items by the "Type" in their status. An item named DB with type Store,
            // health OK and class X ends up as CoreItems.Store.DB = "OK : X".
            String CL[] = Item.listCoreItems();
            Node N = Node.makeDataNode( "CoreItems" );
            for (int i=0; i<CL.length; i++) {
                // Each listed name is looked up again here, and its status is read straight away
                // without a null check.
                Item C = Item.getInstance(CL[i]);
                Node S = C.coreStatus();
                String TY = (String)S.getValue("Type");
                if (debug) System.out.println((i)+" "+C.Name+" "+TY);
                Node T = N.getChild(TY);
                // A group node is created the first time a type appears, and later items of that
                // type are added to the same node.
                if (T == null) T = N.addChild( TY, new Hashtable(5));
                T.addChild(C.Name, S.getValue("Health")+" : "+S.getValue("Class"));
            }
            R = JSO.format( N );
            if (br) R = StringUtils.ReplaceStr(R, "\n", "<br>\n");
            
        }
        else if ( H.URI.endsWith("/svg") ) // SVG test page
        {
            // A small test page. It loads its script from the prefix plus "/StatJS" and runs
            // evalAll once the page has loaded.
            CTY = "text/html";
            
            R = "<html><head><title>SelnoTraCore Status</title><script src='"+Pattern+"/StatJS'></script>"
                    + "<script>var Core = \"Test\";</script></head><body onload='evalAll();'><table border='1'>";
               
            // The DoIT button's path is fixed as "/PJStatus/BootInfo?clip" and is not built from
            // Pattern.
            R += "<tr><td><div id='graph'>Process ID</div></td><td><div id='Msg'>Messages</div><td><div id='DTA'>Data</div></td>" +
                    "<td><input type='button' value='DoIT' onclick='asyncEval(Core,\"/PJStatus/BootInfo?clip\")' /></tr>";
            R += "</table><hr>"+Version+"</body></html>";
        }
        else if ( H.URI.endsWith("/StatJS") ) // Script of the SVG test page
        {
            // Script for the svg page. evalAll writes the BootInfo text into DTA and the process
            // ID from the SysInfo JSON into the graph cell. Both paths are built from Pattern.
            CTY = "text/javascript";
            R = "async function asyncEval(C, uri) { document.getElementById('Msg').innerHTML = C + ' ' + uri;"
                    + " document.getElementById('DTA').innerHTML = await (await fetch(uri)).text(); }\n"
                    + "async function evalAll() { asyncEval(Core, '"+Pattern+"/BootInfo?clip');"
                    + " document.getElementById('graph').innerHTML = (await (await fetch('"+Pattern+"/SysInfo')).json()).StaticInfo.Process.ProcessID; }\n";
        }
        else // anything else is the main status page
        { 
            // Fallback for every other URI under the prefix: the full dashboard page.
            CTY="text/html";
            // Runs once. After the first pass NPT is non-null and newPage no longer holds the
            // placeholders, so later requests reuse the finished page.
            if (NPT == null) {
               NPT = SysMonitor.getStaticInfo().getChild("System").getValue("HostName") + "";
               // Only the host name up to its first dot is kept, so "srv1.lan" becomes "srv1".
               // With AppID "App" the title is "App - srv1".
               int a = 0; if ((a=NPT.indexOf(".")) > -1) NPT = NPT.substring(0, a);
               NPT = SysMonitor.getBootInfo().getValue("AppID") + " - " + NPT;
               // newPage is overwritten in the static field, so the substituted text is shared by
               // all later requests.
               newPage = StringUtils.ReplaceStr(newPage, "[PJStatus]", NPT);
               newPage = StringUtils.ReplaceStr(newPage, "[Version]", Version);
            }
            R = newPage; 
        }
        // The clip parameter is checked after every branch. It forces the JSON content type and
        // removes every "<br>", including any that html added, so the raw text can be read by a
        // script.
        if (H.Params.get("clip") != null) { // Use /PJStatus/XXXX?clip
            CTY = "application/json";
            R = StringUtils.ReplaceStr(R, "<br>", "");
        } 
        if (R != null) {
            if (debug) System.out.println(H.URI + " -> " + CTY);
            // The length is the byte count of R in the platform default charset. For example "é"
            // counts as 2 bytes under UTF-8, not 1. no-cache makes the page's polling fetch fresh
            // data each time.
            H.Link.write(H.getHeader(200, R.getBytes().length, CTY, new String[] { "Cache-Control: no-cache" }) );
            H.Link.write(R);
            return true;
        }
        return false;
    }
    
    /**
     * Shared formatter, created lazily by the first process call and reused afterwards.
     */
    public static JSonIO JSO = null;

    /**
     * Replaces the five HTML-significant characters with entities, so "a<b" becomes "a&lt;b". Null
     * is returned unchanged. The capacity adds 16 characters of room for the entities.
     */
    private static String toHtml(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Encodes a value in two layers for a double-quoted JavaScript string inside an HTML
     * attribute. Quotes and angle brackets become \x escapes, a backslash is doubled, and CR and
     * LF become \r and \n. For example a"b becomes a\x22b.
     */
    private static String toJsArg(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\");   break;
                case '"':  sb.append("\\x22");  break;
                case '\'': sb.append("\\x27");  break;
                case '<':  sb.append("\\x3c");  break;
                case '>':  sb.append("\\x3e");  break;
                case '\n': sb.append("\\n");    break;
                case '\r': sb.append("\\r");    break;
                default:   sb.append(c);
            }
        }
        // HTML escaping comes last because the browser decodes the attribute before the script
        // runs. A name containing "&" is sent as "&amp;" and reaches killThread or killItem as "&"
        // again.
        return toHtml(sb.toString());
    }
    
    /**
     * Prints every item type, then the items of the first type. A[0] throws
     * ArrayIndexOutOfBoundsException when getTypes returns an empty array.
     */
    public static void testTypes() {
        String A[] = Item.getTypes();
        for (int i=0; i<A.length; i++) System.out.println("Type "+i+" = "+A[i]);
        String B[] = Item.getItemsOfType(A[0]);
        for (int i=0; i<B.length; i++) System.out.println("Type "+A[0]+" "+i+" = "+B[i]);
    }

    /**
     * Manual test entry point. It writes one message through the app's Logger and one at each of
     * several java.util.logging levels on the "BOOT" logger; whether the config and finer messages
     * appear depends on that logger's level.
     */
    public static void main (String a[]) {
        Logger.log("Status Test Start");
        LogManager.getLogManager().getLogger("BOOT").severe("Java Severe test");
        LogManager.getLogManager().getLogger("BOOT").info("Java Info test");
        LogManager.getLogManager().getLogger("BOOT").config("Java Config test");
        LogManager.getLogManager().getLogger("BOOT").warning("Java Warning test");
        LogManager.getLogManager().getLogger("BOOT").finer("Java Finer test");

        // Test.json is read from the working directory, parsed into nodes and loaded as
        // configuration before the item types are printed. System.exit then ends the JVM even if
        // other threads are still running.
        Node D[] = JSonIO.getInstance().ingest( QuickRead.readFile("Test.json") );
        Configure.load( D );
        System.out.println("----------------------------");
        System.out.println("----------------------------");
        testTypes();
        System.exit(0);
    }
   
    /**
     * Dashboard template. The "[PJStatus]" and "[Version]" placeholders are replaced once by
     * process. On load, ingest calls every read function, and each fetches "/PJStatus/<suffix>"
     * and keeps a named part of the JSON, such as "StaticInfo" for SysInfo or "CoreItems" for
     * CoreInfo. A setInterval then calls readDyn every DynReload ms, 15000 by default; the reload
     * box sets seconds times 1000, and 0 stops it. The fetch paths are fixed text and are not
     * built from Pattern. Clicking a thread, item or log name loads its details into the Details
     * box.
     */
    static String newPage = "<html>\n" +
"    <head>\n" +
"        <title>[PJStatus]</title>\n" +
"        <meta charset=\"UTF-8\">\n" +
"        <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
"        <script>\n" +
"            var SYS = JSON.parse('{ \"_comment\": \"Sys Waiting\" }');\n" +
"            var BOOT = JSON.parse('{ \"_comment\": \"Boot Waiting\" }');\n" +
"            var DYN = JSON.parse('{ \"_comment\": \"Dyn Waiting\" }');\n" +
"            var DISK = JSON.parse('{ \"_comment\": \"Disk Waiting\" }');\n" +
"            var NETW = JSON.parse('{ \"_comment\": \"Netw Waiting\" }');\n" +
"            var CPU = JSON.parse('{ \"_comment\": \"CPU Waiting\" }');\n" +
"            var USB = JSON.parse('{ \"_comment\": \"USB Waiting\" }');\n" +
"            var PRO = JSON.parse('{ \"_comment\": \"Procs Waiting\" }');\n" +
"            var LIS = JSON.parse('{ \"_comment\": \"Listeners Waiting\" }');\n" +
"            var COR = JSON.parse('{ \"_comment\": \"CoreItems Waiting\" }');\n" +
"            var LOG = JSON.parse('{ \"_comment\": \"Logs Waiting\" }');\n" +
"            \n" +
"            var debug = false;\n" +
"            var DynReload = 15000;\n" +
"        </script>\n" +
"        <script>\n" +
"             function mSize(sm) {\n" +
"                var ms = [ \" B\", \" KB\", \" MB\", \" GB\", \" TB\", \" PB\" ];\n" +
"                var a = 0;\n" +
"                while (sm > 1026) { a++; sm = sm / 1024 };\n" +
"                var st = \"\" + sm;\n" +
"                if (st.length > 5) st = st.substring(0,5);\n" +
"                var st = st + ms[a];\n" +
"                return st;\n" +
"            }\n" +
"            \n" +
"           function showHost() {\n" +
"                var DTA = document.getElementById('Host');\n" +
"                R = \"Host<hr><table class='PJTxt' width='200px>\";\n" +
"                if (SYS) {\n" +
"                    if (SYS.System) {\n" +
"                        // class='refr'><div onclick='refresher(this,readProcs);'>&#128260;</div>\n" +
"                        R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>\" + SYS.System.HostName + \"</b></td><td></td></tr></table><hr><table width='95%' class='PJTxt'>\";\n" +
"                        R += \"<tr><td colspan='3'>\" + SYS.System.OSName + \" \" + SYS.System.OSVers + \" on \" + SYS.System.CPU + \"</td></tr><tr><td colspan='3'>\" + SYS.System.Hardware + \"</td></tr>\";\n" +
"                        R += \"<tr><td>BootTime&nbsp;&nbsp;</td><td colspan='2' align='right'>\" + SYS.System.SystemBootTime + \"</td></tr>\";\n" +
"                        var sm = SYS.System.SysMemory;\n" +
"                        //var ms = [ \"B\", \"KB\", \"MB\", \"GB\", \"TB\" ];\n" +
"                        //var a = 0;\n" +
"                        //while (sm > 1026) { a++; sm = sm / 1024 };\n" +
"                        var st = mSize(sm); //sm + ms[a];\n" +
"                        R += \"<tr><td>RAM</td><td>\" + st;\n" +
"                        // System Mem and CPU Load - requires DynInfo\n" +
"                        if (DYN) {\n" +
"                            if (DYN.UsedSysMem) {\n" +
"                                var Use = ((DYN.UsedSysMem * 100) / SYS.System.SysMemory);\n" +
"                                if (Use > 80) { /*Flag Red*/ }\n" +
"                                Use = \"\" + Use;\n" +
"                                if (Use.length > 5) Use = Use.substring(0,5);\n" +
"                                R += \"</td><td align='right'>\" + Use + \" %</td></tr>\";\n" +
"                            } else R += \"</td></tr>\";\n" +
"                            if (DYN.SysCPULoad) {\n" +
"                                var ccc = (DYN.SysCPULoad * 100);\n" +
"                                if (ccc > 80) { /*Flag Red*/ }\n" +
"                                ccc = \"\" + ccc;\n" +
"                                if (ccc.length > 5) ccc = ccc.substring(0,5);\n" +
"                                R += \"<tr><td>CPU</td><td>\" + SYS.System.CPUCount + \" Cores</td><td align='right'>\" + ccc + \" %</td></tr>\";\n" +
"                            }\n" +
"                        } else R += \"</td></tr>\";\n" +
"                        \n" +
"                    } else R += \"Incomplete System Data\";\n" +
"                } else R += \"No System Data\";\n" +
"                DTA.innerHTML = R + \"</table>\";\n" +
"            }\n" +
"            \n" +
"            function showApp() {\n" +
"                var DTA = document.getElementById('App');\n" +
"                R = \"Application<hr><p class='PJTxt'>\";\n" +
"                if (BOOT) {\n" +
"                    R = \"<b>\" + BOOT.AppID + \"</b> (\" + BOOT.Package + \") <hr><p class='PJTxt'>\";\n" +
"                if (SYS) {\n" +
"                    if (SYS.Process) {\n" +
"                        R += \"PID:\" + SYS.Process.ProcessID + \" user:\" + SYS.Process.User + \" -  admin:\" + SYS.Process.isAdmin + \" Home:\" + (SYS.Process.HomeDir?SYS.Process.HomeDir:\"None\");\n" +
"                        if (SYS.Process.ServiceName) R += \"<br>System Service \" + SYS.Process.ServiceName;\n" +
"                        else R += \"<br>Manual Run\";\n" +
"                        R += \" - Started \" + SYS.Process.Started + \"<br>JAVA \" + SYS.Process.JavaVers + \" (\" + SYS.Process.OSArch + \")\";\n" +
"                        R += \"<br>\" + BOOT.SelnoTraCore + \"<br>Booted in \" + BOOT.BootDuration + \" ms\";\n" +
"                        var MaxM = SYS.Process.JVMMaxMem;\n" +
"                        var TotM = DYN.JVMTotMem;\n" +
"                        var FreeM = DYN.JVMFreeMem;\n" +
"                        R += \"<br>Memory \" + mSize(TotM-FreeM) + \" / \" + mSize(TotM) + \" / \" + mSize(MaxM);\n" +
"                        // SYS.Process.ServiceName\n" +
"                    } else R += \"Incomplete Process Data\";\n" +
"                } else R += \"No Process data\";\n" +
"                } else R += \"No Boot data\";\n" +
"                DTA.innerHTML = R + \"</p>\";\n" +
"            }\n" +
"            \n" +
"            function showPaths() {\n" +
"                var DTA = document.getElementById('Paths');\n" +
"                R = \"<b>Paths</b><hr><table class='PJTxt'>\";\n" +
"                if (BOOT) {\n" +
"                    if (SYS) if (SYS.Process)if (SYS.Process.RunDir) R+= \"<tr><td>Work</td><td>\" + SYS.Process.RunDir + \"</td></tr>\" ;\n" +
"                    R+= \"<tr><td>CoreCfg</td><td>\" + BOOT.CoreCFG + \"</td></tr>\" ;\n" +
"                    if (BOOT.SelnoTraBase) R+= \"<tr><td>Base</td><td>\" + BOOT.SelnoTraBase + \"</td></tr>\" ;\n" +
"                    R+= \"<tr><td>AppCfg</td><td>\" + BOOT.AppFile + \"</td></tr>\" ;\n" +
"                    R+= \"<tr><td>Data</td><td>\" + BOOT.Data + \"</td></tr>\" ;\n" +
"                    R+= \"<tr><td>Inst</td><td>\" + BOOT.Inst + \"</td></tr>\" ;\n" +
"                    R+= \"<tr><td>Log</td><td>\" + BOOT.Log + \"</td></tr>\" ;\n" +
"                    R+= \"<tr><td>Temp</td><td>\" + BOOT.Temp + \"</td></tr>\" ;\n" +
"                } else R += \"No Path data\";\n" +
"                DTA.innerHTML = R + \"</table>\";\n" +
"            }\n" +
"            \n" +
"            function showThreads() {\n" +
"                var DTA = document.getElementById('Threads');\n" +
"                R = \"Threads<hr><table width='95%' class='PJTxt'>\";\n" +
"                if (DYN) {\n" +
"                    var THR = DYN.Threads;\n" +
"                    var a = 0;\n" +
"                    R = \"\";\n" +
"                    for (let x in THR) {\n" +
"                        a++;\n" +
"                        var n = \"\" + x; // WSS_Rf6tZWm93FXtnA8YFz2FVUHl3YOu45_0\n" +
"                        if (n.length >\u00a030) n = n.substring(0,30);\n" +
"                        R += \"<tr><td><a onclick='thrDet(\\\"\" + n + \"\\\");'>\" + n + \"</a></td><td align=right>\" + THR[x] + \"</td></tr>\";\n" +
"                    }\n" +
"                    //R = \"Threads (\" + a + \")<hr><table class='PJTxt'>\" + R;\n" +
"                    R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>Threads (\" + a + \")</b></td><td class='refr'><div onclick='refresher(this,readDyn);'>&#128260;</div></td></tr></table><hr><table width='95%' class='PJTxt'>\" + R;\n" +
"                } else R += \"No Thread data\";\n" +
"                DTA.innerHTML = R + \"</table>\";\n" +
"            }\n" +
"        </script>\n" +
"        <script>\n" +
"            async function readBoot() {\n" +
"                BOOT = await getJ(\"/PJStatus/BootInfo\",\"BootInfo\");\n" +
"                if (debug) display(\"BootInfo\",BOOT);\n" +
"                showPaths();\n" +
"            }\n" +
"            \n" +
"            async function readDyn() {\n" +
"                DYN = await getJ(\"/PJStatus/JVMInfo\",\"DynamicInfo\");\n" +
"                if (debug) display(\"DynamicInfo\",DYN);\n" +
"                showHost();\n" +
"                showApp();\n" +
"                showThreads()\n" +
"            }\n" +
"            \n" +
"            async function readSys() {\n" +
"                SYS = await getJ(\"/PJStatus/SysInfo\",\"StaticInfo\");\n" +
"                if (debug) display(\"StaticInfo\",SYS);\n" +
"                showHost();\n" +
"                showApp();\n" +
"            }\n" +
"            \n" +
"            async function readDisk() {\n" +
"                DISK = await getJ(\"/PJStatus/DiskInfo\",\"Storage\");\n" +
"                if (debug) display(\"DiskInfo\",DISK);\n" +
"                var DTA = document.getElementById('Disks');\n" +
"                //R = \"Disks<hr><table class='PJTxt'>\";\n" +
"                R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>Disk Storage</b></td><td class='refr'><div onclick='refresher(this,readDisk);'>&#128260;</div></td></tr></table><hr><table width='95%' class='PJTxt'>\";\n" +
"                i = 0;\n" +
"                for (let x in DISK) {\n" +
"                    R += \"<tr><td colspan=5><b>\" + x + \"</b></td></tr>\";\n" +
"                    i++;\n" +
"                    for (let y in DISK[x]) {\n" +
"                        DD = DISK[x][y];\n" +
"                        // Calc critical level\n" +
"                        var tot = DD.Free + DD.Used;\n" +
"                        var use = ((DD.Used * 100) / tot);\n" +
"                        if (use > 80) { /* Flag Red */}\n" +
"                        R += \"<tr><td>&nbsp;&nbsp;</td><td> \" + DD.Mount + \"</td><td>\" + DD.Flags + \"</td><td align='right'>\" + DD.Total + \"</td><td align='right'>\" + DD.PercentUse + \"%</td></tr>\";\n" +
"                    }\n" +
"                }\n" +
"                //document.getElementById(\"Msg\").innerHTML = \"<textarea cols='80' rows='40'>\" + R + \"</textarea>\";\n" +
"                DTA.innerHTML = R + \"</table>\";\n" +
"            }\n" +
"            \n" +
"            async function readNetw() {\n" +
"                NETW = await getJ(\"/PJStatus/NetInfo\",\"Networks\");\n" +
"                if (debug) display(\"DiskInfo\",NETW);\n" +
"                var DTA = document.getElementById('Netw');\n" +
"                //R = \"Network<hr><table class='PJTxt'>\";\n" +
"                R = \"<table width='95%' cellpadding='0' cellspacing='0'><tr><td><b>Network</b></td><td class='refr'><div onclick='refresher(this,readNetw);'>&#128260;</div></td></tr></table><hr><table width='95%' class='PJTxt'>\";\n" +
"                i = 0;\n" +
"                for (let x in NETW) {\n" +
"                    R += \"<tr><td><b>\" + NETW[x].PlainIP + \"</b></td><td>\" + x + \"</td><td align='right'>\" + NETW[x].MAC + \"</td></tr><tr><td colspan='3'>\" + NETW[x].PlainV6 + \"</td></tr>\";\n" +
"                    i++;\n" +
"                }\n" +
"                DTA.innerHTML = R + \"</table>\";\n" +
"            }\n" +
"            \n" +
"            async function readCPU() {\n" +
"                CPU = await getJ(\"/PJStatus/CPUInfo\",\"CPUTest\");\n" +
"                if (debug) display(\"CPUTest\",CPU);\n" +
"                var DTA = document.getElementById('CPU');\n" +
"                //R = \"Performance<hr><table class='PJTxt'>\";\n" +
"                R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>Performance</b></td><td class='refr'><div onclick='refresher(this,readCPU);'>&#128260;</div></td></tr></table><hr><table width='95%' class='PJTxt'>\";\n" +
"                R += \"<tr><td>\" + CPU.Cores + \" cores, warmup \" + CPU.Warmup + \", duration \" + CPU.Duration + \"</td><td><div onclick='pDetails();'><b>(Details)</b></div>\" + \"</td></tr>\";\n" +
"                if (CPU.BaseLine) R += \"<tr><td>Direct Index</td><td align='right'>\" + CPU.BaseLine.Index + \"</td></tr>\";\n" +
"                if (CPU.BaseThread) R += \"<tr><td>1x Thread Index</td><td align='right'>\" + CPU.BaseThread.Index + \"</td></tr>\";\n" +
"                if (CPU.Full) R += \"<tr><td>\" + CPU.Full.Threads + \"x Thread Index</td><td align='right'>\" + CPU.Full.Index + \"</td></tr>\";\n" +
"                if (CPU.Pushing) R += \"<tr><td>\" + CPU.Pushing.Threads + \"x Thread Index</td><td align='right'>\" + CPU.Pushing.Index + \"</td></tr>\";\n" +
"                \n" +
"                if (CPU.DiskSpeed) {\n" +
"                    R += \"<tr><td colspan=2><hr></td></tr>\";\n" +
"                    var DS = CPU.DiskSpeed;\n" +
"                    for (let x in DS) {\n" +
"                        R += \"<tr><td>\" + x + \"</td><td align='right'>\" + mSize(DS[x]) + \"/s</td></tr>\";\n" +
"                    }\n" +
"                }\n" +
"                DTA.innerHTML = R + \"</table>\";\n" +
"            }\n" +
"            \n" +
"            function pDetails() {\n" +
"                var R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>Performance Details</b></td></tr></table><hr><div class='PJTxt'>\";\n" +
"                // Standard is Obj = JSON.parse(text); vs text = JSON.stringify(Obj);\n" +
"                R += \"Tested on \" + CPU.Date + \"<br>JAVA \" + CPU.JavaVersion + \" \" + CPU.JVMArch + \"</div><br><table width='95%' class='PJTxt'>\";\n" +
"                R += \"<tr><th>Threads</th><th>Object</th><th>Int</th><th>Long</th><th>Double</th><th>AWT</th><th>Index</th></tr>\\n\";\n" +
"                R += getPerf(CPU.BaseLine) + getPerf(CPU.BaseThread) + getPerf(CPU.Full) + getPerf(CPU.Pushing);\n" +
"                R += \"</table>\"; \n" +
"                //alert(R);\n" +
"                document.getElementById('Details').innerHTML = R\n" +
"            }\n" +
"            \n" +
"            function getPerf(PObj) {\n" +
"                var res = \"\";\n" +
"                if (PObj) {\n" +
"                    res = \"<tr><td align='center'>\" + PObj.Threads + \"</td><td align='right'>\" + PObj.Object + \"</td><td align='right'>\" + PObj.Integer + \"</td><td align='right'>\" + PObj.Long + \n" +
"                            \"</td><td align='right'>\" + PObj.Double + \"</td><td align='right'>\" + PObj.AWT + \"</td><td align='right'>\" + PObj.Index + \"</td></tr>\\n\"; \n" +
"                }\n" +
"                //alert(PObj + \"\\n\" + res);\n" +
"                return res;\n" +
"            }\n" +
"            \n" +
"            async function readUSB() {\n" +
"                USB = await getJ(\"/PJStatus/USBInfo\",\"USB\");\n" +
"                if (debug) display(\"USBInfo\",USB);\n" +
"                var DTA = document.getElementById('USB');\n" +
"                //R = \"USB<hr><table class='PJTxt'>\";\n" +
"                R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>USB Tree</b></td><td class='refr'><div onclick='refresher(this,readUSB);'>&#128260;</div></td></tr></table width='95%'><hr><table class='PJTxt'>\";\n" +
"                for (let x in USB)  if (x.indexOf(\"Duration\") < 0){\n" +
"                    var Lvl1 = USB[x];\n" +
"                    R += \"<tr><td colspan='5'><b>\" + x + \"</b></td><td>\" + (Lvl1.Spec?Lvl1.Spec:\"\") + \"</td><td>\" + (Lvl1.Speed?Lvl1.Speed:\"\") + \"</td><td>\" + (Lvl1.Power?Lvl1.Power:\"\") + \"</td></tr>\";\n" +
"                    if (Lvl1.Wires) for (let y in Lvl1.Wires) {\n" +
"                        var Lvl2 = Lvl1.Wires[y];\n" +
"                        R += \"<tr><td>-</td><td colspan='4'><b>\" + y + \"</b></td><td>\" + (Lvl2.Spec?Lvl2.Spec:\"\") + \"</td><td>\" + (Lvl2.Speed?Lvl2.Speed:\"\") + \"</td><td>\" + (Lvl2.Power?Lvl2.Power:\"\") + \"</td></tr>\";\n" +
"                        if (Lvl2.Wires) for (let z in Lvl2.Wires) {\n" +
"                            var Lvl3 = Lvl2.Wires[z];\n" +
"                            R += \"<tr><td>-</td><td>-</td><td colspan='3'><b>\" + z + \"</b></td><td>\" + (Lvl3.Spec?Lvl3.Spec:\"\") + \"</td><td>\" + (Lvl3.Speed?Lvl3.Speed:\"\") + \"</td><td>\" + (Lvl3.Power?Lvl3.Power:\"\") + \"</td></tr>\";\n" +
"                            if (Lvl3.Wires) for (let a in Lvl3.Wires) {\n" +
"                                var Lvl4 = Lvl3.Wires[a];\n" +
"                                R += \"<tr><td>-</td><td>-</td><td>-</td><td colspan='2'><b>\" + a + \"</b></td><td>\" + (Lvl4.Spec?Lvl4.Spec:\"\") + \"</td><td>\" + (Lvl4.Speed?Lvl4.Speed:\"\") + \"</td><td>\" + (Lvl4.Power?Lvl4.Power:\"\") + \"</td></tr>\";\n" +
"                                if (Lvl4.Wires) for (let b in Lvl4.Wires) {\n" +
"                                    var Lvl5 = Lvl4.Wires[b];\n" +
"                                    R += \"<tr><td>-</td><td>-</td><td>-</td><td>-</td><td colspan='1'><b>\" + b + \"</b></td><td>\" + (Lvl5.Spec?Lvl5.Spec:\"\") + \"</td><td>\" + (Lvl5.Speed?Lvl5.Speed:\"\") + \"</td><td>\" + (Lvl5.Power?Lvl5.Power:\"\") + \"</td></tr>\";\n" +
"                                }\n" +
"                            }\n" +
"                        }\n" +
"                    }\n" +
"                }\n" +
"                DTA.innerHTML = R + \"</table>\";\n" +
"            }\n" +
"            \n" +
"            async function readProcs() {\n" +
"                PRO = await getJ(\"/PJStatus/ProcInfo\",\"Processes\");\n" +
"                if (debug) \n" +
"                    display(\"Processes\",PRO);\n" +
"                var DTA = document.getElementById('Procs');\n" +
"                //R = \"Processes, top 10+ of \" + PRO._Count + \"<hr><table class='PJTxt'>\";\n" +
"                R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>Processes, top of \" + PRO._Count + \" (\" + PRO._MaxPID + \")</b></td><td class='refr'><div onclick='refresher(this,readProcs);'>&#128260;</div></td></tr></table width='98%'><hr><table class='PJTxt'>\";\n" +
"                R += \"<tr><th>PID</th><th>Cmd</th><th>CPU ms</th><th>Mem</th></tr>\";\n" +
"                var LI = PRO.PIDs;\n" +
"                for (x=0; x<LI.length; x++)   { \n" +
"                    for (let y in LI[x])\n" +
"                        R += \"<tr><td align='right'>\" + y + \"</td><td>\" + LI[x][y].Command + \"</td><td align='right'>\" + LI[x][y].CPUTime + \"</td><td align='right'>\" + mSize(LI[x][y].Memory) + \"</td></tr>\";\n" +
"                };\n" +
"                DTA.innerHTML = R + \"</table>\";\n" +
"            }\n" +
"            \n" +
"            async function readListen() {\n" +
"                LIS = await getJ(\"/PJStatus/ListenInfo\",\"Listeners\");\n" +
"                if (debug) \n" +
"                    display(\"Listeners\",LIS);\n" +
"                var DTA = document.getElementById('Listen');\n" +
"                //R = \"IP Listeners<hr><table class='PJTxt'>\";\n" +
"                R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>IP Listeners</b></td><td class='refr'><div onclick='refresher(this,readListen);'>&#128260;</div></td></tr></table><hr><table width='95%' class='PJTxt'>\";\n" +
"                R += \"<tr><th>Proto</th><th>Port</th><th>Bind</th><th>PID</th></tr>\";\n" +
"                for (let x in LIS)  if (x.indexOf(\"_Count\") < 0) {\n" +
"                    R += \"<tr><td align='center'>\" + LIS[x].Protocol + \"</td><td align='right'>\" + LIS[x].Port + \"</td><td align='right'>\" + LIS[x].Bind + \"</td><td align='right'>\" + LIS[x].PID + \"</td></tr>\";\n" +
"                }\n" +
"                DTA.innerHTML = R + \"</table>\";\n" +
"            }\n" +
"            \n" +
"            async function readCores() {\n" +
"                COR = await getJ(\"/PJStatus/CoreInfo\",\"CoreItems\");\n" +
"                if (debug) \n" +
"                    display(\"CoreItems\",COR);\n" +
"                var DTA = document.getElementById('Items');\n" +
"                //R = \"Core Items<hr><table class='PJTxt'>\";\n" +
"                R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>Core Items</b></td><td class='refr'><div onclick='refresher(this,readCores);'>&#128260;</div></td></tr></table><hr><table width='95%' class='PJTxt'>\";\n" +
"                R += \"<tr><th>Name</th><th>Details</th></tr>\";\n" +
"                for (let x in COR) {\n" +
"                    R += \"<tr><td colspan='2'><b>\" + x + \"</b></td></tr>\";\n" +
"                    for (let y in COR[x]) {\n" +
"                        R += \"<tr><td><a onclick='itemDet(\\\"\" + y + \"\\\");'>\" + y + \"</a></td><td align='right'>\" + COR[x][y] + \"</td></tr>\";\n" +
"                    }\n" +
"                }\n" +
"                DTA.innerHTML = R + \"</table>\";\n" +
"            }\n" +
"            \n" +
"            async function readLogs() {\n" +
"                LOG = await getJ(\"/PJStatus/LogInfo\",\"Logs\");\n" +
"                if (debug) \n" +
"                    display(\"Logs\",LOG);\n" +
"                var DTA = document.getElementById('Logs');\n" +
"                //R = \"App Logs<hr><table class='PJTxt'>\";\n" +
"                R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>Active Logs</b></td><td class='refr'><div onclick='refresher(this,readLogs);'>&#128260;</div></td></tr></table><hr><table class='PJTxt' width='95%'>\";\n" +
"                R += \"<tr><th>Log Name</th><th>In Buffer</th><th>Total</th></tr>\";\n" +
"                for (let x in LOG) {\n" +
"                    R += \"<tr><td><b><a onclick='logDet(\\\"\" + x + \"\\\");'>\" + x + \"</a></b></td><td align='right'>\" + LOG[x].Buffer + \"</td><td align='right'>\" + LOG[x].Count + \"</td></tr>\";\n" +
"                    /*\n" +
"                    if (LOG[x].length <1) R += \"<tr><td>&nbsp;</td><td>Log is empty</td></tr>\";\n" +
"                    for (var i=0; i<LOG[x].length; i++)\n" +
"                        R += \"<tr><td>&nbsp;</td><td>\" + LOG[x][i] + \"</td></tr>\";\n" +
"                        */\n" +
"                }\n" +
"                DTA.innerHTML = R + \"</table>\";\n" +
"            }\n" +
"            \n" +
"            async function readUpdate() {\n" +
"                var Tx = await getT(\"/PJStatus/UpdateInfo\");\n" +
"                var DTA = document.getElementById('Upd');\n" +
"                R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>Update Information</b></td><td class='refr'><div onclick='refresher(this,readUpdate);'>&#128260;</div></td></tr></table><hr><p class='PJTxt'>\";\n" +
"                DTA.innerHTML = R + Tx + \"</p>\";\n" +
"            }\n" +
"            \n" +
"            function display(Name, mObj) {\n" +
"                document.getElementById('Data').innerHTML = \"Data\";\n" +
"                doScan(Name,mObj,\"\");\n" +
"            }\n" +
"            \n" +
"            function doScan(Name, mObj,pre) {\n" +
"                var DTA = document.getElementById('Data');\n" +
"                DTA.innerHTML += \"<br>\" + pre + \"** \" + Name + \" :: \" + typeof mObj;\n" +
"                for (let x in mObj) {\n" +
"                    if (typeof mObj[x] == typeof mObj) doScan(x, mObj[x],pre+\"-- \");\n" +
"                    else DTA.innerHTML += \"<br>\" + pre + x + \" = \" + mObj[x] + \" :: \" + typeof mObj[x];\n" +
"                }\n" +
"            }\n" +
"            \n" +
"            var mDiv = null;\n" +
"            function refresher(aDiv, aProc) {\n" +
"                //alert(\"Holala \" + aDiv + \" \" + aProc);\n" +
"                aDiv.innerHTML = \"&#9989\";\n" +
"                //debug = true;\n" +
"                mDiv = aDiv;\n" +
"                aProc();\n" +
"                setTimeout(endR, 700);\n" +
"            }\n" +
"            \n" +
"            function endR() {\n" +
"                if (mDiv) mDiv.innerHTML = \"&#128260\";\n" +
"                //debug = false;\n" +
"                mDiv = null;\n" +
"            }\n" +
"        </script>\n" +
"        <script>\n" +
"            async function itemDet(TN) {\n" +
"                var Tx = await getT(\"/PJStatus/ItemInfo?\" + TN);\n" +
"                if (debug) document.getElementById('Data').innerHTML = Tx;\n" +
"                var DTA = document.getElementById('Details');\n" +
"                R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>Core.Item Information</b></td></tr></table><hr><div class='PJTxt'>\";\n" +
"                DTA.innerHTML = R + Tx + \"</div>\";\n" +
"            }\n" +
"            async function killItem(TN) {\n" +
"                var Tx = await getT(\"/PJStatus/ItemInfo?kill=\" + TN);\n" +
"                var DTA = document.getElementById('Details');\n" +
"                R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>Item Disabler</b></td><td class='refr'><div onclick='refresher(this,readUpdate);'>&#128260;</div></td></tr></table><hr><p class='PJTxt'>\";\n" +
"                DTA.innerHTML = R + Tx + \"</p>\";\n" +
"            }\n" +
"            async function thrDet(TN) {\n" +
"                var Tx = await getT(\"/PJStatus/ThreadInfo?\" + TN);\n" +
"                if (debug) document.getElementById('Data').innerHTML = Tx;\n" +
"                var DTA = document.getElementById('Details');\n" +
"                R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>Thread Information</b></td></tr></table><hr><div class='PJTxt'>\";\n" +
"                DTA.innerHTML = R + Tx + \"</div>\";\n" +
"            }\n" +
"            async function killThread(TN) {\n" +
"                var Tx = await getT(\"/PJStatus/ThreadInfo?kill=\" + TN);\n" +
"                var DTA = document.getElementById('Details');\n" +
"                R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>Thread Killer</b></td><td class='refr'><div onclick='refresher(this,readUpdate);'>&#128260;</div></td></tr></table><hr><p class='PJTxt'>\";\n" +
"                DTA.innerHTML = R + Tx + \"</p>\";\n" +
"            }\n" +
"            async function logDet(TN) {\n" +
"                var Tx = await getJ(\"/PJStatus/LogInfo?log=\" + TN, TN);\n" +
"                if (debug) document.getElementById('Data').innerHTML = Tx;\n" +
"                //var JS = JSON.parse(Tx);\n" +
"                var DTA = document.getElementById('Details');\n" +
"                R = \"<table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>\" + TN + \" Log Entries</b></td></tr></table><hr><div class='PJTxt'>\";\n" +
"                for (var i=0; i<Tx.length; i++) R += Tx[i] + \"<br>\";\n" +
"                DTA.innerHTML = R + \"</div>\";\n" +
"            }\n" +
"        </script>\n" +
"        <script>\n" +
"            async function getT(uri) {\n" +
"                var resp = await fetch(new Request(uri));\n" +
"                return resp.text();\n" +
"                // Binary is resp.blob() or resp.arrayBuffer()\n" +
"            }\n" +
"            \n" +
"            async function getJ(uri,part) {\n" +
"                //var req = ;\n" +
"                var resp = await fetch(new Request(uri));\n" +
"                var jsi = await resp.json();\n" +
"                // document.getElementById('bingo').innerHTML += \"<br>!!! \" + jsi._comment;\n" +
"                if (part) return jsi[part];\n" +
"                return jsi;\n" +
"            }\n" +
"            \n" +
"            var TO = null;\n" +
"            function ingest() {\n" +
"                readSys();\n" +
"                readBoot();\n" +
"                readDisk();\n" +
"                readNetw()\n" +
"                readUSB();\n" +
"                readProcs();\n" +
"                readListen();\n" +
"                readLogs();\n" +
"                readCores();\n" +
"                readDyn();\n" +
"                readUpdate()\n" +
"                readCPU();\n" +
"                if (DynReload > 0) TO = setInterval(looping,DynReload);\n" +
"            }\n" +
"            \n" +
"            function looping() {\n" +
"                if (debug) document.getElementById('Data').innerHTML += \"<br>DynamicLoop\";\n" +
"                //clearTimeout(TO);\n" +
"                //if (DynReload > 0) TO = setTimeout(this,DynReload);\n" +
"                readDyn();\n" +
"            }\n" +
"            \n" +
"            function setRel(TT) {\n" +
"                NT = parseInt(TT.value) * 1000;\n" +
"                if (TO != null) {\n" +
"                    clearInterval(TO);\n" +
"                    TO = null;\n" +
"                }\n" +
"                if (NT > 0) {\n" +
"                    DynReload = NT;\n" +
"                    TO = setInterval(looping,DynReload);\n" +
"                }\n" +
"            }\n" +
"            \n" +
"            function setDeb(CBX) {\n" +
"                 debug = CBX.checked;\n" +
"            }\n" +
"        </script>\n" +
"        <style>\n" +
"            .PJObj {\n" +
"                 display: inline-block;\n" +
"                 border-radius: 10px;\n" +
"                 background-color: #fefefe;\n" +
"                 padding: 8px;\n" +
"                 width: 265px;\n" +
"                 height: 130px;\n" +
"                 border: 1px solid #AD7321;\n" +
"                 overflow: auto;\n" +
"                 margin: 10px;\n" +
"                 position: relative;\n" +
"             }\n" +
"            .PJTxt {\n" +
"                font-family: sans-serif;\n" +
"                font-size: 11px;\n" +
"             }\n" +
"             .refr {\n" +
"                 font-size: 16px;\n" +
"                 align: right;\n" +
"             }\n" +
"             a:link {\n" +
"                 color: blue;\n" +
"             }\n" +
"             a:visted {\n" +
"                 color: gree;\n" +
"             }\n" +
"             a:hover {\n" +
"                 color: purple;\n" +
"                 font-weight: bold;\n" +
"             }\n" +
"        </style>\n" +
"    </head>\n" +
"    <body onload='ingest();'>\n" +
"        <input type=\"button\" onclick='readSys();' value='Read System' /> - <input type=\"button\" onclick='readBoot();' value='Read Boot' /> - <input type=\"button\" onclick='readDyn();' value='Read Dynamic' /> - \n" +
"        <input type=\"button\" onclick='readDisk();' value='Read Disks' /> - <input type=\"button\" onclick='readNetw();' value='Read Network' /> - <input type=\"button\" onclick='readCPU();' value='Read CPU Test' /> - \n" +
"        <input type=\"button\" onclick='readUSB();' value='Read USB' /> - <input type=\"button\" onclick='readProcs();' value='Read Processes' /> - <input type=\"button\" onclick='readListen();' value='Read Listeners' />\n" +
"         - <input type=\"button\" onclick='readCores();' value='Read CoreItems' /> - <input type=\"button\" onclick='readLogs();' value='Read Logs' />\n" +
"          - <input type=\"button\" onclick='readUpdate();' value='Read Updates' />\n" +
"        &nbsp; / Debug <input type='checkbox' onchange=\"setDeb(this)\" />  / Reload every <input type='text' value=\"15\" onchange=\"setRel(this)\" style=\"width: 30px\" /> sec\n" +
"        <br><table>\n" +
"            <tr><td><div id='Netw' class='PJObj' style='height: 100px'>Network</div><br><div id='Host' class='PJObj' style='background-color: #eeffee'>Host</div></td><td><div id='USB' class='PJObj' style='height: 200px'>USB</div><br>\n" +
"                    <div id='Disks' class='PJObj' style='height: 200px'>Disks</div></td><td><div id='Procs' class='PJObj' style='height: 270px'>Processes</div><br><div id='Audit' class='PJObj'>Audit</div></td>\n" +
"                <td><div id='Listen' class='PJObj' style='height: 400px'>Listeners</div></td><td rowspan='2'><div id='Details' class='PJObj' style='height: 800px; width: 350px;'>Details</div></td></tr>\n" +
"            <tr><td><div id='App' class='PJObj' style='background-color: #eeeeff'>Application</div><br><div id='Upd' class='PJObj'>Update / Kill</div></td><td><div id='Paths' class='PJObj' style='height: 180px'>Paths</div><br>\n" +
"                    <div id='CPU' class='PJObj' style='height: 180px'><table width='100%' cellpadding='0' cellspacing='0'><tr><td><b>Performance</b></td><td class='refr'><div onclick='refresher(this,readCPU);'>&#128260;</div></td></tr></table><hr></div></td>\n" +
"                <td><div id='Threads' class='PJObj' style='height: 400px'>Threads</div></td>\n" +
"                <td><div id='Items' class='PJObj' style='height: 180px'>Items</div><br><div id='Logs' class='PJObj' style='height: 180px'>Logs</div></td></tr>\n" +
"        </table>\n" +
"        <hr><div id='Data'>Data</div>\n" +
"        <hr><div id='Msg'>Messages</div>\n" +
"        <hr>[Version] - &copy; 1996-2023 <a href='mailto:info@vendor.example'>Example Software inc</a> <a href='https://vendor.example' target='_new'>https://vendor.example</a>\n" +
"    </body>\n" +
"</html>";                            
}
