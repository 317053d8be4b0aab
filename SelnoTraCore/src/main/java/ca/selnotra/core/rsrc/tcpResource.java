package ca.selnotra.core.rsrc;

import ca.selnotra.boot.Configure;
import ca.selnotra.core.Item;
import ca.selnotra.core.Resource;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.ip.util.PortStatus;

import java.net.InetAddress;

/** Mechanism to Simply monitor the up or down state of a TCP/IP System based
 *  on a Port Connection Request
 *<BR>
 *<BR>Fields involved with  resource definitions  {Rsr} where optional
   elements are shown in [ ]

  <PRE>{"System":
       {"Class":"ca.selnotra.core.rsrc.tcpResource",
        "Host":"DNS or IP of the System (may have :Port)",
        "[Port":"Port of the system service (may be part of Host)"]
       }
  }</PRE>
 *
 *<P>Fields involved with  this resource:
  *<UL><LI> Host - String DNS or IP Adress of remote system
 *   <LI> Port - int Service Port of remote system
 *   <LI> Timeout - int in milliseconds (50) connect timeout
 *</UL>
 *
*/
public class tcpResource extends Resource {
    public      static  String  Version = "SelnoTraCore tcpResource 0.1.2 2023-01-19";
    public      static  boolean debug   = false;

    public      String      Host        = null;
    public      String      IP          = null;
    InetAddress IA                      = null;
    public      int         Port        = 0;
    public      int         Timeout     = 50;        // Defined in ms for Timeout
    PortStatus  PS                      = null;

    public Node coreParams( ) {
        Node    node = super.coreParams();
        node.addChild("Host", new String[]{"String", "Required",
                "DNS or IP of the System (may include :Port)",
                null});
        node.addChild("Port", new String[]{"Number", "Optional",
                "Service Port of the resource (may be part  of Host)",
                null});
        node.addChild("Timeout", new String[]{"Number", "Optional",
                "Connection Delay in milliseconds (default 50)",
                null});
        return node;
    }

    public Node coreStatus( ) {
        Node    node = super.coreStatus();
        node.addChild("Target", Host + " ["+IP+"] : "+Port);
        node.addChild("Timeout", Timeout);
        return node;
    }

    /**
     * PS is created in enable(), so test() needs enable() first. Any probe result above 0 maps to
     * 1, anything else to 0, and latency is taken from the probe.
     */
    public int test() {
        long    start  = System.nanoTime();
        int     result = PS.test(IA, Port);
        if (debug)
            System.out.println ("tcpRsrc Testing " + IA +":" + Port + " -> "+ result+
                        " NanoTime "+ (System.nanoTime()-start));
        latency = PS.lastLatency;

        return (result>0?1:0);
    }

    public boolean enable(Node Setup) {
        Node value = null;

        // PS is created once and kept across re-enables.
        if (PS == null)
            PS = new PortStatus();
        // Port is read before Host, so a ":port" inside Host overrides it.
        if ((value = Setup.getChild("Port"))!=null)
            Port = (int) value.getValueAsLong();
        if ((value = Setup.getChild("Host"))!=null) {
            Host = value.getValueAsString();
            if (Host.contains("://")) // Remove http stuff
                Host = Host.substring(Host.indexOf("://") + 3);
            int colon = 0;

            if ((colon = Host.indexOf(":")) > -1) {
                // The text after the first colon must be a plain integer. Otherwise parseInt
                // throws out of enable().
                Port = Integer.parseInt(Host.substring(colon + 1));
                Host = Host.substring(0, colon);
            }
        }
        // PS.setLatency is called only when Timeout is given. Otherwise only the field default of
        // 50 is reported.
        if ((value = Setup.getChild("Timeout"))!=null) {
            Timeout = (int) value.getValueAsLong();
            PS.setLatency(Timeout);
        }
        // A failed lookup leaves IA and IP as they were, which is null on the first enable.
        try {
            IA      = InetAddress.getByName(Host);
            IP      = IA.getHostAddress();
        } catch (Exception e) {

        }

        // The result of super.enable is not used, and enable() always returns true.
        super.enable(Setup);
        return true;
    }

    public boolean disable( ) {
        super.disable();
        return true;
    }


    public byte[] readBinary(String Rsr) {
        return null;
    }

    static      String  test =
            "{\n" +
                    "    \"VLH\": {\n" +
                    "        \"Class\": \"ca.selnotra.core.rsrc.tcpResource\",\n" +
                    "        \"Host\": \"weewx.example:80\"\n" +
                    "    }\n" +
                    "}\n";


    static      String  test2 =
            "{\n" +
                    "    \"VLB\": {\n" +
                    "        \"Class\": \"ca.selnotra.core.rsrc.tcpResource\",\n" +
                    "        \"TestFreq\": 10,\n" +
                    "        \"DeadFreq\": 10,\n" +
                    "        \"Host\": \"pi4nas.example:8000\"\n" +
                    "    }\n" +
                    "}\n";


    public static void main(String[] Args) {
        Configure.loadJSon(test);

        Resource R = (Resource)Item.getInstance("VLH");
        System.out.println(JSonIO.getInstance().format(R.coreStatus()));
        Configure.loadJSon(test2);
        R = (Resource)Item.getInstance("VLB");

        System.out.println(JSonIO.getInstance().format(R.coreStatus()));
        try {Thread.sleep(120000);} catch (Exception e) {}
        System.exit(0);

    }
}
