/*
 * Implements the LocalSystem queries and administration for macOS by running command-line tools
 * and parsing their text output. Reads use SysProcess.run, and a line that fails to parse is
 * skipped, so a listing holds whatever lines did parse. Changes run admin tools through
 * SysProcess.runOK after a canManage... check, and each clears the Users, Groups or Services table
 * it affects. loadUG reuses LinuxSys.linkUG, and the root checks use LinuxSys.isRoot. hwName, uuid
 * and CPU are filled on first call and kept.
 */
package ca.selnotra.sys;

import ca.selnotra.data.Node;
import ca.selnotra.util.QuickRead;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * LocalSystem for MacOS: ps, sysctl, vm_stat, ioreg, lsof, launchctl, dscacheutil, dscl and
 * dseditgroup; services are launchd daemons in /Library/LaunchDaemons.
 */
public class MacSys extends LocalSystem {

	public static String Version="SelnoTra MacSys 0.1.0 2026-12-17";

	public static boolean debug=false;

	public MacSys(){
	}

	@Override
	public String[] getDefPaths(){
		return new String[]{"/Library/Application Support/SelnoTra/Core","[HD]/Library/Application Support/SelnoTra/Core","[WD]/Core"};
	}

	@Override
	public String[][] getDeployments(){
		// Same layout as LinuxSys; the System row sits under /Library/Application Support, the
		// folder canManageFolders tests.
		return new String[][]{
			{"Local","[WD]","Core","Data/[AppID]","Log/[AppID]","Temp/[AppID]","Inst/[AppID]"},
			{"System","/Library/Application Support/SelnoTra","Core","Data/[AppID]","Log/[AppID]","Temp/[AppID]","Inst/[AppID]"},
			{"User","[HD]/Library/Application Support/SelnoTra","Core","Data/[AppID]","Log/[AppID]","Temp/[AppID]","Inst/[AppID]"}};
	}

	static String sysctl(String key){
		// -n prints only the value; null output becomes "", so callers fall into their catch or
		// defaults.
		String R=SysProcess.run("sysctl","-n",key);
		return R==null?"":R.trim();
	}

	@Override
	public boolean canManageUsers(){
		// Only root, judged by user.name.
		return LinuxSys.isRoot();
	}

	@Override
	public boolean canManageFolders(){
		return new File("/Library/Application Support").canWrite();
	}

	@Override
	public boolean canManageServices(){
		return new File("/Library/LaunchDaemons").canWrite();
	}

	@Override
	public boolean canManageLowerPorts(){
		// MacOS 10.14 and later let any user bind ports below 1024
		return true;
	}

	@Override
	public boolean canRunTCPDump(){
		return LinuxSys.isRoot()&&new File("/usr/sbin/tcpdump").exists();
	}

	@Override
	public String getOpen(){
		return "open ";
	}

	/** ps cputime "[[dd-]hh:]mm:ss.cc" to ms */
	static long cpuMs(String T){
		// E.g. "1-02:03:04.50" gives d=1 and s=(2*60+3)*60+4.5 = 7384.5, so the result is
		// (86400+7384.5)*1000 = 93784500 ms.
		long d=0;
		if(T.contains("-")){
			d=Long.parseLong(T.substring(0,T.indexOf('-')));
			T=T.substring(T.indexOf('-')+1);
		}
		String[] X=T.split(":");
		double s=0;
		for(String x:X)
			s=s*60+Double.parseDouble(x);
		return (long)((d*86400+s)*1000);
	}

	@Override
	public boolean loadProcesses(){
		// The "=" after each column name drops the header line; comm comes last and the split
		// limit of 6 keeps its spaces.
		String R=SysProcess.run("ps","-axo","pid=,ppid=,uid=,rss=,time=,comm=");
		if(R==null)
			return false;
		SysProcess.startLoad();
		for(String L:R.split("\n"))
			try{
				String[] X=L.trim().split("\\s+",6);
				// The name is the last path part of comm; rss is in kB, so 2048 gives 2097152
				// bytes.
				SysProcess.update(Long.parseLong(X[0]),Long.parseLong(X[1]),Integer.parseInt(X[2]),new File(X[5]).getName(),
						X[5],Long.parseLong(X[3])*1024,cpuMs(X[4]));
			}catch(Exception e){
			}
		SysProcess.sweep();
		return true;
	}

