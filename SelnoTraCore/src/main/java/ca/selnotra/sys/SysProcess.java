package ca.selnotra.sys;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Optional;

/**
 * One entry of the local process table. The table is static and is filled by the
 * loadProcesses() of the LocalSystem implementation (LinuxSys reads /proc, MacSys ps,
 * WindowsSys tasklist). Entries not seen by the last load are dropped.
 */
public class SysProcess {

	public static String Version="SelnoTra SysProcess 0.1.0 2026-12-17";

	public static boolean debug=false;

	static Hashtable Table=new Hashtable(500);
	static long loads=0;

	/** Largest memory, largest memory change, largest CPU time, largest CPU time change seen */
	public static long mm=0,mDm=0,mt=0,mDt=0;

	public long pid=-1;
	public long ppid=-1;
	public int uid=-1;
	public String ShortCommand="";
	public String Command="";
	public long curMem=0;
	public long curTime=0;
	long seen=0;

	public static SysProcess getCurrentProcess(){
		long p=ProcessHandle.current().pid();
		SysProcess P=getByPID(p);
		if(P==null){
			ProcessHandle.Info I=ProcessHandle.current().info();
			String C=I.command().orElse("java");
			P=update(p,ProcessHandle.current().parent().map(ProcessHandle::pid).orElse(-1L),-1,
					new File(C).getName(),C+" "+String.join(" ",I.arguments().orElse(new String[0])),
					Runtime.getRuntime().totalMemory(),I.totalCpuDuration().map(d->d.toMillis()).orElse(0L));
		}
		return P;
	}

	public static long[] getPIDs(){
		if(Table.size()<1)
			return null;
		Object[] K=Table.keySet().toArray();
		long[] A=new long[K.length];
		for(int i=0;i<K.length;i++)
			A[i]=(Long)K[i];
		java.util.Arrays.sort(A);
		return A;
	}

	public static SysProcess getByPID(long pid){
		return (SysProcess)Table.get(pid);
	}

	/** Start of a load: entries not updated before sweep() are removed. */
	static void startLoad(){
		loads++;
	}

	static void sweep(){
		Object[] K=Table.keySet().toArray();
		for(int i=0;i<K.length;i++)
			if(((SysProcess)Table.get(K[i])).seen<loads)
				Table.remove(K[i]);
	}

	/** Add or refresh one process, keeping the largest values and changes seen. */
	static SysProcess update(long pid,long ppid,int uid,String shortCmd,String cmd,long mem,long time){
		SysProcess P=getByPID(pid);
		if(P==null){
			P=new SysProcess();
			P.pid=pid;
			Table.put(pid,P);
		}else{
			mDm=Math.max(mDm,Math.abs(mem-P.curMem));
			mDt=Math.max(mDt,time-P.curTime);
		}
		P.ppid=ppid;
		P.uid=uid;
		P.ShortCommand=shortCmd;
		P.Command=(cmd==null||cmd.trim().isEmpty())?"["+shortCmd+"]":cmd.trim();
		P.curMem=mem;
		P.curTime=time;
		P.seen=loads;
		mm=Math.max(mm,mem);
		mt=Math.max(mt,time);
		return P;
	}

	public boolean isAlive(){
		Optional<ProcessHandle> H=ProcessHandle.of(pid);
		return H.isPresent()&&H.get().isAlive();
	}

	/** The executable this process runs from. */
	public String runsFrom(){
		File E=new File("/proc/"+pid+"/exe");
		try{
			if(E.exists())
				return E.toPath().toRealPath().toString();
		}catch(Exception e){
		}
		return ProcessHandle.of(pid).flatMap(h->h.info().command()).orElse(Command);
	}

	/** Run a command and return all it wrote (stdout and stderr), or null when it cannot start. */
	static synchronized String run(String... cmd){
		try{
			Process P=new ProcessBuilder(cmd).redirectErrorStream(true).start();
			InputStream In=P.getInputStream();
			String R=new String(In.readAllBytes());
			P.waitFor();
			lastExit=P.exitValue();
			return R;
		}catch(Exception e){
			lastExit=-1;
			if(debug)
				System.out.println("SysProcess run "+cmd[0]+" "+e);
			return null;
		}
	}

	static int lastExit=0;

	/** Run a command, true when it ends with exit code 0; the output goes to the messages otherwise. */
	static synchronized boolean runOK(LocalSystem L,String... cmd){
		String R=run(cmd);
		if(lastExit!=0)
			L.addMessage(String.join(" ",cmd)+" : "+lastExit+" "+R);
		return lastExit==0;
	}

	@Override
	public String toString(){
		return pid+" ("+ppid+") uid "+uid+" "+ShortCommand+" mem "+curMem+" cpu "+curTime+"ms";
	}
}
