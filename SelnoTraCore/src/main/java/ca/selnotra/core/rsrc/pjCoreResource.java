/*
 * Monitors the core server over HTTP. enable reads the Environment node from SysMonitor's core
 * info and boots the core first if that info is missing. It sets the URL to Auth, or else Base,
 * and hands over to httpResource. test passes on httpResource's result and prints a logon notice
 * when it is negative.
 */
package ca.selnotra.core.rsrc;

import ca.selnotra.boot.Configure;
import ca.selnotra.boot.CoreBoot;
import ca.selnotra.com.handle.httpClient;
import ca.selnotra.core.Item;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;

/** Monitors the SelnoTra core server through its Base or Auth URL
 * @version 0.1.1 -- 2022-10-16
**/
public class pjCoreResource extends httpResource {
    public  static  String  Version = "SelnoTraCore coreResource 0.1.1 2022-10-16";
    /**
     * Base and Auth are static, so the last enable sets them for every instance.
     */
    static  String  Base =   null;
    static  String  Auth =   null;

    public Node coreParams( ) {
        return null;
    }

    public Node coreStatus( ) {
        return super.coreStatus();
    }

    String  Data = null;

    public boolean enable (Node Setup) {
        Node    info = SysMonitor.getCoreInfo();
        if (info == null) {
            // Boots the core with no arguments, then reads the info again.
            CoreBoot.boot(null);
            info = SysMonitor.getCoreInfo();
        }
        Node env     = info.getChild("Environment");
        if ( env != null ) {
            Base = (String) env.getValue("Base");
            Auth = (String) env.getValue("Auth");
            // Auth is preferred over Base as the URL.
            if (Auth != null) {
                Setup.addChild ("URL", Auth);
            }
            else {
                Setup.addChild ("URL", Base);
            }
        }
        // Only Base decides whether to enable. Because it is static, a Base left by an earlier
        // instance still counts when Environment is absent.
        if (Base != null)
            return super.enable(Setup);
        // With AppID "testapp" and HostID "testclient" this gives
        // "appid=testapp&directid=testclient", and enable reports failure.
        Data = "appid="+Setup.getValue("AppID")+"&directid="+Setup.getValue("HostID");
        return false;
    }

    /**
     * Does not call super.disable.
     */
    public boolean disable( ) { return true; }

    public byte[] readBinary(String Rsr) {
        return null;
    }

    public int test() {
        int testResult = super.test();
        if ( testResult < 0)
            System.out.println ("pjCore Resource Logon Required");
        return testResult;
    }

    /**
     * Always true; performs no check.
     */
    public boolean Test() {
        return true;
    }
    
    static String test = "{\n" +
            "    \"VLH\": {\n" +
            "        \"Class\": \"ca.selnotra.core.rsrc.pjCoreResource\",\n" +
            "        \"Host\": \"https://mm1.example/\"\n" +
            "        \"HostID\": \"testclient\"\n" +
            "        \"AppID\": \"testapp\"\n" +
            "    }\n" +
            "}\n";

    /**
     * Loads the sample definition, prints its status, waits briefly and purges httpClient.
     */
    public static void main(String[] Args) {
        httpClient.debug = false;
        Configure.loadJSon(test);
        pjCoreResource R = (pjCoreResource)Item.getInstance("VLH");
        
        System.out.println(JSonIO.getInstance().format(R.coreStatus()));
        System.out.println("Source activated -------------------------");
        R
        .Test();
        try { Thread.sleep(500); } catch (Exception e) {}
        httpClient.purge();
    }  
    
}
