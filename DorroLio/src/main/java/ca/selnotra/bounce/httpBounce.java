/*
 * Serves one HTTP connection by reading request lines from Link and answering with a 301 redirect
 * to Prefix + Host + Suffix + URI, with an error reply, or with nothing. The settings are static
 * and are filled in by the first init only, so every handler shares them. Each outcome is logged
 * in the Bouncer record for the remote address through add302 or add404. The first call to process
 * runs done(), which schedules the link to close 250 ms later; any later call stops once 15
 * seconds have passed since that first call.
 */
package ca.selnotra.bounce;

import ca.selnotra.com.Handler;

/**
 * <b>Handler class for HTTP Bounce</b> Part of Plan-J Bounce.
 */
public class httpBounce extends Handler {
	public static String Version = "Plan-J HTTP Bounce Server 0.3.1 2023-10-26";
	public static boolean debug = false; /* General Debug */

	public static Handler getHandler(String N) {
		return new httpBounce(N);
	}

	static int cnt = 0;

	public httpBounce() {
		super();
	}
	public httpBounce(String N) {
		// Handlers take numbers from the static counter in turn, so they are named N_0, N_1 and so
		// on.
		iter = cnt++;
		Name = N + "_" + iter;
	}

	public void start() {
		process();
	}

	/** Shared configuration, set by the first init */
	static String Prefix = null;

	static String Suffix = null;

	static boolean Polite = true;

	static boolean Get = true;

	static boolean Strip = true;

	static boolean noProc = true;

	static boolean noNum = true;

	static boolean Track = false;

	int iter = 0;

	/**
	 * Configure HTTP Bounce behaviour. Pattern=[rewrite pattern where [host] is
	 * replaced by the host name]. Mode may contain strict, polite, get, strip,
	 * noproc, nonum, track and debug.
	 */
	public boolean init(ca.selnotra.data.Node N) {
		super.baseInit(N);
		// Replaces the name the constructor gave this handler.
		Name = "PJBounce_" + iter;
		// Only the first init reads Pattern and Mode. Later handlers return here and keep the
		// static values.
		if (Prefix != null) {
			return true;
		}
		String Patt = (String) N.getValue("Pattern");
		if (Patt != null) {
			int a = Patt.toLowerCase().indexOf("[host]");
			if (a > -1) {
				try {
					Prefix = Patt.substring(0, a);
					Suffix = Patt.substring(a + 6);
				} catch (Exception e) {
				}
			}
		}
		if (Prefix == null) {
			Prefix = "https://";
		}
		if (Suffix == null) {
			Suffix = "";
		}

		// Take all defaults unless instructed otherwise
		String Mode = (String) N.getValue("Mode");
		// If there is no Mode, the defaults stay: every flag is on except Track.
		if (Mode != null) {
			Mode = Mode.toLowerCase();
			// Strict turns on every check but clears Polite, so rejected requests get no reply. In
			// any other mode each flag comes from a substring test; for example, "polite,get"
			// clears Strip, noProc and noNum.
			if (Mode.contains("strict")) {
				Polite = false;
				Get = true;
				Strip = true;
				noProc = true;
				noNum = true;
			} else {
				Polite = Mode.contains("polite");
				Get = Mode.contains("get");
				Strip = Mode.contains("strip");
				noProc = Mode.contains("noproc");
				noNum = Mode.contains("nonum");
			}
			Track = Mode.contains("track");
			debug = Mode.contains("debug");
		}
		// Debug also turns on tracking and the debug output of Bouncer and BounceView.
		if (debug) {
			Track = true;
			Bouncer.debug = true;
			BounceView.debug = true;
		}

		if (debug) {
			System.out.println("httpBounce Config " + Prefix + " - " + Suffix + " " + Polite + " "
					+ Get + " " + Strip + " " + noProc + " " + noNum);
		}
		Bouncer.setCurrent(Prefix, Suffix, Polite, Get, Strip, noProc);
		return true;
	}

	// Master processing loop
	long st = 0L;

	int p = 0;

	String rCode = "404 Not Found";

