package ca.selnotra.sys;

import java.util.Vector;

/**
 * A local group as loaded by LocalSystem.loadUG().
 */
public class SysGroup {

	public static String Version="SelnoTra SysGroup 0.1.0 2026-12-17";

	public static boolean debug=false;

	public String Name;
	public int gid;
	/** Names of the member users */
	Vector Members=new Vector(5,5);

	SysGroup(String name,int gid){
		Name=name;
		this.gid=gid;
	}

	@Override
	public String toString(){
		return Name+" gid="+gid+" members="+Members;
	}
}
