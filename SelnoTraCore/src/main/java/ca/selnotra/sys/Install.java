package ca.selnotra.sys;

import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.data.nodeio.XMLIO;
import ca.selnotra.data.nodeio.YAMLIO;
import ca.selnotra.log.Logger;
import ca.selnotra.util.QuickRead;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Sets up a deployment before the boot: <b>install=TARGET</b>, where TARGET is the name of one of
 * LocalSystem.getDeployments() (Local, System, User) or a folder used as the base of the Local
 * layout. It creates the Core, Data, Log, Temp and Inst folders, copies the running jar and its lib/
 * into Inst, and the app config given with load= as Inst's [AppID].json, writes the start script
 * [AppID].sh/.bat (same arguments, without install= and load=, corepath= pointing at Core, where
 * SelnoTraCore.json gets this deployment's paths) and the removal script pjhost_remove.sh/.bat,
 * which removes only what the install created. Automated mode (the user may manage
 * services): a group, a service account and a service running the start script are added.
 * Manual mode: the commands to run with elevated privileges are logged.
 */
public class Install {

	public static String Version="SelnoTra Install 0.1.0 2026-12-17";

	public static boolean debug=false;

	static void log(String msg){
		Logger.log("BOOT","Install",msg);
		System.out.println("Install : "+msg);
	}

	public static void setup(String[] args){
		String target=null;
		String AppID="SelnoTraCore";
		String app=null;
		StringBuilder rest=new StringBuilder();
		for(String a:args){
			String l=a.toLowerCase();
			if(l.startsWith("install="))
				target=a.substring(8);
			else if(l.startsWith("load="))
				app=a.substring(5);
			else if(!l.startsWith("corepath=")){
				if(l.startsWith("appid="))
					AppID=a.substring(6);
				rest.append(' ').append(a);
			}
		}
		if(target==null||target.isEmpty()){
			log("install= needs a deployment name or a folder");
			return;
		}
		LocalSystem LS=LocalSystem.getLocalSys();
		String[][] D=LS.getDeployments();
		String[] row=D[0];
		String base=target;
		for(String[] R:D)
			if(R[0].equalsIgnoreCase(target)){
				row=R;
				base=R[1];
			}
		base=base.replace("[HD]",System.getProperty("user.home")).replace("[WD]",System.getProperty("user.dir"));
		File B=new File(base).getAbsoluteFile();
		boolean win=System.getProperty("os.name").toLowerCase().contains("windows");
		StringBuilder made=new StringBuilder(); // what the install creates, for the removal script
		File[] P=new File[5];
		for(int i=0;i<5;i++){
			P[i]=new File(B,row[i+2].replace("[AppID]",AppID));
			File top=P[i];
			while(!top.getParentFile().exists())
				top=top.getParentFile();
			if(!top.exists())
				made.append(win?"rmdir /s /q \""+top+"\"\r\n":"rm -rf \""+top+"\"\n");
			P[i].mkdirs();
			if(!P[i].canWrite()){
				log("Cannot write "+P[i]+", install stopped");
				return;
			}
		}
		log("Folders ready under "+B);

		// the core configuration the start script points at, with this deployment's paths
		File CF=new File(P[0],"SelnoTraCore.json");
		if(!CF.exists()){
			String J="{\n  \"CoreDef\": {\n    \"Environment\": { \"Strict\": false, \"TrustLevel\": 10, \"Env_ID\": \"Standalone\" },\n    \"Paths\": {";
			String[] K={"Data","Log","Temp","Inst"};
			for(int i=0;i<4;i++)
				J+=(i>0?",":"")+" \""+K[i]+"\": \""+new File(B,row[i+3]).getPath().replace("\\","\\\\")+"\"";
			QuickRead.writeFile(CF.getPath(),J+" }\n  }\n}\n");
			log("Core configuration "+CF);
			made.append(win?"del /q \""+CF+"\"\r\n":"rm -f \""+CF+"\"\n");
		}

		// the app config given with load= is read by the boot from Inst as [AppID].json
		if(app!=null){
			String T=QuickRead.readFile(app);
			String x=app.toLowerCase();
			if(T!=null&&x.endsWith(".yaml"))
				T=JSonIO.getInstance().format(YAMLIO.getInstance().ingest(T));
			else if(T!=null&&x.endsWith(".xml"))
				T=JSonIO.getInstance().format(XMLIO.getInstance().ingest(T));
			if(T!=null&&QuickRead.writeFile(new File(P[4],AppID+".json").getPath(),T))
				log("App configuration "+app+" kept in "+P[4]);
			else
				log("Cannot read "+app);
		}

		// the running jar goes into Inst
		String jar="SelnoTraCore.jar";
		try{
			File J=new File(Install.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if(J.isFile()){
				jar=J.getName();
				Files.copy(J.toPath(),new File(P[4],jar).toPath(),StandardCopyOption.REPLACE_EXISTING);
				File[] libs=new File(J.getParentFile(),"lib").listFiles();
				if(libs!=null)
					for(File L:libs){
						new File(P[4],"lib").mkdirs();
						Files.copy(L.toPath(),new File(P[4],"lib"+File.separator+L.getName()).toPath(),StandardCopyOption.REPLACE_EXISTING);
					}
				log("Copied "+J+" and its lib/ to "+P[4]);
			}else
				log("Not running from a jar, place "+jar+" in "+P[4]);
		}catch(Exception e){
			log("Copy failed "+e);
		}

		String java=new File(System.getProperty("java.home"),"bin"+File.separator+"java").getAbsolutePath();
		String cmd="\""+java+"\" -jar \""+new File(P[4],jar)+"\" corepath=\""+P[0]+"\""+rest;
		File start=new File(B,AppID+(win?".bat":".sh"));
		File remove=new File(B,"pjhost_remove"+(win?".bat":".sh"));
		String user=AppID.toLowerCase();
		String group="selnotra";
		boolean auto=LS.canManageServices();
		String svc=win?"sc stop "+AppID+"\r\nsc delete "+AppID+"\r\nnet user "+user+" /delete\r\n"
				:(LS instanceof MacSys?"launchctl unload -w /Library/LaunchDaemons/"+AppID+".plist\nrm -f /Library/LaunchDaemons/"+AppID+".plist\ndscl . -delete /Users/"+user+"\n"
				:"systemctl disable --now "+AppID+"\nrm -f /etc/systemd/system/"+AppID+".service\nsystemctl daemon-reload\nuserdel "+user+"\n");
		boolean ok=win
				?QuickRead.writeFile(start.getPath(),"@echo off\r\ncd /d \""+B+"\"\r\n"+cmd+" %*\r\n")
					&&QuickRead.writeFile(remove.getPath(),"@echo off\r\n"+(auto?svc:"")+made+"del /q \""+start+"\"\r\ndel /q \""+remove+"\"\r\n")
				:QuickRead.writeFile(start.getPath(),"#!/bin/sh\ncd \""+B+"\"\nexec "+cmd+" \"$@\"\n")
					&&QuickRead.writeFile(remove.getPath(),"#!/bin/sh\n"+(auto?svc:"")+made+"rm -f \""+start+"\" \""+remove+"\"\n");
		start.setExecutable(true);
		remove.setExecutable(true);
		if(!ok){
			log("Cannot write the scripts in "+B);
			return;
		}
		log("Start script "+start+", removal script "+remove);

		if(auto){
			int gid=LS.hasGroup(group)?LS.getGroup(group).gid:LS.getNextGID(300);
			boolean R=(LS.hasGroup(group)||LS.addGroup(group,gid))
					&&(LS.hasUser(user)||LS.addServiceAccount(user,"SelnoTra "+AppID+" "+P[0],LS.getNextUID(300),gid))
					&&LS.addService(AppID,start.getAbsolutePath());
			log("Automated service "+AppID+(R?" installed":" failed"));
			for(String M:LS.getMessages())
				log(M);
		}else
			log("Manual mode: with elevated privileges, add a service account '"+user+"' in group '"+group
					+"' and a service '"+AppID+"' that runs "+start);
	}
}