	public boolean process() {
		String URI = null;
		String Meth = null;
		String Host = null;
		String Params = null;
		String redir = null;

		// getFor makes a new Bouncer record the first time an address is seen.
		String Remote = (String) Link.getProvider().getProperty("remoteaddress");
		Bouncer B = Bouncer.getFor(Remote);
		// Only the first call counts the connection and records the start time.
		if (st == 0L) {
			B.Count++;

			st = System.currentTimeMillis();
			if (Track) {
				System.out.println("Just Started " + Name + " for " + Remote + " on " + Link.Name + " / "
						+ Link.getProvider().Name);
			}
			done();
		} else {
			if (System.currentTimeMillis() - st > 15000) {
				if (debug) {
					System.out.println("Got Overtime on " + Name);
				}
				Link.cleanup();
				return false;
			}
		}
		String eMess = null;

		if (debug) {
			System.out.println("Bouncer2 Connect from " + Remote + " -- " + Name);
		}
		String L = null;
		String R = null;
		// The 5-second limit is checked only after a line has been handled, so a blocking readLine
		// can run past it.
		long limit = System.currentTimeMillis() + 5000;
		boolean isok = false;
		java.util.Vector Req = new java.util.Vector(15, 10);
		boolean PO = Polite;
		// The origin lookup runs again here, but its result is not kept.
		ca.selnotra.ip.util.IPOrigin.fetchFor(Remote);
		while ((L = Link.readLine()) != null) {
			try {
				// Once more than 20 lines have been read, a scheduled close (TT set) ends the
				// call. If no close is scheduled, done() schedules one and reading goes on.
				if (p > 20) { // Limit on header lines per request
					if (Track) {
						System.out.println(Name + " Reached 20");
					}
					if (TT != null) {
						B.add404("Overloop Header : " + Host + ":" + URI);
						return false;
					}
					B.add404("Overloop URI : " + Host + ":" + URI);
					done();
				}
				Req.addElement(L);
				p++;
				if (debug)
					System.out.println(p + " " + L);

				if (L == null) {
					if (!Link.isConnected()) {
						if (debug)
							System.out.println("Link Disconnect");
					}
					Thread.sleep(2L);
				} else {
					// For a request line, the method is the text before the first space and the
					// URI is the text between the first and last spaces. For example, "GET /a?b
					// HTTP/1.1" gives Meth "GET" and URI "/a?b".
					if (L.contains(" HTTP/")) {
						int a = L.indexOf(" ");
						int c = L.lastIndexOf(" ");
						URI = L.substring(a + 1, c);
						rCode = "414 URI Too Long";
						Meth = L.substring(0, a).trim();
						eMess = null;
						R = null;
						if (Get) {
							if (Meth != null && !Meth.equals("GET")) {
								isok = false;
								eMess = Meth + " not allowed";
								rCode = "405 Method not allowed";
								// request error 405
							}
						}
						// A method that is not GET has already set eMess, and that still blocks
						// the redirect even though isok is set again here.
						isok = true;
						if (!URI.startsWith("/") || URI.startsWith("//")) {

							rCode = "400 Bad Request";
							if (eMess != null) {
								eMess += ", Bad URI";
							} else {
								eMess = "Bad URI";
							}
							isok = false;
						} else {
							if (Track) {
								System.out.println(Name + " -> " + URI);
							}
						}
					} else if (L.startsWith("User-Agent: ")) {
						B.setUserAgent(L.substring(12).trim());
					} else if (L.startsWith("Host: ")) {
						// The port is dropped, so "example.org:8080" becomes "example.org".
						Host = L.substring(6).trim();
						if (Host.contains(":")) {
							Host = Host.substring(0, Host.indexOf(":"));
						}

						if (Track) {
							System.out.println(Name + " --> " + Host);
						}
						if (noNum) {
							try { // Reject Host parted as IP
								String Z = Host.substring(Host.lastIndexOf(".") + 1);
								Integer.parseInt(Z);
								isok = false;
								if (eMess != null) {
									eMess += ", Host FQDN required";
								} else {
									eMess = "Host FQDN required";
								}
								rCode = "400 Bad Request";
							} catch (Exception e) {
							}
						}
						// Strip the query string
						if (Strip) {
							if (URI.contains("?")) {
								URI = URI.substring(0, URI.indexOf("?"));
								B.Stripped++;
							}
						}

						if (noProc) {
							String uri = URI.toLowerCase();
							if (debug)
								System.out.println("Testing noProc : " + uri);

							// Any of these substrings in the lower-cased URI rejects the request
							// with 404.
							isok = !(uri.contains(".asp") || uri.contains(".jsp") || uri.contains(".pl")
									|| uri.contains(".php") || uri.contains(".cgi") || uri.contains(".sh")
									|| uri.contains("/shell") || uri.contains("..") || uri.contains(".env"));
							if (!isok) {
								if (eMess != null) {
									eMess += ", Executable rejected";
								} else {
									eMess = "Executable rejected";
								}
								rCode = "404 Not Found";
							}
						}

						if (isok && eMess == null) {
							if (URI == null) {
								URI = "/InVaLid";
							}
							URI = URI.trim();
							R = "HTTP/1.1 301 Moved Permanently\r\nLocation: " + Prefix + Host + Suffix + URI + "\r\n"
									+ "Server: " + Version + "\r\n\r\n";

							// Shortening applies only to the log entry, because R has already been
							// built.
							if (URI.length() > 55) {
								URI = URI.substring(0, 50) + "(...)";
							}

							B.add302(Host + " " + URI);

							Link.write(R);

							if (debug)
								System.out.println("Got Host " + eMess + "-" + R);
							// done() returns false, so a successful redirect also returns false.
							return done();
						}
					} else if (L.trim().length() < 1) {
						if (debug)
							System.out.println("Empty Line");
						break;
					}
				}
				if (System.currentTimeMillis() > limit) {
					if (debug)
						System.out.println("Timeout");
					break;
				}

			} catch (Exception y) {
				if (debug) {
					System.out.println("Exc " + y);
				}
			}
		}

		// The headers ended with no redirect and no error. If no request line was seen, the call
		// returns without logging anything.
		if (!isok && p > 0 && eMess == null) {
			eMess = "No Host";
			rCode = "400 Bad Request";
			PO = false;
			if (URI == null) {
				return false;
			}
		}
		if (eMess != null) {
			if (URI == null) {
				URI = "No URI";
			}
			URI = URI.trim();
			if (URI.length() > 50) {
				URI = URI.substring(0, 30) + "(...)";
			}
			B.add404(eMess + " : " + Host + " : " + URI);

			// The body is "Error " + rCode + ". " + eMess, hence the extra 8. For example, "400
			// Bad Request" with "Bad URI" gives 15 + 7 + 8 = 30.
			String K = "HTTP/1.1 " + rCode + "\r\n" + "Server: " + Version + "\r\n"
					+ "Content-Type: text/plain\r\n" + "Content-Length: " + (rCode.length() + eMess.length() + 8)
					+ "\r\n\r\n" + "Error " + rCode + ". " + eMess;
			// When PO is false, nothing is written and the scheduled timer closes the link.
			if (PO) {
				if (debug) {
					System.out.println("Sending : " + K);
				}
				Link.write(K);
				return false;
			}
			eMess = null;
			R = null;
			return done();
		}
		if (R != null) {
			if (URI == null) {
				URI = "/InvaLiD";
			}
			URI = URI.trim();
			if (URI.length() > 50) {
				URI = URI.substring(0, 30) + "(...)";
			}
			B.add302(Host + " : " + URI);

			try {
				Link.write(R);
			} catch (Exception e) {
				if (debug) {
					System.out.println(Remote + " " + Name + " had closed");
				}
			}
			return done();
		}
		try {
			Thread.sleep(10);
		} catch (Exception z) {
			if (debug) {
				System.out.println("*** " + z);
			}
		}
		if (debug)
			System.out.println("EOP " + Polite + " " + isok + " " + p + " " + R + " -- " + eMess + " "
					+ URI);
		R = null;
		// The result is true only when no error message was built.
		return eMess == null;
	}

	// Cleanup Timer routines here
	private class linkCloser extends java.util.TimerTask {
		/**
		 * The handler whose link is cleaned up and whose provider is closed; any exception from
		 * these steps is ignored.
		 */
		httpBounce X = null;

		public void run() {
			if (X != null) {
				try {
					X.Link.cleanup();
					X.Link.closeProvider();
				} catch (Exception e) {
				}
			}
		}
	}

	linkCloser TT = null;

	private boolean done() {
		if (Track) {
			// Element 2 is the method that called done().
			StackTraceElement[] T = Thread.currentThread().getStackTrace();
			System.out.println("Calling DONE for " + Name + " at " + p + " with " + TT + " from "
					+ T[2]);
		}
		// TT makes sure each handler schedules at most one close. The Timer runs as a daemon and
		// fires 250 ms later.
		if (TT == null) {
			try {
				// Close the link shortly after, once per handler
				TT = new linkCloser();
				TT.X = this;
				java.util.Timer TX = new java.util.Timer(true);
				TX.schedule(TT, 250L);
			} catch (Exception e) {
			}
		}
		return false;
	}
}
