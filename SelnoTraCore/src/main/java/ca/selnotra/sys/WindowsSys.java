/*
 * Implements LocalSystem for Windows by running command-line tools through SysProcess.run and
 * parsing their text output. Process loads follow a fixed order: SysProcess.startLoad, then one
 * update per parsed line, then sweep, so only processes in the latest output stay in the table.
 * Each method that changes services, users or groups first clears the matching Services, Users or
 * Groups table, so the next load rebuilds it. Hardware name, machine ID and CPU text are queried
 * once and then cached.
 */
package ca.selnotra.sys;

import ca.selnotra.data.Node;

import java.io.File;
import java.util.Hashtable;

/**
 * LocalSystem for Windows: tasklist, sc, netstat, reg, net user / net localgroup and PowerShell
 * CIM queries. Users and groups have no numeric id of their own; the relative id (last part of
 * the SID) stands for uid and gid.
 */
public class WindowsSys extends LocalSystem {

	public static String Version="SelnoTra WindowsSys 0.1.0 2026-12-17";

	public static boolean debug=false;

	public WindowsSys(){
	}

	/**
	 * Returns def when the variable is not set.
	 */
	static String env(String N,String def){
		String V=System.getenv(N);
		return V==null?def:V;
	}

	@Override
	public String[] getDefPaths(){
		return new String[]{env("ProgramData","C:\\ProgramData")+"\\SelnoTra\\Core","[HD]\\SelnoTra\\Core","[WD]\\Core"};
	}

	@Override
	public String[][] getDeployments(){
		// Each row is a deployment label, its base folder, and then five folders relative to that
		// base.
		return new String[][]{
			{"Local","[WD]","Core","Data\\[AppID]","Log\\[AppID]","Temp\\[AppID]","Inst\\[AppID]"},
			{"System",env("ProgramData","C:\\ProgramData")+"\\SelnoTra","Core","Data\\[AppID]","Log\\[AppID]","Temp\\[AppID]","Inst\\[AppID]"},
			{"User","[HD]\\SelnoTra","Core","Data\\[AppID]","Log\\[AppID]","Temp\\[AppID]","Inst\\[AppID]"}};
	}

	static String ps(String command){
		// A null from run means the command could not start. It becomes "", so callers only need
		// to test isEmpty.
		String R=SysProcess.run("powershell","-NoProfile","-Command",command);
		return R==null?"":R.trim();
	}

	/** "net session" only succeeds for an elevated administrator */
	static boolean isAdmin(){
		// The output is discarded; the answer comes from the exit code that run stores in
		// SysProcess.lastExit.
		SysProcess.run("net","session");
		return SysProcess.lastExit==0;
	}

	@Override
	public boolean canManageUsers(){
		return isAdmin();
	}

	@Override
	public boolean canManageFolders(){
		return new File(env("ProgramData","C:\\ProgramData")).canWrite();
	}

	@Override
	public boolean canManageServices(){
		return isAdmin();
	}

	@Override
	public boolean canManageLowerPorts(){
		// Windows has no privileged port range
		return true;
	}

	@Override
	public boolean canRunTCPDump(){
		return isAdmin()&&new File(env("SystemRoot","C:\\Windows")+"\\System32\\pktmon.exe").exists();
	}

	@Override
	public String getOpen(){
		return "rundll32 url.dll,FileProtocolHandler ";
	}

	/** tasklist /v /fo csv: "Image","PID","Session","#","Mem Usage","Status","User","CPU Time","Title" */
	@Override
	public boolean loadProcesses(){
		String R=SysProcess.run("tasklist","/v","/fo","csv","/nh");
		if(R==null)
			return false;
		// This must come before any update, and sweep must come after the loop; otherwise ended
		// processes would never be dropped.
		SysProcess.startLoad();
		for(String L:R.split("\n"))
			try{
				// Strips the outer quotes and splits on the "," separators, so a line such as
				// "java.exe","1234",... gives X[0]=java.exe and X[1]=1234.
				String[] X=L.trim().substring(1,L.trim().length()-1).split("\",\"");
				long pid=Long.parseLong(X[1]);
				// Mem Usage such as "12,345 K" keeps only its digits: 12345 × 1024 = 12641280
				// bytes.
				long mem=Long.parseLong(X[4].replaceAll("[^0-9]",""))*1024;
				String[] T=X[7].split(":");
				// CPU Time "0:01:05" gives ((0×60+1)×60+5)×1000 = 65000 ms.
				long time=((Long.parseLong(T[0])*60+Long.parseLong(T[1]))*60+Long.parseLong(T[2]))*1000;
				// Parent PID and full command line come from ProcessHandle. They fall back to -1
				// and the image name when the handle gives nothing. uid stays -1.
				long ppid=ProcessHandle.of(pid).flatMap(ProcessHandle::parent).map(ProcessHandle::pid).orElse(-1L);
				String cmd=ProcessHandle.of(pid).flatMap(h->h.info().commandLine()).orElse(X[0]);
				SysProcess.update(pid,ppid,-1,X[0],cmd,mem,time);
			}catch(Exception e){
			}
		SysProcess.sweep();
		return true;
	}

