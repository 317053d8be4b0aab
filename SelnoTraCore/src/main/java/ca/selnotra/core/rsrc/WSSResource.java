/*
 * Keeps a WebSocket to the core server open as a monitored resource. enable builds URL from Host,
 * URI and Channel, then lets tcpResource fill in Host and Port. Each test either checks and pings
 * the socket it already holds, or probes the TCP port first and then opens the socket through
 * httpClient. If the open fails or answers 401, the Authenticate class is run. disable closes the
 * socket, and the next test has to reconnect.
 */
package ca.selnotra.core.rsrc;

import ca.selnotra.auth.ClientAuth;
import ca.selnotra.boot.CoreBoot;
import ca.selnotra.com.handle.httpClient;
import ca.selnotra.data.Node;
import ca.selnotra.http.wss.wssClient;
import ca.selnotra.log.Logger;

/** Maintains a Web Socket as a core Resource
    @version 0.1.1 -- 2023-09-20
**/
public class WSSResource extends tcpResource {
    public  static  String  Version = "SelnoTraCore WSSResource 0.1.1 2023-09-20";
    public  static  boolean debug   = false;

    /**
     * Shared by all instances; each successful enable takes the next value as its IC.
     */
    static      int     MC = 0;         // Master Counter
    /**
     * Used only to tag log and debug lines for this instance.
     */
    int     IC  = 0;                    // Instance Counter
    String  URL = null;

    /**
     * Appended to URL when the node has no Channel child.
     */
    public      static  String  Channel = "BaseChan";

    wssClient socket = null;

    /**
     * Milliseconds between "Ping" messages. nextPing starts at 0, so the first live test pings at
     * once.
     */
    long        PingFreq  = 45000;
    long        nextPing  = 0;

    @Override
    public boolean enable(Node node) {
        // A Host without a port takes the port of its scheme (443 for https/wss, else 80), as httpResource does.
        String H = (String) node.getValue("Host");
        if (H != null && node.getChild("Port") == null && !H.substring(H.indexOf("://") + 3).contains(":"))
            node.addChild("Port", (long) (H.toLowerCase().matches("(https|wss)://.*") ? 443 : 80));
        // Compute URL from Defs, before super.enable puts this resource in the pool
        String Server = CoreBoot.getMaster();
        if (node.getChild("Host") != null)
            Server = (String) node.getValue("Host");
        String Chan   = Channel;
        if (node.getChild("Channel") != null)
            Chan = (String) node.getValue("Channel");
        String URI    = "/getSocket?";
        if (node.getChild("URI") != null)
            URI = (String) node.getValue("URI");
        URL = Server+URI+Chan;
        if (super.enable(node)) {
            IC = MC++;
            if (debug) {
                System.out.println ("WSSResource "+"URL : " + URL);
            }
            if (debug) {
                System.out.println(coreStatus().describe(true));
            }

            return true;
        }
        return false;
    }

    @Override
    public boolean disable() {
        if (debug)
            System.out.println("WSS Disable " + URL + " -- "+socket);
        // Returns false whatever the close does.
        super.disable();
        if (socket != null) {
            socket.close ();
            socket = null;
        }
        return false;
    }

    /**
     * May be null before the first successful test or after the socket has died.
     */
    public  wssClient WSS() { return socket; }

   // @return > 0 up, 0 down, < 0 warning
    public int test() {
        // stack[2] is the caller of test, printed only for debugging.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (debug)
            System.out.println(IC + " WSS "+"Test 0 " + URL + " -- "+socket+ " :: isAlive " + stack[2]);
        // An existing socket skips the TCP probe. If alive it is pinged when due and 1 is returned.
        // If dead it is closed and cleared and 0 is returned, so the next call reconnects.
        if (socket != null) {
            if (debug)
                System.out.println(IC + " WSS "+"Test A " + URL + " -- " + socket.HD.progress() +
                        " -- " + socket.isAlive() + " - ");
            if (!socket.isAlive()) {
                if (debug)
                    System.out.println(IC + " WSS "+"Test 2 " + URL + " -- " + socket+ " :: went down ...");
                Logger.log(IC + " Client WSS " +"Test 2 " + URL + " -- " + socket+ " :: went down ...");
                socket.close();
                socket = null;
                return 0;
            }
            if (debug)
                System.out.println(IC + " WSS "+"Test 1 " + URL + " -- " + socket+ " :: isAlive");
            if (System.currentTimeMillis() > nextPing) {
                socket.send("Ping");
                nextPing = System.currentTimeMillis() + PingFreq;
            }
            return 1;                   // We are good ..
        }
        // With no socket, the plain port probe decides first. A result below 1 returns without
        // trying to open a socket.
        int st = super.test ();
        if ( st < 1) {
            if (debug)
                System.out.println ( IC +" WSS - super Test Fail " + URL +" -- "+socket+ " :: "+ st);
            return st;
        }
        if (debug)
            System.out.println ( IC +" WSS "+"Test 3 " + URL +" -- "+socket+ " :: "+
                    (socket==null?"Down":"Up"+socket.isAlive()));
        // URL stays null until enable() has run.
        if (URL == null)
            return -1;

        if (socket == null) {
            try {
                // Exceptions are swallowed, so a failed open leaves socket null. A null result
                // runs a new Authenticate instance.
                socket = httpClient.getWebSocket(URL);
                if (socket != null)
                    System.out.println ( "New WebSocket A -- "+socket.HD.resultCode+" on " + URL);
                else
                if (Authenticate != null)
                    ((ClientAuth) Authenticate.newInstance()).open(null);
            } catch (Exception e) {
            }
        }

        if (debug)
            System.out.println ( IC +" WSS "+"Test 4 " + URL +" -- "+socket+ " :: "+
                    (socket==null?"Down":"Up"+socket.isAlive()));
        if (socket == null) {
            return 0;
        }
        try {
            // A 401 handshake keeps the socket but still runs authentication.
            if (socket.HD.resultCode == 401 && Authenticate != null)
                ((ClientAuth) Authenticate.newInstance()).open(null);
        } catch (Exception e) {
        }

        // A socket that opened but is not alive gets its handshake and itself closed, and one
        // reconnect is tried.
        if (! socket.isAlive()) {
            try {
                socket.HD.close();
            } catch (Exception e) {
            }
            socket.close();
            try {
                socket = httpClient.getWebSocket(URL);
                if (socket != null)
                    System.out.println ( "New WebSocket B -- "+socket.HD.resultCode);
                if (socket != null)
                    System.out.println ( "-- "+socket.HD.resultCode);
                else
                if (Authenticate != null)
                    ((ClientAuth) Authenticate.newInstance()).open(null);
             } catch (Exception e) {
            }
        }
        // Still dead after the retry, so it is cleared. The test then returns -1 rather than the 0
        // used when no socket could be made.
        if (socket != null && !socket.isAlive()) {
            socket.close();
            socket = null;
        }

        if (socket == null) {
            return -1;
        }
        // Same ping schedule as the branch for an existing socket.
        if (System.currentTimeMillis() > nextPing) {
            socket.send("Ping");
            nextPing = System.currentTimeMillis() + PingFreq;
        }
        return socket.isAlive()?1:0;
    }

    /**
     * A is ignored. The result is the socket's next message, converted by getBytes in the platform
     * default charset.
     */
    public byte[] readBinary(String A) {
        return socket.nextMessage().getBytes ();
    }

}
