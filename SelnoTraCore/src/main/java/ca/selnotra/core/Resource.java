package ca.selnotra.core;

import ca.selnotra.data.Node;
import ca.selnotra.log.Logger;
import ca.selnotra.util.SortBox;

import java.util.Hashtable;

/** Item for resources, with pooling of resources for testing and status.<br/>
 *  Handles status codes indicating Down (0), Up/Available (positive) and Authenticate requests (negative).<br/>
 *  The test Loop is implicit and is always running. Resources are simply added to Pool. (see add/remove)<br/>
 *  NOTE: returning NEGATIVE status marks the resource as requiring authentication.<br/>
 *  @param upTest * ms between tests if status is currently live (up)<br/>
 *  @param downTest * ms delay between checking for re-enabling resources (down)<br/>
 *  @param poolLoop * ms delay between maintenance loops.<br/>
 */
public abstract class Resource extends Item {
	/** Provides the current version of Resource as a String */
	public static String Version = "SelnoTraCore Resource 0.2.3 2023-08-23";

	/** Indicate methods and Notifications */
	public static boolean debug = true;

	/** Class name of authentication reNeg */
	public Class Authenticate = null;

	/** Marks the resource as critical */
	public boolean critical = false;

	/** Time of the last test (ms) */
	public long lastCheck = 0L;

	/** Time of the last state change (ms) */
	public long lastChange = 0L;

	/** Measured latency */
	public long latency = 0L;

	/** Current state: 0 Down, positive Up, negative requires Authentication */
	public int State = 0;

	/**
	 * Config values are in seconds and are stored in ms, so TestFreq 30 gives upTest 30000.
	 * PoolLoop is static, so the last resource enabled sets the loop interval for every resource.
	 */
	@Override
	public boolean enable(Node N) {
		if ( N.getChild("Authenticate") != null ) {
			try {
				// If the class cannot be loaded, Authenticate keeps its previous value, which is
				// null unless set before.
				Authenticate = Class.forName(N.getChild("Authenticate").getValueAsString());
			} catch (Exception e) { } // ignore exception if optional class is missing
		}
		if ( N.getChild("Critical") != null )
			critical = N.getChild("Critical").getValueAsBoolean();
		if ( N.getChild("TestFreq") != null )
			upTest = N.getChild("TestFreq").getValueAsLong() * 1000;
		if ( N.getChild("DeadFreq") != null )
			downTest = N.getChild("DeadFreq").getValueAsLong() * 1000;
		if ( N.getChild("PoolLoop") != null )
			poolLoop = N.getChild("PoolLoop").getValueAsLong()*1000;
		// Adding resets State to 0 and replaces any pooled resource with the same Name.
		addToPool(this);
		return true;
	}

	@Override
	public boolean disable() {
		removeFromPool(this);
		return true;
	}

	@Override
	public Node coreParams() {
		Node D = super.coreParams();
		D.addChild("TestFreq",new String[] {"Number","Optional","Test Delay when up (in seconds)",null});
    	D.addChild("DeadFreq",new String[] {"Number","Optional","Test Delay when down (in seconds)",null});
    	D.addChild("PoolLoop",new String[] {"Number","Optional","Test Loop Interval (in seconds) last set value overrides",null});
		return D;
	}
	
	@Override
	public Node coreStatus() {
		Node D = super.coreStatus();
		D.addChild("Type","Resource");
		D.addChild("State",State);
		D.addChild("lastCheck",lastCheck);
		D.addChild("latency",latency);
		return D;
	}

	/** Implement the status testing. Expected to make 1 or more tests for connectivity and return the new state. */
	public abstract int test();

	/** Update the status last check to current system time */
	public void touch() {
		lastCheck = System.currentTimeMillis();
	}

	/** Read a value from the resource as raw bytes */
	public abstract byte[] readBinary(String Value);

	/** Read a value from the resource as a String */
	public String readString(String Value) { return new String(readBinary(Value)); }

	/** Delay between tests while up or requiring authentication (ms) */
	public long upTest = 5*60*1000;

	/** Delay between tests while down (ms) */
	public long downTest = 60*1000;

	/* Delay between pool loops (ms) */
	static long poolLoop = 15000;

