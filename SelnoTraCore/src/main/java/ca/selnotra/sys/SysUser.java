package ca.selnotra.sys;

import java.util.Vector;

/**
 * A local user account as loaded by LocalSystem.loadUG().
 */
public class SysUser {

	public static String Version="SelnoTra SysUser 0.1.0 2026-12-17";

	public static boolean debug=false;

	public String Name;
	public int uid;
	int gid;
	String Description;
	String Home;
	String Shell;
	/** Names of the groups this user belongs to, primary group included */
	Vector Groups=new Vector(5,5);

	SysUser(String name,int uid,int gid,String description,String home,String shell){
		Name=name;
		this.uid=uid;
		this.gid=gid;
		Description=description;
		Home=home;
		Shell=shell;
	}

	public boolean isMemberOf(String group){
		return Groups.contains(group);
	}

	@Override
	public String toString(){
		return Name+" uid="+uid+" gid="+gid+" ["+Description+"] "+Home+" "+Shell+" groups="+Groups;
	}
}
