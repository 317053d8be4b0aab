package ca.selnotra.bounce;

/**
 * <b>Periodic consolidator of IP Bounce agents</b> Part of Plan-J Bounce.
 */

public class Bouncer {
	public static String Version = "SelnoTraBouncer 0.4.2 2023-10-24";
	public static boolean debug = false;

	/**
	 * Static method for bounces. Receives the current prefix, suffix, Polite, Get,
	 * Strip and noProc settings; only logs the prefix when debugging.
	 */
	public static void setCurrent(String P, String S, boolean Po, boolean Ge, boolean St, boolean np) {
		if (debug)
			System.out.println("Setting " + P);
	}

	/**
	 * Client Database
	 */
	public static java.util.Hashtable Clients = new java.util.Hashtable(15);

	/** Size limit for Filtered Messages */
	public static int filterSize = 6;

	// *** Instance Stuff
	String ip = null;

	int Count = 0;

	int Logged = 0;

	int Stripped = 0;

	String DNS = null; /* reverse DNS */

	String UserAgent = null;

	String[] Origin = null; /* Caller IP info */

	java.util.Vector Bad = new java.util.Vector(5, 4);

	java.util.Vector Good = new java.util.Vector(5, 4);

	public String toString() {
		return ip + " " + Good.size() + "/" + Bad.size() + " "
				+ (Origin == null ? "null" : Origin[2]);
	}

	/** Reprocess an earlier saved node */
	public static void Ingest(ca.selnotra.data.Node N) {
		// Saved names carry underscores where the key has dots, so the entry is filed under the
		// same dotted address that getFor looks up.
		N.Name = ca.selnotra.util.StringUtils.ReplaceStr(N.Name, "_", ".");
		Bouncer B = new Bouncer();
		B.ip = N.Name;
		B.DNS = (String) N.getValue("DNS");
		B.UserAgent = (String) N.getValue("UserAgent");

		// Stripped is required here and must be a Long, as getData writes it.
		B.Stripped = (int) ((Long) N.getValue("Stripped")).longValue();
		String O = (String) N.getValue("Origin");
		// Origin is rebuilt from its stored text as first word, last word and whole text; "a b c"
		// gives {"a", "c", "a b c"}.
		B.Origin = new String[] { O.substring(0, O.indexOf(" ")),
				O.substring(O.lastIndexOf(" ") + 1), O };

		java.util.Vector V = (java.util.Vector) N.getValue("Rejected");
		if (V != null) {
			for (int i = 0; i < V.size(); i++)
				B.Bad.addElement(V.elementAt(i));
		}
		V = (java.util.Vector) N.getValue("Forwarded");
		if (V != null) {
			for (int i = 0; i < V.size(); i++)
				B.Good.addElement(V.elementAt(i));
		}
		// Replaces any entry already held for this address.
		Clients.put(N.Name, B);
	}

	/**
	 * Extract as much information as possible from the UserAgent string. The result
	 * is <Platform> <Browser> String
	 * 
	 */
	public void setUserAgent(String A) {
		if (A == null) {
			return;
		}
		String OS = null;
		String Browser = null;
		// A parsing failure keeps whatever OS and Browser were found before it.
		try {
			// Extract Mac/Pc data if present
			int a = A.indexOf("(");
			// OS is the first word after the opening parenthesis, minus a trailing ";".
			int b = A.indexOf(" ", a);
			if (a > 0 && b > a) {
				OS = A.substring(a + 1, b);
			}
			if (OS != null && OS.endsWith(";")) {
				OS = OS.substring(0, OS.length() - 1);
			}
			// Extract Browser : Usually last Token
			int c = A.lastIndexOf(" ");
			int d = A.lastIndexOf(")");
			if (c > 0) {
				Browser = A.substring(c + 1);
			}
			if (debug) {
				System.out.println("SUA : " + A + "\n\tSUB : " + OS + " - " + Browser);
			}
			// Prefer a single Chrome token between the platform section and the last token

			if (d > -1 && d < c) {
				String Z = A.substring(d + 1, c).trim();
				if (debug) {
					System.out.println("\tSUC : " + Z);
				}
				if (!Z.contains(" ") && Z.toLowerCase().contains("chrom")) {
					Browser = Z;
				}
			}
		} catch (Exception e) {
		}
		// Now Format
		if (UserAgent == null) {
			// The first call sets the value; later calls only append an OS or Browser it does not
			// already contain.
			if (OS != null && Browser != null) {
				UserAgent = OS  + " " + Browser;
			} else {
				UserAgent = A;
			}
			// Over 30 characters, only the first word and the last word are kept.
			if (UserAgent.length() > 30) {
				UserAgent = UserAgent.substring(0,UserAgent.indexOf(" ")) + UserAgent.substring(UserAgent.lastIndexOf(" "));
			}
		} else {
			if (OS != null && !UserAgent.contains(OS) ) {
				UserAgent = UserAgent + " " + OS ;
			}
			if (Browser != null && !UserAgent.contains(Browser)) {
				UserAgent = UserAgent + " " + Browser;
			}
		}
	}

