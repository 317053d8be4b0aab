package ca.selnotra.sys;

import ca.selnotra.com.provide.comProcess;
import ca.selnotra.core.Item;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import ca.selnotra.ip.util.netInfo;
import ca.selnotra.log.Logger;
import ca.selnotra.util.SortBox;

import java.awt.GraphicsEnvironment;
import java.util.Hashtable;
import java.util.Vector;

/**
*
 *
 * A set of static methods and properties providing manipulation of the local
 * operating system.  Permissions will apply, most methods would probably
 * not work unless SelnoTra is running with elevated permissions; often root.
 * These should be used for administration only and avoided in standard
 * workflows.<BR>
 * <BR>
 * <B>Note that the getLocalSys() method returns an instance of an object
 * based on actual system type; <I>Linux</I>, <I>MacOS</I> or <I>Windows</I>.
 * Basic Unix functionality is on the LocalSystem class itself.  For Linux
 * specific practices, command line options and Deployments, please refer to the
 * LinuxSys class.  For MacOS specific practices, command line options and
 * Deployments, please refer to the MacSys class.  Windows has their own quirks.
 * There is a separate WindowsSys class.</B><BR>
 *
 */
public abstract class LocalSystem {

	public static String Version="SelnoTra LocalSys 0.2.7 2023-10-22";

	public static boolean debug=false;

	/**
	 * These tables are static, so all LocalSystem instances share them. They are filled by loadUG
	 * and loadServices the first time a lookup finds them empty.
	 */
	static comProcess CP=new comProcess();
	static Hashtable Users=new Hashtable(55);
	static Hashtable Groups=new Hashtable(55);
	static Hashtable Services=new Hashtable(55);

	static LocalSystem LS=null;

	static String hwName=null;
	static String uuid=null;
	static String CPU=null;

/**
 *
 * Path to Installations
 * These are directories under which Installations can be found.  Not necessarily
 * deployments where SelnoTra is the host, rather locations that programs are
 * found.
 *
 */

	public abstract String[] getDefPaths();

/**
 *
 * Default/Suggested Installations.
 * Array
 * * Application Name
 * * Path-like for Name not First,Last
 * * UID of preferred Account
 * * GID of preferred Group
 * * Cmd (Command to Invoke)
 *
 */

	public abstract String[][] getDeployments();

/**
 *
 * Validate User.<BR>
 * This can be likely enough validated by attempting to modify /etc/passwd<BR>
 *
 */

	public abstract boolean canManageUsers();

/**
 *
 * Validate Folders.<BR>
 *
 */

	public abstract boolean canManageFolders();

/**
 *
 * Validate Services.<BR>
 *
 */

	public abstract boolean canManageServices();

/**
 *
 * Validate Low Port control.<BR>
 * Whether ports below 1024 can be used.<BR>
 *
 */

	public abstract boolean canManageLowerPorts();

/**
 *
 * Validate tcp dumps.<BR>
 *
 */

	public abstract boolean canRunTCPDump();

/**
 *
 * Get an array of queued messages.  These will be rather cryptic and near
 * useless; but at least maybe a clue as to what is up.
 *
 */

	public String[] getMessages(){
		// Reading the messages drains the queue; a second call returns an empty array until
		// addMessage is called again.
		String[] A=new String[V.size()];
		for(int i=0;i<V.size();i++)
			A[i]=(String)V.elementAt(i);
		V.clear();
		return A;
	}

	/**
	 * This queue belongs to the instance. Since getLocalSys always hands out the same object,
	 * callers share one queue in practice.
	 */
	Vector V=new Vector(5,4);

	public void addMessage(String Msg){
		V.add(Msg);
	}

/**
 *
 * Get the system implementation that matches the OS running SelnoTra.
 *
 */

	public static LocalSystem getLocalSys(){
		// The first call picks the subclass from os.name, compared in lower case, and every later
		// call returns that same instance. For example "Mac OS X" gives MacSys, and any name
		// without "windows" or "mac" gives LinuxSys.
		if(LS == null){
			String P = System.getProperty("os.name").toLowerCase();
			if(P.contains("windows"))
				LS = new WindowsSys();
			else if(P.contains("mac"))
				LS = new MacSys();
			else
				LS = new LinuxSys();
		}
		return LS;
	}

/**
 *
 * Open a Default Browser on local host for an Item's URI.  It will try top
 * guess if this is remote or local.
 *
 */

