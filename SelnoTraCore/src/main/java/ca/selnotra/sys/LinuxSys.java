/*
 * Implements the LocalSystem queries and administration for Linux. Reads parse kernel pseudo-files
 * and the passwd and group files directly, and changes run the standard admin tools through
 * SysProcess.runOK. loadProcesses feeds SysProcess one process at a time, while loadServices and
 * loadUG rebuild the shared Services, Users and Groups tables. Each change method first checks the
 * matching canManage... test and then clears the table it affects. hwName, uuid and CPU are filled
 * on first call and kept, and getListenPorts joins the /proc/net socket tables with socketOwners()
 * to give each listener a pid.
 */
package ca.selnotra.sys;

import ca.selnotra.data.Node;
import ca.selnotra.util.QuickRead;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * LocalSystem for Linux: processes, memory, CPU, boot time and listeners come from /proc,
 * users and groups from /etc/passwd and /etc/group, services from the systemd cgroups of the
 * running processes (and /etc/init.d with /run pid files); administration goes through
 * useradd/groupadd/usermod and systemctl.
 */
public class LinuxSys extends LocalSystem {

	public static String Version="SelnoTra LinuxSys 0.1.0 2026-12-17";

	public static boolean debug=false;

	/**
	 * Fixed tick rate and page size, not read from the system: HZ turns /proc stat ticks into ms
	 * and PAGE turns resident pages into bytes.
	 */
	static long HZ=100;
	static long PAGE=4096;

	public LinuxSys(){
	}

	@Override
	public String[] getDefPaths(){
		// Uses the same [HD] and [WD] markers that Install replaces with the home and working
		// folders.
		return new String[]{"/etc/SelnoTra","[HD]/SelnoTra/Core","[WD]/Core"};
	}

	/** {name, base, Core, Data, Log, Temp, Inst}; whereAmI tries the rows last to first. */
	@Override
	public String[][] getDeployments(){
		// Install.setup takes index 1 as the base and indices 2..6 as the Core, Data, Log, Temp
		// and Inst folders under it, with [AppID] replaced; row 0 (Local) is used when install=
		// names a folder instead of a row.
		return new String[][]{
			{"Local","[WD]","Core","Data/[AppID]","Log/[AppID]","Temp/[AppID]","Inst/[AppID]"},
			{"System","/opt/SelnoTra","Core","Data/[AppID]","Log/[AppID]","Temp/[AppID]","Inst/[AppID]"},
			{"User","[HD]/SelnoTra","Core","Data/[AppID]","Log/[AppID]","Temp/[AppID]","Inst/[AppID]"}};
	}

	static boolean isRoot(){
		// Judged by the user.name system property alone, not by the uid.
		return "root".equals(System.getProperty("user.name"));
	}

	static boolean onPath(String tool){
		String P=System.getenv("PATH");
		// An unset PATH falls back to the usual binary folders; otherwise /usr/sbin and /sbin are
		// appended so admin tools kept there are found even when PATH leaves them out.
		for(String D:(P==null?"/usr/sbin:/usr/bin:/sbin:/bin":P+":/usr/sbin:/sbin").split(File.pathSeparator))
			if(new File(D,tool).canExecute())
				return true;
		return false;
	}

	@Override
	public boolean canManageUsers(){
		// Every user and group change method below calls this first and returns false when it
		// fails.
		return new File("/etc/passwd").canWrite()&&onPath("useradd");
	}

	@Override
	public boolean canManageFolders(){
		// /opt is where the System deployment row puts its base.
		return new File("/opt").canWrite();
	}

	@Override
	public boolean canManageServices(){
		// Needs a running systemd (its /run folder) and write access to the folder where
		// addService writes unit files.
		return new File("/run/systemd/system").isDirectory()&&new File("/etc/systemd/system").canWrite();
	}

	@Override
	public boolean canManageLowerPorts(){
		if(isRoot())
			return true;
		// Kernel setting for the lowest port a non-root process may bind (1024 by default), so any
		// lower value allows it; a missing file or bad number gives false.
		String S=QuickRead.readFile("/proc/sys/net/ipv4/ip_unprivileged_port_start");
		try{
			return S!=null&&Integer.parseInt(S.trim())<1024;
		}catch(Exception e){
			return false;
		}
	}

