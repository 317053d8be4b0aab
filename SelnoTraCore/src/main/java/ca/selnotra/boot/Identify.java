/*
 * Works out who this process is and where it runs, then publishes the answers on SysMonitor's boot
 * and core info nodes. whatAmI gets the application ID and package from arguments, the stack and
 * the class path, and fingerprints each class-path jar and any jars in a lib folder beside it.
 * whereAmI finds or builds the core configuration, may swap it for one fetched from a trusted Base
 * server, settles the Data, Log, Temp and Inst folders, and registers Host, Infra and App keys
 * with CryptHandler. whatsMyJob then loads or launches the workload. Static fields carry state
 * from one step to the next, so the three must run in that order. main is a separate standalone
 * path that does the scan, path choice and launch or load in one pass.
 */
package ca.selnotra.boot;

import ca.selnotra.com.handle.httpClient;
import ca.selnotra.com.handle.httpData;
import ca.selnotra.core.Item;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.crypto.AsymCrypt;
import ca.selnotra.crypto.CryptHandler;
import ca.selnotra.crypto.SHA256Hash;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.ip.util.NetCheck;
import ca.selnotra.ip.util.PortStatus;
import ca.selnotra.log.Logger;
import ca.selnotra.sys.LocalSystem;
import ca.selnotra.util.ISODate;
import ca.selnotra.util.QuickRead;
import ca.selnotra.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Identify is the preflight/pre-op for the Item Objects and the builder of the BootID for a process
 * 
 * Identity checks for what this process is, locates other information that can be identified, validates the
 * available info and possibly determined the authority to configuration this process to run and delegates it 
 */
public class Identify {
  
  /**
   * Uses the "name version date" layout that MainInfo expects from a jar's main class: the last
   * space-separated token is read as a date, the one before it as dotted version numbers.
   */
  public static String Version = "Identify 0.4.4 2023-10-16";
  public static boolean debug = false;   
  /**
   * Set once a CLI launch, a CLI load, a Base configuration or a cached local configuration has
   * been used.
   */
  static boolean didBoot = false;
  static long retryDelay = 5000;
  static String AppID = null;
  static String Package = null;
  /**
   * Set by any argument to main that starts with "stable"; it is only recorded in the boot node.
   */
  static boolean wantsStable = false;  
  /**
   * When true, whereAmI ignores base= and whatsMyJob ignores load= and launch=. A core or Base
   * Environment "Strict" entry can overwrite it.
   */
  static boolean isStrict = false;
  /**
   * Lowest NetCheck composite score accepted for a Base server or the repository. An Environment
   * "TrustLevel" entry can replace it.
   */
  static int minTrust = 10;
  
  /**
   * Boot info node that is shared with SysMonitor. whatAmI reuses the one SysMonitor already
   * holds, and main always starts a new one.
   */
  static Node BOOT = null;
  /**
   * True only when the package is SelnoTraBase. It skips the Base lookup in whereAmI and
   * setResources, and lets whatsMyJob ask the Environment's Base even though Identify.Base was
   * never set.
   */
  static boolean selfAuth = false;
  
  /**
   * Holds one Identify per examined jar. It is published as the "Jars" boot entry, which
   * checkParts walks.
   */
  static Vector Jars = new Vector(5,4);
  /**
   * Holds one File per class-path element, whether or not that element exists.
   */
  static Vector ClassParts = new Vector(5,4);
  /**
   * WD, UH and UN hold the user.dir, user.home and user.name system properties. WD and UH replace
   * the [WD] and [HD] tokens in path patterns.
   */
  static String WD = null;    
  static String UH = null;
  /**
   * Core folder given by the corepath= argument. resolveCorePath tries it first.
   */
  static String CPath = null;  
  static String UN = null;
  /**
   * Default core folders from LocalSystem with [HD] and [WD] already substituted. They are filled
   * on first use and kept for later calls.
   */
  public static String[] corePathOptions = null;
  /**
   * Set by testCore or readBaseConfig once a real configuration was read, as opposed to a
   * generated one.
   */
  public static boolean hasCoreInfo = false;
  /**
   * File where the core configuration is saved. testCore or resolveCorePath set it, and whereAmI
   * calls getAbsolutePath and getParentFile on it.
   */
  static File CoreFile = null;  
  /**
   * Set when whereAmI replaced a configured folder with one from a deployment pattern, so the
   * configuration has to be saved again.
   */
  static boolean newPaths = false;
  /**
   * Jar file described by this instance.
   */
  public File Ref = null;   
  
  /**
   * PackName is the jar name without its extension. Main is the manifest Main-Class, SHA is the
   * hash of the whole jar, and Vers is the raw Version string of the main class.
   */
  public String PackName = null;
  public String Main = null;
  public String SHA = null;
  public String Vers = null;
  /**
   * URL of the Base server accepted in whereAmI. A null value after whereAmI means that no Base
   * was reachable, trusted or returned a configuration, and whatsMyJob relies on that.
   */
  public static String Base = null;
  /**
   * size is the jar length in bytes, packed is the jar's last-modified time, and dated is the time
   * parsed from the main class's Version string.
   */
  long size = 0;
  long packed = 0;
  long dated = 0;
  /**
   * Major, minor and patch numbers. A part that is missing or not a number stays 0, and the whole
   * array stays null when MainInfo fails.
   */
  public int[] VID = null;  
  /**
   * True only when MainInfo read both the version and the date without an exception.
   */
  boolean isValid = false;
  
  public Identify(File F) {
    Ref = F;        
    PackName = F.getName();
    // Removes the extension, so "tool-1.2.jar" becomes "tool-1.2". Every caller passes a name
    // ending in .jar, so a dot is always present.
    PackName = PackName.substring(0, PackName.lastIndexOf("."));    
    documentJar();
  }
  
