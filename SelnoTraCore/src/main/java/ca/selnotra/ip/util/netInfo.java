package ca.selnotra.ip.util;

import ca.selnotra.data.Node;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The network interfaces of this host that are up: one netInfo per interface, those with an IPv4
 * address and not loopback first. Name is the host name of the address when it resolves back, else
 * the address itself.
 */
public class netInfo {

	public static String Version = "SelnoTra netInfo 1.0.0 2024-01-01";

	public static boolean debug = false;

	/** resolved names by address, as reverse lookups may be slow */
	static Hashtable<String, String> Names = new Hashtable<String, String>();

	public String Interface = null;
	public InetAddress IPv4 = null;
	public InetAddress IPv6 = null;
	public String plainIP = null;
	public String plainV6 = null;
	public String MAC = "";
	public String Name = null;
	public boolean isLoopback = false;

	public static netInfo[] getNetInfo() {
		Vector<netInfo> V = new Vector<netInfo>();
		try {
			for (NetworkInterface NI : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!NI.isUp()) continue;
				netInfo N = new netInfo();
				N.Interface = NI.getName();
				N.isLoopback = NI.isLoopback();
				for (InetAddress A : Collections.list(NI.getInetAddresses())) {
					if (A instanceof Inet4Address && N.IPv4 == null) N.IPv4 = A;
					if (A instanceof Inet6Address && N.IPv6 == null) N.IPv6 = A;
				}
				if (N.IPv6 != null) {
					N.plainV6 = N.IPv6.getHostAddress();
					if (N.plainV6.contains("%")) N.plainV6 = N.plainV6.substring(0, N.plainV6.indexOf("%"));
				}
				InetAddress A = (N.IPv4 != null ? N.IPv4 : N.IPv6);
				if (A == null) continue;
				N.plainIP = (N.IPv4 != null ? N.IPv4.getHostAddress() : N.plainV6);
				byte[] M = NI.getHardwareAddress();
				if (M != null) for (int i = 0; i < M.length; i++) N.MAC += (i > 0 ? ":" : "") + String.format("%02x", M[i]);
				N.Name = Names.get(N.plainIP);
				if (N.Name == null) {
					N.Name = A.getCanonicalHostName();
					if (N.Name.contains("%") || N.Name.contains(":")) N.Name = N.plainIP;
					Names.put(N.plainIP, N.Name);
				}
				// non loopback IPv4 first (in order), then IPv6 only, loopback last
				int pos = 0;
				if (N.isLoopback) pos = V.size();
				else { while (pos < V.size() && V.elementAt(pos).IPv4 != null && !V.elementAt(pos).isLoopback) pos++; }
				V.insertElementAt(N, pos);
			}
		} catch (Exception e) {
			if (debug) System.out.println("netInfo : " + e);
		}
		if (debug) System.out.println("netInfo : " + V.size() + " interfaces");
		return V.toArray(new netInfo[0]);
	}

	public static Node getNetworks() {
		Node R = Node.makeDataNode("Networks");
		netInfo[] N = getNetInfo();
		for (int i = 0; i < N.length; i++) {
			Node I = Node.makeDataNode(N[i].Interface);
			I.addChild("PlainIP", N[i].IPv4 != null ? N[i].plainIP : "");
			I.addChild("MAC", N[i].MAC);
			I.addChild("PlainV6", N[i].plainV6 != null ? N[i].plainV6 : "");
			R.addChild(I);
		}
		return R;
	}

	public String toString() {
		return Interface + " " + plainIP + " " + Name;
	}
}