	@Override
	public boolean canRunTCPDump(){
		return isRoot()&&onPath("tcpdump");
	}

	@Override
	public String getOpen(){
		return "xdg-open ";
	}

	@Override
	public boolean loadProcesses(){
		File[] F=new File("/proc").listFiles();
		if(F==null)
			return false;
		// Keep the order startLoad, then update for each readable process, then sweep.
		SysProcess.startLoad();
		for(File D:F){
			// Only the numeric entries of /proc are processes.
			if(!D.getName().matches("\\d+"))
				continue;
			try{
				long pid=Long.parseLong(D.getName());
				String S=new String(Files.readAllBytes(Paths.get(D.getPath(),"stat")));
				// The command name may hold spaces or ')', so it runs to the last ')' and the
				// other fields are split after it.
				String comm=S.substring(S.indexOf('(')+1,S.lastIndexOf(')'));
				// fields after the command: state ppid ... utime(14) stime(15) ... rss(24)
				String[] X=S.substring(S.lastIndexOf(')')+2).trim().split(" ");
				// X starts at the state field, so X[i] is field i+3: ppid is X[1], utime X[11],
				// stime X[12] and rss X[21]; e.g. utime 300 and stime 200 ticks give 500*1000/100
				// = 5000 ms.
				long ppid=Long.parseLong(X[1]);
				long time=(Long.parseLong(X[11])+Long.parseLong(X[12]))*1000/HZ;
				long mem=Long.parseLong(X[21])*PAGE;
				// The owner uid comes from the attributes of the /proc/[pid] folder, through the
				// unix attribute view.
				int uid=((Number)Files.getAttribute(D.toPath(),"unix:uid")).intValue();
				// Arguments are NUL-separated, so this gives one space-separated line; kernel
				// threads have an empty cmdline.
				String cmd=new String(Files.readAllBytes(Paths.get(D.getPath(),"cmdline"))).replace('\0',' ');
				// A ppid of 0, as for pid 1, is passed as -1.
				SysProcess.update(pid,ppid==0?-1:ppid,uid,comm,cmd,mem,time);
			}catch(Exception e){
				// the process ended while being read
			}
		}
		SysProcess.sweep();
		return true;
	}

	@Override
	public boolean loadServices(){
		// Built in a local table and copied into Services only when both scans are done.
		Hashtable S=new Hashtable(55);
		File[] I=new File("/etc/init.d").listFiles();
		if(I!=null)
			for(File F:I){
				long pid=-1;
				// A missing pid file gives null, which throws on trim and is caught, leaving pid
				// -1 (stopped).
				String P=QuickRead.readFile("/run/"+F.getName()+".pid");
				try{
					pid=Long.parseLong(P.trim());
				}catch(Exception e){
				}
				S.put(F.getName(),new SysService(F.getName(),pid,pid>0?"running":"stopped"));
			}
		File[] F=new File("/proc").listFiles();
		if(F!=null)
			for(File D:F){
				if(!D.getName().matches("\\d+"))
					continue;
				// A process in a unit has a cgroup path ending in NAME.service; e.g.
				// "0::/system.slice/ssh.service" is cut to "0::/system.slice/ssh" and then to
				// "ssh".
				String C=QuickRead.readFile(D.getPath()+"/cgroup");
				if(C==null||!C.contains(".service"))
					continue;
				C=C.substring(0,C.indexOf(".service"));
				String N=C.substring(C.lastIndexOf('/')+1);
				long pid=Long.parseLong(D.getName());
				SysService SS=(SysService)S.get(N);
				// the main process of a unit is the oldest one, i.e. the lowest pid of its cgroup
				if(SS==null||SS.pid<0||pid<SS.pid)
					S.put(N,new SysService(N,pid,"running"));
			}
		Services.clear();
		Services.putAll(S);
		return S.size()>0;
	}

