package ca.selnotra.log.handle;

import ca.selnotra.data.Node;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** SelnoTra Log Handler are designed to work similarly to Java Logging Handlers
 */
public interface PJHandler {
	public Formatter getFormatter();
	public void Configure(Node D);
	public void publish(LogRecord R);
	public void flush();
	public void close();
	
	public String getStat();
	public Node dNodeParams();
}
