package ca.selnotra.ip.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP port probe: test() connects to a port (1 open, 0 closed or no address, -1 timed out) and keeps
 * the time it took in lastLatency (ms). nextFreePort finds a port that can be bound.
 */
public class PortStatus {

	public static String Version = "SelnoTra PortStatus 1.0.0 2024-01-01";

	public static boolean debug = false;

	/** Duration of the last test in ms */
	public long lastLatency = 0L;

	/** Connect timeout in ms */
	int Timeout = 1000;

	public void setLatency(int ms) {
		if (ms > 0) Timeout = ms;
	}

	public int test(InetAddress A, int port) {
		long start = System.nanoTime();
		int res = 0;
		if (A != null && port > 0 && port < 65536) {
			try (Socket S = new Socket()) {
				S.connect(new InetSocketAddress(A, port), Timeout);
				res = 1;
			} catch (SocketTimeoutException t) {
				res = -1;
			} catch (Exception e) {
				res = 0;
			}
		}
		lastLatency = (System.nanoTime() - start) / 1000000L;
		if (debug) System.out.println("PortStatus " + A + ":" + port + " -> " + res + " in " + lastLatency + " ms");
		return res;
	}

	public long nextFreePort(String host, int start) {
		InetAddress A = null;
		try { A = InetAddress.getByName(host); } catch (Exception e) { return -1; }
		for (int p = Math.max(start, 1); p < 65536; p++) {
			try (ServerSocket S = new ServerSocket(p, 1, A)) {
				return p;
			} catch (Exception e) {
				if (debug) System.out.println("PortStatus " + host + ":" + p + " in use");
			}
		}
		return -1;
	}
}