	public static void OpenBrowser(String ItemName,String URI){
		Item I=Item.getInstance(ItemName);
		if(I == null){
			Logger.log("Error","OpenBrowser",ItemName+" Not Found in registry");
			return;
		}
		Node N=I.coreStatus();
		System.out.println(N.describe(true));
		boolean useLocal=false;
		boolean TLS=false;
		// TLS counts as on unless the value is exactly "No"; a missing TLS child means plain http.
		if(N.getChild("TLS")!=null)
			TLS=!(N.getChild("TLS").getValueAsString().equals("No"));
		int port=(TLS?443:80);
		if(N.getChild("Listening")!=null){
			String T=(String)N.getValue("Listening");
			// A loopback listener is opened as localhost. Any other address uses the first local
			// interface name from netInfo.
			if(T.startsWith("127."))
				useLocal=true;
			T=T.substring(T.indexOf(":")+1);
			port=Integer.parseInt(T);
		}
		String R=(TLS?"https://":"http://");
		if(useLocal)
			R+="localhost";
		else
			R+=netInfo.getNetInfo()[0].Name;
		if((port!=80)&&(port!=443))
			R+=":"+port;
		// A leading slash is added when absent, so "status" becomes "/status".
		if(URI!=null)
			R+=(URI.startsWith("/")?URI:"/"+URI);
		System.out.println("R="+R);
		// Without a display the URL is only printed for the user to open.
		if(GraphicsEnvironment.isHeadless())
			System.out.println("Please Open "+R);
		else{
			try{
				// The URL is appended to getOpen() with nothing in between, so each
				// implementation's command string must end with its own separator.
				Runtime.getRuntime().exec(getLocalSys().getOpen()+R);
			}catch(Exception U){
				Logger.log("App","OpenBrowser","Please Manually Open "+R);
				System.out.println("Please Manually Open "+R);
			}
		}
	}

/**
 *
 * Get the command used to open a web browser.  The URL is appended to it
 * before it is passed to Runtime.exec();
 *
 */

	public abstract String getOpen();

/**
 *
 * Refresh Processes Table
 *
 */

	public abstract boolean loadProcesses();

/**
 *
 * Get the Current Process
 *
 */

	public SysProcess getCurrentProcess(){
		return SysProcess.getCurrentProcess();
	}

/**
 *
 * Get all the PIDs.  Be sure to call loadProcesses at least ONCE!!
 *
 */

	public long[] getPIDs(){
		return SysProcess.getPIDs();
	}

/**
 *
 * Get by PID.  There is no checking that the data is current.
 *
 */

	public SysProcess getByPid(long pid){
		return SysProcess.getByPID(pid);
	}

/**
 *
 * Get all the Processes as a Node.
 *
 */

	public Node getProcesses(){
		Node Procs=Node.makeDataNode("Processes");
		loadProcesses();
		long[] A=SysProcess.getPIDs();
		long maxPID=0;
		if(A!=null){
			// The underscore keys sit beside the numeric PID children. _Count is 0 and _MaxPID
			// stays 0 when no PID list is available.
			Procs.addChild("_Count",(long)A.length);
			for(int i=0;i<A.length;i++){
				if(A[i]>maxPID)
					maxPID=A[i];
				SysProcess B=SysProcess.getByPID(A[i]);
				Node N=Procs.addChild(""+A[i],new Hashtable(5));
				N.addChild("Command",B.ShortCommand);
				N.addChild("UID",(long)B.uid);
				N.addChild("Memory",B.curMem);
				N.addChild("CPUTime",B.curTime);
				N.addChild("FullCommand",B.Command);
				N.addChild("PPID",B.ppid);
				N.addChild("Alive",B.isAlive());
			}
		}else
			Procs.addChild("_Count",(long)0);
		Procs.addChild("_MaxPID",maxPID);
		return Procs;
	}

/**
 *
 * Get the Top <B>span</B> Processes.
 *
 */