	@Override
	public boolean addService(String name,String command){
		if(!canManageServices())
			return false;
		// The command goes verbatim into ExecStart; WantedBy=multi-user.target makes the enable
		// below start the unit at boot.
		String U="[Unit]\nDescription="+name+"\nAfter=network.target\n\n[Service]\nExecStart="+command
				+"\nRestart=on-failure\n\n[Install]\nWantedBy=multi-user.target\n";
		if(!QuickRead.writeFile("/etc/systemd/system/"+name+".service",U))
			return false;
		Services.clear();
		// daemon-reload must come first so systemd sees the new file; if it fails, enable is not
		// run.
		return SysProcess.runOK(this,"systemctl","daemon-reload")&&SysProcess.runOK(this,"systemctl","enable","--now",name);
	}

	@Override
	public boolean removeService(String name){
		if(!canManageServices())
			return false;
		// The disable result is ignored so a unit that is already stopped can still be removed;
		// the result needs both the file delete and the reload.
		SysProcess.runOK(this,"systemctl","disable","--now",name);
		boolean R=new File("/etc/systemd/system/"+name+".service").delete();
		Services.clear();
		return SysProcess.runOK(this,"systemctl","daemon-reload")&&R;
	}

	/** message is a systemctl verb: start, stop, restart, reload... */
	@Override
	public boolean tellService(String name,String message){
		// The message is passed straight to systemctl, with no canManageServices check.
		return SysProcess.runOK(this,"systemctl",message,name);
	}

	@Override
	public boolean addUserToGroup(String user,int uid,String group,int gid){
		if(!canManageUsers())
			return false;
		// A missing group is created first; a gid below 0 lets addGroup pick the next free one
		// from 300.
		if(!hasGroup(group)&&!addGroup(group,gid))
			return false;
		boolean R;
		// A new user becomes a service account with the group as primary group, and the group name
		// is passed as its description; an existing user gets the group added with usermod -a -G.
		if(!hasUser(user))
			R=addServiceAccount(user,group,uid,getGroup(group).gid);
		else
			R=SysProcess.runOK(this,"usermod","-a","-G",group,user);
		// Both tables are cleared because membership is stored in both.
		Users.clear();
		Groups.clear();
		return R;
	}

	@Override
	public boolean addServiceAccount(String name,String description,int uid,int gid){
		if(!canManageUsers())
			return false;
		// This is a system account (-r) with no home (-M) and a nologin shell; a uid or gid below
		// 0 takes the next free id from 300, and a null description becomes empty.
		boolean R=SysProcess.runOK(this,"useradd","-r","-M","-s","/usr/sbin/nologin","-c",description==null?"":description,
				"-u",""+(uid<0?getNextUID(300):uid),"-g",""+(gid<0?getNextGID(300):gid),name);
		Users.clear();
		return R;
	}

	@Override
	public boolean addGroup(String group,int gid){
		if(!canManageUsers())
			return false;
		boolean R=SysProcess.runOK(this,"groupadd","-g",""+(gid<0?getNextGID(300):gid),group);
		Groups.clear();
		return R;
	}

	@Override
	public boolean setUserDescription(String user,String description){
		if(!canManageUsers())
			return false;
		Users.clear();
		return SysProcess.runOK(this,"usermod","-c",description,user);
	}

	@Override
	public boolean removeUser(String user){
		if(!canManageUsers())
			return false;
		Users.clear();
		return SysProcess.runOK(this,"userdel",user);
	}

	@Override
	public boolean removeGroup(String group){
		if(!canManageUsers())
			return false;
		Groups.clear();
		return SysProcess.runOK(this,"groupdel",group);
	}

