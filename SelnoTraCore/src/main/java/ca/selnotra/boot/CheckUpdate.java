/*
 * Checks each running jar against a package repository and replaces outdated jars in place.
 * checkUpdate takes the jar list from the boot info and asks compareVers about each jar.
 * compareVers queries the repository on the stable or latest channel and records newer versions in
 * the shared static updates list. applyUpdate works from that list, so checkUpdate must run first,
 * as process() does. enable sets the repository base and channel, and a successful full update
 * ends the JVM.
 */
package ca.selnotra.boot;

import ca.selnotra.core.Task;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.log.Logger;
import ca.selnotra.util.QuickRead;
import ca.selnotra.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

public class CheckUpdate extends Task
{

public static String Version = "Update Checker 0.2.0 2022-11-27"  ;
public static boolean debug = false ;

/**
 * Repository base for queries and downloads; set by enable and given a default on the first check
 * if still null.
 */
static String Repo = null ;
static boolean wantsStable = false ;

/**
 * Each entry is a String[6] of file name, parent directory, download URL, expected length, package
 * name and new version. It is cleared at the start of every check.
 */
private static Vector updates = new Vector(5,4)   ;

public CheckUpdate (){}

public boolean enable(Node D)
	{
	Repo = (String) D.getValue("Repo") ;
	if (D.getChild("Stable") != null){
		// The channel switch is read only when a "Stable" child exists; otherwise the previous
		// value stays.
		wantsStable = D.getChild("Stable").getValueAsBoolean() ;
		}
	return super.enable(D) ;
	}

/**
 * Returns the module summary when updates were found, otherwise the joined per-jar lines (null if
 * none). An exception stops the scan, but entries already recorded are kept.
 */
public static String checkUpdate()
	{
	updates.clear() ;
	String Res  = null ;
	try{
		if (Repo == null) Repo = "https://repo.updates.example" ;
		Node node = SysMonitor.getBootInfo() ;
		Vector jars = (Vector) node.getValue("Jars") ;

		for (int i=0;i<jars.size();i++)
			{
			Identify ident = (Identify)jars.elementAt(i) ;
			if (debug) System.out.println ("Testing "+ident.PackName) ;
			if (debug) System.out.println ("-- "+ident.Main) ;
			String data = compareVers(ident) ;
			if (debug && (data != null)) Logger.log("Updater","Update required for "+data) ;
			if (data != null){if (Res == null) Res = data ; else Res = Res+"\n"+data ;}
		}
		}
		catch (Exception y){ y.printStackTrace(); }
	if (updates.size() > 0)
		{
		String Modules = "Updates found for :" ;
		for (int i=0;i<updates.size();i++)
			{
			String[] upd = (String[]) updates.elementAt(i) ;
			// Example: two entries give "Updates found for : a 1.2.3, b 0.4.0".
			Modules = Modules+(i>0?", ":" ")+upd[4]+" "+upd[5] ;
			}
		Logger.log("Updater", Modules) ;
		Logger.log("Updater", Res) ;
		// The summary is also attached to the boot info node as its "Update" child.
		SysMonitor.getBootInfo().addChild("Update", Modules) ;
		return Modules ;
		}
	return Res ;
	}

/**
 * Each jar is written to a ".part" file and then moved over the target, so a failed write never
 * leaves a partial jar in place. Any failure logs and returns, which skips the remaining entries
 * and the exit. Jars replaced before the failure stay replaced.
 */
public static void applyUpdate(){
	if (updates.size() > 0)
		{
		for (int i=0;i<updates.size();i++)
			{
			String[] info = (String[]) updates.elementAt(i) ;
			if (debug) Logger.log("Updater","  Updating "+info[1]+" - "+info[0] + " - "+info[2] +" - "+info[3]) ;
			File target = new File(info[1], info[0]) ;
			if (target.exists())
				{

				int[] buf = QuickRead.binRead(info[2], null) ;
				if (buf != null){
					int len = Integer.parseInt(info[3]) ;
					// A download shorter than the length reported by the repository is rejected; a
					// longer one is accepted.
					if(buf.length >= len){
						File part = new File(info[1], info[0]+".part") ;
						try{
								FileOutputStream out = new FileOutputStream(part);
								// buf holds one int per byte, and write(int) writes its low 8
								// bits.
								for (int j =0;j<buf.length;j++)out.write(buf[j]);
								out.flush();
								out.close();
								Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING) ;
								}
							catch (Exception y) {Logger.log("Error","CheckUpdate", "applyUpdate "+y); part.delete() ; return ;}
							}
						else {
							  Logger.log("Updater","Small Fetch "+buf.length+"/"+len+" on "+info[2]);
							  return ;}
							}
					else {
						 	 Logger.log("Updater","Could not fetch (null) "+info[2]);
							 return ;}
					}
				else {
					 	 Logger.log("Updater","TGT does not exist ! "+target.getAbsolutePath());
						 return ;}
				}

		try{Thread.sleep(500L);}catch (Exception e){}
		// The exit is reached only after every entry was replaced.
		System.exit(0);
			}
	}

public void process()
	{
	checkUpdate() ;
	if (updates.size() > 0) applyUpdate() ;
	}

/**
 * Builds the query from Repo, the package name and a channel suffix chosen by wantsStable. It
 * returns a tab-separated line of path, current version and download URL, or null when there is no
 * newer version or any step fails.
 */
private static String compareVers(Identify ID)
{
    try {


        String ver = "";
        if (wantsStable) ver = ver + "&version=_S";
        else ver = ver + "&version=_L";
        String req = Repo + "/repoData?package=" + ID.PackName + ver;
				String webData = QuickRead.readWeb(req, null) ;
        int[] verNums = {0, 0, 0};
        String version = null;
        long len = 0L;
        try {
            // The parsed result is an array, and element 1 holds the repository record.
            Node node = JSonIO.getInstance().ingest(webData)[1];
            version = node.getChild("Version").getValueAsString();
            String[] split = StringUtils.ParseIt(version, ".");
            for (int i = 0; i < 3; i++)verNums[i] = Integer.parseInt(split[i]);
            len = (Long) node.getChild("Binaries").getValue("Length");
        } catch (Exception e) {
        }

        boolean larger = false;
        // Versions are folded into one int as major*1000000 + minor*1000 + patch. Example: 1.2.3
        // gives 1002003 and 1.10.0 gives 1010000, so 1.10.0 counts as newer. This ordering holds
        // only while minor and patch stay below 1000.
        int fullO = ID.VID[0] * 1000000 + ID.VID[1] * 1000 + ID.VID[2];
        int fullT = verNums[0] * 1000000 + verNums[1] * 1000 + verNums[2];
        if (fullT > fullO) {
            updates.addElement(new String[]{
                ID.Ref.getName(),
                ID.Ref.getAbsoluteFile().getParent(),
                Repo + "/repoGet/"+version+"/" + ID.PackName + ".jar",
                "" + len,
                ID.PackName,
                version
							});
							}
        if (fullT > fullO) return ID.Ref.getAbsolutePath() + "\t" + ID.VID[0] + "." + ID.VID[1] + "." + ID.VID[2] + "\t" + Repo + "/repoGet/"+version+"/" + ID.PackName + ".jar";

    } catch (Exception e) {
    }
    return null;
}

public static void main(String[] args)
	{ CoreBoot.boot(args) ; }

}
