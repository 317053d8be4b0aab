package ca.selnotra.util;

/**
 * Older string helpers kept for EncodeMgr and the SQL callers.
 */
public class Toolbox {
    /**
     * This class's version
     */
    public static String Version = "SelnoTraCore Toolbox 1.0.0 2026-12-17";
    public static boolean debug = false;

    /**
     * @see StringUtils#ReplaceStr(String, String, String)
     */
    public static String ReplaceStr(String src, String from, String to) {
        return StringUtils.ReplaceStr(src, from, to);
    }

    /**
     * Escapes a value for use inside a quoted SQL literal: each ' becomes ''.
     */
    public static String ReplaceDBStr(String s) {
        return StringUtils.ReplaceStr(s, "'", "''");
    }
}