	/**
	 * Return Node (Tree) type representation of our instance state
	 * 
	 * @return data node for this client
	 */
	public ca.selnotra.data.Node getData() {
		ca.selnotra.data.Node C = ca.selnotra.data.Node.makeDataNode(ip);
		// getOrigin and getDNS may perform lookups when nothing is cached. These keys are the ones
		// Ingest reads back, and it requires Origin and Stripped.
		C.addChild("Origin", getOrigin()[2]);
		C.addChild("DNS", getDNS());
		if (UserAgent != null) {
			C.addChild("UserAgent", UserAgent);
		}
		C.addChild("Stripped", Long.valueOf(Stripped));

		// Empty lists are left out; Ingest accepts their absence.
		if (Good.size() > 0) {
			java.util.Vector V = new java.util.Vector(Good.size() + 3, 2);
			ca.selnotra.data.Node G = C.addChild("Forwarded", V);
			for (int j = 0; j < Good.size(); j++) {
				G.addItem(Good.elementAt(j));
			}
		}
		if (Bad.size() > 0) {
			java.util.Vector V = new java.util.Vector(Bad.size() + 3, 2);
			ca.selnotra.data.Node G = C.addChild("Rejected", V);
			for (int j = 0; j < Bad.size(); j++) {
				G.addItem(Bad.elementAt(j));
			}
		}
		return C;
	}

	/** Static flush routine */
	public static void Flush() {
		// Keys are taken up front because each flush() removes its own entry from Clients.
		String[] AA = ca.selnotra.util.SortBox.sortKeys(Clients);
		for (int i = 0; i < AA.length; i++) {
			Bouncer L = (Bouncer) Clients.get(AA[i]);
			L.flush();
		}
		Clients.clear();
		System.gc();
	}

	/**
	 * Forget what we know about this client and caller.
	 */
	public void flush() {
		// A flushed instance keeps no lists, so it must not be logged to or filtered again.
		Bad = null;
		Good = null;
		Clients.remove(ip);
	}

	// Methods available on the current instance
	/** Return the reverse DNS address for the client IP */
	public String getDNS() {
		// Looked up once; a null answer is looked up again on the next call.
		if (DNS == null) {
			DNS = ca.selnotra.ip.util.IPOrigin.getDNS(ip);
		}
		return DNS;
	}

	/**
	 * Return the details of the owner of the client IP address.
	 * 
	 * @see ca.selnotra.ip.util.IPOrigin
	 */
	public String[] getOrigin() {
		if (Origin == null) {
			Origin = ca.selnotra.ip.util.IPOrigin.fetchFor(ip);
		}
		// A result whose third entry starts with "Processing " is not final and is fetched again
		// on each call.
		if (Origin[2].startsWith("Processing ")) {
			Origin = ca.selnotra.ip.util.IPOrigin.fetchFor(ip);
		}
		return Origin;
	}

	/**
	 * Update the logs to indicate a 404 error. Logs the Timestamp and Message
	 */
	public void add404(String Message) {
		// Entries are "<timestamp> <message>"; the filters take the first 19 characters as the
		// timestamp and the text from the 21st on as the message.
		Bad.addElement(ca.selnotra.util.ISODate.getISODate() + " " + Message);
		Logged++;
	}