	/**
	 * Keyed by resource Name, so names must be unique across all resources.
	 */
	static Hashtable Pool = new Hashtable(9);

	/** Add a resource to the Pool so it can be tested. The resource starts in the Down state. */
	private static void addToPool(Resource R) {
		// Starting Down with lastCheck 0 means the first test runs on the next loop pass, since
		// 0+downTest is already in the past.
		R.State = 0;
		if (debug) System.out.println("Initiate " + R.Name + " at " + R.State);
		Pool.put(R.Name,R);
		// The checker thread is created only once, on the first add, and keeps running even if the
		// pool becomes empty.
		if ( RC == null ) {
			RC = new RsrcPoolCheck();
			t = new Thread(RC);
			t.setName("SelnoTra_RsrcPool");
			t.setPriority(Thread.MIN_PRIORITY+1);
			t.start();
		}
	}

	/** Remove a resource from the Pool */
	private static void removeFromPool(Resource R) {
		Pool.remove(R.Name);
	}

	/** Obtain a list of active resources */
	public static String[] resourceNames() {
		return SortBox.sortKeys(Pool);
	}

	/** Obtain the requested resource from the catalog */
	public static Resource getResource(String N) { return (Resource) Pool.get(N); }

	// The pool checker thread; the loop runs while it is set.
	static Thread t = null;

	// The pool checker instance.
	static RsrcPoolCheck RC = null;

	/** Threaded check of application resource availability <br/>
	    Run down the list of known resources and test status in accord with 
	    their timeout values. Logs changes, problems, etc. */
	private static class RsrcPoolCheck implements Runnable {
		public void run() {
			System.out.println("Starting Resource pool Checker");
			// Nothing shown sets t back to null, so this loop runs for the life of the JVM.
			while ( t != null )
			{
				// An exception from test() skips only that resource; any other ends the current
				// pass and skips the sleep, so the next pass starts at once.
				try {
					// Iterates a snapshot of the keys, so resources added or removed during a pass
					// do not disturb it. Removed ones read back as null and are skipped.
					String[] N = SortBox.sortKeys(Pool);
					int b;
					Resource A;
					long ct = System.currentTimeMillis();

					if ( N != null ) for ( int i=0; i<N.length; i++ ) {
						A = (Resource) Pool.get(N[i]);

						if ( A != null ) try {
							if ( A.State == 0 ) {
								if ( A.lastCheck+A.downTest < ct ) {
									b = A.test(); A.touch();
									System.out.println("RsrcS -- " + A.State + " -> " + b);
									if ( b != A.State ) {
										System.out.println(" -- " + A.Name + " is now Up");
										A.State = b;
										A.lastChange = ct;
										log(A.Name + " is UP ("+A.State+")");
									}
								}
							}
							else if ( A.State > 0 ) {
								if ( A.lastCheck+A.upTest < ct ) {
									b = A.test(); A.touch();
									if ( b != A.State ) {
										System.out.println(" -- " + A.Name + " has changed state");
										A.State = b;
										A.lastChange = ct;
										if ( A.State == 0 ) log(A.Name + " is Down");
										else if ( A.State < 0 ) log(A.Name + " requires Authentication");
										else log(A.Name + " has changed State ("+A.State+")");
									}
								}
							}
							else if ( A.State < 0 ) {
								// Resources needing authentication are retested at the upTest
								// interval, not downTest.
								if ( A.lastCheck+A.upTest < ct ) {
									b = A.test(); A.touch();
									if ( debug ) System.out.println("RsrcN -- " + A.State + " -> " + b);
									if ( b != A.State ) {
										if ( debug ) System.out.println(" -- " + A.Name + " has Changed");
										A.State = b;
										A.lastChange = ct;
										if ( A.State == 0 ) log(A.Name + " is Down");
										else log(A.Name + " is Available ("+A.State+")");
									}
								}
							}
						} catch ( Exception e ) { } // a failing test leaves the resource as it was
					}

					// poolLoop is read on every pass, so a new value takes effect after the
					// current sleep.
					Thread.sleep(poolLoop);
				} catch ( Exception e ) { } // ignore all errors from pool loop
			}
		}

		public void log(String Msg) {
			Logger.log("Resource_Pool",Msg);
		}
	}
}
