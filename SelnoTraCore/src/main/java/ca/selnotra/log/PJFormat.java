package ca.selnotra.log;

import ca.selnotra.util.ISODate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * The one-line log format: date, level, log name, message and origin, separated by tabs, with no line break
 * at the end. Custom memory formatters extend it.
 */
public class PJFormat extends Formatter {
	public static String Version = "SelnoTra PJFormat 1.0.0 2026-12-17";
	static public boolean debug = false;

	public String format(LogRecord R) {
		StringBuilder S = new StringBuilder();
		S.append(ISODate.getISODate(R.getMillis())).append('\t');
		S.append(R.getLevel()).append('\t');
		S.append(R.getLoggerName()).append('\t');
		S.append(formatMessage(R));
		if (R.getSourceClassName() != null) {
			S.append('\t').append(R.getSourceClassName());
			if (R.getSourceMethodName() != null) { S.append('.').append(R.getSourceMethodName()); }
		}
		if (R.getThrown() != null) {
			StringWriter W = new StringWriter();
			R.getThrown().printStackTrace(new PrintWriter(W));
			S.append('\t').append(W.toString().trim());
		}
		return S.toString();
	}
}
