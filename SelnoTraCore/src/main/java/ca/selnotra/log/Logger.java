package ca.selnotra.log;

import ca.selnotra.data.Node;
import ca.selnotra.util.SortBox;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The static facade and registry of the named logs. A log that is written to before it is configured is
 * created on first use, and taken over by a PJLogger of the same name configured later.
 *
 * @see PJLogger
 */
public final class Logger {
	public static String Version = "SelnoTra Logger facade 1.0.0 2026-12-17";
	static public boolean debug = false;

	public static String defaultLogName = "BOOT";
	public static PJLogger defLogger = null;
	public static java.util.logging.Logger jDefaultLogger = null;

	static Hashtable Registry = new Hashtable(15);
	static boolean console = false;

	private Logger() { }

	/** Writes to the default log. */
	public static void log(String msg) { publish(null, null, msg); }

	/** Writes to the named log, created on first use. */
	public static void log(String log, String msg) { publish(log, null, msg); }

	/** Writes to the named log, created on first use, with the origin's tag; a null name is the default log. */
	public static void log(String log, String origin, String msg) { publish(log, origin, msg); }

	private static void publish(String log, String origin, String msg) {
		if (log == null) { log = defaultLogName; }
		LogRecord R = new LogRecord(levelOf(log), msg);
		R.setLoggerName(log);
		if (origin != null) { R.setSourceClassName(origin); }
		getOrCreate(log).publish(R);
	}

	static Level levelOf(String log) {
		if ("Error".equals(log)) { return Level.SEVERE; }
		if ("Debug".equals(log)) { return Level.FINE; }
		return Level.INFO;
	}

	static synchronized PJLogger getOrCreate(String name) {
		PJLogger P = (PJLogger) Registry.get(name);
		if (P == null) {
			P = new PJLogger();
			P.Name = name;
			P.enable(Node.makeDataNode(name));
		}
		return P;
	}

	/** @return the registered log, or null */
	public static PJLogger getLogger(String name) {
		return name == null ? null : (PJLogger) Registry.get(name);
	}

	public static void Register(String name, PJLogger P) { Registry.put(name, P); }

	public static void deRegister(String name) { Registry.remove(name); }

	/** @return the registered log names, sorted */
	public static String[] logNames() { return SortBox.sortKeys(Registry); }

	/** Turns console output on or off for every log, and for those created later. */
	public static void useConsole(boolean U) {
		console = U;
		Object[] A = Registry.values().toArray();
		for (int i = 0; i < A.length; i++) { ((PJLogger) A[i]).setUseConsole(U); }
	}
}