	public Node top10Processes(){
		int span=8;
		Node Procs=Node.makeDataNode("Processes");
		loadProcesses();
		long[] A=SysProcess.getPIDs();
		long maxPID=0;
		// A null PID list is counted as zero processes and leaves PIDs empty.
		int count=(A==null?0:A.length);
		if(debug)
			Logger.log("Debug","LocalSystem","Analyze "+count+" Processes");
		Procs.addChild("_Count",(long)count);
		Node M=Procs.addChild("PIDs",new Vector(15,4));
		if(A!=null){
			long[] prc=new long[A.length];
			long[] prm=new long[A.length];
			for(int i=0;i<A.length;i++){
				if(A[i]>maxPID)
					maxPID=A[i];
				SysProcess B=SysProcess.getByPID(A[i]);
				if(B.isAlive()){
					// Dead processes score zero so they sink to the bottom of both sorts; any that
					// still reach the top span are dropped by the isAlive check below.
					prc[i]=B.curTime;
					prm[i]=B.curMem;
				}else{
					prc[i]=0;
					prm[i]=0;
				}
			}
			if(debug)
				try{
					SysProcess B=SysProcess.getByPID(maxPID);
					Logger.log("Debug","LocalSystem","maxPID is "+maxPID+" "+B.isAlive()+" "+B.Command);
				}catch(Exception e){
				}
			// The code reads these index arrays from the end and uses each entry as a position in
			// A and prm or prc, so the last entries are taken as the processes with the largest
			// memory or CPU time.
			int[] pms=SortBox.ToolSort(prm);
			int[] pcs=SortBox.ToolSort(prc);
			int max=span;
			if(pms.length<max)
				max=pms.length;
			// Up to span entries by memory, then up to span more by CPU time. With span 8 and no
			// overlap, PIDs holds 16 nodes; with full overlap it holds 8.
			for(int i=0;i<max;i++){
				int idx=pms[pms.length-1-i];
				SysProcess B=SysProcess.getByPID(A[idx]);
				if(B.isAlive()){
					Node N=Node.makeDataNode(""+B.pid,new Hashtable(5));
					N.addChild("Command",B.ShortCommand);
					N.addChild("UID",B.uid);
					N.addChild("Memory",B.curMem);
					N.addChild("CPUTime",B.curTime);
					M.addItem(N);
				}
			}
			max=span;
			if(pcs.length<max)
				max=pcs.length;
			for(int i=0;i<max;i++){
				int idx=pcs[pcs.length-1-i];
				SysProcess B=SysProcess.getByPID(A[idx]);
				if(B.isAlive()){
					String Tag=""+B.pid;
					boolean needsIn=true;
					// A process already listed for memory is not added again for CPU time. Setting
					// k to the item count ends the search early.
					for(int k=0;k<M.getItemCount();k++){
						Node H=(Node)M.getItem(k);
						if(H.Name.equals(Tag)){
							needsIn=false;
							k=M.getItemCount();
						}
					}
					if(needsIn){
						Node N=Node.makeDataNode(Tag,new Hashtable(5));
						N.addChild("Command",B.ShortCommand);
						N.addChild("UID",B.uid);
						N.addChild("Memory",B.curMem);
						N.addChild("CPUTime",B.curTime);
						M.addItem(N);
					}
				}
			}
		}
		Procs.addChild("_MaxPID",maxPID);
		if(debug)
			Logger.log("Debug","LocalSystem","Kept "+Procs.getChildCount());
		return Procs;
	}

/**
 *
 * Begin tracking for the Services.  The abstract implementations will only
 * track what they know are the potential services for the target system.
 *
 */

	public abstract boolean loadServices();

/**
 *
 * Get a list of the Services
 *
 */

	public String[] getServiceNames(){
		// Loading happens only while the table is empty, so a load that finds nothing is retried
		// on every call.
		if(Services.size()<1)loadServices();
		return SortBox.sortKeys(Services);
	}

/**
 *
 * Get the name of the Service of the currently running PROCESS.
 *
 */

