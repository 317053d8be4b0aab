package ca.selnotra.core;

import ca.selnotra.data.Node;

/** abstract Service.<br>
    Runs the implementor's task processing in its own thread.<br/>
   <br/>
    @param sleep the delay time used in the main loop (ms). 0 indicates no delay.<br/>

*/
public abstract class Service extends Item implements Runnable {
	/** Provide the current version of these classes for diagnostics */
	public static String Version = "Plan-J Core Service 0.1.1 2022-11-26";

	/** Override or extend to set flag for methods that can display state information */
	public static boolean debug = false;

	/* Init any core elements used for general operation */
	boolean alive = false;

   	/** The internal thread priority. Services default to Lowest (1) unless changed by threadPriority
   	    override value */
 	public int threadPriority = Thread.MIN_PRIORITY;

   	/* Default loop delay to 2 (ms) */
   	public long sleep = 2;

	/**
	 * Priority and delay are read before start() because the priority is applied only when the
	 * thread is created.
	 */
	public boolean serviceInit(Node D) {
   		Node V = null;
   		if ( (V = D.getChild("threadPriority")) != null )
   			threadPriority = (int) V.getValueAsLong();
   		if ( (V = D.getChild("sleepDelay")) != null )
   			sleep = V.getValueAsLong();
		start();
   		String Msg = "";
   		if ( ( V = D.getChild("Info") ) != null ) Msg = " " + D.Value;
		if ( isAlive() ) {
   			logApp("Service Started "+Name);
   			return true;
   		} else {
   			logErr("Service Init Error "+Name);
   			return false;
   		}
   	}

   	@Override
	public Node coreParams() {
		Node D = super.coreParams();
		D.getChild("Type").setValue("coreService");
		D.addChild("threadPriority",new String[] {"Number","Optional","Set priority 1 - Low, 9 - High",null,"1-9"});
    	D.addChild("sleepDelay",new String[] {"Number","Optional","Sets a maintenance sleep interval (ms)"});
    	D.addChild("Info",new String[] {"String","Optional","Sets a Message (unused)"});
		return D;
	}
   	
   	@Override
	public Node coreStatus() {
		Node D = super.coreStatus();
   		D.addChild("Type","coreService");
		D.addChild("Running",(alive?"Yes":"No"));
   		return D;
   	}
   	
   	/** Must be overriden and provide an implementation for the service <br/>
   		If true is returned the service thread keeps running. <br/>
   		If false is returned the processing loop is stopped.*/
   	public abstract boolean process();

   	/** Change the service thread's name (if a thread is running) */
   	public void setName(String N) {
   		if ( t != null )
   			t.setName(N);
   	}
   	
   	/**  return true until the service is stopped */
   	public boolean isAlive() { return alive; }
   	
   	/** Thread statistics */
   	public long processTime = 0;
   	public int processCount = 0;
   	public int errorCount = 0;
   	
   	/** Add in an error count to the statistics */
   	public void addErr() { errorCount++; }
   	
   	/** Add in a count to the statistics */
   	public void addCnt() { processCount++; }
   	
   	/** Add in a time to the statistics */
   	public void addTime(long T) { processTime += T; }
   	
   	/** Get average duration */
   	public int getAvgDuration() {
   		if ( processCount == 0 ) return 0;
   		// Integer average, e.g. processTime 900 over 4 counts gives 225.
   		return (int) (processTime/processCount);
   	}
   	
   	/** The service thread */
   	Thread t = null;

   	/** Start the service if not already started */
   	public void start() {
   		int cc = Runtime.getRuntime().availableProcessors();
   		
   		// A second call does nothing while a thread exists. Only stop() clears t and allows a
   		// restart.
   		if ( t == null ) try {
   	    	t = new Thread(this);
   	    	t.setName("S_"+Name); // prepend S_ to help note service threads
   	    	// With fewer than 3 processors the configured threadPriority is ignored and normal
   	    	// priority is used.
   	    	if ( cc < 3 ) t.setPriority(Thread.NORM_PRIORITY);
   	    	else t.setPriority(threadPriority);
   	    	t.start();
   	    	alive = true;
   		} catch ( Exception y ) {
   			logErr(y.getMessage() + " in start " + this);
   			if ( debug ) y.printStackTrace();
   			stop();
   		}
   	}

   	/** Stop the service thread. <br>
   	    If there is no current thread the thread is not interrupted, but the service is still marked stopped. */
   	public void stop() {
   		if ( debug ) {
	   		StackTraceElement[] T = Thread.currentThread().getStackTrace();
	   		for ( int i=0; i<T.length; i++ ) System.out.println("\t" + T[i]);
   		}
   		if ( t != null ) { try { t.interrupt(); } catch ( Exception e ) { } }
   		// Clearing t is what ends the run loop at its next check.
   		t = null;
   		alive = false;
   		logApp("Stopped Service " + this);
   	}

   	@Override
   	public void run() {
   		long tt = 0;
   		long ka = 0;
   		
   		// The loop runs while t is this thread: after a stop and a new start, an old thread that
   		// comes back from process() ends without stopping the new one.
   		while ( t == Thread.currentThread() ) {
   			try {
   	   			// After stop() the sleep below still runs once, and then the loop exits.
   	   			if ( ! process() && t == Thread.currentThread() )
   	   				stop();
   	   			// A sleep of 0 or less yields instead of sleeping, so process() is called as fast
   	   			// as the scheduler allows.
   	   			if ( sleep > 0 ) Thread.sleep(sleep); // sleep then loop
   	   			else Thread.yield();
   			} catch ( Exception y ) {
   				// Any exception from process() stops the service rather than skipping one
   				// iteration.
   				logErr(y.getMessage() + " in service run " + this);
   				if ( debug ) y.printStackTrace();
   				if ( t == Thread.currentThread() ) stop();
   			}
   		}
   	}
}
