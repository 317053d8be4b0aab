package ca.selnotra.sys;

import ca.selnotra.data.Node;

import com.sun.management.OperatingSystemMXBean;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * <p>
 * CPUTest runs a range of CPU bound benchmarks (object allocation, double, int and long arithmetic, and Java2D off-screen
 * rendering) in a single thread and in several threads, and produces relative indexes from repeating the tests.
 * 
 * <p>
 * It also flags whether long arithmetic runs close to the speed of int arithmetic, and estimates the overhead of a test run
 * as the part of its time not spent in the tests themselves.
 */
public class CPUTest implements Runnable {
	public static String Version = "SelnoTra CPU Speeds 0.2.0 2023-03-08";
	public static boolean debug = false;
	/**
	 * Random number generator
	 */
	static Random R = null;

	/**
	 * Size of the arrays used by the tests
	 */
	static int ArSz = 512;
	/**
	 * Names of the tests, in test mode order
	 */
	static String[] X = { "Object", "Double", "Integer", "Long", "AWT" };

	/**
	 * Result of a threaded test run, in ns
	 */
	volatile long tVal = 0;

	/**
	 * The Val is a dummy variable
	 */
	String Val = null;
	/**
	 * H is a dummy Hashtable for Object testing
	 */
	Hashtable H = null;
	/**
	 * V is a dummy Vector for Object testing
	 */
	Vector V = null;
	/**
	 * B is a block of bytes (4k) for object testing
	 */
	byte[] B = null;

	static Node Latest = null;

	static long nextT = 0;
	/**
	 * 1800000 ms, so getLatest reruns the tests once results are 30 minutes old.
	 */
	static long delay = 1800000;

	public static Node refresh() {
		new CPUTest().go();
		// The period counts from the end of the run, not its start.
		nextT = System.currentTimeMillis() + delay;
		return Latest;
	}

	/**
	 * getLatest returns the most recent cached value, running the tests again once the period has passed
	 */
	public static Node getLatest() {
		// nextT starts at 0, so the first call always runs the tests.
		if (nextT < System.currentTimeMillis())
			refresh();

		if (Latest == null)
			refresh();

		return Latest;
	}

	/**
	 * Java2D threads may hang after the AWT test. After a short delay this lists the threads and sends an interrupt to those
	 * whose name starts with "Java2D ".
	 **/
	public static void killJava2D() {
		try {
			Thread.sleep(2500);
		} catch (Exception e) {
		}
		ThreadGroup TG = Thread.currentThread().getThreadGroup();
		System.out.println(TG + " -- " + TG.activeCount() + " -- " + TG.activeGroupCount());
		// enumerate below also walks the subgroups of this parent group.
		TG = Thread.currentThread().getThreadGroup().getParent();
		System.out.println(TG + " -- " + TG.activeCount() + " -- " + TG.activeGroupCount());
		// activeCount is only an estimate; unfilled slots stay null and the catch below absorbs
		// the resulting NullPointerException.
		Thread[] TT = new Thread[TG.activeCount()];
		TG.enumerate(TT);
		for (int i = 0; i < TT.length; i++)
			try {
				String GN = TT[i].getName();
				System.out.println(TT[i]);
				if (GN.startsWith("Java2D ")) {
					TT[i].interrupt();
				}
			} catch (Exception BC) {
				// never mind then
			}
	}

	/**
	 * ObjTest exercises object allocation.
	 * 
	 * @param loops
	 *            is the number of loops to run
	 * @return the average time per loop in ns
	 */
	public int ObjTest(long loops) {
		CPUTest n[];
		// Each loop allocates ArSz instances and, for each, a string, a Hashtable, a Vector and a
		// 4096-byte array.
		long t = System.nanoTime();
		int iter = 0;
		while (iter < loops) {
			n = new CPUTest[ArSz];
			for (int i = 0; i < n.length; i++) {
				n[i] = new CPUTest();
			}
			iter++;
			for (int i = 0; i < n.length; i++) {
				n[i].Val = i + " Test String t " + i;
				n[i].H = new Hashtable(55);
				n[i].V = new Vector(55, 10);
				n[i].B = new byte[4096];
			}
		}
		t = System.nanoTime() - t;
		if (debug)
			System.out.println("Obj " + iter + " in " + t + " ns");
		// All five tests return this way: loops of 0 throws ArithmeticException, and an average
		// above Integer.MAX_VALUE ns, about 2.1 s, wraps in the int cast.
		return (int) (t / loops);
	}

