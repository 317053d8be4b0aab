package dorrolio;

import ca.selnotra.SelnoTraCore;
import ca.selnotra.boot.Configure;
import ca.selnotra.boot.Identify;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import ca.selnotra.ip.util.IPOrigin;
import ca.selnotra.util.QuickRead;

import java.io.File;

public class DorroLio {
    public static String Version="DorroLio 1.2.5 2023-10-29";
    /**
     * RequiredLibs are Libraries that the bootloader should include in the
     * classpath loading chain.
     */
    public static String RequiredLibs[]={"SelnoTraCore"};
    /**
     * RequiredItems are items that are required for the app to function.
     */
    public static String RequiredItems[][]={
        {"ca.selnotra.ip.tcpServer","ca.selnotra.ip.tcpServer"},
        new String[]{}
    };
    
    public static void main(String args[]){
        long startTime = System.currentTimeMillis();
        System.out.println(Version+" using "+SelnoTraCore.Version);
        // Make a node and store the boot info
        Node Boot=Node.makeDataNode("BootInfo");
        SysMonitor.setBootInfo(Boot);
        Boot.addChild("AppID", "PJBouncer");
        Boot.addChild("Package","DorroLio");
        Boot.addChild("SelnoTraCore", SelnoTraCore.Version);
        Identify.whatAmI(args);
        // Write the default configuration on first run, otherwise load the saved one
        File AppF=new File("DorroLio.json");
        Boot.addChild("AppFile", AppF.getAbsolutePath());
        if(!AppF.exists()) QuickRead.writeFile(AppF.getAbsolutePath(), Bounce);
        else Bounce=QuickRead.readFile(AppF.getAbsolutePath());
        if(args!=null){
            for(int i=0;i<args.length;i++){
                // The prefix check ignores case. If several load= arguments are given, the last
                // valid one wins.
                if(args[i].toLowerCase().startsWith("load=")){
                    String txt=QuickRead.readFile(args[i].substring(5));
                    // Text of 20 characters or fewer, or null, is rejected and the previous
                    // configuration is kept.
                    if(txt!=null && txt.length()>20) Bounce=txt;
                    else System.out.println("Invalid configuration file at "+args[i].substring(5));
                }
            }
        }
        // Must run after all overrides so that only the final configuration is applied.
        Configure.loadJSon(Bounce);
        IPOrigin.fetchFor("127.0.0.1");
        // Measured from the start of main, so it includes configuration and the IPOrigin lookup.
        Boot.addChild("BootDuration", System.currentTimeMillis()-startTime);
    }
    
    /**
     * Default configuration, written to DorroLio.json only when that file does not exist. Once
     * the file is saved it wins, so edits here do not reach an existing install.
     */
    public static String Bounce = "{\n"+
            "    \"Bounce\": {\n"+
            "        \"Class\": \"ca.selnotra.ip.tcpServer\",\n"+
            "        \"Handler\": \"ca.selnotra.bounce.httpBounce\",\n"+
            "        \"Pattern\": \"https://[Host]\",\n"+
            "        \"Mode\": \"NoProc Get Strip noNum Polite\",\n"+
            "        \"Port\": 8786\n"+
            "    },\n"+
            "    \"LAN_ACL\": {\n"+
            "        \"Class\": \"ca.selnotra.ip.util.NetACL\",\n"+
            "        \"DefaultAllow\": false,\n"+
            "        \"Allow\": [ \"10.0.0.0/8\", \"172.16.0.0/12\", \"192.168.0.0/16\", \"127.0.0.1\" ]\n"+
            "    },\n"+
            "    \"Status\": {\n"+
            "        \"Class\": \"ca.selnotra.ip.tcpServer\",\n"+
            "        \"Handler\": \"ca.selnotra.com.handle.httpServer\",\n"+
            "        \"Modules\": [ \"ca.selnotra.bounce.BounceView\" ],\n"+
            "        \"Port\": 8787,\n"+
            "        \"netACL\": \"LAN_ACL\",\n"+
            "        \"SiteIcon\": \"/ca/selnotra/http/pjBicon.png\",\n"+
            "        \"StatusPage\": \"/PJStatus\"\n"+
            "    }\n"+
            "}";
}
