package ca.selnotra.notif;

import ca.selnotra.boot.Configure;
import ca.selnotra.com.Handler;
import ca.selnotra.com.handle.tcpClient;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.util.EncodeMgr;
import ca.selnotra.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Vector;

public class smtpHandler extends tcpClient {
	/**
	 * Versions are shown in the Received header of every message sent.
	 */
	public static String Version = "SelnoTraCore smtpHandler 2.0.0 2023-01-05";
	public static boolean debug = false;
	static int cnt = 0;
	static String HostName = null;

	/**
	 * Reads the server replies into the buffer and starts the runner on the first
	 * one. Stops the handler when the link is dead.
	 */
	@Override
	public boolean process() {
		// hasData is positive while reply lines are waiting and negative once the link is dead;
		// zero just ends this pass.
		while (Link.hasData() > 0) {
			String L = Link.readLine();
			if (L == null)
				return true;
			if (debug)
				System.out.println(L);
			Buf.addElement(L);
			// The runner starts on the first reply, the server greeting, so step 0 sees the 220
			// line.
			if (MR == null)
				MR = new runner();
		}
		if (Link.hasData() < 0) {
			if (debug)
				System.out.println("mailHandler Provider dead");
			stop();
		}
		return true;
	}

	public smtpHandler(String N) {
		Name = N;
	}

	public static Handler getHandler(String Name) {
		return new smtpHandler(Name);
	}

	Vector Buf = new Vector(15, 10);
	runner MR = null;
	Thread t = null;

	private class runner implements Runnable {
		public runner() {
			t = new Thread(this);
			t.setName("SMTP_" + cnt++);
			t.start();
		}

		@Override
		public void run() {
			// Polls the buffer every 150 ms and hands the oldest reply to nextStep before removing
			// it; the loop ends when closing sets t to null.
			while (t != null) {
				if (Buf.size() > 0) {
					nextStep((String) Buf.elementAt(0));
					Buf.removeElementAt(0);
				}
				// An unexpected reply ends the runner and the link.
				if (status == 3) {
					t = null;
					Link.cleanup();
				}
				try {
					Thread.sleep(150);
				} catch (Exception Z) {
				}
			}
		}
	}

	int step = 0;
	Notification Note = null;
	String UID = null;
	String key = null;
	int status = 0;
	String Message = null;

	public void setKey(String k) {
		key = k;
	}

	public boolean send(Notification N) {
		Note = N;
		// UID is the part of Source before the first "@" and after the last "<", so "Ops
		// <alerts@host>" gives "alerts". A Source without "@" throws
		// StringIndexOutOfBoundsException.
		UID = N.Source.substring(0, N.Source.indexOf("@"));
		int a = UID.lastIndexOf("<");
		if (a > -1) {
			UID = UID.substring(a + 1);
		}
		return false;
	}

