package ca.selnotra.core.monit;

import ca.selnotra.com.Provider;
import ca.selnotra.com.provide.comProcess;
import ca.selnotra.core.Item;
import ca.selnotra.data.Node;
import ca.selnotra.ip.util.netInfo;
import ca.selnotra.log.Logger;
import ca.selnotra.log.PJLogger;
import ca.selnotra.sys.CPUTest;
import ca.selnotra.sys.LocalSystem;
import ca.selnotra.sys.StorageInfo;
import ca.selnotra.sys.USBInfo;
import ca.selnotra.util.ISODate;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Holds the latest (or no latest) data on parameters of the system the
 * application runs on in terms of Item/Resources info. <br>
 * The data in this monitor on parameter is: - Boot Params - Core Node Data -
 * System Info <br>
 * The information is stored in a Static Node as a set of children each of which
 * essentially correspond to a '.' delimited path to the data.
 */
public class SysMonitor {
	public static String Version = "SelnoTraSysMonitor 0.5.8 2023-10-24";
    public static boolean debug = false;

	static Node StaticInfo = null;
	static Node DynInfo = null;

	static Node BootInfo = null;
	static Node CoreInfo = null;

	static Node EnvInfo = null;

	static int cores = 0; // internal number of processors on the system (as determined)

	static int opsStat = 0; // 0 uninitialized
	/**
	 * Indexed by opsStat, so opsStat must stay within 0 to 5.
	 */
	static String[] opsText = { "Not Initialized", "Maintenance Mode", "Major Issue", "Degraded Status", "Mild Issue", "OK" };

	/** Obtain the integer interpretation for the item state where 0 = Not Initialized, 1 = In Maintenance Mode, 
	 *    5 = Full OK Running State */
	public static int getOpsStat() {
		return opsStat;
	}
	/** To provide text status code as set for SysInfo */
	public static String getOpsStatus() {
		return opsText[opsStat];
	}
	/** To allow the stat to reflect maintenance mode */
	public static void maintenanceMode() { opsStat = 1; }
	/** To allow the stat to reflect default/OK running mode (Not reflective of item state) */
	public static void runningOKMode() { opsStat = 5; }
	/** To allow the stat to reflect mild issue mode (Not reflective of item state) */
	public static void mildIssueMode() { opsStat = 4; }
	/** To allow the stat to reflect degraded mode (Not reflective of item state) */
	public static void degradedMode() { opsStat = 3; }
	/** To allow the stat to reflect major issue mode (Not reflective of item state) */
	public static void majorIssueMode() { opsStat = 2; }
	/** Could be useful if the stat needs to be set manually, range is 1 to 5, other inputs have no effect */
	public static void setOpsStat(int stat) {
		// Values outside 1 to 5 are ignored, so 0 cannot be restored here.
		if ( stat > 0 && stat < 6 ) opsStat = stat;
	}
	/** Get core item status through statics maintained in Item */
	private static String freshOpsStat() {
		// Stores the Item value before indexing. A value outside 0 to 5 throws, and getDynamicInfo
		// records it as DynError.
		return (opsText[opsStat = Item.getCoreItemStat()]);
	}

	/**
	 * set the boot information node.
	 */
	public static void setBootInfo(Node N) {
		BootInfo = N;
	}

	/**
	 * Get available boot information (setBootInfo must be use to register any
	 * relevant information). The node is built and maintained by the using
	 * application
	 */
	public static Node getBootInfo() {
		return BootInfo;
	}

	/**
	 * set a snapshot of the active core Item data. This can be set by the user.
	 */
	public static void setCoreInfo(Node N) {
		CoreInfo = N;
	}

	/** Core use may get and use this value (subject to addition by setter). */
	public static Node getCoreInfo() {
		return CoreInfo;
	}

	/**
	 * disks information supplied by StorageInfo.
	 */
	public static Node getDiskInfo() {
		return StorageInfo.getStorage();
	}

	/**
	 * network information supplied by netInfo.
	 */
	public static Node getNetwInfo() {
		return netInfo.getNetworks();
	}

	/**
	 * latest CPU results supplied by CPUTest.
	 */
	public static Node getCPUInfo() {
		return CPUTest.getLatest();
	}

	/** get a snapshot of available USB ports and devices */
	public static Node getUSBInfo() {
		return USBInfo.getUSBInfo();
	}

