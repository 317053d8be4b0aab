/*
 * Bridges a named java.util.logging logger to an in-memory buffer of recent LogRecords and to a
 * set of PJHandlers. enable reads the config node, attaches a logBridge handler to the named
 * logger, builds handlers from class names, and can import the boot log and the buffer of a logger
 * already registered under the same name. Each record then passes through logBridge.publish, which
 * counts it, can stamp its origin, can print it, buffers it and forwards it to each handler.
 * disable flushes the bridge, detaches it and removes the name from the registry.
 */
package ca.selnotra.log;

import ca.selnotra.core.Item;
import ca.selnotra.data.Node;
import ca.selnotra.log.handle.PJHandler;

import java.util.Vector;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * A custom logger that stores and sends logs to various output. It allows 1+ handler to be set and use
 * dedicated formatters for each of them.
 * 
 *  @see PJHandler
 */
public class PJLogger extends Item {
	public static String Version = "SelnoTra Logger 0.2.2 2023-10-14";
	static public boolean debug = false;
	/**
	 * Holds the most recent records, trimmed to bufSize on each publish. It is replayed to
	 * handlers added later, to the console when console output is switched on, and to a logger
	 * that takes over this name.
	 */
	Vector mBuf = new Vector(15,10);
	
	int bufSize = 40;
	/**
	 * Counts each record passed to the bridge, imported ones included, and is reported by
	 * coreStatus.
	 */
	int cnt = 0;
	boolean useConsole = false;
	boolean getOrigin = false;
	Formatter lForm = new PJFormat();
	PJHandler[] Handles = null;
	private java.util.logging.Logger jLogger = null;
	/**
	 * Only enable sets this, so publish and disable depend on enable having run first.
	 */
	logBridge B = null;
	
	private class logBridge extends Handler {

		PJLogger owner = null;
		
		public void publish(LogRecord R) {
			
			cnt++;
			if (getOrigin) {
				StackTraceElement[] S = Thread.currentThread().getStackTrace();
				StackTraceElement tgt = S[S.length -1];
				if (S.length > 5) {
					for (int i = 5; i < S.length; i++) {
						if (!S[i].getClassName().contains("core.core")) { tgt = S[i]; i = S.length; }
					}
				}
				R.setSourceClassName(tgt.getClassName());
				R.setSourceMethodName(tgt.getMethodName() + ":" + tgt.getLineNumber());
			}
			
			if (debug) { System.out.println("Publish on " + Name + " " + mBuf.size() + "/" + bufSize + " " + lForm.format(R)); }
			if (useConsole) { System.out.println(lForm.format(R)); }
			
			try {
				owner.mBuf.addElement(R);
				// Drops the oldest records until at most bufSize remain: with bufSize 40, the 41st
				// record evicts the first, and with 0 nothing is kept.
				while (owner.mBuf.size() > owner.bufSize) {
					owner.mBuf.removeElementAt(0);
				}
				
				if (owner.Handles != null) {
					for (int i = 0; i < owner.Handles.length; i++) { owner.Handles[i].publish(R); }
				}
			} catch (Exception y) {
				Logger.log("Error","PJLogger",y.getMessage());
			}
		}
		
		public void flush() { 
			// Clears the enclosing logger's buffer, so after disable there is nothing left to
			// replay.
			mBuf.clear();
			if (owner.Handles != null) {
				for (int i = 0; i < owner.Handles.length; i++) { owner.Handles[i].flush(); }
			}
			
			if (debug) { logDebug("Flusing"); }
		}
		public void close() { 
			if (owner.Handles != null) {
				for (int i = 0; i < owner.Handles.length; i++) { owner.Handles[i].close(); }
			}
			if (debug) { logDebug("Closing"); }
		}		
	}
	
	public void publish(LogRecord R) { B.publish(R); }
	
	/**
	 * @param U when true, the logger will also print all logs to the standard output console. When switched
	 * to true, the logs currently in the memory buffer are printed immediately.
	 */
	public void setUseConsole(boolean U) {
		// Acts only on a change, so setting true twice prints the buffer once.
		if (U != useConsole) {
			useConsole = U;
			if (debug) { Logger.log("Debug","PJLogger",Name + " Use Console set to " + useConsole); }
			
			if (useConsole) {
				String[] Z = getBuffer();
				for (int i = 0; i < Z.length; i++) { System.out.println(Z[i]); }
			}
		}
	}
	
	public Node coreStatus() {
		Node D = super.coreStatus();
		
		D.addChild("Type", "Logs");
		D.addChild("Count",cnt);
		D.addChild("Buffer",mBuf.size());
		D.addChild("MaxBuf",bufSize);
		D.addChild("Formatter",lForm.getClass().getName());
		if (Handles != null) {
			for (int i = 0; i < Handles.length; i++) {
				D.addChild("Handler_" + i,Handles[i].getStat());
			}
		}
		
		return D;
	}
	
	public String[] getBuffer() {
		Object[] B = mBuf.toArray(); // a snapshot: records are added and dropped while this runs
		String[] res = new String[B.length];
		for (int i = 0; i < B.length; i++) { res[i] = lForm.format((LogRecord) B[i]);}
		return res;
	}
	
