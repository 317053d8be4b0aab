/*
 * Finds configurable classes by scanning the deployment: a jar, build/classes, or a plain folder,
 * plus any jars in lib. Each class file is loaded and instantiated, and those that are Items or
 * answer coreParams() are recorded. Types maps a type name to a Hashtable from canonical class
 * name to that parameter node. getCoreItems builds Types lazily, while makeReport always rebuilds
 * it. The static trim is shared by every walker: it is the path-prefix length cut before a file
 * path is turned into a class name, so walks must set it before use.
 */
package ca.selnotra.boot;

import ca.selnotra.core.Item;
import ca.selnotra.data.Node;
import ca.selnotra.util.SortBox;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** ***************************************'
 * simple collector of configurable core items, grouped by Type
 * 
 */
public class coreItemsList {
	
	public static String Version = "0.1.0 2022-09-07";
	
	/**
	 * True by default, so log prints to standard output.
	 */
	static boolean debug = true;
	static Hashtable Types = null;
	/**
	 * Only a true value enables the coreStatus type cross-check in tryClass.
	 */
	boolean checkStat = false;
	static int trim = 0;
	
	/**
	 * Pairs of type code and description for the Type values classes are expected to report.
	 */
	public static String [][] typeDef = {
			{"ACL","Access Control List, used to filter incoming IP addresses"},
			{"ComH","Communication Handlers, local end of a communication Link to handle HTTP and other protocols (may end up with Client and Server Handlers"},
			{"coreItem","Untyped Configurable items"},
			{"coreService","Untype Configurable Services (running in the background)"},
			{"DConn","Specialized Data Connectors"},
			{"DSource","Managed DataSource, uses Connectors"},
			{"httpM","HTTP Processing Modules - handle URI Patterns"},
			{"LogH", "Log Handler, saving to disk or remote systems"},						
			{"Logs","Named Logger, used by components"},
			{"NetSVC","Network Service. UDP or TCP based listener/Server"},
			{"TLS","Encryption Certificate used in communications"},
			{"Auth","Authentication Source, local, LDAP, OAuth etc"},
			{"Notif","Notification Service, SMTP, SMS etc"}
	};
	
	public static Hashtable getCoreItems() {
		if(Types == null) { makeReport(); }
		return Types;
	}
	
	public static void makeReport() {
		makeReport(System.getProperty("user.dir"));
	}
	
	/**
	 * One pass over the directory decides the layout. The first .jar, or a build folder with
	 * classes, ends the scan, while jars in lib are walked as they are met. For example, a
	 * directory holding app.jar gives envType 1 and a jar walk. If neither is found, the whole
	 * folder is walked.
	 */
	public static void makeReport(String Path) {
		Types = new Hashtable(25);
		File F = new File(Path);
		String seed = null;
		if(F.exists()) {
			if(F.isDirectory()) {
				int envType = 0;
				File [] FF = F.listFiles();
				for (int i=0 ; i < FF.length; i++) {
					if(FF[i].getAbsolutePath().endsWith(".jar")) {
						envType = 1;
						seed = FF[i].getAbsolutePath();
						// Setting the index to the array length ends the loop.
						i = FF.length;
					} else if(FF[i].getName().equals("build")) {
						File F2 = new File(FF[i],"classes");
						if(F2.exists() && F2.isDirectory()) {
							envType = 2;
							seed = "build/classes";
							// Cuts ".../build/classes/" so an absolute path like
							// .../build/classes/ca/x/Y.class becomes ca/x/Y.class.
							trim = F2.getAbsolutePath().length() + 1;
							i = FF.length;
						}
					} else if(FF[i].getName().equals("lib")){
						File [] FL = FF[i].listFiles();
						for (int j=0; j < FL.length; j++) {
							if(FL[j].getName().endsWith(".jar")) {
								coreItemsList T = new coreItemsList();
								T.walkJar(FL[j].getAbsolutePath());
							} 
						}
					}
				}
				if(envType == 0) {
					log("Scanning Folder based deployment " + Path);
					// Set after the loop because walking lib jars resets trim to 0.
					trim = Path.length() + 1;
					coreItemsList T = new coreItemsList();
					T.walkFolder(Path);
				} else if(envType == 1){ 
					log("Scanning Jar based deployment " + seed);
					coreItemsList T = new coreItemsList();
					T.walkJar(seed);
				} else if(envType == 2){ 
					// BUILD/classes
					log("Scanning IDE based deployment " + seed);
					coreItemsList T = new coreItemsList();
					T.walkFolder(seed);
				} else {
					log("Unable to Figure out what to do");
				}
			} else {
				log("Got a Normal File... " + Path);
			}
		}
		log("*** Report Complete");
	}
	
	private void walkJar(String Path) {
		File F = new File(Path);
		
		if(F.exists()) {
			try {
				ZipInputStream A = new ZipInputStream(new FileInputStream(F));
				ZipEntry K  = null;
				// Jar entry names are already relative, e.g. ca/selnotra/boot/CoreBoot.class, so
				// no prefix is cut.
				trim = 0;
				while ((K = A.getNextEntry()) != null) {
					if(K.getName().endsWith(".class")) {
						String N = getClassInfo(K.getName());
						tryClass(N);
					}
				}
				A.close();
			}catch (Exception y) {
				y.printStackTrace();
			}
		}
	}
	
