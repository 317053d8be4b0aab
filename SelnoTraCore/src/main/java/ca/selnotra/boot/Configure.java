/*
 * Holds configuration state in static fields and loads configuration files. loadFile picks a JSON,
 * XML or YAML parser by file extension and passes the resulting node trees to load. load hands
 * each node with a "Class" child to Item.configure and descends into the others. ResolveTag fills
 * <!@name@!> placeholders from Params or the static info. For allowed callers it also resolves
 * <!$name$!> secret markers through a secret service reached by readSecr. Locally held secrets
 * live in Secrets and the Identity node, stored as encrypted "name=value" lines. makeToken and
 * makePassword build random strings from one shared SecureRandom.
 */
package ca.selnotra.boot;

import ca.selnotra.com.handle.httpClient;
import ca.selnotra.core.Item;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.crypto.AESCrypt;
import ca.selnotra.crypto.AsymCrypt;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.data.nodeio.XMLIO;
import ca.selnotra.data.nodeio.YAMLIO;
import ca.selnotra.log.Logger;
import ca.selnotra.util.QuickRead;
import ca.selnotra.util.StringUtils;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class Configure
{

	/* Core Configuration manager for Devices and Items

	<!@tag@!> == Always
	<!$val$!> Secure value

	*/

public static String Version = "SelnoTraCore Configure 3.3.1 2022-12-01"  ;

public static boolean debug = false ;

static Node staticInfo  = null ;

/**
 * Placeholder values: the five named tags read fixed keys here, and every other tag is looked up
 * by its lowercased name.
 */
static Hashtable Params = new Hashtable(15) ;
static int trustLevel = 10 ;
private static Node Identity = null ;
private static String[] Resolvers = null ;
/**
 * Name to value map filled by readSecret; ResolveTag skips secret resolution while it is empty.
 */
private static Hashtable Secrets = new Hashtable(15) ;

static Node CoreDef = null ;

static Node AppDef = null ;

public static int pjTest()
	{
	return 7 ;
	}

private static Configure inst = null ;
private Configure(){}

public static Configure getInstance(){
	if (inst == null) inst = new Configure() ;
	return inst ;
	}

public static boolean isWindows = false ;
public static boolean isMacOS = false ;

static Random Rand = null ;

public static String makeToken(){return makeToken(18) ;}

/**
 * Each character is uniform over 62 symbols: 0–9 map to digits, 10–35 to uppercase letters and
 * 36–61 to lowercase letters. Example: v=12 gives 65+2, which is 'C'.
 */
public static String makeToken(int sz){
	if (Rand == null) Rand = new SecureRandom() ;
	char[] chars = new char[sz] ;
	for (int i=0;i<sz;i++){
		int v = Rand.nextInt(62) ;
		if (v < 10) chars[i] = (char) (48+v) ;
		else if (v < 36) chars[i] = (char) (65+v-10) ;
		else chars[i] = (char) (97+v-36) ;
		}
	return new String(chars) ;
	}

public static String makePassword(){return makePassword(20) ;}

/**
 * v starts in 41..118. Each excluded value at or below v pushes v up by one, checked in ascending
 * order, so one shift can carry v past the next excluded value. Example: v=41 is below every
 * listed value and stays 41, while v=118 is above all six and becomes 124.
 */
public static String makePassword(int sz)
	{
	int[] notIn = {0x2a,0x2f,0x37,0x5c,0x5e,0x60} ;
	if (Rand == null) Rand = new SecureRandom() ;
	char[] chars = new char[sz] ;
	for (int i=0;i<sz;i++)
		{
		int v = Rand.nextInt(78)+41 ;
		for (int j=0;j<notIn.length;j++)
			{
			if (v >= notIn[j]) v++ ;
			}
		chars[i] = (char) v ;
		}
	return new String(chars) ;
	}

 private static int hostPort = 0 ;
private static int Mode = -1 ;
private static String[] Modes = {"Standalone","SelnoTraHost","SelnoTraBase"} ;

String LocalConf = null ;

	 /**
	  * Needs Identity to be set; any failure is swallowed, leaving no key children.
	  */
	 private void prepKeys()
		{
		try{
			String[] Keys = AsymCrypt.newKeyPair() ;
			log ("Generated new KeyPair") ;
			Keys[0] = AsymCrypt.fromPrettyBase(Keys[0]) ;
			Keys[1] = AsymCrypt.fromPrettyBase(Keys[1]) ;
			Identity.addChild("PrivateKey", Keys[0]) ;
			Identity.addChild("PublicKey", Keys[1]) ;
			}
			catch (Exception e){ }
		}



private static void log(String Message)
		{
		Logger.log("Configure", Message) ;
		}



public static String ResolveTag(String Tag)
	{
	if (Tag == null) return null ;

	while (Tag.contains("<!@"))
		{
		int a = Tag.indexOf("<!@") ;
		int b = Tag.indexOf("@!>", a) ;
		String tag = Tag.substring(a+3,b).toLowerCase() ;
		String replacement = "undefined" ;
		if (tag.equals("appname")) replacement = (String) Params.get("AppName") ;
		else if (tag.equals("logpath")) replacement = (String) Params.get("LogPath") ;
		else if (tag.equals("datapath")) replacement = (String) Params.get("DataPath") ;
		else if (tag.equals("apppath")) replacement = (String) Params.get("AppPath") ;
		else if (tag.equals("username")){
			replacement=staticInfo.getChild("User").getValueAsString();
		}else
			{
			String V = (String) Params.get(tag) ;
			if ((V != null) && (V.length() > 0)) replacement = V ;
			}
		Tag = StringUtils.ReplaceStr(Tag,Tag.substring(a,b+3), replacement) ;
		}
	boolean canResolve = false ;
	if (Resolvers == null) canResolve = true ;
	else
		{
		// only callers listed in Resolvers (checked on the nearest stack frames) may read secrets
		StackTraceElement[] stack = Thread.currentThread().getStackTrace() ;
		int Max = 6 ;
		if (stack.length < Max) Max = stack.length ;
		// Starts at frame 2 to pass over getStackTrace and this method. Setting i and j to their
		// limits leaves both loops at the first match.
		for (int i=2;i<Max;i++)
			{
			for (int j=0;j<Resolvers.length;j++)
				{

				if (debug) System.out.println ("RFor "+stack[i].getClassName()) ;

				if (stack[i].getClassName().equals(Resolvers[j]))
					{
					if (debug) System.out.println ("** Match "+stack[i].getClassName()+" "+Resolvers[j]) ;

					canResolve = true ;
					i = Max ;
					j = Resolvers.length ;
					}
				}
			}
		// Callers that are not allowed get the text back with its secret markers still in place.
		if (!canResolve) return Tag ;
		}
	if (Secrets == null) return Tag ;
	if (Secrets.size() < 1) return Tag ;
	if (Tag.contains("<!$"))
		{
		int a = Tag.indexOf("<!$") ;
		int b = Tag.indexOf("$!>", a) ;
		// The name passed on keeps its surrounding "$" characters, unlike the names that stripSecr
		// extracts.
		String tag = Tag.substring(a+2,b+1) ;

		return readSecr(tag);
		}
	return Tag ;
	}


	static String SecServ = null ;
	/**
	 * The service base is read once from the core info "Environment.Secrets" value, with a default
	 * fallback, and cached in SecServ.
	 */
	public static String readSecr(String Tag){

		if (SecServ == null){
			try{
				SecServ = (String)SysMonitor.getCoreInfo().getValue("Environment.Secrets") ;
				}catch (Exception e){}
		}

		if (SecServ == null) SecServ = "https://secrets.vault.example" ;
		return httpClient.getComplete(SecServ+"/GetSecret?Tag="+Tag).getString() ;
	}


/**
 * Handles one "name=ciphertext" line and ignores lines starting with "#" or "//". If decryption
 * throws or returns its input unchanged, the line counts as clear text: it is stored and also
 * re-added in encrypted form. Decrypted text must start with the same "name=" prefix or the line
 * is discarded. Example: "db=<cipher>" decrypting to "db=pw" stores db→pw.
 */
private static void readSecret(String Buf)
	{
	boolean hasClear = false ;
	try{
		if (!Buf.startsWith("#") && !Buf.startsWith("//"))
			{

			String prefix = Buf.substring(0,Buf.indexOf("=")+1) ;
			String enc = Buf.substring(Buf.indexOf("=")+1) ;
			try{
				String dec = AESCrypt.getInstance().decrypT(enc) ;
				if (debug) System.out.println ("ReadSecret ->"+prefix+"<-") ;
				if (enc.equals(dec)) hasClear = true ;
				else if (!dec.startsWith(prefix)) Buf = "" ;
				else Buf = dec ;
				}
				catch (Exception y)
					{
					hasClear = true ;
					}

			if (Buf.contains("="))
				{
				int t = Buf.indexOf("=") ;
				Secrets.put(Buf.substring(0,t),Buf.substring(t+1)) ;
				if (hasClear)
					{
					addSecret(Buf.substring(0,t),Buf.substring(t+1)) ;
					}
				}
			}
		}
		catch(Exception ex){}
	}

public static void addSecret(String Tag,String Value)
	{
	if (Tag == null) return ;
	if (Value == null) return ;

	// The stored line has the form "Tag=" followed by the encrypted "Tag=Value", the shape that
	// readSecret checks for its prefix.
	String Line = (Tag+"="+AESCrypt.getInstance().encrypT(Tag+"="+Value)) ;
	Identity = SysMonitor.getCoreInfo().getChild("Identity") ;
	Node secrets = Identity.getChild("Secrets") ;
	// Creates the Secrets list under Identity on first use.
	if (secrets == null) secrets = Identity.addChild("Secrets", new Vector(5,4)) ;
	secrets.addItem(Line) ;
	}


public static void loadFile(String FN)
{
	if (debug)System.out.println("In LoadFile "+FN);
        String fx = FN.toLowerCase();
        // Matching ignores case, and files with other extensions are ignored.
        if (fx.endsWith(".json")) loadJSon(QuickRead.readFile(FN));
        else if (fx.endsWith(".xml")) loadXML(QuickRead.readFile(FN));
        else if (fx.endsWith(".yaml")) loadYAML(QuickRead.readFile(FN));
}
/**
 * Replaces every secret marker with the value from the secret service. Only the JSON path calls
 * this, so XML and YAML text is parsed as is.
 */
private static String stripSecr(String D){
	while (D.contains("<!$"))
		{
		int a = D.indexOf("<!$") ;
		int b = D.indexOf("$!>", a) ;
		String name = D.substring(a+3,b) ;
		String secret = readSecr(name) ;
		D = D.substring(0,a)+secret+D.substring(b+3) ;
		}
	return D;
	}

public static void loadJSon(String Data){
	if (debug)System.out.println("In LoadJSon");
	load(JSonIO.getInstance().ingest(stripSecr(Data)));
	}

public static void loadYAML(String Data)
		{
		load(YAMLIO.getInstance().ingest(Data)) ;
		}

public static void loadXML(String Data)
		{
		load(XMLIO.getInstance().ingest(Data)) ;
		}

public static void load(Node[] nodes)
		{
		for (int i=0;i<nodes.length;i++){
			if (debug) System.out.println ( "Loading "+nodes[i].Name ) ;
			load(nodes[i]) ;}

		}

static boolean didBoot = false ;
static boolean ranBoot = false ;
Vector shutDown = new Vector(15,10) ;
/**
 * Nodes named "Disable" or starting with "_" are skipped along with their subtrees. A node with a
 * "Class" child is configured as one item and its children are not walked; every other node is
 * descended into child by child.
 */
public static void load(Node node){
	if (debug) System.out.println ( "Load at "+(didBoot)+" "+node ) ;
	if (node.Name.equals("Disable")) return ;
	if (node.Name.startsWith("_")) return ;
	if (node.getChild("Class") != null)
		{
		if (debug) System.out.println ( "Configure "+node.Name+" as "+node.getValue("Class") ) ;
		Item.configure(node);
		return ;
		}
	else
		{
		String[] names = node.getChildNames() ;
		if (names != null)
			{
			for (int k=0;k<names.length;k++)
				{
				if (debug) System.out.println ( "SubGroup "+names[k] ) ;
				load ( node.getChild(names[k])) ;
				}
			}
		}
	}
}
