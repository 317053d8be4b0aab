package ca.selnotra.test;

import ca.selnotra.SelnoTraCore;

import java.io.File;
import java.util.Vector;

/**
 * Runs the built-in tests of pjCoreTest over the classes SelnoTraCore was loaded from and feeds
 * one row per class (OK, Fail, --) to the console, with a summary when asked.
 */
public class PJTest {

	public static String Version = "SelnoTraCore PJTest 0.1.0 2026-12-17";
	public static boolean debug = false;

	public static void launch(SelnoTraCore core, boolean sumTest) {
		String path = System.getProperty("user.dir");
		try {
			File F = new File(SelnoTraCore.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// a class folder is walked itself, a jar through the folder holding it
			path = (F.isDirectory() ? F : F.getParentFile()).getAbsolutePath();
		} catch (Exception e) {}
		Vector V = pjCoreTest.makeReport(path);
		int ok = 0, fail = 0, none = 0;
		if (V != null) for (int i = 0; i < V.size(); i++) {
			String[] R = (String[]) V.elementAt(i);
			core.feed(R[0] + " " + R[1] + " " + R[2]);
			if (R[0].contains("OK")) ok++;
			else if (R[0].contains("Fail")) fail++;
			else none++;
		}
		if (sumTest) core.feed("Classes " + (V == null ? 0 : V.size()) + " : OK " + ok + ", Fail " + fail + ", untested " + none);
	}
}