  public String toString() {
    // Prints "?.?" instead of the numbers when no version could be parsed from the main class.
    return PackName+" "+(VID!=null?VID[0]+"."+VID[1]+"."+VID[2]:"?.?");    
  }  
  
  
  /**
   * First boot step. It fixes AppID, Package and the jar inventory in static fields and in the
   * boot node, and decides selfAuth.
   */
  public static void whatAmI(String[] args) {
    BOOT = SysMonitor.getBootInfo();
    if (BOOT==null) {
      BOOT = Node.makeDataNode("BootInfo");
      SysMonitor.setBootInfo(BOOT);
    }
    
    if (args != null) { 
      for (int i=0; i<args.length; i++) {
        if (debug) System.out.println("   ---  Identify whatAmI Arg "+i+" :: "+args[i]);
        // Turns on tracing for the arguments that follow and for every later step. Arguments
        // before it are not echoed.
        if (args[i].toLowerCase().equals("debug")) debug = true;        
        if (args[i].toLowerCase().startsWith("appid=")) {
          // Keeps the value after "appid=" in its original case, even though the key is matched
          // case-insensitively.
          AppID = args[i].substring(6);
          if (debug) System.out.println("AppID set from CLI "+AppID);
        }                    
      }      
    }
    
    if (AppID == null) {
      // On the main thread the last stack frame belongs to the class whose main started the
      // process. Only its simple name is kept, so "a.b.MyApp" becomes "MyApp".
      StackTraceElement[] SS = Thread.currentThread().getStackTrace();
      AppID = SS[SS.length-1].getClassName();
      if (AppID.contains(".")) AppID = AppID.substring(AppID.lastIndexOf(".")+1);
      if (debug) System.out.println("AppID set from MainClass "+AppID);
    }  
            
    String CP = System.getProperty("java.class.path");
    WD = System.getProperty("user.dir");
    UH = System.getProperty("user.home");
    UN = System.getProperty("user.name");    
    String pS = File.pathSeparator;
    String fS = File.separator;
    if (debug) System.out.println("Separators : "+pS+" -- "+fS);
    // Splits the class path on the platform path separator. For example, "x.jar:lib/y.jar:classes"
    // gives x.jar and lib/y.jar in the loop and classes after it.
    while (CP.contains(pS)) {
      ClassParts.addElement(new File(CP.substring(0, CP.indexOf(pS))));
      CP = CP.substring(CP.indexOf(pS)+1);         
    }
    ClassParts.addElement(new File(CP));     
    if (debug) System.out.println("Got "+ClassParts.size()+" ClassParts");
        
    if (ClassParts.size()>0) { 
      for (int j=0; j<ClassParts.size(); j++) {       
        File F = (File) ClassParts.elementAt(j);
        if (debug) System.out.println("ClassPart "+j+" Checking "+F.getName());
        // Only existing files ending in .jar are fingerprinted. Directories and missing entries
        // are skipped.
        if (F.isFile() && F.getName().endsWith(".jar")) {
          Identify A = new Identify(F);
          Jars.addElement(A);
          // Package comes from the first class-path jar whose main class yielded a version and
          // date. Jars from a lib folder are never used for this.
          if (A.isValid && Package==null) {
            Package = F.getName();
            Package = Package.substring(0,Package.lastIndexOf("."));    
          }
          // Each .jar in a lib folder next to a class-path jar is described as well, and its
          // validity is ignored.
          File Libs = new File(F.getParent(),"lib");
          if (Libs.exists() && Libs.isDirectory()) {
            File[] LibFiles = Libs.listFiles();
            for (int i=0; i<LibFiles.length; i++) {
              if (LibFiles[i].getName().endsWith(".jar")) {
                if (debug) System.out.println("ListFiles Checking "+LibFiles[i].getAbsolutePath());
                A = new Identify(LibFiles[i]);
                Jars.addElement(A);
              }
            } 
          }
        }
      }  
    }
    // Without a valid jar, for example when running from a classes folder, the package name falls
    // back to AppID.
    if (Package==null) Package = AppID;
    
    BOOT.addChild("AppID", AppID);
    BOOT.addChild("Package", Package);
    BOOT.addChild("Jars", Jars);
    BOOT.addChild("ClassParts", ClassParts);
    SysMonitor.setBootInfo(BOOT);
    if (debug) System.out.println("WhatAmI : Package="+Package+" AppID="+AppID+" JAR="+Jars);
        
    // Only the package named SelnoTraBase authenticates itself and does not look for a Base
    // server.
    if (Package.equals("SelnoTraBase")) selfAuth = true;   
  }
  