	/**
	 * Advances the SMTP conversation by one step, answering the given server reply
	 * line. Closes the link once the server has accepted the message.
	 * 
	 * @param L
	 *            the server reply line
	 * @return false if the reply was not the expected one
	 */
	public boolean nextStep(String L) {
		// Continuation lines of a multi-line reply ("250-...") do not advance the conversation.
		if (L.length() > 3 && L.charAt(3) == '-')
			return true;
		if (step == 0) {
			status = 1;
			if (L.startsWith("220")) {
				String SS[] = StringUtils.ParseIt(L, " ");
				Link.write("HELO " + SS[1] + "\r\n");
				step++;
				// Holds the runner until send supplies the Notification, since every later step
				// reads Note.
				while (Note == null) {
					try {
						Thread.sleep(50);
					} catch (Exception e) {
					}
				}

				return true;
			} else {
				status = 3;
				if (Note != null)
					Note.ErrMess = "[0] " + L;
				Message = L;
				return false;
			}
		} else if (step == 1) {
			if (L.startsWith("250")) {
				// Both Base64 credentials go out with the command, without waiting for the
				// server's 334 prompts; step 2 passes over those prompts.
				Link.write("AUTH LOGIN\r\n" + EncodeMgr.ToBase64(UID) + "\r\n" + EncodeMgr.ToBase64(key) + "\r\n");
				if (debug)
					System.out.println("Login ");
				step++;
				return true;
			} else {
				status = 3;
				Note.ErrMess = "[1] " + L;
				Message = L;
				return false;
			}
		} else if (step == 2) {
			if (L.startsWith("250") | L.startsWith("235")) {
				Link.write("MAIL FROM: " + Note.Source + "\r\n");
				if (debug)
					System.out.println("FROM " + Note.Source);
				step++;
				return true;
			} else if (L.startsWith("334")) {
				return false;
			} else {
				status = 3;
				Note.ErrMess = "[2] " + L;
				Message = L;
				return false;
			}
		} else if (step == 3) {
			if (L.startsWith("250")) {
				String DD[] = StringUtils.ParseIt(Note.Dest, ",");
				for (int i = 0; i < DD.length; i++) {
					if (DD[i].trim().length() > 0 && DD[i].contains("@")) {
						// Only non-blank entries holding "@" get a RCPT TO; the step advances once
						// however many are sent.
						Link.write("RCPT TO: " + DD[i].trim() + "\r\n");
						if (debug)
							System.out.println("TO " + DD[i]);
					}
				}
				step++;
				return true;
			} else {
				status = 3;
				Note.ErrMess = "[3] " + L;
				Message = L;
				return false;
			}
		} else if (step == 4) {
			if (L.startsWith("250")) {
				Link.write("DATA\r\n");
				if (debug)
					System.out.println("PreDATA");
				step++;
				return true;
			} else {
				status = 3;
				Note.ErrMess = "[4] " + L;
				Message = L;
				return false;
			}
		} else if (step == 5) {
			// A 250 is also taken here, since replies to further RCPT TO lines can arrive ahead of
			// the 354.
			if (L.startsWith("354") || L.startsWith("250")) {
				// HostName is looked up once and then shared by every handler.
				if (HostName == null)
					HostName = (String) SysMonitor.getStaticInfo().getChild("System").getValue("HostName");
				if (debug)
					System.out.println("DATA");
				String EOL = "\r\n";
				String aDate = SMTPdate(new Date());
				Link.write("Received: from (10.9.9.19); " + aDate + "\r\n");
				Link.write("    by " + HostName + " " + Name + " " + Version + EOL);
				Link.write("X-Mailer: SelnoTraCore Mailer " + EOL);
				String fmt = "plain";
				// Any "<html" in the body, in any letter case, switches the type to text/html.
				if (Note.Message != null)
					if (Note.Message.toLowerCase().contains("<html"))
						fmt = "html";
				Link.write("Content-Type: text/" + fmt + "; charset=\"UTF-8\"" + EOL);
				Link.write("Content-Transfer-Encoding: 8bit" + EOL);
				Link.write("From: " + Note.Source + EOL + "To: " + Note.Dest + EOL + "Subject: " + Note.Topic + EOL);
				Link.write("Date: " + aDate + EOL);
				Link.write("Message-Id: <" + Configure.makeToken() + "@" + HostName + ">" + EOL);
				Link.write(EOL);
				// Body lines that begin with "." get a second one, since a line holding only "." ends
				// the DATA section.
				Link.write(Note.Message.replaceAll("(?m)^\\.", "..").getBytes(StandardCharsets.UTF_8));
				Link.write(EOL + "." + EOL);
				step++;
				return true;
			} else {
				status = 3;
				Note.ErrMess = "[5] " + L;
				Message = L;
				return false;
			}
		} else if (step == 6) {
			if (L.startsWith("250")) {
				if (debug)
					System.out.println("Done OK");
				step++;
				status = 2;
				Link.write("QUIT\r\n");
			} else if (L.startsWith("354")) {
				// The 354 comes after the body when a further RCPT TO's 250 started it at step 5.
				return true;
			} else {
				status = 3;
				Note.ErrMess = "[6] " + L;
				Message = L;
				return false;
			}
		}
		// Reached once the server accepts the message, and for any step above 6; marks the note
		// sent and ends the runner and the link.
		if (debug)
			System.out.println("Closing on Step " + step);
		status = 2;
		Note.ErrMess = "Sent";
		Message = "Sent";
		t.interrupt();
		t = null;
		Link.cleanup();
		return true;
	}

	/**
	 * Builds "Day, D Mon YYYY HH:MM:SS +HHMM"; the day of month is not padded. getTimezoneOffset
	 * counts minutes west of UTC, so its sign is inverted: -330 gives "+0530".
	 */
	private String SMTPdate(Date aDate) {
		String theDate = "hold";
		String Day[] = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
		String Month[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		theDate = Day[aDate.getDay()] + ", " + aDate.getDate() + " ";
		theDate += Month[aDate.getMonth()] + " " + (aDate.getYear() + 1900) + " ";
		if (aDate.getHours() < 10)
			theDate += "0";
		theDate += aDate.getHours() + ":";
		if (aDate.getMinutes() < 10)
			theDate += "0";
		theDate += aDate.getMinutes() + ":";
		if (aDate.getSeconds() < 10)
			theDate += "0";
		theDate += aDate.getSeconds() + " ";
		if (aDate.getTimezoneOffset() < 0)
			theDate += "+";
		else
			theDate += "-";
		if ((Math.abs(aDate.getTimezoneOffset() / 60)) < 10)
			theDate += "0";
		theDate += Math.abs(aDate.getTimezoneOffset() / 60);
		if ((Math.abs(aDate.getTimezoneOffset()) % 60) < 10)
			theDate += "0";
		theDate += (Math.abs(aDate.getTimezoneOffset()) % 60);
		return theDate;
	}
}
