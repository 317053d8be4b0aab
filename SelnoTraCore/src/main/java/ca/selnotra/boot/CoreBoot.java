/*
 * Boots the core runtime from command-line arguments. Arguments are parsed into a data node and
 * static flags, system information is gathered, and boot info is recorded. The Identify steps then
 * run, an optional file handler is attached to the BOOT logger, and the instance either acts as
 * its own base or resolves a master and handshakes before asking Identify for its job. The result
 * of boot is Identify.didBoot. Separately, objects passed to addShutdown have their no-argument
 * shutdown method called from a single JVM shutdown hook.
 */
package ca.selnotra.boot;

import ca.selnotra.SelnoTraCore;
import ca.selnotra.boot.handshake.PJHandshake;
import ca.selnotra.boot.web.BootConfig;
import ca.selnotra.core.Item;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.crypto.AllHTTPS;
import ca.selnotra.data.Node;
import ca.selnotra.log.Logger;
import ca.selnotra.log.PJLogger;
import ca.selnotra.log.handle.PJHandler;
import ca.selnotra.sys.CPUTest;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class CoreBoot {
	public static String Version = "SelnoTra CoreBoot 3.1.1 2023-10-13";
	public static boolean debug = false;
	public static boolean didBoot = false;
	/**
	 * Default 10, replaced by a trustlevel=N argument, which also sets Identify.minTrust to the
	 * same value.
	 */
	public static int minTrust = 10;
	public static boolean noGui = false;
	public static boolean autoQuit = false;
	public static boolean unitTest = false;
	public static boolean Strict = false;
	/**
	 * Delay in milliseconds before CPUTest.refresh runs once: perftest=5 gives 5000.
	 */
	private static long perfTest = 0;
	/**
	 * Set during boot from SysMonitor's static info, so isWindows, isMacOS and isLinux need boot
	 * to have run first or they dereference null.
	 */
	private static String OSName = null;
	/**
	 * Holds one child per argument: key=value is split at the first '=', and a bare argument
	 * becomes both key and value.
	 */
	private static Node CLI = null;
	private static String Master = null;
	private static String Auth = null;
	private static String Repo = null;
	private static String Secrets = null;
	private static String Cluster = null;
	File CoreFile = null;
	File AppFile = null;

	public static String getMaster() {
		return Master;
	}

	public static void setMaster(String master) {
		Master = master;
	}

	public static String getAuth() {
		return Auth;
	}

	/**
	 * basicCLI runs first so debug, console, trust and TLS flags are in place before
	 * identification starts; the return value mirrors Identify.didBoot.
	 */
	public static boolean boot(String [] args) {
		long bTime = System.currentTimeMillis();
		
		log("Starting " + Version);
		log("Starting With Args " + ((args==null) ? "None" : (args.length + " items")));
		basicCLI(args);
		if(perfTest > 0) { schedTest(); }
		Node D = SysMonitor.getStaticInfo();
		// B is kept so BootDuration can be added to it once boot finishes.
		Node B = Node.makeDataNode("BootInfo");
		B.addChild("SelnoTraCore",SelnoTraCore.Version);
		SysMonitor.setBootInfo(B);
		
		
		OSName = (String)D.getChild("System").getValue("OSName");
		System.out.println(SelnoTraCore.Version + " Running on " + OSName);
		

		Identify.whatAmI(args);
		Identify.whereAmI(args);
		System.out.println("-------------- New Core Boot MidPoint ----------------- " + (System.currentTimeMillis() - bTime) + " ms");
		
		// Arguments are scanned again here, after identification, so the boot file logger only
		// catches messages from this point on.
		if(args != null) {
			for (int i = 0; i < args.length; i++) {
				if(args[i].toLowerCase().startsWith("bootlog")) {
					
					String BLF = "$A_$Y$M$D$H$M.log";
					// For example bootlog=boot.log gives the pattern boot.log; a bare bootlog
					// keeps the default pattern.
					if(args[i].contains("=")) {
						BLF = args[i].substring(args[i].indexOf("=")+1);
					}
					PJLogger L = Logger.getLogger("BOOT");
					Node D1 = Node.makeDataNode("BootToFile");
					D1.addChild("filePattern",BLF);
					try {
						// The handler is loaded by name; any failure is logged and printed and
						// boot continues without it.
						L.addHandler(
								(PJHandler)Class.forName("ca.selnotra.log.handle.PJFileHandler").newInstance(),
								D1);
						log("Created Boot File Logger " + BLF);
					} catch (Exception y) {
						log("Could not create Boot File Logger " + BLF +  " " + y);
						y.printStackTrace();
					}
					
				}
				
			}
			
		}

		// run resource management
		System.out.println("-------------- New Core Boot pre-CheckParts ----------------- " + (System.currentTimeMillis() - bTime) + " ms");
		Identify.checkParts();
		
		System.out.println("-------------- New Core Boot post-checkParts ----------------- " + (System.currentTimeMillis() - bTime) + " ms " + Identify.selfAuth);
		// When Identify reports self-authorisation, this instance is its own base, so no master
		// lookup or handshake is done.
		if(Identify.selfAuth) {
			log(" ******* Loading SelnoTraBase *******");
			// do nothing master url is self
			Identify.whatsMyJob(args);
			System.out.println("-------------- New Core Boot post-WMJ SA ----------------- " + (System.currentTimeMillis() - bTime) + " ms");

		} else {
			// The master comes from Identify.Base first, else from the SelnoTraBase value already
			// in boot info; a value from Identify is written back to boot info.
			Master = Identify.Base; 
			if(Master == null) {
				// try to read from boot options 
				Master = (String) SysMonitor.getBootInfo().getValue("SelnoTraBase");
			} else {
				SysMonitor.getBootInfo().addChild("SelnoTraBase", Master);
			}
			log(" ******* Loading ----- ******* " + Master);

			// whatsMyJob runs on every path; setResources and the handshake happen only when a
			// master is known.
			if(Master != null) {
				Identify.setResources();
				new PJHandshake().open(null);
				Identify.whatsMyJob(args);
			} else {
				Identify.whatsMyJob(args);
			}
		}
		
		B.addChild("BootDuration",System.currentTimeMillis() - bTime);

		// This prints CoreBoot.didBoot before it is copied from Identify below, so it shows the
		// earlier value.
		System.out.println("-------------- New Core Boot Completion ----------------- " + didBoot + " / " + Identify.didBoot + " in " + (System.currentTimeMillis() - bTime) + " ms");
		// Later log calls without a name go to the App logger instead.
		Logger.defaultLogName = "App";
		
		didBoot = Identify.didBoot;
		
		return didBoot;
	}
	
	private static void log(String Message) {
		Logger.log(null, "CoreBoot", Message);
		
	}

	/**
	 * Substring match on the lowercased OS name, e.g. "Windows 10" gives true.
	 */
	public static boolean isWindows() {
		return (OSName.toLowerCase().contains("windows"));
	}

	public static boolean isMacOS() {
		return (OSName.toLowerCase().contains("mac"));
	}

	public static boolean isLinux() {
		return (OSName.toLowerCase().contains("linux"));
	}

	/**
	 * Matching uses the lowercased argument via startsWith, so TrustLevel=5 and trustlevel=5 both
	 * match, while CLI keys keep their original case.
	 */
	public static void basicCLI(String [] args) {
		CLI = Node.makeDataNode("CLI_Args");
		String CM;
		if(args != null) {
			for(int i=0; i < args.length; i++) {
				if(debug) {
					System.out.println("     CLI " + i + " : " + args[i]);
				}
				if(args[i].contains("=")) {
					CLI.addChild(args[i].substring(0,args[i].indexOf("=")), args[i].substring(args[i].indexOf("=")+1));
				} else {
					CLI.addChild(args[i], args[i]);
				}
				CM = args[i].toLowerCase();
				if(debug) { log("Parse Arg " + i + " :: " + args[i]); }
				
				// Exits the JVM immediately, before any later argument is read.
				if(CM.startsWith("winstop")) {
					System.exit(0);
				
				} if(CM.startsWith("debug")) {
					debug = true;
					Item.debug = debug;
					Identify.debug = debug;
				} else if(CM.startsWith("configure")) {
					if(CM.contains("=")) {
						String CP = CM.substring(CM.indexOf("=") + 1);
						if(CP.contains(":")) {
							BootConfig.Bind = CP.substring(0,CP.indexOf(":"));
							BootConfig.Port = Integer.parseInt(CP.substring(CP.indexOf(":") + 1));
						} else {
							BootConfig.Port = Integer.parseInt(CP);
						}
					}
					BootConfig.init();
					
				} else if(CM.startsWith("console")) {
					Logger.useConsole(true);
				} else if(CM.startsWith("anytls")) {
					AllHTTPS.getInstance();
				} else if(CM.startsWith("trustlevel")) {
					// Parsed from the original argument after the first '=': TrustLevel=5 sets
					// both trust fields to 5.
					minTrust = Identify.minTrust = Integer.parseInt(args[i].substring(args[i].indexOf("=") + 1));
				} else if(CM.startsWith("nogui")) {
					noGui = true;
				} else if(CM.startsWith("autoquit")) {
					autoQuit = true;
				} else if (CM.startsWith("unittest")) {
					unitTest = true;
				} else if (CM.startsWith("perftest")) {
					// The value is in seconds and is multiplied to milliseconds; a positive value
					// makes boot schedule the CPU test.
					perfTest = 1000*Long.parseLong(CM.substring(args[i].indexOf("=") + 1));
				}
				
			}
		}
	}
	
	
	/**
	 * A single task instance: a TimerTask can be scheduled only once, so a second schedTest call
	 * would throw IllegalStateException.
	 */
	static TimerTask T = new TimerTask() {
		@Override
		public void run() {
			CPUTest.refresh();
		}
	};

	static Timer TI = null;
	
	private static void schedTest() {
		// A Timer built this way runs on a non-daemon thread.
		TI = new Timer("CPUTest");
		TI.schedule(T, perfTest);
	}

/****************************************************
 * Register Shutdown Handler and call Shutdown    
 */
	
	private static Vector shutDown = null;
	/**
	 * Registers one hook that walks shutDown in registration order at JVM exit, invoking each
	 * object's public no-argument shutdown(). Exceptions are swallowed per object, so objects
	 * without such a method, or that fail, don't stop the rest.
	 */
	private static void mainShutdown() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
	      public void run() { 
	    		try {
	    			log("Shutdown Called " + shutDown.size() + " registered components");
	    			for (int i = 0; i < shutDown.size(); i++) {
						try {
							Object A =  shutDown.elementAt(i);
							// Null parameter types and arguments select and invoke the no-argument
							// overload.
							Class [] Param  = null;
							Object [] Pass = null;
							A.getClass().getMethod("shutdown",Param).invoke(A, Pass);
							
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
				}
	      }
	    });		
	}
	
	/**
	 * Null is ignored. The first call creates the list and registers the hook, so the hook is
	 * added once. Duplicates are not filtered, and an object added twice is shut down twice.
	 */
	public static void addShutdown(Object A) {
		if(A != null) {
			log("Creating Shutdown Handler for " + A);
			if(shutDown == null) {
				shutDown = new Vector(5, 4);
				mainShutdown();
			}
			shutDown.addElement(A);
		}
	}

	/*********
	 * for debugging, boots with a fixed set of test arguments
	 */
	public static void main(String[] args) {
		// The real command-line arguments are replaced with fixed test values.
		args = new String [] { "AppID=Test123", "TrustLevel=5","bootlog"};

		boot(args);
		if(!didBoot) {
			System.exit(0);
		}
	}

}