  /**
   * Second boot step, which needs the AppID, WD, UH and BOOT set by whatAmI. The Base is chosen in
   * this order: CLI base=, then the Base in the local Environment, then one derived from the host
   * name. After that the folders are resolved and the keys registered.
   */
  public static void whereAmI(String[] args) {
    if (args != null) {             
      for (int i=0; i<args.length; i++) {
        if (args[i].toLowerCase().startsWith("corepath=")) {
          // This must be set before resolveCorePath runs, because that method tries it before any
          // default location.
          CPath = args[i].substring(9);
          if (debug) System.out.println("CorePath set from CLI "+CPath);
        }
      }
    }
    
    Node CO = resolveCorePath(); 
    if (debug) System.out.println(hasCoreInfo+" CorePath Resolved as "+CO);
    // Cleared so that only a Base accepted during this call survives and whatsMyJob can tell
    // whether one was found.
    Base = null;
    // Keeps the host Identity from the local configuration so it can be attached to any
    // configuration that replaces it.
    Node ID1 = null;
    if (CO != null) ID1 = CO.getChild("Identity");
         
    if (!selfAuth) {
      if (hasCoreInfo) { // Assumes all information is loaded and config looks good enough !
        Node EE = CO.getChild("Environment");
        if (EE!=null) {
          // These settings take effect before base= is read, so Strict=true in the local file
          // blocks a Base given on the command line.
          if (EE.getValue("Strict")!=null) isStrict = EE.getChild("Strict").getValueAsBoolean();
          if (EE.getValue("TrustLevel")!=null) minTrust = (int) EE.getChild("TrustLevel").getValueAsLong();
          if (EE.getValue("Base")!=null) Base = EE.getChild("Base").getValueAsString();                
        }
        ID1 = CO.getChild("Identity");         
        if (debug) System.out.println(" Pinky Pinky - "+CO.getChild("Identity")); 
      }
      
      boolean hadCLIB = false;
      // Each base= that is accepted replaces CO and Base, so the last one accepted wins. A
      // rejected one leaves the earlier values in place.
      if (!isStrict && args != null) {            
        for (int i=0; i<args.length; i++) {
          if (args[i].toLowerCase().startsWith("base=")) {
            String cBase = args[i].substring(5);
            if (debug) System.out.println("Trying Base from CLI "+cBase);                     
            // Recorded before the fetch. readBaseConfig removes it again if the server fails the
            // trust check, so setResources never sees an untrusted Base.
            SysMonitor.getBootInfo().addChild("SelnoTraBase", cBase);
            Node EE = readBaseConfig(cBase);
            if (EE != null) {
              CO = EE;            
              // The host Identity is carried over and the merged result saved at once, so the host
              // keys survive the switch to the Base configuration.
              if (ID1!=null) CO.addChild(ID1);
              saveConfig(CoreFile, CO);
              BOOT.addChild("CoreCFG", CoreFile.getAbsolutePath());            
              Base = cBase;
              hadCLIB = true;                                     
            }            
          }
        }
      } 
      
      // The local Environment's Base is only tried when no CLI Base succeeded. If it fails, Base
      // is cleared so the host-name lookup can run.
      if (!hadCLIB && Base != null) {      
        if (debug) System.out.println("Trying Base from PJCore "+Base);        
        SysMonitor.getBootInfo().addChild("SelnoTraBase", Base);        
        Node EE = readBaseConfig(Base);
        if (EE != null) {
          CO = EE;            
          if (ID1!=null) CO.addChild(ID1);
          saveConfig(CoreFile, CO);
          BOOT.addChild("CoreCFG", CoreFile.getAbsolutePath());
        } else Base = null;
      }   
      
      // The Base address is derived from the host name: the part from the first dot onward is
      // appended to "base", so host "a.b.c" gives "base.b.c" on port 443. A name with no dot, or a
      // missing HostName, throws and is only traced.
      if (Base==null) {
        try {
          String HostN = (String) SysMonitor.getStaticInfo().getChild("System").getValue("HostName");
          String dBase = "https://base"+HostN.substring(HostN.indexOf("."));
          PortStatus PS = new PortStatus();
          InetAddress AA = InetAddress.getByName("base"+HostN.substring(HostN.indexOf(".")));
          int st = PS.test(AA, 443);
          if (debug) System.out.println("No Base ... HostName based resolution option ??? "+HostN+" -> "+dBase+" "+st);
          // The configuration is fetched only when PortStatus returns a positive result for port
          // 443.
          if (st > 0) {
            Node EE = readBaseConfig(dBase);
            if (debug) System.out.println("RBC "+EE);
            if (EE != null) {
              CO = EE;            
              if (ID1!=null) CO.addChild(ID1);
              saveConfig(CoreFile, CO);
              BOOT.addChild("CoreCFG", CoreFile.getAbsolutePath());
              Base = dBase;
            } else Base = null;
          }       
        } catch (Exception u) {
          if (debug) System.out.println("Domain Base resolution error, Incomplete HostName or no default base");
        }       
      }
    }
   
    if (debug) System.out.println("WhereAmI Stage 1 "+CoreFile+" "+CO+"\n\tBASE status = "+Base+" ("+ID1+" :: "+(CO!=null?CO.getChild("Identity"):"No CO")+")");
            
    // No configuration was found anywhere. This builds a minimal standalone CoreDef with the
    // current Strict and TrustLevel values and [User] paths, and saves it to CoreFile.
    if (CO == null) {             
      CO = Node.makeDataNode("CoreDef");
      Node EN = CO.addChild("Environment", new Hashtable(9));
      Node PA = CO.addChild("Paths", new Hashtable(9));
      CO.addChild("Version", "AutoGenerated "+Version);
      EN.addChild("Strict", isStrict);
      EN.addChild("TrustLevel", (long) minTrust);  
      EN.addChild("Env_ID", "Standalone");
      if (Base!=null) EN.addChild("Base", Base);      
      PA.addChild("Group", "[User]");
      PA.addChild("User", "[User]");
      if (ID1!=null) CO.addChild(ID1);
      SysMonitor.setCoreInfo(CO);
      saveConfig(CoreFile,CO);
      BOOT.addChild("CoreCFG", CoreFile.getAbsolutePath());            
    } 
    if (debug) System.out.println(" Pinky Pinky 2 - "+CO.getChild("Identity"));
    
    // Makes sure there is an Identity. The saved host keys are reused if present; otherwise
    // checkKeys creates a key pair and token and writes CO to CoreFile.
    if (CO.getChild("Identity")==null) {
      if (ID1!=null) {
        if (debug) System.out.println("************* Reusing Core/Host Keys");
        CO.addChild(ID1);
      } else {
        if (debug) System.out.println("************* Generating new Core/Host Keys");
        checkKeys(CO, CoreFile);
        ID1 = CO.getChild("Identity");
      }      
    }    
          
    // PSeq index k maps to deployment column k+2 (Data to 3, Log to 4, Temp to 5, Inst to 6). The
    // loop below starts at k=1, so the Core folder is not re-resolved here.
    String[] PSeq = {"Core","Data","Log","Temp","Inst"};
    Node PA = CO.getChild("Paths");
    // Column 0 of each deployment row is a label and column 1 a base folder with [HD] and [WD]
    // tokens. Columns 2 to 6 are the Core, Data, Log, Temp and Inst subfolders.
    String[][] Patts = LocalSystem.getLocalSys().getDeployments();
    String[][] Pattern = new String[Patts.length][];
    BOOT.addChild("CorePath",CoreFile.getParentFile().getAbsolutePath());
    
    for (int j=0; j<Patts.length; j++) {      
      Pattern[j] = new String[Patts[j].length];
      Pattern[j][0] = Patts[j][0];
      Pattern[j][1] = StringUtils.ReplaceStr(Patts[j][1], "[HD]", UH);
      Pattern[j][1] = StringUtils.ReplaceStr(Pattern[j][1], "[WD]", WD);
      for (int i=2; i<Pattern[j].length; i++) {
        Pattern[j][i] = Patts[j][i];
      }
      if (debug) for (int i=0; i<Pattern[j].length; i++) {
        System.out.println("   Repl "+Patts[j][i]+" -> "+Pattern[j][i]);
      }
    }
    
    for (int k=1; k<PSeq.length; k++) {
      String DPath = (String) PA.getValue(PSeq[k]);
      // L starts at Pattern.length, where the folder already configured in Paths is tested, then
      // counts down through the pattern rows from last to first. The first writable candidate wins
      // and L=-1 stops the loop. With two rows the order is: configured, row 1, row 0.
      for (int L = (Pattern.length); L>-1; L--) {
        if (L<Pattern.length) {
          if (debug) System.out.println(L+"."+Pattern.length+"---- Preo  "+Pattern[L][0]+" for "+Pattern[L][1]+" on "+Pattern[L][k+2]);
          File R = new File(Pattern[L][1],Pattern[L][k+2]);         
          DPath = R.getAbsolutePath();
        } 
        // Each application gets its own folder by substituting [AppID]. A missing configured value
        // stays null and fails testPath.
        DPath = StringUtils.ReplaceStr(DPath, "[AppID]", AppID);       
        if (debug) System.out.println(k+"/"+L+" Validating "+PSeq[k]+" on "+DPath);
        if (testPath(DPath)) {
           if (L<Pattern.length) {
             newPaths = true;
             // Writes the path back with every occurrence of the AppID text turned into [AppID],
             // so the saved configuration is not tied to one application.
             PA.addChild(PSeq[k], StringUtils.ReplaceStr(DPath,AppID,"[AppID]"));
           }
           // Stores the same path under two keys. If no candidate passes, neither key is set for
           // that folder.
           BOOT.addChild(PSeq[k]+"Path",DPath);
           BOOT.addChild(PSeq[k],DPath); // test matches it's own expectation
           L = -1;
        }
      }
    }    
    if (newPaths) {
      saveConfig(CoreFile,CO);
      BOOT.addChild("CoreCFG", CoreFile.getAbsolutePath());
    }
    
    // The application's own key file lives in the Data folder. An existing file is read, otherwise
    // an empty node is used, and checkKeys creates and writes keys when the token is missing or
    // short.
    File AppK = new File((String)BOOT.getValue("DataPath"),AppID+"_keys.json");
    Node K = Node.makeDataNode(AppID+"_Keys");
    if (AppK.exists()) {
      if (debug) System.out.println("Reading "+AppK.getAbsolutePath());
      // Element 1 of the ingest result is taken as the root node of the key file.
      K = JSonIO.getInstance().ingest(QuickRead.readFile(AppK.getAbsolutePath()))[1];      
    } else if (debug) System.out.println("Creating "+AppK.getAbsolutePath());
    checkKeys(K,AppK);      
 
    Node CoreKeys = CO.getChild("Identity");
    // Three key sets are registered: Host from the core Identity, Infra with only its token and
    // public key when an Infrastructure section exists, and App from the application key file.
    CryptHandler.setKeys("Host", CoreKeys.getChild("SysToken").getValueAsString(), CoreKeys.getChild("PublicKey").getValueAsString(), CoreKeys.getChild("PrivateKey").getValueAsString(), null);
    
    Node BaseKey = CO.getChild("Infrastructure");
    if (BaseKey != null) CryptHandler.setKeys("Infra", BaseKey.getChild("InfraToken").getValueAsString(), BaseKey.getChild("InfraPubKey").getValueAsString(), null, null);
    
    Node AppKeys = K.getChild("Identity");
    CryptHandler.setKeys("App", AppKeys.getChild("SysToken").getValueAsString(), AppKeys.getChild("PublicKey").getValueAsString(), AppKeys.getChild("PrivateKey").getValueAsString(), null);
    if (debug) System.out.println("   *** &&& %%% Set Key for App : "+AppKeys.getChild("SysToken").getValueAsString());
  
    if (debug) {
      System.out.println(CoreKeys);
      System.out.println(BaseKey);
      System.out.println(AppKeys);
      String[][] CH = CryptHandler.getInfo();
      for (int i=0; i<CH.length; i++) {
        for (int j=0; j<CH[i].length; j++) System.out.print(CH[i][j]+"\t");
        System.out.println();
      }
    }   
  }
  