	/** Same as 404 except reserved for 302 */
	public void add302(String Message) {
		Good.addElement(ca.selnotra.util.ISODate.getISODate() + " " + Message);
		Logged++;
	}

	// Filtering for some kind of coherence

	/** internal filter results */
	private class filter {
		int cnt = 0;

		String min = null;

		String max = null;

		/**
		 * Plain string comparison, so min and max follow time order only for fixed-width,
		 * most-significant-first timestamps.
		 */
		void addDate(String D) {
			cnt++;
			if (min == null) {
				min = D;
			} else if (D.compareTo(min) < 0) {
				min = D;
			}
			if (max == null) {
				max = D;
			} else if (D.compareTo(max) > 0) {
				max = D;
			}
		}
	}

	/** Return a filtered view of the Good Vector */
	public java.util.Vector filterGood() {
		// Below filterSize the live vector itself is returned, so changes to it change this
		// client's log.
		if (Good.size() < filterSize) {
			return Good;
		}
		java.util.Vector Tgt = new java.util.Vector(15, 10);
		java.util.Hashtable Msg = new java.util.Hashtable(15);
		for (int i = 0; i < Good.size(); i++) {
			String B = (String) Good.elementAt(i);
			String Date = B.substring(0, 19);
			String Message = B.substring(20);

			filter F = (filter) Msg.get(Message);
			if (F == null) {
				F = new filter();
				Msg.put(Message, F);
			}
			F.addDate(Date);
		}
		String[] Res = ca.selnotra.util.SortBox.sortKeys(Msg);
		for (int i = 0; i < Res.length; i++) {
			filter F = (filter) Msg.get(Res[i]);
			// Identical messages collapse to one line. Three hits of "m" give "(3x) <min> to <max>
			// - m", and a single hit gives "<timestamp> m".
			Tgt.addElement(
					(F.cnt > 1 ? "(" + F.cnt + "x) " : "") + F.min + (F.cnt > 1 ? " to " + F.max : "")
							+ (F.cnt > 1 ? " - " : " ") + Res[i]);
		}
		return Tgt;
	}

	/** Return a filtered view of the Bad Vector */
	public java.util.Vector filterBad() {
		if (Bad.size() < filterSize)
		{
			return Bad;
		}
		java.util.Vector Tgt = new java.util.Vector(15, 10);
		java.util.Hashtable Msg = new java.util.Hashtable(15);
		for (int i = 0; i < Bad.size(); i++) {
			String B = (String) Bad.elementAt(i);
			String Date = B.substring(0, 19);
			String Message = B.substring(20);

			filter F = (filter) Msg.get(Message);
			if (F == null) {
				F = new filter();
				Msg.put(Message, F);
			}
			F.addDate(Date);
		}
		String[] Res = ca.selnotra.util.SortBox.sortKeys(Msg);
		for (int i = 0; i < Res.length; i++) {
			filter F = (filter) Msg.get(Res[i]);
			Tgt.addElement(
					(F.cnt > 1 ? "(" + F.cnt + "x) " : "") + F.min + (F.cnt > 1 ? " to " + F.max : "")
							+ (F.cnt > 1 ? " - " : " ") + Res[i]);
		}
		return Tgt;
	}

	/**
	 * Static method to return the Bouncer associated with an IP address, creating
	 * one if the address is unknown
	 */
	public static Bouncer getFor(String IP) {
		Bouncer res = (Bouncer) Clients.get(IP);
		if (debug) {
			System.out.println("** Bouncer " + IP + " -> " + res);
		}
		if (res == null) {
			res = new Bouncer();
			res.ip = IP;
			// A new client has its origin fetched before it is stored; one still "Processing" is
			// fetched again on every call.
			res.Origin = ca.selnotra.ip.util.IPOrigin.fetchFor(IP);
			Clients.put(IP, res);
		}
		if (res.Origin[2].startsWith("Processing")) {
			res.Origin = ca.selnotra.ip.util.IPOrigin.fetchFor(IP);
		}
		if (debug) {
			System.out.println("-- Bouncer " + IP + " -> " + res);
		}
		return res;
	}
}
