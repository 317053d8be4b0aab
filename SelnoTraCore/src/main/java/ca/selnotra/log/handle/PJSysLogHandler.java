/*
 * Sends syslog lines to a collector over UDP, plain TCP or TLS. Configure parses a
 * "protocol:host:port" string and creates the timer, so it must run before publish. publish
 * formats each record with PJSysLogFormat into a Vector and schedules one delayed flush per batch.
 * BC then drains the batch, and flush, close and shutdown run it at once.
 */
package ca.selnotra.log.handle;

import ca.selnotra.boot.CoreBoot;
import ca.selnotra.crypto.AllHTTPS;
import ca.selnotra.data.Node;
import ca.selnotra.ip.udp.udpServer;
import ca.selnotra.log.PJSysLogFormat;
import ca.selnotra.util.StringUtils;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Log Handling that pushes data to UDP, TCP and secured TCP system log collector
 *
 **/
public class PJSysLogHandler implements PJHandler {

	boolean useTCP = true;
	String Host = "syslog.example";
	boolean useTLS = true;
	int Port = 514;
	Formatter PJF = new PJSysLogFormat();
	
	/**
	 * Created lazily on the first UDP send and reused afterwards.
	 */
	udpServer DS = null;
	
	/**
	 * Used when sysLogServer is absent, and also names the timer thread.
	 */
	String HostDef = "tcps:syslog.example:514";
	Vector Buffer = new Vector(15,10);
	/**
	 * Delay in milliseconds between the first record of a batch and its flush.
	 */
	long bufFlush = 1000;
	Timer NextOP;
	/**
	 * True while a flush is scheduled, so a burst of records shares one timer task.
	 */
	boolean inOP = false;
	
	boolean OK = true;
	String Msg = null;
	
	public void Configure(Node D) {
		Node M = null;
		if ((M = D.getChild("sysLogServer")) != null) {
			HostDef = M.getValueAsString();
		}
		
		NextOP = new Timer(HostDef);
		
		// With "tcps:logs.example:6514" this gives TCP with TLS on port 6514. Any scheme not
		// starting with "tcp" means UDP, and an unparsable port keeps the previous value of 514.
		String[] PP = StringUtils.ParseIt(HostDef,":");
		if (PP[0].toLowerCase().startsWith("tcp")) {
			useTCP = true;
			useTLS = PP[0].toLowerCase().equals("tcps");
		} else {
			useTCP = false;
			useTLS = false;
		}
		
		Host = PP[1];
		try { Port= Integer.parseInt(PP[2]); } catch (Exception e) {}
		
		CoreBoot.addShutdown(this);
	}
	
	public Node dNodeParams() {
		Node D = Node.makeDataNode(getClass().getName());
		D.addChild("Type","LogH");
		D.addChild("sysLogServer",new String[] { "String","Required","udp|tcp|tcps:Hostname:Port" });
		return D;
	}
	
	public Formatter getFormatter() { return PJF; }
	
	public void publish(LogRecord R) {
		Buffer.addElement(PJF.format(R));
		// A TimerTask can only be scheduled once, so each delayed flush gets its own task
		if (! inOP) { try { NextOP.schedule(new TimerTask() { public void run() { BC.run(); } }, bufFlush); inOP = true; } catch (Exception e) {  }  }
	}
	
	public void close() { flush(); }
	public void flush() { BC.run(); }
	public void shutdown() { flush(); }
	
	TimerTask BC = new TimerTask() {
		public void run() {
			if (Buffer.size() > 0) {
				// TCP opens one connection per flush for all buffered lines, while UDP sends one
				// datagram per line.
				if (useTCP) { postTCP(Buffer); }
				else {
					while (Buffer.size() > 0) { postUDP((String) Buffer.remove(0)); }
				}
			}
			// Cleared after the drain so that the next publish schedules a new flush.
			inOP= false;
		}
	};
	
	public void postUDP(String Log) {
		if (DS == null) { DS = new udpServer(); }
			
		DS.send(Host,Port,Log);
	}
	
	public void postTCP(Vector Buf) {
		if (Buf.size() > 0) {
			try {
				Socket S = null;
				
				if (useTLS) {
					// Uses the platform default SSLSocketFactory.
					S = SSLSocketFactory.getDefault().createSocket(Host,Port);
					// The collector's certificate must name Host, unless anytls accepts any host name.
					AllHTTPS.checkHostName((SSLSocket) S, Host, false);
				}
				else { S = new Socket(Host,Port); }
				
				BufferedWriter O = new BufferedWriter(new OutputStreamWriter(S.getOutputStream()));
				S.getInputStream();
				
				// Each line is removed only as it is written, so if the connection fails first,
				// the lines stay buffered for the next flush.
				while (Buf.size() > 0) { O.write((String)Buf.remove(0) + "\n"); }
				O.flush(); O.close(); 
				S.close(); 
				OK = true;
			} catch (Exception y) { Msg = y.getMessage(); OK = false; }
		}
	}
	
	public String getStat() {
		return Host + ":" + Port + " " + (OK ? "OK" : "Err") + ((Msg != null) ? " " + Msg : "");
	}
}