  /**
   * Registers a WSSResource pointing at the Base recorded during whereAmI, with a timeout of 60000
   * and the Environment's AuthPattern when set. It is skipped for selfAuth, and failures are only
   * printed.
   */
  public static void setResources() {
    if  (!selfAuth) try {
      String Server = (String) SysMonitor.getBootInfo().getValue("SelnoTraBase");            
      Node N = Node.makeDataNode("CoreResource");
      String Meth = (String) SysMonitor.getCoreInfo().getChild("Environment").getValue("AuthPattern");
      N.addChild("Class", "ca.selnotra.core.rsrc.WSSResource");
      if (Server != null) N.addChild("Host", Server);
      N.addChild("timeout", (long) 60000);
      System.out.println("Base Method = "+Meth);
      if (Meth != null) N.addChild("Authenticate", Meth);      
      Configure.load(N);
    } catch (Exception h) {h.printStackTrace();}
  }
  
  /**
   * Returns true when the path exists and is writable, or when it was missing and mkdirs created
   * it. A null path returns false, and an existing writable plain file also passes.
   */
  public static boolean testPath(String aPath) {
    if (aPath == null) return false;
    File Z = new File(aPath);
    if (!Z.exists()) return Z.mkdirs();
    return Z.canWrite();
  }
  
  /**
   * Third boot step, which needs the core info and the InstPath boot entry from whereAmI. It tries
   * CLI load= or launch= (unless strict), then the Base /AppConfig, then the cached
   * InstPath/AppID.json.
   */
  public static void whatsMyJob(String[] args) {
    if (debug) System.out.println("Validate WhatsMyJob "+isStrict);
    if (!isStrict && args != null) {            
      for (int i=0; i<args.length; i++) {
        // The first load= whose file exists ends the method. A missing file lets the later
        // arguments be tried.
        if (args[i].toLowerCase().startsWith("load=")) {         
          File LL = new File(args[i].substring(5));
          if (debug) System.out.println("Trying to Load "+LL.exists()+" "+LL.getAbsolutePath()+ " --- " +args[i].substring(5));
          if (LL.exists()) {  
            BOOT.addChild("AppFile", LL.getAbsolutePath());
            if (debug) System.out.println("CLI Loading "+LL.getAbsolutePath());
            Configure.loadFile(LL.getAbsolutePath());
            didBoot = true;
            return;
          }
        } else if (args[i].toLowerCase().startsWith("launch=")) { 
          try { 
            // Loads the class by name and calls its static main with a null String array. An
            // exception is logged and the loop goes on to the next argument.
            Class C = Class.forName(args[i].substring(7));
            if (C==null) continue;
            else {
              log("CLI Launching "+args[i].substring(7));
              Object II = null;         
              Object[] OO = new Object[]{null};
              Method M = C.getMethod("main", new Class[] {String[].class});     
              log(" Launching "+M+"");
              M.invoke(II, OO);
              didBoot = true;
              return;       
            }                             
          } catch (Exception y) {log("Could not launch "+(args[i].substring(7))+" "+y);}                  
        } 
      }      
    }
    
    Node PE = SysMonitor.getCoreInfo().getChild("Environment");
    String Auth = (String) PE.getValue("Auth");
    String AuthM = (String) PE.getValue("AuthPattern");
    // This local Base shadows the static one. The Environment's Base is only asked if whereAmI
    // accepted a Base, or for selfAuth.
    String Base = (selfAuth || Identify.Base != null) ? (String) PE.getValue("Base") : null; // a refused or dead Base is not asked again
    String Secr = (String) PE.getValue("Secrets");
    String Repo = (String) PE.getValue("Repo");
    if (debug) System.out.println(" ***** ***** ***** Base Loading "+isStrict+" "+minTrust+" "+Base+" -- "+Auth);
    if (Base != null) {    
      httpData H = httpClient.getComplete(Base+"/AppConfig");
      if (H != null && H.resultCode == 200) { 
        if (debug) System.out.println("Base Config success "+H.getString());
        Node N = JSonIO.getInstance().ingest(H.getString())[1];
        // The reply is used only when its root node is named after this AppID. A mismatch loads
        // nothing, and the return below still skips the local fallback.
        if (N.Name.equals(AppID)) {
          Configure.debug = true;
          Configure.load(N);
          didBoot = true;
          BOOT.addChild("BootFromBase", "OK");          
        
          try {
            // Caches the accepted configuration as InstPath/AppID.json, renaming the previous copy
            // to .json.bak first.
            File LL = new File((String)BOOT.getValue("InstPath"),AppID+".json");
            if (LL.exists()) {
              File LB = new File((String)BOOT.getValue("InstPath"),AppID+".json.bak");
              LL.renameTo(LB);              
              LL = new File((String)BOOT.getValue("InstPath"),AppID+".json");
            }
            FileWriter W = new FileWriter(LL);
            W.write(JSonIO.getInstance().format(N));
            W.flush(); W.close();
            if (debug) System.out.println("Saved to "+LL.getAbsolutePath());            
          } catch (Exception g) {
            g.printStackTrace();
          }  
        } else {
          if (debug) System.out.println("Wrong Configuration Name returned from Base "+N.Name+" / "+AppID);
        }
        return;
      } else if (H != null) {
        if (debug) System.out.println("Base config invalid with : "+H.getString());
      }    
    }  
  
    if (debug) System.out.println("Base config Failed ! - Trying Local "+(String)BOOT.getValue("InstPath")+"/"+AppID+".json");    
    try {      
      File LL = new File((String)BOOT.getValue("InstPath"),AppID+".json");
      if (LL.exists()) {
        // This entry holds a File object here, whereas the load= path above stores a String.
        BOOT.addChild("AppFile", LL);
        if (debug) System.out.println("Config Cache Loading "+LL.getAbsolutePath());        
        if (debug) Configure.debug = true;
        Configure.loadFile(LL.getAbsolutePath());
        didBoot = true;
        
        // also check if the Base config was different ?? 
      } else if (debug) System.out.println("No Local Configuration in "+LL.getAbsolutePath());        
    } catch (Exception y) {log("Could not load a Local Configuration");}
   
  }
  
