package ca.selnotra.sys;

import ca.selnotra.log.Logger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * The owner, group and permissions of a path, and what this process may do with it.
 */
public class PathPermissions {

	public static String Version="SelnoTra PathPermissions 0.1.0 2026-12-17";

	public static boolean debug=false;

	String Path;
	String Owner="?";
	String Group="?";
	String Perms="?";
	boolean canRead,canWrite,canExec;

	public PathPermissions(String path){
		Path=path;
		File F=new File(path);
		canRead=F.canRead();
		canWrite=F.canWrite();
		canExec=F.canExecute();
		try{
			Path P=F.toPath();
			Owner=Files.getOwner(P).getName();
			PosixFileAttributes A=Files.readAttributes(P,PosixFileAttributes.class);
			Group=A.group().getName();
			Perms=PosixFilePermissions.toString(A.permissions());
		}catch(Exception e){
			// not a Posix file system (Windows) or the path is missing
		}
		Logger.log("App","PathPermissions",toString());
	}

	@Override
	public String toString(){
		return Path+" "+Owner+":"+Group+" "+Perms+" r="+canRead+" w="+canWrite+" x="+canExec;
	}
}
