/*
 * Keeps one setup mode for the whole process and renders that mode's title and step list as HTML
 * lines for the portal.
 */
package ca.selnotra.boot.web;

/**
 * The steps of the setup mode chosen on the configuration portal (0 = mode choice,
 * 1 = Standalone, 2 = SelnoTraBase, 3 = SelnoTraHost), shown in the page's Steps frame.
 */
public class ConfigSteps {

	public static String Version = "SelnoTraCore ConfigSteps 0.1.0 2026-12-17";
	public static boolean debug = false;

	/**
	 * Static, so every caller shares the chosen mode. It indexes both modes and steps and starts
	 * at the mode choice.
	 */
	static int mode = 0;

	static String[] modes = { "Install Mode", "Standalone", "SelnoTraBase", "SelnoTraHost" };

	static String[][] steps = {
			{ "Mode 1 : Standalone", "Mode 2 : SelnoTraBase", "Mode 3 : SelnoTraHost" },
			{ "A) Application Name", "B) CoreItem Components", "C) Save in [CorePath]/[AppID]", "D) Startup Script" },
			{ "A) Application Name", "B) SelnoTraBase URL and Adoption Token", "C) Local Scripts and .json files", "D) Configure within SelnoTraBase" },
			{ "A) Install Mode [Automated] or [Manual]", "B) Admin/Sudo privileges", "C) SelnoTraBase URL and Host Adoption Token", "D) Follow Instructions" } };

	public static void setMode(int m) {
		// Out-of-range values are ignored and keep the previous mode, so getSteps never indexes
		// past the arrays.
		if (m >= 0 && m < steps.length) mode = m;
	}

	public static String getSteps() {
		String R = "<b>" + modes[mode] + "</b><br>\n";
		for (int i = 0; i < steps[mode].length; i++) R += steps[mode][i] + "<br>\n";
		return R;
	}
}