  /**
   * Checks the jar inventory against the repository. It stops when NetCheck gives no result or a
   * composite score below minTrust, and each jar's name, version and hash are then sent to
   * repoCheck.
   */
  public static void checkParts() {
    Node C = SysMonitor.getCoreInfo();
    Node PE = null;
    if (C!=null) PE = C.getChild("Environment");
    if (PE!= null) {      
      String Repo = (String) PE.getValue("Repo");
      // A built-in repository address is used when the Environment names none.
      if (Repo==null) Repo = "https://repo.selnotra.ca";
      NetCheck TL = NetCheck.trustLevel(Repo);
      log("Repository status "+TL);
      if (TL == null) return; 
      if (TL.Composite() < minTrust) return;      
      Vector Jars = (Vector) BOOT.getValue("Jars");
      if (Jars!=null) for (int i=0; i<Jars.size(); i++) {
        Identify A = (Identify) Jars.elementAt(i);
        if (debug) System.out.println("Checking "+A+" "+A.SHA+" "+A.Vers+" "+A.PackName+" "+A.Main);
        // Appends .jar back onto PackName, so the repository sees the real file name.
        String test = QuickRead.readWeb(Repo+"/repoCheck?package="+A.PackName+".jar&version="+A.Vers+"&sha="+A.SHA, (String[][]) null);
        if (debug) System.out.println("Got test : "+test);
        // A reply containing "-1" marks a jar the repository does not recognise. Here that is only
        // traced in debug mode.
        if (test != null && test.contains("-1")) {
          if (debug) System.out.println("Invalid JAR "+A.PackName);
          // pull from repo & verify again
          // if NOK, flag that we are under protest and break
        }        
      } else System.out.println("No Jar Files to Validate");
    } else System.out.println("No Repository for Validation");    
  }
  
  /**
   * Fetches aBase/BaseConfig. A null reply is logged as a dead Base, a 200 reply is trust-checked
   * and then installed as the core info, and any other status returns null silently.
   */
  private static Node readBaseConfig(String aBase) {
    httpData R = httpClient.getComplete(aBase+"/BaseConfig");
    if (R == null) {
      log("Base is dead at "+aBase);
      return null;
    } else if (R.resultCode == 200) {
      String EnvCFG = R.getString();
      // Trust is scored on the host and port that actually answered, taken from the response.
      int trust = NetCheck.trustLevel(R.getHost(), R.getPort()).Composite();
      if (trust < minTrust) {
        log("Cannot Trust Base at "+aBase+" Score "+trust+"/"+minTrust);
        // The SelnoTraBase boot entry is dropped only when it names this server, so that entry is
        // left for a different Base.
        if (aBase.equals(SysMonitor.getBootInfo().getValue("SelnoTraBase"))) SysMonitor.getBootInfo().removeChild("SelnoTraBase");
        return null;
      }  else log("Successful access to Base at "+aBase+" ("+trust+"/"+minTrust+") ");
      if (debug) System.out.println("---- Env ----\n" + EnvCFG + "\n-----------");
      Node CF = JSonIO.getInstance().ingest(EnvCFG)[1];
      
      // When there is no core info yet, CF itself is installed, so the Infrastructure comparison
      // below compares CF with itself and reports no change.
      if (SysMonitor.getCoreInfo() == null) SysMonitor.setCoreInfo(CF);     // temp, so that we don't bomb for null pointer
      Node OldInfra = SysMonitor.getCoreInfo().getChild("Infrastructure");
      Node NewInfra = CF.getChild("Infrastructure");      
      // A changed Infrastructure token or key is only logged, and the new configuration is still
      // accepted.
      if (OldInfra!=null) {
        String OT = (String) OldInfra.getValue("InfraToken");
        String OK = (String) OldInfra.getValue("InfraPubKey");
        String NT = (String) NewInfra.getValue("InfraToken");
        String NK = (String) NewInfra.getValue("InfraPubKey");
        if (OT !=null && !OT.equals(NT)) log("Infrastructure Token has Changed !!!");
        if (OK !=null && !OK.equals(NK)) log("Infrastructure Public Key has Changed !!!");
      }
      SysMonitor.setCoreInfo(CF); 
            
      Node EE = CF.getChild("Environment");
      if (EE != null) {
        // The Base's Environment overrides Strict and TrustLevel for all later steps, including
        // the remaining base= arguments.
        if (EE.getValue("Strict") != null) isStrict = EE.getChild("Strict").getValueAsBoolean();
        if (EE.getValue("TrustLevel") != null) minTrust = (int)EE.getChild("TrustLevel").getValueAsLong(); 
      }
      if (debug) System.out.println("Attached to ENVIRONMENT "+EE.getValue("Env_ID"));
      // Saved right away, and whereAmI saves it again after attaching the host Identity.
      saveConfig(CoreFile,CF);
      BOOT.addChild("CoreCFG", CoreFile.getAbsolutePath());
      hasCoreInfo = true;
      SysMonitor.setCoreInfo(CF);
      return CF;
    } 
    return null;  // TODO :: add an unauthenticated Base config case & manage configuartion configuration file merges !
  }
  
  /**
   * The whole file is always hashed. Size, version and dates are gathered only when the manifest
   * names a Main-Class.
   */
  public void documentJar() {
    SHA = SHA256Hash.getInstance().getHash(Ref);
    Main = findManifest(Ref);
    if (Main != null) {
      size = Ref.length();
      MainInfo();
      packed = Ref.lastModified();
      if (debug) System.out.println("\t"+Ref.getName()+" :: "+size+" bytes, SHA = "+SHA);
      if (debug) System.out.println("\tPacked on "+ISODate.getISODate(packed)+" Stamped on "+ISODate.getIsoDate(dated));
      if (debug) System.out.println("\tVID = "+VID[0]+"_"+VID[1]+"_"+VID[2]+" based on "+Vers+" taken from "+Main);
    }    
  }
  
  public void MainInfo() {
    try {
      Class Z = Class.forName(Main);
      String O = (String) Z.getField("Version").get(null);
      Vers = O;
      if (debug) System.out.println("Found Version "+Vers);
      String[] parts = StringUtils.ParseIt(O, " ");
      String D = parts[parts.length-1];
      // Any exception here, including from the date step, leaves VID null and isValid false.
      dated = ISODate.makeDate(D).getTime();      
      String V = parts[parts.length-2];
      String[] vv = StringUtils.ParseIt(V, ".");
      VID = new int[] {0,0,0};
      for (int i=0; i<vv.length; i++) try {
        VID[i] = Integer.parseInt(vv[i]);
      } catch (Exception e) {} 
      isValid = true;
    } catch (Exception e) {}            
  }
  
