/*
 * Builds a text install plan for a package by querying the repository's repoData endpoint, parsing
 * the JSON reply, and recursing into each listed library. The first line is "binary file, tab,
 * download URL", followed by one "[lib] " block per library that resolves; any failure yields
 * null.
 */
package ca.selnotra.boot;

import ca.selnotra.com.handle.httpClient;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.util.Sizes;

import java.util.Vector;

public class InstallInfo {

	public static String Version = "InstallInfo 0.1.0 2022-11-10";
	public static boolean debug = false;

	public static String Repo = null; 
	
	public static String getInstallInfo(String Pack, boolean Stable) {
		// Repo must be set before the first call to use another repository.
		if(Repo == null) {
			Repo = "https://repo.packages.example";
		}
		// Stable adds version=_S to both the query and the download URL.
		String req = Repo +  "/repoData?package=" + Pack + (Stable ? "&version=_S" : "");
		
		if(debug) { System.out.println(req); }
		String AA = httpClient.getString(req);
		
		if(debug) {
			System.out.println(AA);
		}
		try {
			// ingest returns an array, and element 1 is taken as the root node of the reply.
			Node N = JSonIO.getInstance().ingest(AA)[1];
			Node F = N.getChild("Binaries");
			Vector L = (Vector)N.getValue("Libraries"); 
			String Res = F.getValue("File") + "\t"+
					Repo +"/repoGet?package=" + Pack + (Stable ? "&version=_S" : "");
			if(debug) {System.out.println("Installing " + Pack + " will require the download of " + F.getValue("File") +
					" for " + Sizes.memSize( ((Long)F.getValue("Length")).longValue() ));}
			if(L != null && L.size() > 0) {
				if(debug) {
					System.out.println("Libraries required " + (L.size()));
				}
				for (int i = 0; i < L.size(); i++) {
					// Each library is resolved with the same Stable flag; libraries that return
					// null are left out of the result.
					String T = getInstallInfo((String)L.elementAt(i), Stable);
					if(T != null) {
						Res += ("\n[lib] " + T);
					}
				}
			}
			return Res;
		} catch (Exception e) {
		}
		
		return null;
	}
	
	public static void main(String[] args) {
		String Requests = getInstallInfo("SelnoTraUpdater",false);
		System.out.println("**********************");
		System.out.println(Requests);
		
		System.exit(0);
	
	}
	
}