	@Override
	public boolean loadUG(){
		String P=QuickRead.readFile("/etc/passwd");
		String G=QuickRead.readFile("/etc/group");
		if(P==null||G==null)
			return false;
		Users.clear();
		Groups.clear();
		for(String L:P.split("\n")){
			// The -1 limit keeps trailing empty fields, so a line with an empty last field still
			// has 7; lines whose ids do not parse are skipped.
			String[] X=L.split(":",-1);
			if(X.length>=7)
				try{
					Users.put(X[0],new SysUser(X[0],Integer.parseInt(X[2]),Integer.parseInt(X[3]),X[4],X[5],X[6]));
				}catch(Exception e){
				}
		}
		for(String L:G.split("\n")){
			String[] X=L.split(":",-1);
			if(X.length>=4)
				try{
					SysGroup SG=new SysGroup(X[0],Integer.parseInt(X[2]));
					// The fourth field is the comma-separated member list; an empty list splits to
					// one empty string, which is skipped.
					for(String M:X[3].split(","))
						if(M.length()>0)
							SG.Members.add(M);
					Groups.put(X[0],SG);
				}catch(Exception e){
				}
		}
		// Runs only after both tables are filled, since it reads each of them.
		linkUG();
		return true;
	}

	/** Fill each user's group list from the group members and the primary group. */
	static void linkUG(){
		// Used by MacSys too; the contains checks keep a group from being listed twice when a user
		// is both a member and has it as primary gid.
		for(Object O:Groups.values()){
			SysGroup G=(SysGroup)O;
			for(Object M:G.Members){
				SysUser U=(SysUser)Users.get(M);
				if(U!=null&&!U.Groups.contains(G.Name))
					U.Groups.add(G.Name);
			}
			for(Object V:Users.values()){
				SysUser U=(SysUser)V;
				if(U.gid==G.gid&&!U.Groups.contains(G.Name))
					U.Groups.add(G.Name);
			}
		}
	}

	static long meminfo(String M,String key){
		// Reads from "Key:" up to the next "kB"; e.g. "MemTotal: 16384 kB" gives 16384*1024 =
		// 16777216 bytes, and a missing key gives 0.
		int a=M.indexOf(key+":");
		if(a<0)
			return 0;
		String V=M.substring(a+key.length()+1,M.indexOf("kB",a)).trim();
		return Long.parseLong(V)*1024;
	}

	/** {total RAM, used RAM, total swap, used swap} in bytes */
	@Override
	public long[] getMemStats(){
		String M=QuickRead.readFile("/proc/meminfo");
		if(M==null)
			return new long[4];
		long tot=meminfo(M,"MemTotal");
		long st=meminfo(M,"SwapTotal");
		// Used RAM is total minus MemAvailable, so reclaimable cache counts as free.
		return new long[]{tot,tot-meminfo(M,"MemAvailable"),st,st-meminfo(M,"SwapFree")};
	}

	/** One minute load average per core, 0..1 */
	@Override
	public double cpuLoad(){
		String L=QuickRead.readFile("/proc/loadavg");
		try{
			// E.g. a load of 3.0 on 4 cores gives 0.75, while 8.0 on 4 cores is capped at 1.0; a
			// null read throws and gives 0.
			return Math.min(1.0,Double.parseDouble(L.split(" ")[0])/Runtime.getRuntime().availableProcessors());
		}catch(Exception e){
			return 0;
		}
	}

	/**
	 * Returns the first file with non-blank content, with NULs turned into spaces and trimmed.
	 */
	static String first(String... files){
		for(String F:files){
			String S=QuickRead.readFile(F);
			if(S!=null&&S.trim().length()>0)
				return S.replace('\0',' ').trim();
		}
		return null;
	}

	@Override
	public String getHardwareName(){
		if(hwName==null){
			String V=first("/sys/devices/virtual/dmi/id/sys_vendor");
			String P=first("/sys/devices/virtual/dmi/id/product_name","/proc/device-tree/model");
			// The vendor is put in front unless the product already starts with it: vendor "X"
			// with product "X 10" stays "X 10", while vendor "Y" gives "Y X 10".
			hwName=(P==null?"Unknown":(V==null||P.startsWith(V)?P:V+" "+P));
		}
		return hwName;
	}

	@Override
	public String getMachineID(){
		if(uuid==null){
			// Tried in the order given, ending with "Unknown" when none of the files can be read.
			uuid=first("/etc/machine-id","/var/lib/dbus/machine-id","/sys/class/dmi/id/product_uuid");
			if(uuid==null)
				uuid="Unknown";
		}
		return uuid;
	}

