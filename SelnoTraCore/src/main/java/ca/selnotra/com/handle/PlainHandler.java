package ca.selnotra.com.handle;

import ca.selnotra.com.Handler;
import ca.selnotra.data.Node;

/**
 * Prints whatever arrives on the link to the console.
 * 
 */
public class PlainHandler extends Handler {
	
	// accesses read every Tick, in and out
	// Link.getNext(); / write(..)
	public static Handler getHandler(String tag) { return new PlainHandler(); }
	public boolean init(Node iNd) { 
		// Init Link in baseInit
		this.baseInit(iNd);	
		return true; 
	}
	/**
	 * Complete lines are printed first. Then at most one further chunk is dumped, each byte shown
	 * as its signed value and its character.
	 */
	public boolean process() {
		String A=null;
		while((A=Link.readLine())!=null) {
			System.out.println(">"+A+"<");
		}
		byte[] bts=Link.getNext();
		if (bts!=null && bts.length>0) {
			A=new String(bts);
			System.out.println("\\"+A+"/");
			for (int i=0;i<bts.length;i++) System.out.print(bts[i]+"."+(char)bts[i]+" ");
			System.out.println();
		}
		return true;
	}
	
	public void ping() {
		System.out.println(" PlainHandler has Data from "+Link.Name+" "+Link.hasData());
		this.start();
	}
	public boolean isListening() { return true; }
}