	public String myServiceName(){
		SysProcess SP=getCurrentProcess();
		String[] SN=getServiceNames();
		for(int i=0;i<SN.length;i++)
			try{
				SysService SS=(SysService)Services.get(SN[i]);
				// A missing or unexpected entry only skips that name; the error is logged only
				// when debug is set. The method returns null when no service's pid matches the
				// current process.
				if(SS.pid==SP.pid)
					return SS.ShortName;
			}catch(Exception y){
				if(debug)
					Logger.log("Error","LocalSystem","ServiceName "+y.getMessage());
			}
		return null;
	}

/**
 *
 * Get a reference to a Service.  This is very limited to the basic information
 * as SystemD and other services are not simple.
 *
 */

	public SysService getService(String Name){
		if(Services.size()<1)
			loadServices();
		return (SysService)Services.get(Name);
	}

/**
 *
 * <B>Add a Service</B> This is an attempt at starting or adding a new service.
 * There is little information on what makes a service and it only means that
 * there is some executable that can be called for whatever is the management
 * tool for creating services;
 *
 */

	public abstract boolean addService(String name,String command);

/**
 *
 * <B>Remove a Service</B> This is an attempt at stopping or removing a
 * service.  There is little information on what makes a service and it only
 * means that there is some executable that can be called for whatever is the
 * management tool for destroying services; <B>Means REMOVING THE SERVICE!</B>
 *
 */

	public abstract boolean removeService(String name);

/**
 *
 * <B>Tell a Service</B> Send a message to a service.
 *
 */

	public abstract boolean tellService(String name,String message);

/**
 *<B>
 * Add User To Group.  This adds a User to an existing Group by Name;
 * the User will have the name of the Service or app so that ownership
 * can be managed for permissions.  This further segregates trust so only
 * those that should have access will have it.
 *</B>
 */

	public boolean addUserToGroup(String User,String Group){
		// Delegates with -1 for both uid and gid, leaving the numeric IDs to the implementation.
		return addUserToGroup(User,-1,Group,-1);
	}

/**
 *<B>
 * Add User To Group.  This adds a User to an existing Group by Name;
 * the User will have the name of the Service or app so that ownership
 * can be managed for permissions.  This further segregates trust so only
 * those that should have access will have it.
 *</B>
 */

	public abstract boolean addUserToGroup(String user,int uid,String group,int gid);

/**
 *<B>
 * Add a User for a Service or instance of an Application.  This adds the
 * User to an existing Group; using the UID specified.  There is no home
 * directory and there is no shell.  This is solely to manage ownership of
 * and permissions for services or applications taking actions to manage
 * local configurations.  The <I>Description</I> should be some pointer or
 * reference to the configuration files.  There are no behaviors or any
 * specific privileges; this exists to isolate ownership of config files for
 * a single process or service.
 *</B>
 */

	public abstract boolean addServiceAccount(String name,String description,int uid,int gid);

/**
 *<B>
 * Add a Group for a Service or instance of an Application.  This adds the
 * a group using the GID provided.
 *</B>
 */

	public abstract boolean addGroup(String group,int gid);

/**
 *<B>
 * Set the description for a User.
 *</B>
 */

	public abstract boolean setUserDescription(String user,String description);

/**
 *<B>
 * Remove a User.  There is NO checking on this so groups and everything will
 * be left intact.
 *</B>
 */

	public abstract boolean removeUser(String user);


/**
 *<B>
 * Remove a Group.  There is NO checking on this so group members and everything
 * will be left intact.
 *</B>
 */

	public abstract boolean removeGroup(String group);

/**
 *
 * Refresh Local Users and Groups.
 *
 */

	public abstract boolean loadUG();

/**
 *
 * Get Memory Stats.<BR>
 * [[TotalMem],[UsedMem],[TotalSwap],[UsedSwap]] in bytes
 *
 */

	public abstract long[] getMemStats();

/**
 *
 * Get the Average Load.
 *
 */

	public abstract double cpuLoad();

/**
 *
 * Get the hardware name
 *
 */

	public abstract String getHardwareName();

/**
 *
 * Get a unique ID for this machine from the OS
 *
 */

