/*
 * Renders the setup status as an HTML table built from the boot and core info Nodes that
 * SysMonitor holds, plus counts from the Item registry. Each row goes through row, which shows a
 * missing value as "-". Values are read through v, which returns the child value and tolerates a
 * null Node or a missing child.
 */
package ca.selnotra.boot.web;

import ca.selnotra.core.Item;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;

import java.io.File;

/**
 * The "Current Setup Status" frame of the configuration portal: what the boot found (core file,
 * application, Base or Standalone, paths, keys) and the core items running.
 */
public class ConfigStat {

	public static String Version = "SelnoTraCore ConfigStat 0.1.0 2026-12-17";
	public static boolean debug = false;

	static String row(String K, Object V) {
		return "<tr><td>" + K + "</td><td>" + (V == null ? "-" : V) + "</td></tr>\n";
	}

	static Object v(Node N, String K) {
		Node C = N == null ? null : N.getChild(K);
		return C == null ? null : C.Value;
	}

	public static String getStat(String query, String remoteAddr) {
		Node B = SysMonitor.getBootInfo();
		Node C = SysMonitor.getCoreInfo();
		String R = "<b>Current Setup Status</b><table>\n";
		// Until the boot has recorded its info, the table holds only this one row.
		if (B == null) return R + row("Boot", "not done") + "</table>";
		Object core = v(B, "CoreFile");
		// The core file name falls back to CoreCFG when CoreFile is absent.
		if (core == null) core = v(B, "CoreCFG");
		R += row("Core File", core);
		R += row("AppID", v(B, "AppID"));
		R += row("Package", v(B, "Package"));
		Object base = v(B, "SelnoTraBase");
		R += row("Mode", base == null ? "Standalone" : "Base " + base);
		if (C != null && C.getChild("Environment") != null) R += row("Strict", v(C.getChild("Environment"), "Strict"));
		String[] P = { "Core", "Data", "Log", "Temp", "Inst" };
		for (int i = 0; i < P.length; i++) R += row(P[i], v(B, P[i] + "Path"));
		Object data = v(B, "DataPath");
		// Keys counts as present only when <DataPath>/<AppID>_keys.json exists on disk.
		R += row("Keys", data != null && new File("" + data, v(B, "AppID") + "_keys.json").exists() ? "present" : "missing");
		R += row("Identity", C != null && C.getChild("Identity") != null ? "present" : "missing");
		String[] T = Item.getTypes();
		R += row("Core Items", Item.listCoreItems() == null ? 0 : Item.listCoreItems().length);
		// Adds one indented row per item type, holding the number of items of that type.
		if (T != null) for (int i = 0; i < T.length; i++) {
			String[] I = Item.getItemsOfType(T[i]);
			R += row("&nbsp;" + T[i], I == null ? 0 : I.length);
		}
		R += row("From", remoteAddr);
		return R + "</table>";
	}
}
