/*
 * Serves files from a web root chosen by the request Host, as one link in the http module chain.
 * The first call to process reads the settings from the server configuration. It then picks the
 * root folder and rejects URIs containing "/../". Next it may prefix the URI with the Referer's
 * folder and resolves a folder to its default page. When pjspOn is set, .jsp and .pjsp files go to
 * serverPage, while GET requests for other files get a header and the raw bytes. Small files are
 * kept in a static cache that every instance shares, checked against the file's last-modified
 * time.
 */
package ca.selnotra.http;

import ca.selnotra.com.handle.httpServer;
import ca.selnotra.data.Node;
import ca.selnotra.http.pjsp.serverPage;
import ca.selnotra.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;

/** Module to provide raw Web Support
  
  Simple Module that should be inserted in the chain to serve files
  
  Retrieve Params
  - DefaultPage
  - Path
  - MaxPool ? 
  - User can place their own ServerPage module in the chain             
**/

public class netFile implements httpModule {

	public static String Version="1.0.0 2021-10-13";
	public static boolean debug=false;
   
	byte[] buf = null;
	String[] defPage = null;
	Vector Pool = null;

	static int maxPool = 25;
	String L=null;

	boolean pjspOn=false;

	/**
	 * Both maps are keyed by root path plus relative URI; cacheTime holds the lastModified value
	 * seen when the bytes in cacheFile were stored.
	 */
	static Hashtable cacheTime = new Hashtable(25);
	static Hashtable cacheFile = new Hashtable(25);
	boolean useCache=false;

	/**
	 * A file is cached only when it is strictly smaller than this many bytes; maxCacheSize limits
	 * the number of entries, not their total bytes.
	 */
	long maxCachedFileSize=100000;
	int maxCacheSize=50;

	String defPath=null;
	Hashtable VHosts = new Hashtable(15);

	/**
	 * Keeps a pattern only when ParseIt yields exactly two parts; the host part is lowercased and
	 * trimmed to match getPath's lookup, while the path part is stored as given.
	 */
	private void addVHost(String Pattern) {
		if(Pattern!=null) {
			String[] N = StringUtils.ParseIt(Pattern,"=");
			if (N.length==2) VHosts.put(N[0].toLowerCase().trim(),N[1]);
		}
	}

	/**
	 * Finds an exact match on the normalized host name and falls back to defPath when the host is
	 * null or unlisted.
	 */
	String getPath(String Host) {
		if (debug) System.out.println("*** Fetching Path for "+Host+" in "+defPath+ " and "+ VHosts);
		if (Host!=null) {
			Host=Host.toLowerCase().trim();
			String R = (String) VHosts.get(Host);
			if (R!=null) return R;
		}
		return defPath;
	}
	
	public Node dNodeParams() {
	    Node D = Node.makeDataNode(this.getClass().getCanonicalName());

	    D.addChild("Type","httpM");
	    D.addChild("DefPage",new String[] {"String","Optional","Default Page sequence to display (index.jsp,index.html)"});
	    D.addChild("Path",new String[] {"String","Required","Root Folder of the WebSite"});
	    D.addChild("VirtualHosts",new String[] {"String List","Optional","FQDN=Root_Path List of entries if multiple DNS come in, exact match"});

	    D.addChild("MaxPool",new String[] {"Number","Optional","Instance Management/Pooling Zero = Always new"});
	    D.addChild("CacheSize",new String[] {"Number","Optional","Maximum Number of files to Cache - 0 disables cache"});
	    D.addChild("CacheFileSize",new String[] {"Number","Optional","Maxmium size in bytes of files to Cache"});
	    D.addChild("pjspOn",new String[] {"Boolean","Optional","Set to true to enable SelnoTra ServerPage (.jsp/.pjsp)"});
	    return D;
	}

	public httpModule getInstance() {
	    return new netFile();
	}

	private void release() {
	}
			
	/**
	 * Shared counter that gives each new instance a sequential id, used only in debug output.
	 */
	static int nf=0;
	int id=0;
	public netFile() {
		id=(nf++);
	}