	public abstract String getMachineID();

/**
 *
 * Get basic information about the CPU cores, speed etc..
 *
 */

	public abstract String cpuInfo();

	private void listUG(){
		if(Users.size()<1)
			loadUG();
		String[] U=SortBox.sortKeys(Users);
		for(int i=0;i<U.length;i++)
			System.out.println("User : "+Users.get(U[i]));
		U=SortBox.sortKeys(Groups);
		for(int i=0;i<U.length;i++)
			System.out.println("Group : "+Groups.get(U[i]));
	}

/**
 *
 * Users
 *
 */

	public String[] getUserNames(){
		if(Users.size()<1)
			loadUG();
		return SortBox.sortKeys(Users);
	}

/**
 *
 * Groups
 *
 */

	public String[] getGroupNames(){
		if(Groups.size()<1)
			loadUG();
		return SortBox.sortKeys(Groups);
	}

/**
 *
 * Get a reference to a User.  This is very limited to the basic information
 * as virtual and others are not simple.
 *
 */

	public SysUser getUser(String name){
		if(Users.size()<1)
			loadUG();
		return (SysUser)Users.get(name);
	}

/**
 *
 * Get a reference to a Group.  This is very limited to the basic information
 * as virtual and others are not simple.
 *
 */

	public SysGroup getGroup(String name){
		if(Groups.size()<1)
			loadUG();
		return (SysGroup)Groups.get(name);
	}

/**
 *
 * Does the User Exist.
 *
 */

	public boolean hasUser(String User){
		if(Users.size()<1)loadUG();
		return Users.get(User)!=null;
	}

/**
 *
 * Does the Group Exist.
 *
 */

	public boolean hasGroup(String Grp){
		if(Groups.size()<1)loadUG();
		return Groups.get(Grp)!=null;
	}

/**
 *
 * Get a reference to a User.  This is very limited to the basic information
 * as virtual and others are not simple.
 *
 */

	public SysUser getUser(int uid){
		if(Users.size()<1) loadUG();
		String[] G=SortBox.sortKeys(Users);
		for(int i=0;i<G.length;i++){
			// This is a linear scan in sorted name order, so if two users share a uid the first
			// name alphabetically wins.
			SysUser U=(SysUser)Users.get(G[i]);
			if(U.uid==uid)
				return U;
		}
		return null;
	}

/**
 *
 * Get a reference to a Group.  This is very limited to the basic information
 * as virtual and others are not simple.
 *
 */

	public SysGroup getGroup(int gid){
		if(Users.size()<1) loadUG();
		String[] G=SortBox.sortKeys(Groups);
		for(int i=0;i<G.length;i++){
			// Scans groups in sorted name order; the first group with a matching gid is returned,
			// otherwise null.
			SysGroup U=(SysGroup)Groups.get(G[i]);
			if(U.gid==gid)
				return U;
		}
		return null;
	}

/**
 *
 * Get the first unused UID at or above <B>base</B>, looking within a
 * window of 400 IDs.  Returns <B>base</B> if none is free.
 *
 */

	public int getNextUID(int base){
		// IDs below base or at base+400 and above are ignored. With base 500 and users at 500, 501
		// and 503, this returns 502. If all 400 are taken it returns base even though base is in
		// use.
		if(Users.size()<1) loadUG();
		int range=400;
		boolean[] u=new boolean[range];
		for(int i=0;i<range;i++)
			u[i]=false;
		String[] G=SortBox.sortKeys(Users);
		for(int i=0;i<G.length;i++){
			SysUser U=(SysUser)Users.get(G[i]);
			int tgt=U.uid-base;
			if((tgt>=0)&&(tgt<range))
				u[tgt]=true;
		}
		for(int i=0;i<range;i++)
			if(!u[i])
				return i+base;
		return base;
	}

/**
 *
 * Get the first unused GID at or above <B>base</B>, looking within a
 * window of 400 IDs.  Returns <B>base</B> if none is free.
 *
 */

