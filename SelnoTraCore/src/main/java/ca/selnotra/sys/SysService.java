package ca.selnotra.sys;

/**
 * A system service as loaded by LocalSystem.loadServices(); pid is -1 when it is not running.
 */
public class SysService {

	public static String Version="SelnoTra SysService 0.1.0 2026-12-17";

	public static boolean debug=false;

	public String ShortName;
	public long pid=-1;
	String State;

	SysService(String shortName,long pid,String state){
		ShortName=shortName;
		this.pid=pid;
		State=state;
	}

	@Override
	public String toString(){
		return ShortName+" pid="+pid+" "+State;
	}
}