  /**
   * Reads META-INF/MANIFEST.MF and returns the value of the first line starting with "Main-Class:
   * ", with trim removing the trailing \r of CRLF lines. It returns null when there is no
   * manifest, no such line or an error.
   */
  public String findManifest(File F) {
    try {
      ZipFile K = new ZipFile(F);
      ZipEntry Z = K.getEntry("META-INF/MANIFEST.MF");
      if (Z != null) {
        if (debug) System.out.println("  @@@ Found Manifest in "+F.getName());
        BufferedInputStream In = new BufferedInputStream(K.getInputStream(Z));
        // The buffer is sized from the entry's declared size. An unknown size (-1) makes the
        // allocation throw, which is caught and gives null.
        byte[] b = new byte[(int) Z.getSize()];
        In.read(b);
        String D = new String(b);
        String[] Lines = StringUtils.ParseIt(D, "\n");
        for (int i=0; i<Lines.length; i++) {
          if (Lines[i].startsWith("Main-Class: ")) {
            if (debug) System.out.println(" +++ Manif Main Class "+Lines[i].substring(12));
            return Lines[i].substring(12).trim();
          }
        }
      }
      K.close();
    } catch (Exception y) {y.printStackTrace();}
    return null;
  }
  
  /**
   * Finds the core configuration. It returns core info SysMonitor already holds, or a
   * SelnoTraCore.json from CPath, from a SelnoTra folder above WD, or from the default options.
   * When nothing is found it returns null after pointing CoreFile at the first usable folder,
   * which is CPath if writable, otherwise the first writable default.
   */
  public static Node resolveCorePath() {
   Node D = SysMonitor.getCoreInfo();
   if (D==null) {     
     if (debug) System.out.println("Testing CPath "+CPath);
     if ((D=testCore(CPath)) != null) {
       if (debug) System.out.println("Loaded SelnoTraCore.json from CLI "+CPath);
       return D;
     }     
     // A writable CPath without a file still becomes the save location, so the default options are
     // not searched.
     if (CPath != null && testPath(CPath)) {
       CoreFile = new File(CPath,"SelnoTraCore.json");
       return null;
     }
     
     if (WD.contains("SelnoTra")) {
       // Cuts WD after the first "SelnoTra" and adds Core, so ".../SelnoTra/apps/x" gives
       // ".../SelnoTra/Core".
       File Z = new File(WD.substring(0,WD.indexOf("SelnoTra")+"SelnoTra".length()),"Core");
       if (Z.exists()) if ((D=testCore(Z.getAbsolutePath())) != null) {
         if (debug) System.out.println("Loaded SelnoTraCore.json from Workdir Parent Folder ");
         return D;
       }
     }
     
     if (corePathOptions == null) {
       corePathOptions = LocalSystem.getLocalSys().getDefPaths();
       for (int i=0; i<corePathOptions.length; i++) {
         corePathOptions[i] = StringUtils.ReplaceStr(corePathOptions[i],"[HD]",UH);
         corePathOptions[i] = StringUtils.ReplaceStr(corePathOptions[i],"[WD]",WD);
       }       
     }       
     for (int i=0; i<corePathOptions.length; i++) {
       if ((D=testCore(corePathOptions[i])) != null) {
         if (debug) System.out.println("Loaded SelnoTraCore.json from System Options");
         return D;
       }       
     }           
     // Second pass over the same options: the first folder that exists or can be created and is
     // writable becomes the save location for a new configuration.
     for (int i=0; i<corePathOptions.length; i++) {
       try {
         File P = new File(corePathOptions[i]);
         if (!P.exists()) P.mkdirs();
         if (P.exists() && P.canWrite()) {
           CoreFile = new File(P,"SelnoTraCore.json");
           if (debug) System.out.println("No SelnoTraCore.json, fallback to "+CoreFile.getAbsolutePath());
           return null;
         }
       } catch (Exception e) {}
     }
   }   
   return D;
  }   
  
  /**
   * Loads A/SelnoTraCore.json and takes the last node of the parse as its root. It records A as
   * Paths/CorePath, installs the root as core info, and sets CoreFile and hasCoreInfo. Any
   * exception, such as a root without Paths, is swallowed and gives null.
   */
  private static Node testCore(String A) {
    if (A==null) return null; 
    File Z = new File(A,"SelnoTraCore.json");
    if (debug) System.out.println("----- Testing "+Z.getAbsolutePath()+" - "+Z.exists());
    if (Z.exists()) {              
      try {
        Node[] X = JSonIO.getInstance().ingest(QuickRead.readFile(Z.getAbsolutePath()));          
        if (debug) System.out.println("-------- LCP "+X.length);
        if (X != null) {
          Node R = X[X.length-1];
          if (debug) System.out.println("-------- ACP "+R.getChild("Paths"));
          R.getChild("Paths").addChild("CorePath",A);
          if (debug) System.out.println("-------- BCP");
          SysMonitor.setCoreInfo(R);
          if (debug) System.out.println("Found configuration in "+Z.getAbsolutePath());
          BOOT.addChild("CoreCFG", Z.getAbsolutePath());
          CoreFile = Z;
          hasCoreInfo = true;
          log("Configuration loaded from "+Z.getAbsolutePath());
          return R;          
        }     
      } catch (Exception e) {}          
    }
    if (A==null) {
      System.out.println("No Found configuration");
      System.exit(0);
    }  
    return null;
  }  
                            
  /**
   * Keeps a single backup: the old .bak is deleted and the current file renamed to .bak before the
   * new content is written. It returns false for null arguments or a write error.
   */
  public static boolean saveConfig(File Dest, Node D) {
    if (Dest == null || D == null) return false;
    try {     
      String Orig = Dest.getAbsolutePath();
      File BB = new File(Orig+".bak");
      if (BB.exists()) BB.delete();
      if (Dest.exists()) {
          Dest.renameTo(BB);    
          Dest = new File(Orig);  
      }    
      FileWriter W = new FileWriter(Dest);            
      W.write(JSonIO.getInstance().format(D));
      W.flush(); W.close();
      return true;
    } catch (Exception y) {
      log("Could not write to "+Dest);
      return false;
    } 
  }
  
  /**
   * Makes sure R holds an Identity whose SysToken is at least 18 characters after trimming.
   * Otherwise it creates a key pair, asking once more if the first attempt returns null, adds a
   * 30-character token, and writes all of R to Z without a backup.
   */
  private static void checkKeys(Node R, File Z) {    
    Node ID = R.getChild("Identity");
    if (debug) System.out.println("Identify : CheckKeys "+ID+" -- "+Z );
    if (ID==null) {
      if (debug) System.out.println(R.describe(true));
      ID = R.addChild("Identity",null);
    }
    String Systoken = (String) ID.getValue("SysToken");          
    if (Systoken==null || Systoken.trim().length()<18) {   
      log("Generating Keys and Token in "+Z.getAbsolutePath());
      String[] Pair = AsymCrypt.newKeyPair();
      if (Pair == null) Pair = AsymCrypt.newKeyPair(); 
      // When the token is too short, the new key pair replaces any keys already stored.
      ID.addChild("PrivateKey",AsymCrypt.fromPrettyBase(Pair[0]));
      ID.addChild("PublicKey",AsymCrypt.fromPrettyBase(Pair[1]));   
      Systoken = Configure.makeToken(30); 
      ID.addChild("SysToken",Systoken);
      try {
        FileWriter W = new FileWriter(Z);
        W.write(JSonIO.getInstance().format(R));
        W.flush(); W.close();
        System.out.println("Keys were generated and saved in "+Z);
      } catch (Exception u)  {
        log("Failed to Save Keys "+u);
      }
    }  
  }
  
