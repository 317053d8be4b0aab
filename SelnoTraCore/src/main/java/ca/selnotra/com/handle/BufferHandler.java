package ca.selnotra.com.handle;

import ca.selnotra.com.Handler;
import ca.selnotra.data.Node;


/**
 * This is the simplest Handler
 * It is just a buffer to stream data to an individual routine
 * 
 */
public class BufferHandler extends Handler {
	public static String Version="SelnoTra BufferHandler 0.1.0 2022-06-10";
	public static boolean debug=false;

	// accesses read every Tick, in and out
	// Link.getNext(); / write(..)
	String Data=null;
	
	public BufferHandler() { 
		Name="BufHandler";
		this.start(); 
	}
	/**
	 * Drains the link first, then hands back everything gathered and clears it. Each call returns
	 * only data that arrived since the last call, or null if none did. Synchronized with process(),
	 * so a chunk the handler thread is adding is not cleared unseen.
	 */
	public synchronized String getData() {
		process();
		String rt=Data;
		Data=null;
		return rt;
	}
	public boolean init(Node iNd) { 
		baseInit(iNd);	// Init Link in baseInit
		return true; 
	}
	public synchronized boolean process() {
		if (debug) System.out.println("BufferHandler Process "+this+" :::: "+Link);
		if (Link==null) return false;

		// Link read to End
		while (Link.hasData()>0) {
			byte[] bts=Link.getNext();
			if (bts!=null) {
				String A=new String(bts);
				// Chunks are appended in arrival order. Data stays null until the first non-null
				// chunk.
				if (Data==null) Data=A;
				else Data=Data+A;
				if (debug) System.out.println("--- "+A);
				Thread.yield();
			}
		}
		return true;
	}
}
