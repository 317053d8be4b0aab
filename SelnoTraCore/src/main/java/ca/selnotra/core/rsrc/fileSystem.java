package ca.selnotra.core.rsrc;

import ca.selnotra.boot.Configure;
import ca.selnotra.com.provide.comProcess;
import ca.selnotra.core.Item;
import ca.selnotra.core.Resource;
import ca.selnotra.data.Node;

import java.io.File;

/** Mechanism to extend the core modules to OS Level resources
 *
 <BR>Fields involved with  resource definitions  {Rsr} where optional
   elements are shown in [ ]

  <PRE>{"System":
       {"Class":"ca.selnotra.core.rsrc.fileSystem",
        "[Debug":false,
        "[Comment":"Frase for Administrative"]
        "Path":"File System Object to Monitor [/Volumes/MUSIC]",
        "[Mount":"Mount Command, usually an OS Script"]
        "[Create":"Try to create if it does not exist"]
       }
  }</PRE>
 @version 0.1.3 -- 2023-03-04
 */
public class fileSystem extends Resource {
    public      static  String  Version = "SelnoTraCore fileSystemResource 0.1.3 2023-03-04";

    String      Path    = null;         // Path to object
    File        F       = null;         // Object
    String      Mount   = null;         // Command in String arguments in a set ,",",
    boolean     create  = false;

    // Result is the sum of read (4), write (2) and execute (1) access
    public int test() {
        // Example: readable and writable but not executable gives 4+2 = 6, and full access gives
        // 7.
        int     res = 0;
        // The File is built from Path on the first test. disable() clears both, so the Path from
        // the next enable() is used.
        if (F == null) {
            if (Path == null)
                return 0;               // We are not set up .. no changes
            F = new File (Path);
        }
        if (!F.exists()) {
            // mkdirs runs only when Create is set. Its result is not used, and exists() is checked
            // again.
            if (create)
                F.mkdirs();
            if (!F.exists() && Mount == null)
                return 0;               // No Object now .. nothing to monitor
            if (Mount != null) {
                comProcess.exec (Mount);
                if (!F.exists())
                    return -1;          // Not on .. but that command should have done it
            }
            // An object that was just created still reports 0. Access values appear from the next
            // test.
            return 0;
        }
        if (F.canRead ())
            res+=4;
        if (F.canWrite ())
            res+=2;
        if (F.canExecute ())
            res+=1;
        return res;
    }

    public File getFile() { return F; }

    public Node coreParams( ) {
        Node    node = super.coreParams();
        node.addChild ("Path",  new String[] { "String", "Required",
                "File System Object to Monitor", null});
        node.addChild ("Mount", new String[] { "String", "Optional",
                "Mount Command", null});
        node.addChild ("Create", new String[] { "Boolean", "Optional",
                "Try to create if it does not exist", null});
        return node;
    }

    public Node coreStatus( ) {
        Node    node = super.coreStatus();
        node.addChild ("Path", F != null ? F.getAbsolutePath () : Path);
        if (Mount != null)
            node.addChild ("Mount", Mount);
        return node;
    }

    /**
     * Keys that are absent keep their earlier values. disable() resets Path and Mount but not
     * create.
     */
    public boolean enable (Node Setup) {
        if (Setup.getChild("Path")!=null)
            Path = Setup.getChild("Path").getValueAsString();
        if (Setup.getChild("Mount")!=null)
            Mount = Setup.getChild("Mount").getValueAsString();
        if (Setup.getChild("Create")!=null)
            create = Setup.getChild("Create").getValueAsBoolean();
        return super.enable (Setup);
    }


    public boolean disable() {
        super.disable();
        // Clearing F forces test() to rebuild it from the Path given by the next enable().
        Path    = null;
        F       = null;
        Mount   = null;
        return true;

    }

    public byte[] readBinary(String Rsr) {
        return null;
    }

    static      String  test    =
            "{\n" +
                    "    \"VLH\": {\n" +
                    "        \"Class\": \"ca.selnotra.core.rsrc.fileSystem\",\n" +
                    "        \"Path\": \"/var/lib/Hover\"\n" +
                    "    }\n" +
                    "}\n";


    static      String  test2   =
            "{\n" +
                    "    \"VLHX\": {\n" +
                    "        \"Class\": \"ca.selnotra.core.rsrc.fileSystem\",\n" +
                    "        \"TestFreq\": 10,\n" +
                    "        \"DeadFreq\": 10,\n" +
                    "        \"Path\": \"/Volumes/music\"\n" +
                    "    }\n" +
                    "}\n";


    public static void main(String[] Args) {
        // Demo: loads two definitions, prints the status of VLHX, and keeps the process alive for
        // 50 s before exiting.
        Configure.loadJSon(test);
        Configure.loadJSon(test2);

        Resource R = (Resource)Item.getInstance("VLHX");

        System.out.println(R.coreStatus().describe(true));

        try {Thread.sleep(50000);} catch (Exception e) {}
        System.exit(0);

    }


}