	/**
	 * Must run before serving, because process uses defPage==null to tell that configuration has
	 * not happened yet.
	 */
	public void configure(httpServer H) {
		if (debug) System.out.println("-------- NetFile Configure");

		String def = (String) H.CFG.getValue("DefPage");
		if (def==null) def="index.jsp,index.html";
		defPage = StringUtils.ParseIt(def,",");
		for (int i=0;i<defPage.length;i++) defPage[i]=defPage[i].trim();

		Node K=null;
		// Because of the short-circuit OR, Path is read only when no FilePath child exists;
		// without either the root is the relative folder "WWW".
		if ((K=H.CFG.getChild("FilePath"))!=null || (K=H.CFG.getChild("Path"))!=null) defPath = K.getValueAsString();
		if (defPath==null) defPath="WWW";

		if((K=H.CFG.getChild("VirtualHosts"))!=null)  {
			for(int i=0;i<K.getItemCount();i++) addVHost((String)K.getItem(i));
		}
		if((K=H.CFG.getChild("pjspOn"))!=null) pjspOn=K.getValueAsBoolean();

		if((K=H.CFG.getChild("CacheSize"))!=null)  maxCacheSize=(int)K.getValueAsLong();
		if((K=H.CFG.getChild("CacheFileSize"))!=null) maxCachedFileSize=K.getValueAsLong();
		// Since maxCacheSize defaults to 50, caching stays on unless CacheSize is set to zero or
		// less.
		useCache=(maxCacheSize>0);
	}

	/**
	 * Removes one trailing slash and then tries each default page in order inside a folder. For
	 * example, "/docs/" whose folder lacks index.jsp but has index.html returns
	 * WWW/docs/index.html. If no default page exists, the folder itself is returned; null means
	 * nothing exists.
	 */
	public File checkDefault(String Path, String UR) {
		if (UR.endsWith("/")) {
			UR=UR.substring(0,UR.length()-1);
		}
		File R = new File(Path,UR);
		if (debug) System.out.println(id+" Checking "+R.getAbsolutePath()+" "+R.exists()+" "+R.isDirectory()+" - "+defPage);
		if (R.exists()) {
			if (R.isDirectory()) {
				for(int i=0;i<defPage.length;i++) {
					File F = new File(R, defPage[i]);
					if (debug) System.out.println("Testing directory default page for "+defPage[i]+" "+F.exists()+" "+F.getAbsolutePath());
					if (F.exists()) return F;
				}
			}
			if (debug) System.out.println("Already Valid Page "+UR);
			return R;
		}
		return null;
	}

	// Uses Referer to correct URI depending on Browser behaviour pattern
	public String adjustReferer(String Path, Hashtable Heads, String URI) {
		String Referer = (String) Heads.get("Referer");
		if (Referer!=null && Referer.contains("?")) Referer = Referer.substring(0,Referer.indexOf("?"));

		String Host = (String) Heads.get("Host");
		if (debug) System.out.println("______ Host "+Host+" ______ Ref "+Referer+" ______URI "+URI);

		if (Referer==null) return URI;
		if (Referer.endsWith(URI)) return URI;
		if (Referer.contains(Host)==false) return URI;

		String RefPath="";
		try {
			RefPath= Referer.substring(Referer.indexOf(Host)+Host.length()).trim();
			if (debug) System.out.println(id+" NetFile PathRef-1 "+RefPath);

			if (RefPath.length()>1) {
				File RefFile = new File(Path,RefPath);
				if (RefFile.exists() && RefFile.isDirectory()==false) {
					RefPath = RefFile.getParent().substring(Path.length());
				}
			}
			if (debug) System.out.println(id+" NetFile PathRef-2 "+RefPath);
			// A RefPath of zero or one character, such as "/", is dropped so a page at the root
			// does not add a stray slash before the URI.
			if (RefPath.length()<2) RefPath="";
		}catch (Exception ur) {}
		if (debug) System.out.println(Path+"::"+RefPath+"::"+URI);
		return RefPath+URI;
	}

	byte[] favicon = null;