	/** sc queryex: SERVICE_NAME, STATE and PID per service */
	@Override
	public boolean loadServices(){
		String R=SysProcess.run("sc","queryex","type=","service","state=","all");
		if(R==null)
			return false;
		Services.clear();
		String name=null,state="";
		for(String L:R.split("\n")){
			L=L.trim();
			// The name is kept until its PID line arrives, and only then is the service stored; 13
			// is the length of "SERVICE_NAME:". A line such as "STATE : 4 RUNNING" keeps its last
			// word.
			if(L.startsWith("SERVICE_NAME:"))
				name=L.substring(13).trim();
			else if(L.startsWith("STATE"))
				state=L.substring(L.lastIndexOf(' ')+1);
			else if(L.startsWith("PID")&&name!=null){
				long pid=Long.parseLong(L.substring(L.indexOf(':')+1).trim());
				// A PID of 0 is stored as -1, meaning not running.
				Services.put(name,new SysService(name,pid>0?pid:-1,state));
			}
		}
		return Services.size()>0;
	}

	@Override
	public boolean addService(String name,String command){
		Services.clear();
		// Because of &&, the service is started only when sc create succeeded.
		return SysProcess.runOK(this,"sc","create",name,"binPath=",command,"start=","auto")&&SysProcess.runOK(this,"sc","start",name);
	}

	@Override
	public boolean removeService(String name){
		// The stop result is ignored, so delete is still tried on a service that was already
		// stopped.
		SysProcess.runOK(this,"sc","stop",name);
		Services.clear();
		return SysProcess.runOK(this,"sc","delete",name);
	}

	/** message is an sc verb: start, stop, pause, continue... */
	@Override
	public boolean tellService(String name,String message){
		return SysProcess.runOK(this,"sc",message,name);
	}

	@Override
	public boolean addUserToGroup(String user,int uid,String group,int gid){
		// The group and the account are each created only when missing. A failed creation ends the
		// call before the membership is added.
		if(!hasGroup(group)&&!addGroup(group,gid))
			return false;
		if(!hasUser(user)&&!addServiceAccount(user,group,uid,gid))
			return false;
		Groups.clear();
		Users.clear();
		return SysProcess.runOK(this,"net","localgroup",group,user,"/add");
	}

	/** uid and gid cannot be chosen on Windows; gid names no group here */
	@Override
	public boolean addServiceAccount(String name,String description,int uid,int gid){
		Users.clear();
		return SysProcess.runOK(this,"net","user",name,"/add","/active:yes","/passwordreq:no",
				"/comment:"+(description==null?"":description));
	}

	@Override
	public boolean addGroup(String group,int gid){
		Groups.clear();
		return SysProcess.runOK(this,"net","localgroup",group,"/add");
	}

	@Override
	public boolean setUserDescription(String user,String description){
		Users.clear();
		return SysProcess.runOK(this,"net","user",user,"/comment:"+description);
	}

	@Override
	public boolean removeUser(String user){
		Users.clear();
		return SysProcess.runOK(this,"net","user",user,"/delete");
	}

	@Override
	public boolean removeGroup(String group){
		Groups.clear();
		return SysProcess.runOK(this,"net","localgroup",group,"/delete");
	}

	/**
	 * Takes the text after the last '-', so "S-1-5-32-544" gives 544. A SID without a numeric tail
	 * throws, and loadUG skips that line.
	 */
	static int rid(String sid){
		return Integer.parseInt(sid.substring(sid.lastIndexOf('-')+1));
	}

	@Override
	public boolean loadUG(){
		// Each user line is "name|SID|description". Each group line is "name|SID|members", with
		// the members joined by commas and any prefix up to the last backslash removed.
		String U=ps("Get-LocalUser | ForEach-Object { $_.Name + '|' + $_.SID.Value + '|' + $_.Description }");
		String G=ps("Get-LocalGroup | ForEach-Object { $g=$_; $g.Name + '|' + $g.SID.Value + '|' + ((Get-LocalGroupMember -Group $g -ErrorAction SilentlyContinue | ForEach-Object { $_.Name.Split('\\')[-1] }) -join ',') }");
		// Only the user output decides success; an empty group output just leaves Groups empty.
		if(U.isEmpty())
			return false;
		Users.clear();
		Groups.clear();
		for(String L:U.split("\n"))
			try{
				// The -1 limit keeps empty trailing fields, so X[2] exists even when the
				// description is empty.
				String[] X=L.trim().split("\\|",-1);
				Users.put(X[0],new SysUser(X[0],rid(X[1]),-1,X[2],null,null));
			}catch(Exception e){
			}
		for(String L:G.split("\n"))
			try{
				String[] X=L.trim().split("\\|",-1);
				SysGroup SG=new SysGroup(X[0],rid(X[1]));
				for(String m:X[2].split(","))
					if(m.length()>0)
						SG.Members.add(m);
				Groups.put(X[0],SG);
			}catch(Exception e){
			}
		LinuxSys.linkUG();
		return true;
	}

