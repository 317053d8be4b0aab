package ca.selnotra.log.handle;

import ca.selnotra.boot.CoreBoot;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import ca.selnotra.log.PJFormat;
import ca.selnotra.util.ISODate;
import ca.selnotra.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** A Log Handler that put logs into flat files
 * 
 * @see PJHandler
 * @see PJFormat
 */
public class PJFileHandler implements PJHandler {

	String FilePattern = "FLog_$N$Y$M$D$H$M.log";
	Formatter PJF = new PJFormat();
	String Buffer = "";
	
	long bufFlush = 1000;
	Timer NextOP;
	boolean inOP = false;
	/**
	 * Static, so one destination is shared by every file handler. Once set, later handlers without
	 * LogDest reuse it instead of the boot LogPath.
	 */
	static File logDest = null;
	
	boolean OK = true;
	String Msg = null;
	
	/** Parameters :<br>
	 * <table>
	 * <tr><td width="150"><b>Param Name</b></td><td><b>Description</b></td></tr>
	 * <tr><td>filePattern</td><td>The file pattern <code>"FLog_$N$Y$M$D$H$M.log"</code> by default. Any of the following strings will be replaced: 
	 * <code>$A</code>-APPID, <code>$N</code>-Node Hostname, <code>$Y</code>-Year, <code>$M</code>-Month, <code>$D</code>-Day, <code>$H</code>-Hour, <code>$M</code>-Minute</td></tr>
	 * <tr><td>LogDest</td><td>Filesystem location where to store the log files. If not set, the boot LogPath will be used</td></tr>
	 * </table>
	 * <p>This handler will aggregate logs in a small memory buffer and flush them to file every second or so.</p>
	 * 
	 * @see PJHandler#dNodeParams()
	 */
	public void Configure(Node D) {		
		Node M = null;
		
		if ((M = D.getChild("filePattern")) != null) {
			FilePattern = M.getValueAsString();
		}
		
		if ((M = D.getChild("LogDest")) != null) {
			logDest = new File((String) M.Value);
		}
		
		if (logDest == null) { logDest = new File((String) SysMonitor.getBootInfo().getValue("LogPath")); }
		if (! logDest.exists()) { logDest.mkdirs(); }
		
		NextOP = new Timer(FilePattern);
		CoreBoot.addShutdown(this);
	}
	
	public Node dNodeParams() {
		Node D = Node.makeDataNode(getClass().getName());
		D.addChild("Type", "LogH");
		D.addChild("filePattern", new String[] {"String", "Required","Filename pattern to apply 'FLog_$N$Y$M$D$H$M.log'"});
		return D;
	}

	public Formatter getFormatter() { return PJF; }
	
	public synchronized void publish(LogRecord R) {
		// Records accumulate here until the delayed flush writes them in one append.
		Buffer = Buffer + PJF.format(R) + "\n";
		
		// A TimerTask can only be scheduled once, so each delayed flush gets its own task
		if (! inOP) { try { NextOP.schedule(new TimerTask() { public void run() { BB.run(); } }, bufFlush); inOP = true; } catch (Exception e) { } }	
	}
	
	public void close() { flush(); }
	public void flush() { BB.run(); }
	public void shutdown() { flush(); }
	
	/**
	 * Never scheduled itself; it is run directly by flush, close, shutdown and the one-shot tasks.
	 */
	TimerTask BB = new TimerTask() {
		public void run() {
			if (Buffer.length() > 0) {
				String Temp;
				// Taken and cleared together with publish's append, so no record falls between.
				synchronized (PJFileHandler.this) {
					Temp = Buffer;
					Buffer = "";
					// Cleared before writing, so records published during the write schedule a
					// fresh flush.
					inOP = false;
				}
				// The name is computed at flush time, so a batch goes to the file matching the
				// moment of the flush and is appended to it.
				String FileTgt = getName(FilePattern); 
				File F = null;
				
				if (logDest != null) { F = new File(logDest,FileTgt); }
				else { F = new File(FileTgt); }
				
				System.out.println("File Log Flushing to " + F.getAbsolutePath());
				
				try {
					FileWriter Out = new FileWriter(F,true);
					Out.append(Temp);
					Out.flush(); Out.close();
					OK = true;
				} catch (Exception y) {
					// On failure the batch is dropped; only the message is kept for getStat.
					Msg = y.getMessage();
					OK = false;
				}
				
			} else { inOP = false; }
		}
	};
	
	/**
	 * Builds the file name by replacing the pattern tokens with the app id, host name and current date.
	 * @param FP the file pattern
	 * @return the resulting file name
	 */
	public String getName(String FP) {
		String res = FP;
		String DT = ISODate.getISODate();
		res = StringUtils.ReplaceStr(res, "$A", (String) SysMonitor.getBootInfo().getValue("AppID"));
		res = StringUtils.ReplaceStr(res,"$N", (String) SysMonitor.getStaticInfo().getChild("System").getValue("HostName"));
		res = StringUtils.ReplaceStr(res,"$Y", DT.substring(0, 4));
		// The first $M is the month, any following $M is the minute
		int mPos = res.indexOf("$M");
		if (mPos >= 0) { res = res.substring(0, mPos) + DT.substring(5, 7) + res.substring(mPos + 2); }
		res = StringUtils.ReplaceStr(res,"$D", DT.substring(8, 10));
		res = StringUtils.ReplaceStr(res,"$H", DT.substring(11, 13));
		res = StringUtils.ReplaceStr(res,"$M", DT.substring(14, 16));

		return res;
	}
	
	public String getStat() { return  "File: " + FilePattern + " " + (OK ? "OK" : "Err") + ((Msg != null) ? " " + Msg : "");	}
}