	/** launchctl list: PID Status Label */
	@Override
	public boolean loadServices(){
		String R=SysProcess.run("launchctl","list");
		if(R==null)
			return false;
		// Cleared before parsing, so a failed parse leaves fewer entries rather than old ones.
		Services.clear();
		String[] L=R.split("\n");
		// Skips the header; a pid of "-" means not loaded as running, giving -1 and stopped; the
		// Status column is not used.
		for(int i=1;i<L.length;i++){
			String[] X=L[i].trim().split("\\s+");
			if(X.length>2){
				long pid=X[0].equals("-")?-1:Long.parseLong(X[0]);
				Services.put(X[2],new SysService(X[2],pid,pid>0?"running":"stopped"));
			}
		}
		return Services.size()>0;
	}

	@Override
	public boolean addService(String name,String command){
		if(!canManageServices())
			return false;
		StringBuilder A=new StringBuilder();
		// Each whitespace-separated word becomes one ProgramArguments element, and quotes stay as
		// typed.
		for(String a:command.trim().split("\\s+"))
			A.append("<string>").append(a).append("</string>");
		String F="/Library/LaunchDaemons/"+name+".plist";
		// The Label is the name removeService and tellService use; RunAtLoad starts the job on
		// load and KeepAlive restarts it when it exits.
		String P="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+"<plist version=\"1.0\"><dict><key>Label</key><string>"+name+"</string><key>ProgramArguments</key><array>"+A
				+"</array><key>RunAtLoad</key><true/><key>KeepAlive</key><true/></dict></plist>\n";
		Services.clear();
		// The load runs only if the plist was written; -w also clears a disabled flag.
		return QuickRead.writeFile(F,P)&&SysProcess.runOK(this,"launchctl","load","-w",F);
	}

	@Override
	public boolean removeService(String name){
		if(!canManageServices())
			return false;
		String F="/Library/LaunchDaemons/"+name+".plist";
		// The unload result is ignored; the result is the file delete.
		SysProcess.runOK(this,"launchctl","unload","-w",F);
		Services.clear();
		return new File(F).delete();
	}

	/** message is a launchctl verb: start, stop, kickstart... */
	@Override
	public boolean tellService(String name,String message){
		// No canManageServices check here.
		return SysProcess.runOK(this,"launchctl",message,name);
	}

	@Override
	public boolean addUserToGroup(String user,int uid,String group,int gid){
		if(!canManageUsers())
			return false;
		if(!hasGroup(group)&&!addGroup(group,gid))
			return false;
		// A new account gets the group as primary group and as its description, and is then also
		// added as a member with dseditgroup; addServiceAccount clears Users itself.
		if(!hasUser(user)&&!addServiceAccount(user,group,uid,getGroup(group).gid))
			return false;
		Groups.clear();
		return SysProcess.runOK(this,"dseditgroup","-o","edit","-a",user,"-t","user",group);
	}

	@Override
	public boolean addServiceAccount(String name,String description,int uid,int gid){
		if(!canManageUsers())
			return false;
		String U="/Users/"+name;
		// The && chain stops at the first failed step; the false shell and /var/empty home make it
		// a non-login account, and an id below 0 takes the next free one from 300.
		boolean R=SysProcess.runOK(this,"dscl",".","-create",U)
				&&SysProcess.runOK(this,"dscl",".","-create",U,"UniqueID",""+(uid<0?getNextUID(300):uid))
				&&SysProcess.runOK(this,"dscl",".","-create",U,"PrimaryGroupID",""+(gid<0?getNextGID(300):gid))
				&&SysProcess.runOK(this,"dscl",".","-create",U,"UserShell","/usr/bin/false")
				&&SysProcess.runOK(this,"dscl",".","-create",U,"NFSHomeDirectory","/var/empty")
				&&SysProcess.runOK(this,"dscl",".","-create",U,"RealName",description==null?name:description);
		Users.clear();
		return R;
	}