	public boolean process(httpServer server) {
		if (defPage==null) configure(server);
		if (debug) System.out.println(id+" NetFile "+server.Method+" "+server.URI);

		String Path = getPath(server.getHostName());
		if (debug) System.out.println("Using Host : "+server.getHostName()+" Setting file path to "+Path);


		if (server.URI.contains("/../")) return false;

		String URI = adjustReferer(Path, server.Heads, server.URI);
		if (debug) System.out.println(id+" NetFile Adjusted URI "+URI);

		// The Referer part may also try to leave the web root
		if (("/"+URI+"/").replace('\\','/').contains("/../")) return false;

		if (debug) System.out.println(id+" NetFile Configured Path "+Path);

		File f = checkDefault(Path,URI);
		if (f==null) return false;
		// Recomputes the URI from the resolved file, e.g. root /srv/WWW and file
		// /srv/WWW/docs/index.html give "/docs/index.html", so cache keys and serverPage see the
		// real file name.
		URI = f.getAbsolutePath().substring(new File(Path).getAbsolutePath().length());

		if (debug) System.out.println(id+" NetFile Final URI "+URI+" -> "+f.getAbsolutePath());

		if(debug) System.out.println(id+" Jumping on "+f.getAbsolutePath()+" exists = "+f.exists());

		// Server pages are handed over whatever the request method is.
		if (pjspOn && (f.getName().endsWith(".jsp") || f.getName().endsWith(".pjsp"))) return new serverPage().process(server,f, URI);

		if (server.Method!=null && server.Method.equals("GET")==true) {   // Skip All Webs that are not retrieving data 
			try {
				byte[] Cached=null;
				if (useCache) {
					try {
						// On a miss the null Long fails to unbox and the empty catch leaves Cached
						// null; a stored time that differs from the file's drops the stale entry.
						long L = (Long) cacheTime.get(Path+URI);

						if(L==f.lastModified()) {
							Cached=(byte[])cacheFile.get(Path+URI);
							if (debug) System.out.println("******** Cache Hit "+Path+URI);
						}else {
							cacheTime.remove(Path+URI);
							cacheFile.remove(Path+URI);
						}

					}catch (Exception y) {}
				}

				if (debug) System.out.println(server.ID+ "."+id+" NetFile : "+f.isFile()+" "+f.exists()+" :: "+ f.getAbsolutePath() +" :: "+URI+ " -- "+server.httpDate(f.lastModified()));

				if (f.isFile() && f.exists()) {
					String FF = f.getName();
					// Everything after the last dot, lowercased; an unknown type becomes e.g.
					// "application/xyz" for "data.xyz".
					String ext = FF.substring(FF.lastIndexOf(".")+1).toLowerCase();
					String mt = MimeMap.getMime(ext);
					if(mt==null) mt="application/"+ext;

					String[] Heads = new String[] {
							"Date: "+server.httpDate(System.currentTimeMillis()),
							"Last-Modified: "+ server.httpDate(f.lastModified())
							};

					// Text types are always served as UTF-8
					if (mt.startsWith("text")) mt = mt + "; charset=UTF-8";

					byte[] Z = server.getHeader(200,(int) f.length(), mt, Heads).getBytes();
					if (debug) System.out.println("-------------- NetFile Header -------------" + new String(Z));

	
					byte resp[]=null;
					// A non-null resp marks the file for caching and gathers its bytes as they are
					// sent.
					if (useCache && f.length()<maxCachedFileSize &&  cacheFile.size()<maxCacheSize) {
						resp = new byte[0];
					}
	
					server.Link.write(Z);
					// A valid cache hit writes the stored bytes after the header without opening
					// the file.
					if (Cached!=null) {
						server.Link.write(Cached);
						release();
						return true;
					}

					BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
					buf = new byte[8192];
					int t=0;
					// Reads until the byte count reaches the file length; a short read is copied
					// into an exact-size array so unused buffer bytes are never sent.
					while(t<f.length()) {
						int y = in.read(buf);
						t+=y;
						byte[] B2 = buf;
						if (y<buf.length) {
							B2 = new byte[y];
							System.arraycopy(buf,0,B2,0,y);
						}
						if (resp!=null) resp = addB(resp,B2);
						server.Link.write(B2);
					}

					if (debug) System.out.println( "Binary read : "+t+" - "+(f.length())+" to "+server.Link.Name);

					in.close();
					
					// Storing lastModified with the bytes lets a later change to the file
					// invalidate this entry.
					if(resp != null) {
						cacheFile.put(Path+URI, resp);
						cacheTime.put(Path+URI, f.lastModified());
					}

					release();
					return true;
					}

			}catch (Exception u) {u.printStackTrace();}
		}
		
		// Non-GET methods, non-files and failed reads all end here and report that nothing was
		// served.
		release();
		return false;
	}

	/**
	 * Returns a new array holding A followed by B, or B itself when A is null.
	 */
	private byte[] addB(byte[] A, byte[] B) {
		if(A==null) return B;
		byte[] res = new byte[A.length+B.length];
		System.arraycopy(A, 0, res, 0, A.length);
		System.arraycopy(B, 0, res, A.length, B.length);
		return res;
	}
}
