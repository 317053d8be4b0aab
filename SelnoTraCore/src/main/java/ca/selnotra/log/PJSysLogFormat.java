/*
 * Formats a LogRecord as a BSD-style syslog line made of a priority, a timestamp, the host name,
 * the message and, when present, the source class and method.
 */
package ca.selnotra.log;

import java.net.InetAddress;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** A custom Formatter for the PJ SysLog Handler
 * @see PJHandler
 * @see PJSysLogHandler
 */
public class PJSysLogFormat extends Formatter {
	static String Host = null;
	
	@Override
	public String format(LogRecord R) {
		
		// The host name is looked up once and cached in a static field, and "IsolatedHost" is used
		// if the lookup fails.
		if (Host == null) { try { Host = InetAddress.getLocalHost().getHostName(); } catch (Exception y) { Host = "IsolatedHost"; } }
		
		if (R != null) {
			int facility = 16 * 8;
			// The priority is facility 16 times 8 plus a severity taken from the level: SEVERE
			// gives 1, WARNING 4, INFO 6 and anything below INFO 7, so a WARNING record yields
			// <132>.
			String Head = "<" + (facility + (R.getLevel().intValue() >= 1000 ? 1 : R.getLevel().intValue() >= 900 ? 4 : R.getLevel().intValue() < 800 ? 7: 6))  + ">"; 
			Head += BSDDate(R.getMillis()) + " " + Host + " " + R.getMessage() + ((R.getSourceClassName() != null) ? " at " + R.getSourceClassName() + "." + R.getSourceMethodName() : "");
			
			return Head;
		}
		return null;
	}
	
	static String[] Mo = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec" };
	
	public String BSDDate(long m) {
		Date D = new Date(m);
		
		int min = D.getMinutes();
		int sec = D.getSeconds();

		// Produces text such as "Mar 5 9:07:03" in local time, with day and hour unpadded and
		// minutes and seconds padded.
		return Mo[D.getMonth()] + " " + D.getDate() + " " + D.getHours() + ":" + ((min < 10) ? "0": "") + min + ":" + ((sec < 10) ? "0": "") + sec;
	}

}