	public boolean enable(Node D) {
		// The level ALL lets records of every level reach the bridge.
		jLogger = java.util.logging.Logger.getLogger(Name);
		jLogger.setLevel(Level.ALL);
		// The named java.util.logging logger is shared: the bridge of an earlier enable leaves it.
		jLogger.removeHandler(B);
		LogManager.getLogManager().addLogger(jLogger);

		B = new logBridge();
		B.owner = this;
		jLogger.addHandler(B);
		
		Node M = null;
		if ((M = D.getChild("memBuf")) != null) {
			// The value is narrowed to int, and the default of 40 applies when memBuf is absent.
			bufSize = (int) M.getValueAsLong();
			if (debug) { Logger.log("Debug","PJLogger","Setting buffer for " + Name + " " + bufSize + " -- " + M.getValueAsLong() + " -- " + M.Value + " -- " + M.ValueType); }
		}
		
		if ((M = D.getChild("memFormat")) != null) {
			try {
				// An unknown or unsuitable class leaves the current formatter in place without any
				// report.
				lForm = (Formatter) Class.forName((String) M.Value).newInstance();
			} catch (Exception e) { }
		}

		// Handlers are built before the imports below, so replayed records reach them. Each
		// handler is given the whole config node D, and one that fails is logged and skipped.
		if ((M = D.getChild("Handlers")) != null) {
			for (int i = 0; i < M.getItemCount(); i++) {
				try {
					addHandler((PJHandler) Class.forName((String) M.getItem(i)).newInstance(),D);
				} catch (Exception y) {
					Logger.log("Error",M.getItem(i) + " " + y);
				}
			}
		}
		
		if ((M = D.getChild("getOrigin")) != null) {
			getOrigin = M.getValueAsBoolean();
		}
		
		if ((M = D.getChild("defaultLog")) != null) {
			if (M.getValueAsBoolean()) { 
				// Records this logger, its name and its java.util.logging logger as the defaults
				// in Logger's static fields.
				Logger.defaultLogName = Name;
				Logger.defLogger = this;
				Logger.jDefaultLogger = jLogger;
			} 
		}
		
		if ((M = D.getChild("importBoot")) != null) {
			if (M.getValueAsBoolean()) { 
				try {
					// Takes the BOOT logger out of the registry, replays its buffer through this
					// bridge and then removes it. If none is registered or any step fails, the
					// import is skipped silently.
					PJLogger P = (PJLogger) Logger.Registry.remove("BOOT");
					if (debug) { Logger.log("Debug","PJLogger","in ImportBoot " + P.mBuf.size()); }
					
					for (int i = 0; i < P.mBuf.size(); i++) {
						LogRecord R = (LogRecord) P.mBuf.elementAt(i);
						B.publish(R);
					}
					P.remove();
				} catch (Exception Y) {} 
			} 
		}

		
		// A logger already registered under this name has its buffer replayed here and is disabled
		// before this one takes its place in the registry (not when re-enabling this one).
		PJLogger J = Logger.getLogger(Name);
		if (J != null && J != this) {
			logApp("Import Log " + Name);
			for (int i = 0; i < J.mBuf.size(); i++) {
				LogRecord R = (LogRecord) J.mBuf.elementAt(i);
				B.publish(R);
			}
			J.disable();
		}
		Logger.Register(Name,this);

		// Console output is set after the imports, so when the config switches it on,
		// setUseConsole prints the whole buffer, imported records included.
		if ((M = D.getChild("useConsole")) != null) {
			setUseConsole(M.getValueAsBoolean());
		} else if (Logger.console) {
			useConsole = true;	// the console start option: imported records were printed by their log
		}

		return true;
	}
	
	public void addHandler(PJHandler PJH,Node D) {
		PJHandler[] tmp = null;
		if (Handles == null) { tmp = new PJHandler[1]; }
		else {
			tmp = new PJHandler[Handles.length + 1]; 
			for (int i = 0; i < Handles.length; i++) {
				tmp[i] = Handles[i];
			}
		}
		tmp[tmp.length -1] = PJH;
		// The new handler is configured with the full config node and then fed the current buffer,
		// so its output starts with the buffered history. Handles is replaced last, so a failing
		// Configure leaves the list unchanged.
		PJH.Configure(D);
		
		if (mBuf != null) {
			for (int i = 0; i < mBuf.size(); i++) { PJH.publish((LogRecord) mBuf.elementAt(i)); }
		}
		Handles = tmp;
	}
	
	public Node coreParams() {
		Node D = super.coreParams();
		D.getChild("Type").setValue("Logs");
		D.addChild("importBoot", new String[] { "Boolean","Optional","Ingest the boot log"});
		D.addChild("defaultLog", new String[] { "Boolean","Optional","Become the default log"});
		D.addChild("getOrigin",new String[] { "Boolean","Optional","Identify the calling Class/Method" });
		
		D.addChild("memBuf",new String[] { "Number","Optional","Entries kepts in the Memory buffer" });
		D.addChild("memFormat",new String[] { "String ","Optional","Log Formatter, extending on ca.selnotra.log.PJFormat" });

		// Handlers is the only required parameter, and each item names a PJHandler class.
		D.addChild("Handlers", new String[] {"String List","Required","Log Handler List","LogH" });
		return D;
	}

	public boolean disable() {
		// The bridge flush empties the buffer and flushes each handler before the bridge is
		// detached and the name deregistered.
		if (B != null) { B.flush(); }
		if (jLogger != null) { jLogger.removeHandler(B); }
		Logger.deRegister(Name);
		if (debug) { logDebug("Disable " + Name); }
		
		return true;
	}
	
}