	@Override
	public String cpuInfo(){
		if(CPU==null){
			String C=QuickRead.readFile("/proc/cpuinfo");
			String name=null;
			String mhz=null;
			if(C!=null)
				for(String L:C.split("\n")){
					// For each "key: value" line, only the first match among the name keys and the
					// first cpu MHz are kept; the result looks like "name x 8 @ 2400.000 MHz",
					// with os.arch when no name is found.
					String K=L.contains(":")?L.substring(0,L.indexOf(':')).trim():"";
					String V=L.contains(":")?L.substring(L.indexOf(':')+1).trim():"";
					if(name==null&&(K.equals("model name")||K.equals("Hardware")||K.equals("Model")||K.equals("cpu model")))
						name=V;
					if(mhz==null&&K.equals("cpu MHz"))
						mhz=V;
				}
			CPU=(name==null?System.getProperty("os.arch"):name)+" x "+Runtime.getRuntime().availableProcessors()
					+(mhz==null?"":" @ "+mhz+" MHz");
		}
		return CPU;
	}

	@Override
	String readBootTime(){
		String S=QuickRead.readFile("/proc/stat");
		if(S==null||!S.contains("btime "))
			return null;
		// btime is in seconds since the epoch and is shown in local time.
		String T=S.substring(S.indexOf("btime ")+6);
		T=T.substring(0,T.indexOf('\n')).trim();
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(T)*1000));
	}

	/** Socket inode to pid, for the processes whose fd folder can be read */
	static Hashtable socketOwners(){
		Hashtable R=new Hashtable(99);
		File[] F=new File("/proc").listFiles();
		if(F!=null)
			for(File D:F){
				if(!D.getName().matches("\\d+"))
					continue;
				File[] FD=new File(D,"fd").listFiles();
				if(FD!=null)
					for(File L:FD)
						try{
							// Links read "socket:[INODE]" and the inode is the key; fd folders
							// that cannot be listed give null and are skipped, so their sockets
							// show PID "-".
							String T=Files.readSymbolicLink(L.toPath()).toString();
							if(T.startsWith("socket:["))
								R.put(T.substring(8,T.length()-1),Long.valueOf(D.getName()));
						}catch(Exception e){
						}
			}
		return R;
	}

	/** A /proc/net address (hex, 32-bit little-endian words) to text */
	static String hexAddr(String H) throws Exception{
		byte[] B=new byte[H.length()/2];
		for(int w=0;w<B.length;w+=4)
			for(int k=0;k<4;k++)
				B[w+k]=(byte)Integer.parseInt(H.substring((w+3-k)*2,(w+3-k)*2+2),16);
		return InetAddress.getByAddress(B).getHostAddress();
	}

	@Override
	public Node getListenPorts(){
		Node N=Node.makeDataNode("Listeners");
		Hashtable own=socketOwners();
		long count=0;
		for(String P:new String[]{"tcp","tcp6","udp","udp6"}){
			String T=QuickRead.readFile("/proc/net/"+P);
			if(T==null)
				continue;
			String[] L=T.split("\n");
			// Starts at 1 to skip the header line.
			for(int i=1;i<L.length;i++)
				try{
					// Columns: sl, local_address, rem_address, st, and so on up to the inode at
					// X[9].
					String[] X=L[i].trim().split("\\s+");
					// tcp 0A = LISTEN, udp 07 = unconnected (bound)
					if(!X[3].equals(P.startsWith("tcp")?"0A":"07"))
						continue;
					String bind=hexAddr(X[1].substring(0,X[1].indexOf(':')));
					// The port is hex, e.g. "0050" is 80.
					long port=Long.parseLong(X[1].substring(X[1].indexOf(':')+1),16);
					Node E=N.addChild(P+" "+bind+" "+port,new Hashtable(5));
					E.addChild("Protocol",P);
					E.addChild("Port",port);
					E.addChild("Bind",bind);
					Object pid=own.get(X[9]);
					E.addChild("PID",pid==null?"-":pid);
					count++;
				}catch(Exception e){
				}
		}
		// The total sits next to the listeners as the _Count child.
		N.addChild("_Count",count);
		return N;
	}
}