	/**
	 * DoubleTest exercises double arithmetic.
	 * 
	 * @param loops
	 *            the number of loops to use
	 * @return the average time per loop in ns
	 */
	public int DoubleTest(long loops) {
		/**** the Double float arithmetic test */
		long t = System.nanoTime();
		// Each loop makes ArSz squared, 262144, multiply and divide pairs; the results are
		// discarded.
		int iter = 0, j;
		double[] n = new double[ArSz];
		for (int i = 0; i < n.length; i++)
			n[i] = R.nextDouble();
		while (iter < loops) {
			iter++;
			for (int i = 0; i < n.length; i++) {
				for (j = n.length - 1; j > -1; j--) {
					try {
						double k = n[i] * n[j];
						double d = n[i] / n[j];
					} catch (Exception d) {
					}
				}
			}
		}
		t = System.nanoTime() - t;
		if (debug)
			System.out.println("Double " + iter + " in " + t + " ns");
		return (int) (t / loops);
	}

	/**
	 * LongTest exercises long integer arithmetic.
	 * 
	 * @param loops
	 *            the number of loops to use
	 * @return the average time per loop in ns
	 */
	public int LongTest(long loops) {
		/**** the long integer arithmetic test */
		long t = System.nanoTime();
		int iter = 0, j;
		long[] n = new long[ArSz];
		for (int i = 0; i < n.length; i++)
			n[i] = R.nextLong();
		while (iter < loops) {
			iter++;
			for (int i = 0; i < n.length; i++) {
				for (j = n.length - 1; j > -1; j--) {
					// R.nextLong() can return 0 and long division by zero throws; the catch keeps
					// that from ending the loop.
					try {
						long k = n[i] * n[j];
						long l = n[i] / n[j];
					} catch (Exception d) {
					}
				}
			}
		}
		t = System.nanoTime() - t;
		if (debug)
			System.out.println("Long " + iter + " in " + t + " ns");
		return (int) (t / loops);
	}

	/**
	 * IntTest exercises int arithmetic.
	 * 
	 * @param loops
	 *            the number of loops to use
	 * @return the average time per loop in ns
	 */
	public int IntTest(long loops) {
		/**** the integer arithmetic test */
		long t = System.nanoTime();
		int iter = 0, j;
		int[] n = new int[ArSz];
		for (int i = 0; i < n.length; i++)
			n[i] = R.nextInt();
		while (iter < loops) {
			iter++;
			for (int i = 0; i < n.length; i++) {
				for (j = n.length - 1; j > -1; j--) {
					// As in LongTest, the catch covers a zero from R.nextInt().
					try {
						int k = n[i] * n[j];
						int i1 = n[i] / n[j];
					} catch (Exception d) {
					}
				}
			}
		}
		t = System.nanoTime() - t;
		if (debug)
			System.out.println("Int " + iter + " in " + t + " ns");
		return (int) (t / loops);
	}