	@Override
	public boolean addGroup(String group,int gid){
		if(!canManageUsers())
			return false;
		Groups.clear();
		// Groups is cleared before the command runs.
		return SysProcess.runOK(this,"dseditgroup","-o","create","-i",""+(gid<0?getNextGID(300):gid),group);
	}

	@Override
	public boolean setUserDescription(String user,String description){
		if(!canManageUsers())
			return false;
		Users.clear();
		return SysProcess.runOK(this,"dscl",".","-create","/Users/"+user,"RealName",description);
	}

	@Override
	public boolean removeUser(String user){
		if(!canManageUsers())
			return false;
		Users.clear();
		return SysProcess.runOK(this,"dscl",".","-delete","/Users/"+user);
	}

	@Override
	public boolean removeGroup(String group){
		if(!canManageUsers())
			return false;
		Groups.clear();
		return SysProcess.runOK(this,"dseditgroup","-o","delete",group);
	}

	/** dscacheutil records are "key: value" lines separated by blank lines */
	static Hashtable[] records(String R){
		java.util.Vector V=new java.util.Vector();
		Hashtable H=new Hashtable();
		// The two appended newlines end the last record with a blank line so it is flushed; keys
		// end at the first ':', so values keep any later colons.
		for(String L:(R+"\n\n").split("\n")){
			if(L.trim().isEmpty()){
				if(H.size()>0)
					V.add(H);
				H=new Hashtable();
			}else if(L.contains(":"))
				H.put(L.substring(0,L.indexOf(':')).trim(),L.substring(L.indexOf(':')+1).trim());
		}
		return (Hashtable[])V.toArray(new Hashtable[0]);
	}

	@Override
	public boolean loadUG(){
		String U=SysProcess.run("dscacheutil","-q","user");
		String G=SysProcess.run("dscacheutil","-q","group");
		if(U==null||G==null)
			return false;
		Users.clear();
		Groups.clear();
		for(Hashtable H:records(U))
			try{
				String N=(String)H.get("name");
				// gecos may be absent; a missing uid or gid makes parseInt throw and the record is
				// skipped.
				Users.put(N,new SysUser(N,Integer.parseInt((String)H.get("uid")),Integer.parseInt((String)H.get("gid")),
						(String)H.getOrDefault("gecos",""),(String)H.get("dir"),(String)H.get("shell")));
			}catch(Exception e){
			}
		for(Hashtable H:records(G))
			try{
				String N=(String)H.get("name");
				SysGroup SG=new SysGroup(N,Integer.parseInt((String)H.get("gid")));
				// The users field is space-separated.
				String M=(String)H.get("users");
				if(M!=null)
					for(String m:M.split("\\s+"))
						if(m.length()>0)
							SG.Members.add(m);
				Groups.put(N,SG);
			}catch(Exception e){
			}
		LinuxSys.linkUG();
		return true;
	}

	@Override
	public long[] getMemStats(){
		long tot=0,used=0,st=0,su=0;
		try{
			tot=Long.parseLong(sysctl("hw.memsize"));
			String V=SysProcess.run("vm_stat");
			// The page size comes from the header's "page size of N bytes"; used RAM adds the
			// active, wired and compressor pages, whose counts end with a '.', which is removed.
			long page=Long.parseLong(V.substring(V.indexOf("page size of ")+13,V.indexOf(" bytes")).trim());
			for(String L:V.split("\n"))
				if(L.startsWith("Pages active")||L.startsWith("Pages wired down")||L.startsWith("Pages occupied by compressor"))
					used+=page*Long.parseLong(L.substring(L.indexOf(':')+1).replace(".","").trim());
			// "total = 2048.00M  used = 1024.00M  free = ..."
			String S=sysctl("vm.swapusage");
			// E.g. "total = 2048.00M" gives 2048*1048576 = 2147483648 bytes; after a failure, the
			// values not yet read stay 0.
			st=(long)(Double.parseDouble(S.substring(S.indexOf("total = ")+8,S.indexOf("M",S.indexOf("total = "))))*1048576);
			su=(long)(Double.parseDouble(S.substring(S.indexOf("used = ")+7,S.indexOf("M",S.indexOf("used = "))))*1048576);
		}catch(Exception e){
		}
		return new long[]{tot,used,st,su};
	}