	@Override
	public long[] getMemStats(){
		com.sun.management.OperatingSystemMXBean O=(com.sun.management.OperatingSystemMXBean)java.lang.management.ManagementFactory.getOperatingSystemMXBean();
		long tot=O.getTotalMemorySize();
		long st=O.getTotalSwapSpaceSize();
		// Order is total memory, used memory, total swap, used swap; each used value is total
		// minus free.
		return new long[]{tot,tot-O.getFreeMemorySize(),st,st-O.getFreeSwapSpaceSize()};
	}

	/** Windows keeps no load average: the system CPU load, 0..1 */
	@Override
	public double cpuLoad(){
		double L=((com.sun.management.OperatingSystemMXBean)java.lang.management.ManagementFactory.getOperatingSystemMXBean()).getCpuLoad();
		// getCpuLoad is negative when no value is available yet, and that is reported as 0.
		return L<0?0:L;
	}

	@Override
	public String getHardwareName(){
		if(hwName==null){
			// An empty answer is cached as "Unknown", so the query is not repeated.
			hwName=ps("$c=Get-CimInstance Win32_ComputerSystem; $c.Manufacturer + ' ' + $c.Model");
			if(hwName.isEmpty())
				hwName="Unknown";
		}
		return hwName;
	}

	static String reg(String key,String value){
		String R=SysProcess.run("reg","query",key,"/v",value);
		if(R==null||!R.contains("REG_"))
			return null;
		// For output like "MachineGuid    REG_SZ    abc", this skips to the type, drops it up to
		// the first space, and keeps the first remaining line: "abc".
		R=R.substring(R.indexOf("REG_"));
		return R.substring(R.indexOf(' ')).trim().split("\r?\n")[0].trim();
	}

	@Override
	public String getMachineID(){
		if(uuid==null){
			uuid=reg("HKLM\\SOFTWARE\\Microsoft\\Cryptography","MachineGuid");
			if(uuid==null)
				uuid="Unknown";
		}
		return uuid;
	}

	@Override
	public String cpuInfo(){
		if(CPU==null){
			String N=reg("HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0","ProcessorNameString");
			// Falls back to PROCESSOR_IDENTIFIER and then os.arch, and appends the processor
			// count, e.g. "... x 8".
			CPU=(N==null?env("PROCESSOR_IDENTIFIER",System.getProperty("os.arch")):N)+" x "+Runtime.getRuntime().availableProcessors();
		}
		return CPU;
	}

	@Override
	String readBootTime(){
		String R=ps("(Get-CimInstance Win32_OperatingSystem).LastBootUpTime.ToString('yyyy-MM-dd HH:mm:ss')");
		// Only text matching the exact date-time pattern is returned; anything else, including "",
		// gives null.
		return R.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")?R:null;
	}

	/** netstat -ano: "TCP 0.0.0.0:135 0.0.0.0:0 LISTENING 1234", "UDP 0.0.0.0:500 *:* 4321" */
	@Override
	public Node getListenPorts(){
		Node N=Node.makeDataNode("Listeners");
		long count=0;
		String R=SysProcess.run("netstat","-ano");
		if(R!=null)
			for(String L:R.split("\n"))
				try{
					String[] X=L.trim().split("\\s+");
					// UDP lines have no state column, so only TCP lines are filtered on LISTENING.
					boolean tcp=X[0].equals("TCP")&&X[3].equals("LISTENING");
					if(!tcp&&!X[0].equals("UDP"))
						continue;
					String A=X[1];
					// Splitting at the last ':' handles IPv6: "[::]:135" gives bind "::" and port
					// 135.
					String bind=A.substring(0,A.lastIndexOf(':')).replace("[","").replace("]","");
					long port=Long.parseLong(A.substring(A.lastIndexOf(':')+1));
					String P=X[0].toLowerCase()+(A.startsWith("[")?"6":"");
					// The key joins protocol, bind and port, so the same port on different
					// addresses gets separate entries.
					Node E=N.addChild(P+" "+bind+" "+port,new Hashtable(5));
					E.addChild("Protocol",P);
					E.addChild("Port",port);
					E.addChild("Bind",bind);
					// The PID is the last column, which holds for both the five-column TCP lines
					// and the four-column UDP lines.
					E.addChild("PID",Long.parseLong(X[X.length-1]));
					count++;
				}catch(Exception e){
				}
		// Counts only entries that were added; header and unparsable lines are skipped by the
		// catch.
		N.addChild("_Count",count);
		return N;
	}
}