	private void walkFolder(String Path) {
		File F = new File(Path);
		File [] FF = F.listFiles();
		for (int i=0 ; i < FF.length; i++) {
			if(FF[i].isDirectory()) {
				log("Walking Directory " + FF[i].getName());
				coreItemsList T = new coreItemsList();
				T.walkFolder(FF[i].getAbsolutePath());
				
			} else if(FF[i].getName().endsWith(".class")) {
				try {
					tryClass(getClassInfo(FF[i].getAbsolutePath()));
				} catch (Exception y) {
					y.printStackTrace();
				}
			}
		}
	}

	/**
	 * With trim 0, ca/selnotra/boot/CoreBoot.class becomes ca.selnotra.boot.CoreBoot: separators
	 * of either kind become dots, and the last six characters, ".class", are dropped.
	 */
	public String getClassInfo(String Path) {
		String res = Path;
		if(trim > 0) {
			res = Path.substring(trim);
		}
		int a = -1;
		while ((a=res.indexOf("/")) > -1) {
			res = res.substring(0,a)+"."+res.substring(a+1);
		}
		while ((a=res.indexOf("\\")) > -1) {
			res = res.substring(0,a)+"."+res.substring(a+1);
		}
		return res.substring(0,res.length()-6);
	}
	
	/**
	 * A class is recorded only if it loads, has a usable no-argument constructor, and is an Item
	 * or returns a Node from coreParams; its Type child picks the group. A class met twice
	 * overwrites its earlier entry. Instantiation failures are dropped silently, and load failures
	 * are printed.
	 */
	private void tryClass(String Name) {
		Class A;
		String N;
		Node D;
		try
		{
			A = Class.forName(Name);
			// getCanonicalName is null for anonymous and local classes, so those are skipped.
			N  = A.getCanonicalName();
			if(debug) { System.out.println("*** trying " + N); }
			if(N != null) {
				try {
					Item U;
					boolean isCore = false;
					Object O = A.newInstance();
					if(debug) { System.out.println("*** " + N + " Instance " + O); }
					D = null;
					try {
						// A failed cast throws ClassCastException, which is caught and leaves
						// isCore false.
						U = (Item)O;
						isCore = true;
					} catch (Exception e) {
					}
					try {
						D = (Node)A.getMethod("coreParams").invoke(O);
					} catch (Exception e) {
					}
					
					if(debug) { System.out.println("*** " + N + " Tests " + isCore + " :: " + D); }
					if(isCore || D != null) {
						String T = D.getChild("Type").getValueAsString();
						if(debug) { System.out.println("--Got " + N + " "  + isCore + " " + D + " as Type :: " + T); }
						Hashtable K = (Hashtable)Types.get(T);
						if(K == null) {
							K = new Hashtable(15);
							Types.put(T, K);
						}
						K.put(N, D);
						// Compares the Type reported by coreStatus with the one from coreParams
						// and prints a mismatch; missing status is ignored.
						if(checkStat) {
							Node E = null;
							
							try {
								E = (Node)A.getMethod("coreStatus").invoke(O);
							}catch (Exception e) {
							}
							
							if(E != null) {
								E = E.getChild("Type");
							}
							if(E != null) {
								if(!T.equals(E.getValueAsString())) {
									System.out.println("Type Mismatch " + N + " :: " + T + " -> " + E.getValueAsString());
									
								}
							
							} 
						}
					}
				} catch (Exception y) {
					if(debug) { }
				}
			}
		} catch (Exception y) {
			System.out.println("** EXC " + y);  
		}
	}
	

	public static void log(String Msg) {
		if(debug) { System.out.println(Msg); }
	}
	
	
	/**
	 * Prints the types and members sorted by key. Each parameter child's Value is read as a String
	 * array: element 1 containing "Opt" prints '-' and anything else prints 'X', and elements 3 to
	 * 5 are printed as From, Limits and Format when present. For example, {"int","Req","port"}
	 * under Port prints "Port :: X int port".
	 */
	public static void main (String [] args) {
		
		makeReport();
		
		String [] V = SortBox.sortKeys(Types);
		System.out.println("Found " + V.length + " configurable Types");
		for (int i = 0; i < V.length; i++) {
			Hashtable M = (Hashtable)Types.get(V[i]);
			String [] C = SortBox.sortKeys(M);
			System.out.println("Type " + V[i] + " has " + C.length + " members");
			for(int j=0; j < C.length; j++) {
				Node D = (Node)M.get(C[j]);
				System.out.println("\t" + D.Name);
				String [] X = D.getChildNames();
				String Buf = "";
				for (int k=0; k < X.length; k++) {
					if(!X[k].equals("Type")) {
						String [] N = (String [])D.getChild(X[k]).Value; 
						Buf = "\t\t" + X[k] + " :: " + ((N[1].contains("Opt")) ? "-" : "X") + " " + N[0] + " " + N[2];
						if(N.length > 3) {
							Buf += (" From:"  + N[3]);
						}
						if(N.length > 4) {
							Buf += (" Limits:"  + N[4]);
						}
						if(N.length > 5) {
							Buf += (" Format:"  + N[5]);
						}
						System.out.println(Buf);
					}
					
				}
				
			}
		}
		
	}

}