	/**
	 * AWTTest draws lines and ovals into an off-screen image with Java2D and scales it into a second image.
	 * 
	 * @return the average time per loop in ns
	 * @param loops
	 *            the number of loops to use
	 */
	public int AWTTest(long loops) {
		// At 16 pixels, i % 256 and the other colour components stay within 0..255.
		int is = 16;
		int iter = 0;
		long t = System.nanoTime();
		while (iter < loops) {
			try {
				java.awt.image.BufferedImage B = new java.awt.image.BufferedImage(is, is, java.awt.image.BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics2D g = (java.awt.Graphics2D) B.getGraphics();
				for (int i = 0; i < is; i++)
					for (int j = 0; j < is; j++) {
						g.setColor(new Color(i % 256, j % 256, (i + j) % 256));
						if (j % 2 == 1)
							g.drawOval(j, i, 5, 8);
						else
							g.drawLine(i, j, j, i);
					}
				java.awt.image.BufferedImage C = new java.awt.image.BufferedImage(is, is, java.awt.image.BufferedImage.TYPE_INT_RGB);
				// Scaling by 0.1 shrinks the 16-pixel image to about 1.6 pixels in C.
				AffineTransform scaleInstance = AffineTransform.getScaleInstance(0.1, 0.1);
				AffineTransformOp scaleOp = new AffineTransformOp(scaleInstance, AffineTransformOp.TYPE_BILINEAR);
				Graphics2D g2 = (Graphics2D) C.getGraphics();
				g2.drawImage(B, scaleOp, 0, 0);
				g2.dispose();
				// iter only advances after a successful draw, so a pass that throws is repeated
				// rather than counted.
				iter++;
			} catch (Exception y) {
				y.printStackTrace();
			}
		}
		t = System.nanoTime() - t;
		if (debug)
			System.out.println("Awt " + iter + " in " + t + " ns");
		return (int) (t / loops);
	}

	/**
	 * ThreadTest spawns multiple threads to run the target mode test concurrently, such as one per core, and waits for all of
	 * them to finish.
	 * 
	 * 
	 * @return the average runtime (min, max are computed but not returned)
	 * @param Threads
	 *            is the number to spawn
	 * @param Mode
	 *            is the test to run: 0 object, 1 double, 2 int, 3 long, 4 awt
	 */
	public int ThreadTest(int Threads, int Mode) {
		CPUTest[] workers = new CPUTest[Threads];

		for (int i = 0; i < Threads; i++) {
			workers[i] = new CPUTest();
			workers[i].intMode = Mode;
			workers[i].id = i;
		}
		// The polling thread runs at lowered priority while the workers run, and is set back to
		// the normal priority after the loop.
		Thread.currentThread().setPriority(2);

		for (int i = 0; i < Threads; i++)
			workers[i].start();

		boolean runs = true;
		while (runs) {
			try {
				int sum = 0;
				for (int i = 0; i < Threads; i++) {
					// A worker's t becomes null when its run calls stop, so this counts finished
					// workers; the loop spins with yield until all are done.
					if (workers[i].t == null)
						sum++;
				}
				if (sum >= Threads)
					runs = false;
				Thread.yield();
			} catch (Exception d) {
			}
		}
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		long tot = 0;
		long min = -1, max = -1;
		for (int i = 0; i < Threads; i++) {
			if (i == 0) {
				min = workers[i].tVal;
				max = workers[i].tVal;
			} else {
				if (workers[i].tVal < min)
					min = workers[i].tVal;
				if (workers[i].tVal > max)
					max = workers[i].tVal;
			}
			tot += workers[i].tVal;
		}
		// Threads must be at least 1.
		tot /= Threads;
		if (debug)
			System.out.println(Threads + " test " + Mode + " :: " + min + " / " + tot + " / " + max + " -- " + max / min);
		return (int) tot;
	}

	volatile Thread t = null;
	int intMode = 0, id = 0;

	/**
	 * Starts the test selected by intMode in its own thread.
	 */
	public void start() {
		// Replaces the shared static R that every running test reads.
		R = new Random();
		t = new Thread(this);
		t.setName("CPUTest." + id + "." + intMode);
		t.start();
	}

	/**
	 * Stops the thread; a null thread marks the run as finished.
	 */
	public void stop() {
		t.interrupt();
		t = null;
	}

	/**
	 * Runs the test selected by intMode once and keeps its time in tVal.
	 */
	@Override
	public void run() {
		// Modes follow the order of X; any other mode leaves tVal at 0.
		if (intMode == 0) {
			tVal = ObjTest(1);
		} else if (intMode == 1) {
			tVal = DoubleTest(1);
		} else if (intMode == 2) {
			tVal = IntTest(1);
		} else if (intMode == 3) {
			tVal = LongTest(1);
		} else if (intMode == 4) {
			tVal = AWTTest(1);
		}
		stop();
	}

	public static Hashtable Stats = null;

	/**
	 * Go runs a warmup pass and then the benchmark sets, and stores the results node in Latest.
	 */
	public void go() {
		long tx = System.currentTimeMillis();
		R = new Random();
		if (Stats == null)
			Stats = new Hashtable(25);
		OperatingSystemMXBean os = (OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
		long Mem = os.getTotalPhysicalMemorySize() / 1024 / 1024;
		int procs = Runtime.getRuntime().availableProcessors();
		long free = Runtime.getRuntime().freeMemory(), max = Runtime.getRuntime().maxMemory(), total = Runtime.getRuntime().totalMemory();
		if (debug)
			System.out.println(System.getProperty("java.version") + " " + System.getProperty("os.arch") + " F=" + ca.selnotra.util.Sizes.memSize(free) + " M=" + ca.selnotra.util.Sizes.memSize(max) + " T="
					+ ca.selnotra.util.Sizes.memSize(total) + " S=" + ca.selnotra.util.Sizes.memSize(os.getTotalPhysicalMemorySize()));
		Node D = Node.makeDataNode("CPUTest");
		D.addChild("HostName", ca.selnotra.core.monit.SysMonitor.getStaticInfo().getChild("System").getValue("HostName"));
		D.addChild("Date", ca.selnotra.util.ISODate.getISODate());
		D.addChild("Cores", (long) procs);
		D.addChild("JavaVersion", System.getProperty("java.version"));
		D.addChild("JVMArch", System.getProperty("os.arch"));
		if (debug)
			System.out.println(new java.util.Date() + " " + System.getProperty("java.version") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version") + " " + procs + " " + Mem);

		// warmup pass
		long[] Rep = { 1, 1, 1, 1, 1, 1 };
		long warmupStart = System.currentTimeMillis();
		ThreadTest(1, 0);
		int[] warmup = { ObjTest(Rep[0]), DoubleTest(Rep[1]), IntTest(Rep[2]), LongTest(Rep[3]), AWTTest(Rep[4]) };
		D.addChild("Warmup", System.currentTimeMillis() - warmupStart);
		if (debug)
			System.out.println("Warmup in " + (System.currentTimeMillis() - warmupStart) + " ms");

		// long arithmetic counts as 64 bit when it is faster than, or close to, int arithmetic
		if (warmup[3] < warmup[2]) {
			D.addChild("64bit", Boolean.valueOf(true));
		} else {
			// rate is ten times the int time over the gap to the long time, so rate > 80 means
			// long is within 12.5% of int: int 1000 ns and long 1100 ns give 1000 * 10 / 100 =
			// 100, true; long 1200 ns gives 50, false.
			long diff = warmup[3] - warmup[2], low = warmup[2];
			int rate = (int) ((low * 10) / diff);
			if (debug)
				System.out.println("64 bit test Rate = " + rate + " ( int " + warmup[2] / 1000 + " / long " + warmup[3] / 1000 + ")");
			D.addChild("64bit", Boolean.valueOf(rate > 80));
		}

		// benchmarks: no threads, one thread, one thread per core, two threads per core
		D.addChild(runTest("BaseLine", 3, 0));
		D.addChild(runTest("BaseThread", 3, 1));
		// With one core, Full would repeat BaseThread, so it is left out.
		if (procs > 1)
			D.addChild(runTest("Full", 3, procs));
		D.addChild(runTest("Pushing", 3, procs * 2));
		D.addChild(ca.selnotra.sys.StorageInfo.testSpeeds());

		D.addChild("Duration", System.currentTimeMillis() - tx);
		System.gc();

		Latest = D;
		if (debug) {
			free = Runtime.getRuntime().freeMemory();
			max = Runtime.getRuntime().maxMemory();
			total = Runtime.getRuntime().totalMemory();
			System.out.println(System.getProperty("java.version") + " F=" + ca.selnotra.util.Sizes.memSize(free) + " M=" + ca.selnotra.util.Sizes.memSize(max) + " T=" + ca.selnotra.util.Sizes.memSize(total) + " S="
					+ ca.selnotra.util.Sizes.memSize(os.getTotalPhysicalMemorySize()));
		}
	}

	/**
	 * The run test runs the benchmark set and puts the speed and timing data into a new node for the particular benchmark.
	 * 
	 * @param Name
	 *            is the name of the planned benchmark
	 * @param loops
	 *            is the number of loops
	 * @param threads
	 *            is the thread count to test
	 * @return the completed node
	 */
	private Node runTest(String Name, int loops, int threads) {
		Node N = Node.makeDataNode(Name);
		long startMs = 0;
		// Each row of Tests holds the five per-test times of one pass; Timing holds that pass's
		// wall time in ms and in ns.
		int[][] Tests = new int[loops][];
		long Timing[][] = new long[loops][2];
		N.addChild("Threads", (long) threads);
		int i, j;
		for (i = 0; i < Tests.length; i++) {
			startMs = System.currentTimeMillis();
			long nt = System.nanoTime();
			// A thread count below 1 runs the tests directly in the calling thread.
			if (threads < 1)
				Tests[i] = new int[] { ObjTest(1), DoubleTest(1), IntTest(1), LongTest(1), AWTTest(1) };
			else
				Tests[i] = new int[] { ThreadTest(threads, 0), ThreadTest(threads, 1), ThreadTest(threads, 2), ThreadTest(threads, 3), ThreadTest(threads, 4) };
			Timing[i][1] = System.nanoTime() - nt;
			Timing[i][0] = System.currentTimeMillis() - startMs;
			String tt = " " + Timing[i][0];
			String tn = (" " + Timing[i][1]);
			while (tt.length() < 7)
				tt = " " + tt;
			while (tn.length() < 15)
				tn = " " + tn;
			if (debug) {
				System.out.print("Unit " + i + tt + " ms, " + tn + " ns, ");
				for (j = 0; j < Tests[i].length; j++) {
					String DT = " " + Tests[i][j];
					while (DT.length() < 16)
						DT = " " + DT;
					System.out.print(DT);
				}
				System.out.println();
			}
		}
		long TA[] = new long[2];
		int RA[] = new int[5];
		for (i = 0; i < loops; i++) {
			TA[0] += Timing[i][0];
			TA[1] += Timing[i][1];
			for (j = 0; j < RA.length; j++)
				RA[j] += Tests[i][j];
		}
		TA[0] /= loops;
		TA[1] /= loops;
		for (j = 0; j < RA.length; j++)
			RA[j] /= loops;

		// TA[1] is the mean ns of a whole pass, and the division is done before the multiply: a
		// 210000000 ns pass at 4 threads gives 4 * 2 = 8.
		long index = (threads > 0 ? threads : 1) * (420000000 / TA[1]);
		N.addChild("Index", index);
		long S1 = 0;
		if (debug)
			System.out.println("----- " + Name + " @" + threads + " " + TA[0] + " ms, " + TA[1] + " ns - index " + index);

		long[] PT = { 160000000, 30000000, 70000000, 90000000, 70000000 };
		for (j = 0; j < RA.length; j++) {
			S1 += RA[j];
			// Each test index is its reference time in PT, in X order, over its mean time, plus
			// the thread count: Double at 15000000 ns with 4 threads gives 30000000 / 15000000 + 4
			// = 6.
			long II = PT[j] / RA[j] + threads;
			if (debug)
				System.out.println("   " + X[j] + " " + RA[j] + " ns -- " + II);
			N.addChild(X[j], II);
		}
		// Overhead is the part of the pass time not covered by the summed per-test averages.
		long oh = TA[1] - S1;
		N.addChild("Overhead_pct", oh * 100 / TA[1]);
		if (debug)
			System.out.println(Name + " Overhead " + oh + " -> " + (oh * 100 / TA[1]) + " %");
		return N;
	}

	public static Hashtable getStats() {
		CPUTest C = new CPUTest();
		debug = false;
		C.go();
		return Stats;
	}

	public static void main(String x[]) {
		debug = false;
		CPUTest C = new CPUTest();
		C.go();
		System.out.println(Latest.describe(true));
		System.exit(0);
	}
}