	/**
	 * static system parameters, collected once: Process > User, RunDir, StartTS,
	 * Started, ServiceAccount | HomeDir, OSArch, JavaVers, JVMMaxMem, BootOpsStat,
	 * isAdmin, ProcessID, ServiceName; System > OSName, OSVers, CPUCount,
	 * SysMemory, Hardware (name), UUID (Machine ID), CPU, SystemBootTime, HostName.
	 */
	public static Node getStaticInfo() {
		// Built once. An exception before StaticInfo is assigned leaves it null and the build is
		// retried on the next call. A later failure keeps the partial node.
		if (StaticInfo == null)
			try {

				// KEY IDEA IS TO READ ONCE, DO NOT WANT TO DO THIS REPEATEDLY

				cores = Runtime.getRuntime().availableProcessors();
				// Done only on the first build, so single-processor tuning is applied once.
				if ( cores < 2 ) {
					comProcess.debug2 = true;
					Provider.defThPr = Thread.NORM_PRIORITY; // default worker thread priority
				}

				LocalSystem.getLocalSys();
				StaticInfo = Node.makeDataNode("StaticInfo");
				Node Proc = StaticInfo.addChild("Process", new Hashtable(15) );
				
				String Home;
				Proc.addChild("User", System.getProperty("user.name"));
				Proc.addChild("RunDir", System.getProperty("user.dir"));
				Proc.addChild("StartTS", System.currentTimeMillis());
				Proc.addChild("Started", ISODate.getISODate());
				Home = System.getProperty("user.home");
				if (Home == null)
					Proc.addChild("ServiceAccount", true);
				else
					Proc.addChild("HomeDir", Home);
				Proc.addChild("OSArch", System.getProperty("os.arch"));
				Proc.addChild("JavaVers", System.getProperty("java.version"));
				Proc.addChild("JVMMaxMem", Runtime.getRuntime().maxMemory());
				// Records opsStat as it was at the first call, not as it is now.
				Proc.addChild("BootOpsStat", getOpsStatus());

				// add isAdmin check
				if (System.getProperty("os.name").toLowerCase().contains("window")) {
					// On Windows, admin is inferred from write access to the system config file.
					// Elsewhere only the user name "root" counts.
					File F = new File(System.getenv("SystemRoot") + "\\system32\\config\\system");
					Proc.addChild("isAdmin", F.canWrite());
				} else
					Proc.addChild("isAdmin",System.getProperty("user.name").equals("root"));
								
				// add the actual process ID
				String PX = ManagementFactory.getRuntimeMXBean().getName();
				if (debug) System.out.println("Process ID1 " + PX);
				// The runtime name usually has the form pid@host, e.g. "4120@host" gives "4120".
				// With no "@", ProcessID is left out.
				if (PX != null && PX.contains("@"))
					Proc.addChild("ProcessID", PX.substring(0, PX.indexOf("@")));

				// PROVIDE SOME OF THE LocalSystem content
				PX = LocalSystem.getLocalSys().myServiceName();
				if (PX != null)
					Proc.addChild("ServiceName", PX);

				// SYSTEM
				Node Syst = StaticInfo.addChild("System", new Hashtable(15));
				Syst.addChild("OSName", System.getProperty("os.name"));
				Syst.addChild("OSVers", System.getProperty("os.version"));
				Syst.addChild("CPUCount", 1L*cores);
				Syst.addChild("SysMemory", LocalSystem.getLocalSys().getMemStats()[0]);
				Syst.addChild("Hardware", LocalSystem.getLocalSys().getHardwareName());
				Syst.addChild("UUID", LocalSystem.getLocalSys().getMachineID());
				Syst.addChild("CPU", LocalSystem.getLocalSys().cpuInfo());
				Syst.addChild("SystemBootTime", LocalSystem.getLocalSys().systemBootTime());

				// Falls back from canonical name to host name to address, and finally to
				// "localhost".
				try { Syst.addChild("HostName", InetAddress.getLocalHost().getCanonicalHostName()); }
				catch ( Exception y ) { 
					try { Syst.addChild("HostName", InetAddress.getLocalHost().getHostName()); } 
					catch ( Exception uu ) { 
						/* fall back to the host address when the name lookup fails */
						try { Syst.addChild("HostName", InetAddress.getLocalHost().getHostAddress()); } 
						catch ( Exception uv ) { Syst.addChild("HostName", "localhost"); } 
					} 
				}

			} catch (Exception z) { z.printStackTrace(); }
		return StaticInfo;
	}