  /**
   * Looks up a boot entry and creates its folders if needed. It returns null when the entry is
   * missing, is not a File, or cannot be created, so only File entries such as main's AppPath
   * succeed, while String entries do not.
   */
  public File grabFile(String Name) {
    try {
      File R = (File) SysMonitor.getBootInfo().getValue(Name);
      if (R.exists()) return R;
      else {
        R.mkdirs();
        if (R.exists()) return R;
        else return null;
      }
    } catch (Exception e) {return null;}
  }
    
  /**
   * Scores a folder, creating it if needed: -1 when it is null or cannot be created, otherwise 0
   * to 2, with one point for readable and one for writable. A folder that exists but is read-only
   * scores 1.
   */
  private static int checkPath(File F) {
    if (F==null) return -1;
    if (!F.exists()) F.mkdirs();
    if (!F.exists()) return -1;
    int res = 0;
    if (F.canRead()) res++;
    if (F.canWrite()) res++;
    return res;
  }
  
  private static void log(String Message) {
    Logger.log(null, "Identify", Message);
  }
  
  /**
   * Standalone boot that merges the work of whatAmI and whereAmI without contacting a Base. It
   * chooses folders by checkPath scores, runs launch or else load from the command line, records
   * the remaining options, and writes a pid file.
   */
  public static void main(String[] args) {   
    StackTraceElement[] SS = Thread.currentThread().getStackTrace();
    if (debug) for (int i=0; i<SS.length; i++) System.out.println("ID.Main."+i+" :: "+SS[i]);
    int bStat = 0;
    long bTime = System.currentTimeMillis();
    Hashtable CLI = new Hashtable(9);
    BOOT = Node.makeDataNode("BootInfo");	
    
    if (args != null) {             
      for (int i=0; i<args.length; i++) {
        if (args[i].toLowerCase().startsWith("appid=")) {
          AppID = args[i].substring(6);
          if (debug) System.out.println("AppID set from CLI "+AppID);
        } else if (args[i].toLowerCase().startsWith("corepath=")) {
          CPath = args[i].substring(9);
          if (debug) System.out.println("CorePath set from CLI "+CPath);
        } else if (args[i].toLowerCase().startsWith("stable")) {
          wantsStable = true;
        } else {
          // Other arguments are kept under their lowercased key with the raw value, so
          // "Launch=a.B" maps "launch" to "a.B". A bare word maps to itself.
          int a = args[i].indexOf("="); 
          if (a>-1) CLI.put(args[i].substring(0,a).toLowerCase(), args[i].substring(a+1));
          else CLI.put(args[i].toLowerCase(), args[i]);
        }
      }
    }
    
    if (AppID == null) {
      StackTraceElement[] SW = Thread.currentThread().getStackTrace();
      AppID = SW[SW.length-1].getClassName();
      if (AppID.contains(".")) AppID = AppID.substring(AppID.lastIndexOf(".")+1);
      if (debug) System.out.println("AppID set from MainClass "+AppID);
    }    
            
    String CP = System.getProperty("java.class.path");
    String JL = System.getProperty("java.library.path");
    WD = System.getProperty("user.dir");    
    UH = System.getProperty("user.home");
    UN = System.getProperty("user.name");    
    if (debug) System.out.println("Work For = "+UN+" with "+UH);
    if (debug) System.out.println("Work Dir = "+WD);
    if (debug) System.out.println("ClassPath = "+CP.length());
    if (debug) System.out.println("LibPath = "+JL);
    if (debug) System.out.println("Stable = "+wantsStable);
        
    String pS = File.pathSeparator;
    String fS = File.separator;
    if (debug) System.out.println("Separators : "+pS+" -- "+fS);
    while (CP.contains(pS)) {
      ClassParts.addElement(new File(CP.substring(0, CP.indexOf(pS))));
      CP = CP.substring(CP.indexOf(pS)+1);         
    }
    ClassParts.addElement(new File(CP));     
    if (debug) System.out.println("Got "+ClassParts.size()+" ClassParts");
    
        
    if (ClassParts.size()>0) { 
      for (int j=0; j<ClassParts.size(); j++) {       
        File F = (File) ClassParts.elementAt(j);
        if (debug) System.out.println("ClassPart "+j+" Checking "+F.getName());
        if (F.isFile() && F.getName().endsWith(".jar")) {
          // Unlike whatAmI, Package here comes from the last class-path jar, whether or not its
          // version could be parsed.
          Package = F.getName();
          Package = Package.substring(0,Package.lastIndexOf("."));
          Identify A = new Identify(F);
          Jars.addElement(A);
          File Libs = new File(F.getParent(),"lib");
          if (Libs.exists() && Libs.isDirectory()) {
            File[] LibFiles = Libs.listFiles();
            for (int i=0; i<LibFiles.length; i++) {
              if (LibFiles[i].getName().endsWith(".jar")) {
                if (debug) System.out.println("ListFiles Checking "+LibFiles[i].getAbsolutePath());
                A = new Identify(LibFiles[i]);
                Jars.addElement(A);
              }
            } 
          }
        }
      }  
    }
        
    if (Package==null) Package = AppID;
    if (debug) System.out.println("Package set to "+Package+" using "+ClassParts.size()+" class sources, has "+Jars.size()+" Managed Jar files");
    
    BOOT.addChild("AppID", AppID);
    BOOT.addChild("Package", Package);
    BOOT.addChild("Mode", "Standalone");
    BOOT.addChild("Stable", wantsStable);            
    BOOT.addChild("Jars", Jars);
    BOOT.addChild("ClassParts", ClassParts);
            
    SysMonitor.setBootInfo(BOOT);
    
    File AppPath = new File(WD);
    File CorePath = null;
    File InstPath = null;
    File DataPath = null;
    File LogPath = null;
    File TempPath = null;   
    
    String Repo = (String) CLI.get("repo");  
    Node CO = resolveCorePath();
    if (debug) System.out.println(hasCoreInfo+" CorePath Resolved as "+CO);
    if (hasCoreInfo) {
      // When a configuration was read, its top-level Repository replaces repo= from the command
      // line, even with null when that entry is missing.
      Repo = (String) CO.getValue("Repository");
      Node PA = CO.getChild("Paths");    
      // Each path is read in its own try, so a missing entry leaves only that File null. checkPath
      // then scores it -1 and it is replaced below.
      try {
        CorePath = new File(StringUtils.ReplaceStr(PA.getChild("CorePath").getValueAsString(),"[AppID]",AppID));
      } catch (Exception e) {}
      try {
        InstPath = new File(StringUtils.ReplaceStr(PA.getChild("Inst").getValueAsString(),"[AppID]",AppID));
      } catch (Exception e) {}
      try {
        DataPath = new File(StringUtils.ReplaceStr(PA.getChild("Data").getValueAsString(),"[AppID]",AppID));
      } catch (Exception e) {}
      try {
        LogPath = new File(StringUtils.ReplaceStr(PA.getChild("Log").getValueAsString(),"[AppID]",AppID));
      } catch (Exception e) {}
      try {
        TempPath = new File(StringUtils.ReplaceStr(PA.getChild("Temp").getValueAsString(),"[AppID]",AppID));
      } catch (Exception e) {}
      if (debug) System.out.println("PATHS A\n\tApp "+AppPath+"\n\tCor "+CorePath+"\n\tDat "+DataPath+"\n\tLog "+LogPath+"\n\tTmp "+TempPath+"\n\tIns "+InstPath);
    }
    // Unlike whereAmI, column 0 is not copied here and [AppID] is substituted in every subfolder
    // column.
    String[][] Patts = LocalSystem.getLocalSys().getDeployments();
    String[][] Pattern = new String[Patts.length][];
    for (int j=0; j<Pattern.length; j++) {
      Pattern[j] = new String[Patts[j].length];
      Pattern[j][1] = StringUtils.ReplaceStr(Patts[j][1], "[HD]", UH);
      Pattern[j][1] = StringUtils.ReplaceStr(Pattern[j][1], "[WD]", WD);
      for (int i=2; i<Pattern[j].length; i++) {        
        Pattern[j][i] = StringUtils.ReplaceStr(Patts[j][i],"[AppID]",AppID);        
      }
    }
       
    int FR = 0;    
    int Pat = 0;   
    // WD is kept when it scores at least 1. Otherwise row 0's base and Data subfolder are tried,
    // then row 1's, and the process exits if neither works. The two are joined by plain string
    // concatenation, so any separator must come from the pattern.
    if ((FR=checkPath(AppPath)) < 1) {
      AppPath = new File(Pattern[Pat][1]+Pattern[Pat][3]);
      if (!AppPath.exists()) AppPath.mkdirs();
      if (!AppPath.exists()) {
        Pat = 1;
        AppPath = new File(Pattern[Pat][1]+Pattern[Pat][3]);
        if (!AppPath.exists()) AppPath.mkdirs();
        if (!AppPath.exists() || !AppPath.canWrite()) {
          System.out.println("Could not use workpath or user home Patterns - please check user permissions");
          System.exit(1);
        }
      }
    }
    BOOT.addChild("AppPath", AppPath);
    
    // Pat, chosen above, selects the row for every fallback. Core and Inst need a score of 1
    // (readable or writable), while Data, Temp and Log must score 2.
    if ((FR=checkPath(CorePath)) < 1) CorePath = new File(Pattern[Pat][1], Pattern[Pat][2]);
    BOOT.addChild("CorePath", CorePath.getAbsolutePath());     
    if ((FR=checkPath(InstPath)) < 1) InstPath = new File(Pattern[Pat][1], Pattern[Pat][6]);
    BOOT.addChild("InstPath", InstPath.getAbsolutePath());
    
    if ((FR=checkPath(DataPath)) < 2) DataPath = new File(Pattern[Pat][1], Pattern[Pat][3]);
    BOOT.addChild("DataPath", DataPath.getAbsolutePath());
    if ((FR=checkPath(TempPath)) < 2) TempPath = new File(Pattern[Pat][1], Pattern[Pat][5]); 
    BOOT.addChild("TempPath", TempPath.getAbsolutePath());
    if ((FR=checkPath(LogPath)) < 2) LogPath = new File(Pattern[Pat][1], Pattern[Pat][4]);  
    BOOT.addChild("LogPath", LogPath.getAbsolutePath());

    System.out.println("PATHS B\n\tApp "+AppPath+"\n\tCor "+CorePath+"\n\tDat "+DataPath+"\n\tLog "+LogPath+"\n\tTmp "+TempPath+"\n\tIns "+InstPath);
    
    // Falls back to the built-in repository when neither the configuration nor repo= supplied one.
    if (Repo == null) Repo = "https://repo.selnotra.ca";
    BOOT.addChild("Repository", Repo);
    
    System.out.println("Step 6 "+CLI.get("launch")+" -- "+CLI.get("load"));
    // launch takes priority over load. Its class's main receives the full argument array, while
    // load also records the core item status as the boot status.
    String CL = (String) CLI.get("launch");    
    if (CL != null) {
      BOOT.addChild("Launch", CL);
      try {
        Class A = Class.forName(CL);
        log("Launching "+CL+" "+A);
        A.getMethod("main",new Class[] {String[].class}).invoke(null,new Object[] {args});
        didBoot = true;
      } catch (Exception y) {
        log("Could not launch "+CL+" "+y.getMessage());
      }
    } else if ((CL = (String) CLI.get("load")) != null) {
      log("Loading "+CL);
      BOOT.addChild("Load", CL);
      File Z = new File(CL);      
      if (Z.exists())  {        
        Configure.loadFile(CL);
        bStat = Item.getCoreItemStat();
        didBoot = true;
      } else {
        System.out.println("Could not load File "+CL);
        bStat = 0;
      }        
    }
    
    // These options are only recorded in the boot node. host= is parsed as a long, so a value that
    // is not a number throws out of main.
    if (args != null) {             
      for (int i=0; i<args.length; i++) {                                
        CL = args[i].toLowerCase();
        if (CL.startsWith("host=")) {
          BOOT.addChild("Host", Long.parseLong(args[i].substring(5)));
          System.out.println("Host Mode "+CL);
        } else if (CL.startsWith("base=")) {
          BOOT.addChild("Base", args[i].substring(5));
          System.out.println("Base Mode "+CL);
        } else if (CL.startsWith("repo=")) {
          BOOT.addChild("Repo", args[i].substring(5));
          System.out.println("Repo Src "+CL);
        } else if (CL.startsWith("auth=")) {
          BOOT.addChild("Auth", args[i].substring(5));
          System.out.println("Auth Src "+CL);
        } else if (CL.startsWith("secrets=")) {
          BOOT.addChild("Secrets", args[i].substring(8));
          System.out.println("Secrets Source "+CL);
        } else if (CL.startsWith("pki=")) {
          BOOT.addChild("PKI", args[i].substring(4));
          System.out.println("PKI Source "+CL);          
        }           
      }
    }  
    // Writes the process ID to DataPath/AppID.pid. Any error while writing it is ignored.
    if (DataPath != null) {
      try {
        if (!DataPath.exists()) DataPath.mkdirs();
        File Local = new File(DataPath,AppID+".pid");
        FileOutputStream O = new FileOutputStream(Local);
        O.write(((String)SysMonitor.getStaticInfo().getValue("ProcessID")).getBytes());
        O.flush();
        O.close();
        log("Saved PID in "+Local.getAbsolutePath());
      } catch (Exception e) {} 
    } 
        
    SysMonitor.getStaticInfo();
    SysMonitor.getDynamicInfo();
    // The boot status stays 0 unless a load= file was found and loaded.
    SysMonitor.setOpsStat(bStat);
    
    BOOT.addChild("BootDuration",System.currentTimeMillis()-bTime);
  }      
}
