/*
 * Provides the base for named core components and the static registry that creates, enables and
 * removes them from configuration Nodes. configure finds an item by the Node's name; otherwise it
 * instantiates the class named by the Node's Class child reflectively and runs itemInit. It then
 * calls the subclass's enable, and success records the item in coreItems and Enabled while failure
 * records its Node in Failed. getCoreItemStat condenses those tables and each item's Health into
 * one code from 2 to 5, and instances send messages to log names taken from their configuration.
 */
package ca.selnotra.core;

import ca.selnotra.boot.Configure;
import ca.selnotra.boot.Identify;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import ca.selnotra.log.Logger;
import ca.selnotra.util.ISODate;
import ca.selnotra.util.QuickRead;
import ca.selnotra.util.SortBox;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Item implements Core
{ // ##############################################################
  public static String Version = "Plan-J coreItem v0.2.0 2023-10-26";
  public static String WHAT = "The foundational core.Item";

  public static boolean debug = false;

  /**
   * Registry of items by name; an item enters only after enable succeeds and leaves through
   * remove.
   */
  static Hashtable coreItems = new Hashtable(25);

  public String Name = null;  // @config
  String ConfigVers = null;  // @config
  /**
   * Health is -1 before itemInit, 0 after it, and 1 once configure has enabled the item;
   * getCoreItemStat counts positive as healthy and negative as unhealthy.
   */
  public byte Health = -1;
  public long created = 0L;
  /**
   * Log names that logErr, logDebug and logApp write to; itemInit and setLogs may replace them.
   */
  String errLog = "Error";  // @config
  String debugLog = "Debug";  // @config
  String stdLog = "App";  // @config

  /**
   * Returns 2 when nothing is enabled, 3 when more items failed than are enabled, and 4 when any
   * failed. Otherwise each Enabled item scores +1 for positive Health and -1 for negative. A
   * negative total gives 2, a total under half the count gives 3, anything short of all gives 4,
   * and all positive gives 5. With no failures and four items of Health 1, 1, 0 and -1, the score
   * is 1, which is below 4/2, so the result is 3.
   */
  public static int getCoreItemStat()
  { // --------------------------------------------------- getCoreItemStat
    int F = Failed.size();
    int E = Enabled.size();
    if (E == 0) return 2;
    if (F > E) return 3;
    if (F > 0) return 4;
    int stat = 0;
    String[] L = SortBox.sortKeys(Enabled);
    for (int i=0;i<L.length;i++)
    { // .............................................................
      Item Z = (Item) Enabled.get(L[i]);
      if (Z.Health > 0) stat++;
      if (Z.Health < 0) stat--;
    } // .............................................................
    if (stat < 0) return 2;
    if (stat < L.length/2)  return 3;
    if (stat < L.length)  return 4;

    return 5;
  } // -------------------------------------------- getCoreItemStat

  /**
   * Failed holds the config Node of each item whose creation or enable failed, and Enabled holds
   * the live items; configure moves a name out of one when it puts it in the other.
   */
  static Hashtable Failed = new Hashtable(5);
  static Hashtable Enabled = new Hashtable(9);


  /**
   * Returns null for a null name or for a name that has never been enabled.
   */
  public static Item getInstance(String Name)
  { // ---------------------------------------------------- getInstance
    if (Name == null) return null;
    return (Item) coreItems.get(Name);
  } // ---------------------------------------------------------- getInstance


  public static String[] listCoreItems()
  { // ------------------------------------------------ listCoreItems
    return SortBox.sortKeys(coreItems);
  } // ------------------------------------------------- listCoreItems


  /**
   * Collects the distinct Type values from the coreStatus of each registered item, sorted;
   * duplicates collapse because each type is stored as a key. Any status without a Type makes it
   * log the error and return null.
   */
  public static String[] getTypes()
  { // --------------------------------------------------------------------- getTypes
    try
    { // ...........................................................................
      Hashtable temp = new Hashtable(9);

      Enumeration E = coreItems.elements();
      while (E.hasMoreElements())
      { // .........................................................................
        Item C = (Item) E.nextElement();
        Node D = C.coreStatus();
        String S = D.getChild("Type").getValueAsString();
        temp.put(S, S);
      } // .........................................................................
      return SortBox.sortKeys(temp);
    } // ...........................................................................
    catch (Exception y) { Logger.log("Error", "Item.getTypes " + y); return null; }
  } // --------------------------------------------------------------------- getTypes


  /**
   * Lists, sorted, the names of registered items whose Type equals T exactly; a null T matches
   * nothing, and as in getTypes a status without a Type makes it return null after logging.
   */
  public static String[] getItemsOfType(String T)
  { // ----------------------------------------------------------------- getItemOfType
    try
    { // ...........................................................................
      Hashtable temp = new Hashtable(9);

      Enumeration E = coreItems.elements();
      while (E.hasMoreElements())
      { // .........................................................................
        Item C = (Item) E.nextElement();
        Node D = C.coreStatus();
        String S = D.getChild("Type").getValueAsString();
        if (S.equals(T)) temp.put(C.Name, T);
      } // .........................................................................
      return SortBox.sortKeys(temp);
    } // ...........................................................................
    catch (Exception y) { Logger.log("Error", "Item.getItemsOfType " + y); return null; }
  } // ----------------------------------------------------------------- getItemOfType


  /**
   * Creates or re-enables the item named by the Node. An already registered item is reused without
   * itemInit, so only enable sees the new Node. A new item needs a Class child naming a subclass
   * with a public no-argument constructor. Any error there, or enable returning false, moves the
   * name to Failed and returns null. Because only enabled items are registered, a later configure
   * after a failed creation builds a fresh instance.
   */
  public static Item configure(Node Node)
  { // --------------------------------------------------- configure
    if (Node == null) return null;
    Item A = getInstance(Node.Name);
    if (A == null)
    { // .......................................................................
      try
      { // ....................................................................
        if (debug) Logger.log("Debug", "coreItem Configure Creating " 
          + Node.Name + " " + Node.getChild("Class").Value);
        // -------------------------------------------------------------------
        A = (Item) Class.forName((String) Node.getChild("Class").Value).newInstance();
        A.itemInit(Node);
        // -------------------------------------------------------------------
        if (debug) Logger.log("Debug", "PostInit " + Node.Name + " -> " + A);
      } // ....................................................................
      catch (Exception y)
      { // ....................................................................
        if (Enabled.containsKey(Node.Name)) Enabled.remove(Node.Name);
        Failed.put(Node.Name, Node);
        Logger.log("Error", "CoreItem", "Configure Create Error " 
          + y.getMessage() + " " + Node.Name);
        return null;
      } // ....................................................................
    } // .......................................................................

    if (debug) System.out.println("InConfigure " + Node.Name + " -> " +A);
    if (A != null && A.enable(Node))
    { // .......................................................................
      A.Health = 1;
      coreItems.put(Node.Name, A);
      Logger.log("BOOT", "Configure Enabled " + Node.Name);
      if (Failed.containsKey(Node.Name)) Failed.remove(Node.Name);
      Enabled.put(Node.Name, A);
      return A;
    } // .......................................................................
    else
    { // .......................................................................
      // A registered item whose re-enable fails stays in coreItems but leaves Enabled, so
      // getInstance still finds it.
      if (Enabled.containsKey(Node.Name)) Enabled.remove(Node.Name);
      Failed.put(Node.Name, Node);
      Logger.log("Error", "CoreItem", "Configure Failed on " + Node.Name);
      return null;
    } // .......................................................................

  } // --------------------------------------------------------- configure



  /**
   * Disables the item, ignoring the result of disable, and drops it from coreItems and Enabled;
   * Failed is left as it is. An unknown name returns false after logging, and a null name returns
   * false without logging.
   */
  public static boolean remove(String Name)
  { // ----------------------------------------------- remove
    if (Name == null) return false;
    Item A = getInstance(Name);
    if (A != null)
    { // ...................................................................
      A.disable();
      coreItems.remove(Name);
      Enabled.remove(Name);
      Logger.log("BOOT", "CoreItem", "Removed " + Name);
      return true;
    } // ...................................................................
    Logger.log("Error", "CoreItem", "Could not remove " + Name);
    return false;
  } // --------------------------------------------------- remove


  public void remove()
  { // ------------------------------------------------------------- remove
    remove(Name);
  } // ----------------------------------------------------------- remove


  /**
   * Called by configure with the item's Node each time that name is configured; returning true
   * registers the item and sets Health to 1.
   */
  public abstract boolean enable(Node N);


  /**
   * Called by remove and pjTest to shut the item down; neither checks its result.
   */
  public abstract boolean disable();



  /**
   * Runs once, right after reflective creation and before enable. It sets Name and created, takes
   * any ErrorLog, AppLog, DebugLog and ConfigVersion children, and sets Health to 0. With a Driver
   * child, it asks the repository service which jar provides that driver and checks whether the
   * package name of a loaded jar prefixes the answer. A missing driver is only logged in debug
   * mode, and neither that outcome nor an error here stops creation.
   */
  private void itemInit(Node N)
  { // ----------------------------------------------------- itemInit
    Name = N.Name;
    created = System.currentTimeMillis();
    if (debug) System.out.println("coreItem Init " + Name);

    Node Z = null;
    if ((Z = N.getChild("ErrorLog")) != null) errLog = "" + Z.Value;
    if ((Z = N.getChild("AppLog")) != null) stdLog = "" + Z.Value;
    if ((Z = N.getChild("DebugLog")) != null) debugLog = "" + Z.Value;
    if ((Z=N.getChild("ConfigVersion")) != null) ConfigVers = "" + Z.Value;

    Health = 0;
    // check whether a loaded library provides the named driver
    if ((Z=N.getChild("Driver")) != null)
    { // .......................................................................
      try
      { // .....................................................................
        String fetchD = null;
        boolean hasDriver = false;
        Node PE = SysMonitor.getCoreInfo().getChild("Environment");
        // The Environment's Repo value, when present, replaces this default base.
        String Repo = "https://repo.example";

        if (PE != null)
        { // ....................................................................
          if (PE.getValue("Repo") != null) Repo = (String) PE.getValue("Repo");

          String data = QuickRead.readWeb(Repo + "/repoDriver?" + Z.Value, null);
          // Any reply that does not end in .jar is ignored, leaving hasDriver false.
          if (data != null && data.endsWith(".jar"))
          { // .................................................................
            fetchD = data.trim();
            Vector Jars = (Vector) SysMonitor.getBootInfo().getValue("Jars");
            
            for (int i=0;i<Jars.size();i++)
            { // ..............................................................
              Identify J = (Identify) Jars.elementAt(i);
              if (fetchD.startsWith(J.PackName))
              { // ............................................................
                hasDriver = true;
                // Setting i to the size ends the loop after the first match.
                i = Jars.size();
              } // ............................................................
            } // ..............................................................
          } // .................................................................
        } // ....................................................................
        if (!hasDriver && debug) Logger.log("BOOT", 
          "Please ensure you have a Library loaded for " + Z.Value + " -> " + fetchD);
      } // .....................................................................
      catch (Exception y) 
      { if (debug) y.printStackTrace(); }
    } // .......................................................................
  } // ------------------------------------------------------ itemInit




  /**
   * Subclasses set this to report their own Type, which getTypes and getItemsOfType group by.
   */
  public String itemType = "coreItem";
  /**
   * Builds a fresh status Node named Name_Status, e.g. Web_Status for an item named Web. It holds
   * Health as a Long, Type from itemType, the class name, and the current and creation times;
   * ConfigVersion appears only when configured.
   */
  public Node coreStatus()
  { // ----------------------------------------------------------- coreStatus
    Node D = Node.makeDataNode(Name+"_Status");
    // --------------------------------
    if (ConfigVers != null) D.addChild("ConfigVersion", ConfigVers);
    D.addChild("Health", Long.valueOf(Health));
    D.addChild("Type", itemType);
    D.addChild("Class", this.getClass().getName());
    D.addChild("Time", ISODate.getISODate());
    D.addChild("Created", ISODate.getISODate(created));
    return D;
  } // ----------------------------------------------------------- coreStatus



  /**
   * Describes the accepted config children under the canonical class name. Each entry is an array
   * holding the value type, whether it is optional and a description, plus the category Logs for
   * the log names.
   */
  public Node coreParams()
  { // ---------------------------------------------------------- coreParams
    Node D = Node.makeDataNode(this.getClass().getCanonicalName());
    D.addChild("Type", itemType);
    D.addChild("ConfigVersion", new String[] 
      {"String", "Optional", "Configuration Version"});
    D.addChild("AppLog", new String[] 
      {"String", "Optional", "Standard Activity Log", "Logs"});
    D.addChild("ErrorLog", new String[] 
      {"String", "Optional", "Error Management Log", "Logs"});
    D.addChild("DebugLog", new String[] 
      {"String", "Optional", "Debug Information Log", "Logs"});
    return D;
  } // ---------------------------------------------------------- coreParams
 

  /**
   * Replaces all three log names at once, overriding what itemInit read.
   */
  public void setLogs(String Std, String Err, String Debug)
  { // ------------------------------------------------------- setLogs
    stdLog = Std;
    errLog = Err;
    debugLog = Debug;
  } // ------------------------------------------------------- setLogs


  /**
   * Each log helper prefixes the message with the item's Name and routes it to the matching log
   * name.
   */
  public void logApp(String Msg)
  { // --------------------------------------------------- logApp
    Logger.log(stdLog, Name + " " + Msg);
  } // --------------------------------------------------- logApp

  public void logErr(String Msg)
  { // --------------------------------------------------- logErr
    Logger.log(errLog, Name + " " + Msg);
  } // --------------------------------------------------- logErr

  public void logDebug(String Msg)
  { // --------------------------------------------------- logDebug
    Logger.log(debugLog, Name + " " + Msg);
  } // --------------------------------------------------- logDebug



  /**
   * Loads a one-item JSON configuration named TestItem whose Class is the class of stack frame 1.
   * Returns 1 if TestItem was registered, after calling its disable, or failing that if a BOOT
   * item exists; otherwise returns 0.
   */
  public static int pjTest()
  { // -------------------------------------------------- pjTest
    // ........................................................
    StackTraceElement[] S = Thread.currentThread().getStackTrace();

    String T = "{ \"TestItem\": { \"Class\": \"" +S[1].getClassName() + "\" } }";
    if (debug) System.out.println("core.Item.pjTest() " + T);

    Configure.loadJSon(T);
    Item Z = Item.getInstance("TestItem");
    if (Z != null)
    { // ......................................................
      if (debug) System.out.println(Z.coreStatus().describe(true));
      Z.disable();
      return 1;
    } // ......................................................
    Z = Item.getInstance("BOOT");
    if (Z != null)
    { // ......................................................
      if (debug) System.out.println(Z.coreStatus().describe(true));
      return 1;
    } // ......................................................
    return 0;
  } // -------------------------------------------------- pjTest



  /**
   * Prints the result of pjTest, 1 or 0.
   */
  public static void main(String[] args)
  { // ---------------------------------------------------------- Main
    System.out.println(pjTest());
  } // ---------------------------------------------------------- Main

}
