package ca.selnotra.com.handle;

import java.util.Hashtable;

/**
 * This class is here to handle the data stream as it is returned from the server.
 * It also handles the Headers and detects the Content-Length for progress monitoring.
 */


public class httpData {
	public static String Version="SelnoTraCore httpData 0.1.0 2023-01-13";
	public static boolean debug=false;
	
	public String URI=null;
	public int ContentLength=0;
	public String ContentType=null;
	public int resultCode=0;
	public String resultMessage=null;
	public byte Contents[]=null;
	public Hashtable Heads=null;

	private String Host=null; public String getHost() { return this.Host; }
	private int Port=-1; public int getPort() { return this.Port; }	
	boolean allIn=false;	// the link has ended
	boolean toClose=false;	// no Content-Length: the body ends with the link

	httpClient HC=null;
	httpData Sub=null; // Sub|Loop
	long rLat=0;	// rough latency able to retrieve 1Kb from host (/est msec)
	long dLat=0;	// detailed latency able to retrieve 1Kb from host (/est msec)

	long tTime=0;	// holds Started-Loading TimeStamp
	long t0=0;
	int cIn=0;

	public httpData(String iuri,httpClient ihc) { 
		URI=iuri; HC=ihc; 
		Host=ihc.Host; Port=ihc.Port;
	}
	public void addHeader(String tag,String val) {
		if (Heads==null) Heads=new Hashtable(15);
		Heads.put(tag,val);
	}
	public void close() {
		if (cIn<ContentLength) {
			// ContentLength is above zero here because cIn is below it. For example, 300 of 1200
			// bytes appends " Closed 25%", and the length is then cut to what arrived.
			resultMessage=resultMessage+" Closed "+(cIn*100/ContentLength)+"%";
			this.ContentLength=cIn;
		}
		HC.release();
	}
	public String getString() {
		byte[] bA=getBytes();
		if (bA!=null) return new String(bA);
		return null;
	}
		
	public byte[] getBytes() {
		if (Sub!=null) return Sub.getBytes(); // a followed redirect carries the answer
		if (Contents==null) return null;
		// If this is not Complete, you won't get a full transfer
		// Probably exception occurred, just underrun
		if (cIn<ContentLength) {
			if (debug) System.out.println("httpData UnderRun "+cIn+"/"+ContentLength);
			// Trims to the bytes actually received, so afterwards ContentLength equals cIn.
			byte[] nC=new byte[cIn];
			System.arraycopy(Contents,0,nC,0,cIn);
			Contents=nC;
			this.ContentLength=cIn;
		}
		return Contents;
	}
	// Data Handler Calls here with data loaded out of the socket
	boolean inGrab=false;
	long lastG=0;
	public void grab(byte[] In) {
		if (In==null) return;
		inGrab=true;
		lastG=System.currentTimeMillis();
		// Contents is presized from the announced ContentLength. With zero announced it starts
		// empty and grows on each grab.
		if (Contents==null) Contents=new byte[ContentLength];
		int cNew=cIn+In.length;
		if (debug) System.out.println("Grab getting to "+cNew);
		// A chunk beyond the announced length grows the array to fit exactly, and ContentLength
		// follows: 1000 announced, 900 held, 200 arriving gives 1100.
		if (cNew>ContentLength) {
			byte[] nC=new byte[cNew];
			System.arraycopy(Contents,0,nC,0,cIn);
			Contents=nC;
			ContentLength=Contents.length;
		}
		System.arraycopy(In,0,Contents,cIn,In.length);
		cIn=cIn+In.length;
		if (debug) System.out.println("Grab at "+cIn+"/"+ContentLength);
		inGrab=false;
	}
	public void release() { 
		if (HC!=null) HC.release(); 
	}	
	
	// If it is returned Complete then we are OK
	// in Progress we don't know what is happening
	// ms since we finished loading cIn
	long maxW=0;
	/**
	 * Returns per-mille from 0 to 1000. 1000 means finished or given up, and in that case the
	 * client is released. A Sub takes over the answer entirely.
	 */
	public int progress() {
		// the redirect's own body is read first, so its link is not released while data is pending
		if (Sub!=null && cIn>=ContentLength) return Sub.progress();
		if (toClose) {
			if (!allIn) return 0;
			HC.release();
			return 1000;
		}
		if (ContentLength==0) {
			if (debug) System.out.println("Progress Call - no contents");
			HC.release();
			return 1000;
		}
		if (lastG==0) return 0;
		// wait 30x dLat after the last chunk, at least 150ms
		if (maxW==0) { maxW=dLat*30; if (maxW<150) maxW=150; }
		// maxW is fixed on the first call after data arrives. For example, dLat 10 gives 300 ms;
		// dLat 3 gives the 150 ms floor.
		if (lastG>0 && System.currentTimeMillis()>(lastG+maxW)) {
			if (debug) System.out.println("Progress Call - timeout "+lastG+" "+maxW);
			HC.release();
			return 1000;
		}

		int rt=cIn*1000/ContentLength;
		if (rt==1000) {
			// Held at 999 while a grab is still copying, so completion is never reported mid-copy.
			if (cIn<ContentLength || inGrab) rt=999;
		}
		if (debug) System.out.println("Progress Call "+rt+" "+cIn+"/"+ContentLength);
		if (rt>=1000) HC.release();
		return rt;
	}
}