	/**
	 * get latest calculated dynamic values, e.g. memory, CPU load, ops status
	 * and per-thread CPU time.
	 */
	public static Node getDynamicInfo() {
		// If an exception cuts the sequence short, the later slots stay 0 and Timing shows
		// negative gaps, e.g. tt[3]-tt[2] = -tt[2].
		long[] tt = new long[7]; // 7 timestamps give 6 intervals
		// Rebuilt on every call, unlike the cached static and env nodes.
		DynInfo = Node.makeDataNode("DynamicInfo");
		
		if ( debug ) System.out.println("GDI 1");
		try {
			tt[0] = System.currentTimeMillis();
			DynInfo.addChild("JVMFreeMem", Runtime.getRuntime().freeMemory());
			
			DynInfo.addChild("JVMTotMem", Runtime.getRuntime().totalMemory());
			tt[1] = System.currentTimeMillis();
			
			DynInfo.addChild("UsedSysMem", LocalSystem.getLocalSys().getMemStats()[1]);
			tt[2] = System.currentTimeMillis();
			// cores is set only by getStaticInfo, so SysCPULoad is missing until that has run.
			if ( cores > 0 ) DynInfo.addChild("SysCPULoad",LocalSystem.getLocalSys().cpuLoad());
			tt[3] = System.currentTimeMillis();
			
			DynInfo.addChild("OpsStat",freshOpsStat());
			if ( debug ) System.out.println("GDI 2");

			tt[4] = System.currentTimeMillis();

			// use the parent of the current thread group, if any, to list threads
			ThreadGroup Z = Thread.currentThread().getThreadGroup();
			// Moves up one level only, to include sibling groups of the current thread.
			if ( Z.getParent() != null ) Z = Z.getParent();

	        // enumerate may fill fewer slots if threads end meanwhile. Empty slots throw in the
	        // loop below and are skipped.
	        Thread[] K = new Thread[Z.activeCount()];
	        Z.enumerate(K);
			tt[5] = System.currentTimeMillis();

			if ( debug ) System.out.println("GDI 3 " + Z.activeCount());
			// Count is read again, so it can differ from the array length.
			DynInfo.addChild("JVMThreads",1L*Z.activeCount());

	      	Node THR = DynInfo.addChild("Threads",null);

	      	// CPU time per thread in ms
	      	ThreadMXBean TB = ManagementFactory.getThreadMXBean();
	        if ( K != null ) for ( int i=0; i < K.length; i++ ) {
		        try {
		        	// Converts ns to ms, e.g. 2500000000 becomes 2500. A result of -1 (timing
		        	// unsupported or thread dead) becomes 0.
		        	THR.addChild(K[i].getName(),TB.getThreadCpuTime(K[i].getId())/1000000);
		        } catch (Exception w) 
		        	{
		        		if ( debug ) w.printStackTrace();
		        	}
		    }

      		tt[6] = System.currentTimeMillis();
       	}
    	catch ( Exception y ) { 
    		DynInfo.addChild("DynError",y.getMessage()); 
    	}
		if (debug) System.out.println("GDI 4");

		DynInfo.addChild("Timing", (tt[1]-tt[0]) + ", " + (tt[2]-tt[1]) + ", " + (tt[3]-tt[2]) + ", " + (tt[4]-tt[3]) + ", " + (tt[5]-tt[4]) + ", " + (tt[6]-tt[5]));

		return DynInfo;
	}

	/**
	 * collect the current core items and build a temp node from each item's coreStatus()
	 */
	public static Node getCoreItemInfo() {
	    Node res = Node.makeDataNode("CoreItems");
		Item C;
		String[] Logs = Item.listCoreItems();
		for( int i=0; i<Logs.length; i++ ) {
			C = Item.getInstance(Logs[i]);
			res.addChild(C.coreStatus());
		}
		return res;
	}

	/** Simple access to the buffers of existing logs */
	public static Node getLogInfo() {
		Node res = Node.makeDataNode("Logs"); // this is returned
			String[] Logs = Logger.logNames();
			for( int i=0; i<Logs.length; i++ ) {
				// create a buffer node named with the logName
	            Node L = Node.makeDataNode(Logs[i],new Vector(15,10));
				res.addChild(L);

	            PJLogger MLog = Logger.getLogger(Logs[i]);
	            
	            // get the buffer and add entries
	    		String[] Buf = MLog.getBuffer();
	            for ( int j=0; j<Buf.length; j++ )
	            	L.addItem(Buf[j]);
			}
		
		return res;
	}

	/**
	 * all the System properties and System environment values, collected once.
	 */
	public static Node getEnvInfo() {
		// Cached after the first call, so later property or environment changes are not shown.
		if (EnvInfo != null)
			return EnvInfo;

		EnvInfo = Node.makeDataNode("EnvInfo");
		Node PR = EnvInfo.addChild("Properties",new Hashtable(15));
		Properties P = System.getProperties();
		Enumeration E = P.propertyNames();

		String O;
		for (; E.hasMoreElements();) {
			O = (String) E.nextElement();
			PR.addChild(O, System.getProperty(O));
		}

		Node EN = EnvInfo.addChild("Environment",new Hashtable(15));
		Map M = System.getenv();
		Set S = M.keySet();
		Object[] OO = S.toArray();
		for (int i = 0; i < OO.length; i++) {
			EN.addChild("" + OO[i], M.get(OO[i]));
		}

		return EnvInfo;
	}

	/** A quick self-test of the local system info collection */
	public static int pjTest() {
		// Values are read by '.' path. Returns 0 at the first missing value and 1 only if all
		// three are present.
		if ( getStaticInfo().getValue("Process.ProcessID")==null ) return 0;
		if ( getDynamicInfo().getValue("JVMThreads")==null ) return 0;
		if ( getEnvInfo().getValue("Properties.user_home")==null ) return 0;
		return 1;
	}

	/** example */
	public static void main(String[] args) {
		System.out.println(pjTest());
	}
}
