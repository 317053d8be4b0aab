/*
 * Runs external commands through Runtime.exec as a Provider and returns their output. open
 * attaches a caller's Handler to a Link for ongoing use, and launch starts a process with no
 * streams attached. execBin runs a command to its end with a BufferHandler, or in direct mode
 * gathers output into one array, polling until the provider stops or the timeout passes. execSync
 * runs the command without any provider. Every path except execSync builds a config Node with
 * Command, Attach and optionally Direct children and passes it to init, which starts the process.
 * When attached, read drains stdout and then stderr, and stops once the exit value is available
 * and no output is pending. The static counter cnt keeps node names distinct across calls.
 */
package ca.selnotra.com.provide;

import ca.selnotra.com.Link;
import ca.selnotra.com.Provider;
import ca.selnotra.com.handle.BufferHandler;
import ca.selnotra.data.Node;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class comProcess extends Provider {
	public static String Version = "comProcess 0.3.3 2023-10-16";
	public static boolean debug = false;
	public static boolean debug2 = false;
	public static int cnt=0;
	public static int timeout=2000;
	public static boolean doThread = true;
	
	
	/**
	 * The node is named from the first word of the command and the counter. With "ls -l /tmp" and
	 * cnt 4 it is "opProc_ls_4" and cnt becomes 5, so the link is named "ComCom_5".
	 */
	public static Link open (String Command, ca.selnotra.com.Handler Handler) {
		String comm = Command;
		if (comm.contains(" ")) { comm = comm.substring(0,comm.indexOf(" ")); }
		Node Z = Node.makeDataNode("opProc_"+comm+"_"+(cnt++));
		Z.addChild("Command",Command);
		Z.addChild("Attach",true);
		
		comProcess P = new comProcess();
		Link A = ca.selnotra.com.Link.getComLink("ComCom_"+cnt,P);
		if (debug) { System.out.println("Opening " + Command); }
		P.init(Z);
		A.setHandler(Handler, null);
		Handler.start();
		
		return A;		
	}
	
	public static String exec(String Command) {
		return exec(Command,timeout);
	}
	
	/**
	 * doThread picks the provider-based path or the synchronous one, both with the class default
	 * timeout of 2000 ms.
	 */
	public static byte[] execBin(String Command) {
		if (doThread) {
			return execBin(Command,timeout);
		} else {
			return execSync(Command,timeout);
		}
	}
	
	/**
	 * Bytes become a String in the platform default charset.
	 */
	public static String exec(String Command, long timeout) {
		byte res[] = null;
		if (doThread) {
			res = execBin(Command,timeout);
		} else {
			res = execSync(Command,timeout);
		}
		// a command that could not be run gives null
		return (res == null) ? null : new String(res);
	}
	
	/**
	 * Runs one command at a time across the class. exitValue throws while the process runs, so the
	 * loop sleeps 3 ms and retries. Once the timeout passes it stops with 99, reads whatever output
	 * is already buffered and destroys the process.
	 */
	public synchronized static byte[] execSync(String Command, long timeout) {
		byte res[] = null;
					
		try { 
			Process P = Runtime.getRuntime().exec(Command);
			BufferedInputStream In = new BufferedInputStream(P.getInputStream());
			BufferedInputStream Err = new BufferedInputStream(P.getErrorStream());
			
			// poll for the exit value until the process ends or the timeout passes
			int xv = -1;
			// tot is an absolute deadline: a timeout of 2000 at clock 10000 gives 12000.
			long tot = timeout + System.currentTimeMillis(); 
			// In and Err keep all they read after mark(), so reading ahead while polling empties the
			// pipes (a full pipe would stall the process) and reset() gives the whole output back.
			In.mark(Integer.MAX_VALUE); Err.mark(Integer.MAX_VALUE);
			while (xv < 0) {
				try { 
					In.skip(In.available()); Err.skip(Err.available());
					// The deadline is checked before exitValue, so a process that ends after the
					// deadline still yields 99 and is destroyed.
					if (tot < System.currentTimeMillis()) { xv = 99; }
					else { xv = P.exitValue(); } }
				catch (Exception w) {
					Thread.sleep(3);
				}
			}
			In.reset(); Err.reset();
	
			// stdout bytes come first and stderr follows at offset pp. With 7 stdout and 3 stderr
			// bytes, res is 10 long and stderr starts at index 7.
			res = new byte[In.available() + Err.available()];
						
			byte buf[] = new byte[In.available()];
			int pp=0;
			if (buf.length>0) { 
				pp= In.read(buf);
				System.arraycopy(buf,0,res,0,pp);
				}
			buf = new byte[Err.available()];
			if (buf.length > 0) { 
				Err.read(buf);
				System.arraycopy(buf,0,res,pp,buf.length);
			}
			// a process that outlived the timeout is ended once its output is read
			if (xv == 99) { P.destroy(); }
		} catch (Exception y) { System.out.println("execSync exc " + y + " on " + Command); }
		
		return res;					
	}

	/**
	 * Uses a reader thread and a BufferHandler, polling every 2 ms until the provider stops or the
	 * timeout passes, on any number of processors: the output is read while the process runs.
	 */
	public static byte[] execBin(String Command, long timeout) {
		if (debug2) { System.out.println("Command :: " + Command); }
		
		// t0 to t4 are only used for the debug2 timing line.
		long t0 = System.currentTimeMillis();
		String comm = Command;
		if (comm.contains(" ")) { comm = comm.substring(0,comm.indexOf(" ")); }
		Node Z = Node.makeDataNode("binProc_"+comm+"_"+(cnt++));
		Z.addChild("Command",Command);
		Z.addChild("Attach",true);
		// Direct makes read gather output into P.Direct instead of pushing it to the link.
		Z.addChild("Direct",true);
	
		comProcess P = new comProcess();
		if (debug2) { ca.selnotra.com.Link.perfTrack=true; }
		Link A = ca.selnotra.com.Link.getComLink(Z.Name,P);
		P.init(Z);
		BufferHandler BH = new BufferHandler();
		A.setHandler(BH, null);
		long t1 = System.currentTimeMillis();
	
		long TO = System.currentTimeMillis() + timeout;
		// Interruption of the sleep calls cleanup, which destroys the process because Attach is
		// true.
		while (P.isAlive() && (TO > System.currentTimeMillis()) ) {
			try {
				if (debug) {System.out.print("-");}
				Thread.sleep(2);
			} catch (Exception y) {
				if (debug) { System.out.println(y + " on " + P.Name); }
				P.cleanup();
				if (debug) { y.printStackTrace(); }
			} 
					
		}
		long t2 = System.currentTimeMillis();
		// This loop uses the same deadline TO, so the two waits together never pass the timeout.
		if (!P.direct) { 
		while (P.isAlive() && (TO > System.currentTimeMillis()) ) {
			try {
				if (debug) { System.out.print("."); }
				Thread.sleep(2);
			} catch (Exception y) { 
				System.out.println(y + " " + P.Name + " in execBin for " + Command); 
				P.terminate(); 
				P.cleanup(); 
				if (debug) { y.printStackTrace(); }
			}
		} 
		}
		long t3 = System.currentTimeMillis();
		A.cleanup();
		long t4 = System.currentTimeMillis();
	
		if (debug2) {
			System.out.println("Timing " + (t1-t0) + " / " + (t2-t1)+ " / " +(t3-t2)+ " / " +(t4-t3));
			int [] X = A.inStat();
			System.out.print("LinkPerf ");
			for (int i=0; i<X.length; i++) {
				System.out.print(" " + X[i]);
			}
			System.out.println();
		}
		// P.Direct stays null if read never ran, because read is what sets it to an empty array.
		if (P.direct) { return P.Direct; }
		else 	return BH.getData().getBytes();
	}
	

	/**
	 * With Attach false, init starts the process but opens no streams and does not call start.
	 * init then returns false, which is ignored here. The caller controls the process through
	 * terminate and processRunning.
	 */
	public static comProcess launch(String Command) {
		boolean attach=false;
		String comm = Command;
		if (comm.contains(" ")) { comm = comm.substring(0,comm.indexOf(" ")); }
		Node Z = Node.makeDataNode("comProc_"+comm+"_"+(cnt++));
		Z.addChild("Command",Command);
		Z.addChild("Attach",attach);
		
		comProcess P = new comProcess();
		
		P.init(Z);
		return P;		
	}
	
	@Override
	public void setTimeout(int timeout) { }

	/**
	 * Out, In and Err are set only for attached processes.
	 */
	OutputStream Out = null;
	BufferedInputStream In = null;
	BufferedInputStream Err = null;
	long T0 = 0;
	int bufSize=8192;
	byte []inBuf = null;
	String Command = null;
	Process P = null;
	boolean attach = true;
	/**
	 * xval is static, so it holds the last exit value read by any instance.
	 */
	public static int xval=0;
	byte[] Direct = null;
	boolean direct = false;
	
	@Override
	public boolean init(Node D) {
		T0 = System.currentTimeMillis();
		try { 
			if (debug) { System.out.println("comProc Init  " + D); }
			baseInit(D);
			
			Node V=null;
			
			if ((V = D.getChild("bufSize"))!=null) { 
				bufSize = (int)V.getValueAsLong(); 
			}
			
			// The value counts as true if its lowercase text contains "true": "True" gives true,
			// "1" gives false.
			if ((V = D.getChild("Attach"))!=null) { 
				String Z = V.Value + "";
				Z = Z.toLowerCase();
				attach = true;
				if (!Z.contains("true")) { attach= false; }
			} 
			if (((V = D.getChild("Direct"))!=null) && (V.getValueAsBoolean())) { 
				direct = true;
			} 
			
			// Without a Command child nothing is started and init fails.
			if ((V = D.getChild("Command"))==null) {
				return false;
			}

			try {
				Command = "" + V.Value;
				if (debug) { System.out.println("Starting " + Command); }
				P = Runtime.getRuntime().exec(Command);
				if (attach) {
					In = new BufferedInputStream(P.getInputStream());
					Err = new BufferedInputStream(P.getErrorStream());
					Out = P.getOutputStream();
				}
				
				if (attach) { start(); }
				// The result follows attach, so an unattached process reports false even though it
				// started.
				return attach;
			} catch (Exception e) {
				if (debug) { System.out.println("comProcess Err "+e); }
				
				return false;
			}
		} catch (Exception y) { y.printStackTrace(); }
		return false;
	}	
	
	@Override
	public boolean read() {
		if (inBuf == null) { inBuf = new byte[bufSize]; }
		// An empty array gives the concatenation below a base and makes direct output non-null
		// once read has run.
		if (Direct == null) { Direct = new byte[0]; }
		if (isAlive()) {
			try { 
				// stdout is drained completely before stderr is looked at.
				while (In.available() > 0) {
					try {
						int sz = In.read(inBuf);
						if (debug) { System.out.println("In got " + sz+" + " + Link); }
						if (sz < 0) { 
							stop(); 
						} else 
						if (sz > 0) { 
							if (direct) {
									// direct mode collects all output in one array
									byte BX[] = new byte[sz + Direct.length];
									if (Direct.length > 0) { System.arraycopy(Direct,0,BX,0,Direct.length); }
									// With 5 bytes already held and sz 3, BX is 8 bytes long and
									// the new bytes land at offset 5.
									System.arraycopy(inBuf,0,BX,Direct.length,sz);
									Direct = BX;
							} else {
								// As with stdout, a full buffer is pushed whole and replaced so
								// the pushed array is not reused.
								if (sz != bufSize) {
									if (debug) { System.out.println("IP " + sz); }
									byte B2[] = new byte[sz];
									System.arraycopy(inBuf,0,B2,0,sz);
									push(B2); 
								} else {
									if (debug) { System.out.println("IPF"); }
									push(inBuf); 
									inBuf = new byte[bufSize];
								}
							}
						}
					
					} catch (Exception y) {
						if (debug) {
							System.out.println(Name + " In Read Exc " + y);							
						}
						y.printStackTrace();
					}
					
				} 
				while (Err.available() > 0) {
					try {
						int sz = Err.read(inBuf);
						if (debug) { System.out.println("Err got " + sz); }
						if (sz < -1) { 
							stop(); 
						} else
						if (sz > 0) {
							if (direct) {
								byte BX[] = new byte[sz + Direct.length];
								if (Direct.length > 0) { System.arraycopy(Direct,0,BX,0,Direct.length); }
								System.arraycopy(inBuf,0,BX,Direct.length,sz);
								Direct = BX;
							} else {
								if (sz != bufSize) { 
									if (debug) { System.out.println("IP " + sz); }
									byte B2[] = new byte[sz];
									System.arraycopy(inBuf,0,B2,0,sz);
									push(B2);
								} else {
									if (debug) { System.out.println("IPF"); }
									push(inBuf); 
									inBuf = new byte[bufSize];
								}
							}
						}
						// The call returns after the first stderr chunk, so at most one stderr
						// read happens per call while stdout is drained in full.
						return Link.isListening();
					} catch (Exception y) {
						if (debug) { System.out.println(Name + " Err Read Exc " + y); }
					}
				}
				
				// throws while the process is still running
				if (debug) { System.out.println("XVTest"); }
				xval = P.exitValue();
				// output written just before the exit is read on the next pass
				if (In.available() > 0 || Err.available() > 0) { return true; }
				if (debug2) { System.out.println("Exit: " + xval); }
				 if (debug) { System.out.println(Name + " Got Exit Value "+xval + " in " + (System.currentTimeMillis()-T0)); }
				// The provider stops only after the exit value is known and both streams are
				// empty.
				stop();
				return false;
			} 
			catch (IllegalThreadStateException e) {
				// A running process keeps read returning true, so polling continues.
				if (debug) { System.out.println("NoX"); }
				return true;
			}
			catch (Exception e) {
				// closed streams: this process was read to its end before (a provider started again)
				stop();
				return false;
			}
		} else { return false; }
	}		

	@Override
	public void sendKeepAlive() { }
	
	/**
	 * Destroys the process whether or not it is attached, and ignores any failure.
	 */
	public void terminate() {
		try { 
			P.destroy(); 
		} catch (Exception e) { }
	}
	public boolean processRunning() {
		try { return P.isAlive(); } catch (Exception e) { return false;}
	}

	@Override
	public void cleanup() {
		// Only attached processes are destroyed, so a process started by launch survives cleanup.
		if (P!=null) if (attach) {
			try {
				 P.destroy();
			} catch (Exception e) { }
		}
	}
	@Override
	public Object getProperty(String N) {
		// Keys are matched case-insensitively against "command" and "buffsize".
		N = N.toLowerCase();
		if (N.equals("command")) { return Command; }
		if (N.equals("buffsize")) { return bufSize; }
		return null;
	}

	@Override
	public boolean write(byte[] B) {
			if (B!=null) { 
				if (B.length > 0) {
					try {
						// flush sends input to the child at once. With no Out, as in an unattached
						// process, the exception path stops the provider.
						Out.write(B);
						Out.flush();
						return true; } 
					catch (Exception y) { 
						if (debug) { System.out.println("comProcess Err " + y); }
						stop(); 
					}
				}
			}
			return isAlive();
	}

	@Override
	public boolean write(int a) {
		// Only the low 8 bits are sent as a one-byte array.
		return write(new byte[] {(byte)a});
	}


	@Override
	public boolean write(ByteBuffer B) {
		return write(BBtoB(B));
	}
	
	@Override
	public boolean inZip(boolean mode) { return false; }
	@Override
	public boolean outZip(boolean mode) { return false; }
	
	public byte [] BBtoB(ByteBuffer B1) {
		if (debug) { System.out.println(B1.position()+ ", "+B1.limit()+", " +B1.capacity()); }
		
		if (B1.position() > 0) { B1.flip(); }			
		byte[] C = new byte[B1.limit()];
		
		B1.get(C);

		return C;
	}
	
	public static int pjTest() {
		// Gives 1 when the output contains a dot. The stderr text is included because both exec
		// paths return stderr along with stdout.
		String K = exec("java -version");
		if (debug) { System.out.println(K); }
		if (K != null) {
			if (K.contains(".")) {
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * Times pjTest and a run of df -h in nanoseconds and in whole ms, so 2500000 ns prints 2 ms.
	 * System.exit ends the JVM even if provider threads remain.
	 */
	public static void main(String args[]) {
		long a,B;
		
		a = System.nanoTime();
		pjTest();
		B=System.nanoTime()-a;
		System.out.println("Init took " + B + " " + B/1000000 + " ms");
	
		a = System.nanoTime();
		System.out.println(exec("df -h"));
		B=System.nanoTime()-a;
		System.out.println("DF took " + B + " " + B/1000000 + " ms");
	
		System.exit(0);
	}
}