	public int getNextGID(int base){
		if(Users.size()<1) loadUG();
		int range=400;
		boolean[] u=new boolean[range];
		for(int i=0;i<range;i++)
			u[i]=false;
		String[] G=SortBox.sortKeys(Groups);
		for(int i=0;i<G.length;i++){
			SysGroup U=(SysGroup)Groups.get(G[i]);
			// Same window rule as getNextUID, applied to group IDs.
			int tgt=U.gid-base;
			if((tgt>=0)&&(tgt<range))
				u[tgt]=true;
		}
		for(int i=0;i<range;i++)
			if(!u[i])
				return i+base;
		return base;
	}


	String BootTime=null;

/**
 *
 * Try to get a system boot time.  The only acceptable way to do this is by
 * returning something like;
 *
 *      yyyy-mm-dd hh:mm:ss
 *
 */

	public String systemBootTime(){
		// The result is cached after the first call. When readBootTime gives null, the all-zero
		// timestamp is stored and no later read is tried.
		if(BootTime==null)
			BootTime=readBootTime();
		if(BootTime==null)
			BootTime="0000-00-00 00:00:00";
		return BootTime;
	}

/**
 *
 * Looks externally for a clue.
 *
 */

	abstract String readBootTime();



	private static void Recurse(SysProcess P){
		System.out.println("Process "+P);
		// The walk climbs through parents and stops at a ppid of -1 or at a parent that is not in
		// the process table.
		if(P.ppid>-1){ // There is a Parent
			SysProcess Z=SysProcess.getByPID(P.ppid);
			if(Z!=null)
				Recurse(Z);
		}
	}

/**
 *
 * Get a list of ports where something might be listening.
 * Node|
 * * Port|
 * * * Proto="tcp|udp"
 * * * Listener|
 * * * * Address="x.x.x.x"
 * * * * PID=process ID
 *
 */

	public abstract Node getListenPorts();

	public static void main(String[] args){
		LocalSystem A=LocalSystem.getLocalSys();
		debug=true;
		Node N=null;
		String[] Pn=N.getChildNames();
		for(int i=0;i<Pn.length;i++)
			try{
				Node C=N.getChild(Pn[i]);
				if(debug)
					Logger.log("Debug","LocalSystem",C.Name+" : "+C.getValue("UName")+" "+C.getValue("CPUTime")+" "+C.getValue("Shell"));
			}catch(Exception y){
				Logger.log("Error","LocalSystem",Pn[i]+" Exc "+y);
			}
		System.exit(0);
		new PathPermissions(System.getProperty("user.home"));
		System.exit(0);

		A.loadProcesses();
		SysProcess P=SysProcess.getByPID(Integer.parseInt((String)SysMonitor.getStaticInfo().getChild("ProcessID").Value));
		Recurse(P);
		System.out.println("Max Mem "+SysProcess.mm+" "+SysProcess.mDm);
		System.out.println("Max Time "+SysProcess.mt+" "+SysProcess.mDt);
		System.out.println("Running From : "+P.runsFrom());
		System.exit(0);
		if(debug)
			Logger.log("Debug","LocalSystem","Validating for User "+System.getProperty("user.name")+" on "+System.getProperty("os.name"));

		A.listUG();
		if(debug)
			Logger.log("Debug","LocalSystem","Loaded "+A.getUserNames().length+" users and "+A.getGroupNames().length+" groups");
		if(debug)
			Logger.log("Debug","LocalSystem","Testing "+A.canManageUsers());
		A.loadServices();
		if(debug)
			Logger.log("Debug","LocalSystem","Loaded "+Services.size());

		A.addUserToGroup("_SelnoTraCore",300,"_SelnoTraGroup",0);
		SysGroup G=A.getGroup("_SelnoTraGroup");
		SysUser  U=A.getUser("_SelnoTraCore");
		boolean M=false;
		if(U!=null)
			M=U.isMemberOf("SelnoTraGroup");
		System.out.println("Step 1 "+G+"\n"+U+" -- "+M);

		String[] Z=A.getMessages();
		if(Z!=null){
			System.out.println("Messages");
			for(int i=0;i<Z.length;i++)
				System.out.println(Z[i]);
			System.out.println("--------");
		}
	}
}