	/** vm.loadavg "{ 1.20 1.10 1.00 }", one minute value per core */
	@Override
	public double cpuLoad(){
		try{
			// E.g. 2.0 on 8 cores gives 0.25.
			String[] X=sysctl("vm.loadavg").replace("{","").trim().split("\\s+");
			return Math.min(1.0,Double.parseDouble(X[0])/Runtime.getRuntime().availableProcessors());
		}catch(Exception e){
			return 0;
		}
	}

	@Override
	public String getHardwareName(){
		if(hwName==null)
			hwName=sysctl("hw.model");
		return hwName;
	}

	@Override
	public String getMachineID(){
		if(uuid==null){
			// Takes the text after the first '=' on the IOPlatformUUID line, up to the line end,
			// with the quotes removed.
			String R=SysProcess.run("ioreg","-rd1","-c","IOPlatformExpertDevice");
			uuid="Unknown";
			if(R!=null&&R.contains("IOPlatformUUID")){
				R=R.substring(R.indexOf("IOPlatformUUID"));
				R=R.substring(R.indexOf('=')+1);
				uuid=R.substring(0,R.indexOf('\n')).replace("\"","").trim();
			}
		}
		return uuid;
	}

	@Override
	public String cpuInfo(){
		if(CPU==null){
			String B=sysctl("machdep.cpu.brand_string");
			// Unlike LinuxSys, no MHz is added.
			CPU=(B.isEmpty()?System.getProperty("os.arch"):B)+" x "+Runtime.getRuntime().availableProcessors();
		}
		return CPU;
	}

	/** kern.boottime "{ sec = 1700000000, usec = 0 } ..." */
	@Override
	String readBootTime(){
		try{
			String S=sysctl("kern.boottime");
			// The seconds run from "sec = " to the first comma and are shown in local time.
			S=S.substring(S.indexOf("sec = ")+6,S.indexOf(','));
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(S.trim())*1000));
		}catch(Exception e){
			return null;
		}
	}

	/** lsof: COMMAND PID USER FD TYPE DEVICE SIZE/OFF NODE NAME */
	@Override
	public Node getListenPorts(){
		Node N=Node.makeDataNode("Listeners");
		long count=0;
		// -nP keeps hosts and ports numeric; TCP is filtered to LISTEN by lsof, while UDP lists
		// all sockets and connected ones are dropped by the "->" check.
		for(String[] Q:new String[][]{{"tcp","-iTCP","-sTCP:LISTEN"},{"udp","-iUDP"}}){
			String R=Q[0].equals("tcp")?SysProcess.run("lsof","-nP",Q[1],Q[2]):SysProcess.run("lsof","-nP",Q[1]);
			if(R==null)
				continue;
			for(String L:R.split("\n"))
				try{
					String[] X=L.trim().split("\\s+");
					// NAME is the ninth column; on the header line it has no ':', so the substring
					// throws and the line is skipped.
					String A=X[8];
					if(A.contains("->"))
						continue;
					// Cut at the last ':' because IPv6 addresses hold colons; e.g. "[::1]:631"
					// gives bind "::1" and port 631.
					String bind=A.substring(0,A.lastIndexOf(':')).replace("[","").replace("]","");
					long port=Long.parseLong(A.substring(A.lastIndexOf(':')+1));
					// The "6" matches the tcp6/udp6 names LinuxSys uses.
					String P=Q[0]+(X[4].equals("IPv6")?"6":"");
					Node E=N.addChild(P+" "+bind+" "+port,new Hashtable(5));
					E.addChild("Protocol",P);
					E.addChild("Port",port);
					E.addChild("Bind",bind.equals("*")?"0.0.0.0":bind);
					E.addChild("PID",Long.parseLong(X[1]));
					count++;
				}catch(Exception e){
				}
		}
		N.addChild("_Count",count);
		return N;
	}
}
