package ca.selnotra.util;

/**
 * Human readable sizes, as the status dashboard shows them.
 */
public class Sizes {
    /**
     * This class's version
     */
    public static String Version = "SelnoTraCore Sizes 1.0.0 2026-12-17";
    public static boolean debug = false;

    static String[] Units = { "B", "KB", "MB", "GB", "TB", "PB" };

    /**
     * @return the size divided by 1024 while over 1026, cut to 5 characters, then the unit
     */
    public static String memSize(long bytes) {
        double v = bytes;
        int u = 0;
        while (v > 1026 && u < Units.length - 1) { v = v / 1024; u++; }
        String N = String.valueOf(v);
        if (N.length() > 5) { N = N.substring(0, 5); }
        return N + " " + Units[u];
    }
}
