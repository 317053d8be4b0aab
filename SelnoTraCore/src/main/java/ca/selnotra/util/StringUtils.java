package ca.selnotra.util;

import java.util.regex.Pattern;

/**
 * Static string helpers: literal replacement and literal splitting.
 */
public class StringUtils {
    /**
     * This class's version
     */
    public static String Version = "SelnoTraCore StringUtils 1.0.0 2026-12-17";
    public static boolean debug = false;

    /**
     * Replaces every literal occurrence of from by to, left to right, without rescanning the inserted text.
     * A null source gives null, a null replacement counts as "", a null or empty search leaves the source as is.
     */
    public static String ReplaceStr(String src, String from, String to) {
        if (src == null || from == null || from.length() == 0) { return src; }
        return src.replace(from, to == null ? "" : to);
    }

    /**
     * Splits on the literal delimiter, keeping empty tokens (trailing ones included), without trimming.
     * A null source gives an empty array, a null or empty delimiter gives the source alone.
     */
    public static String[] ParseIt(String src, String delim) {
        if (src == null) { return new String[0]; }
        if (delim == null || delim.length() == 0) { return new String[] { src }; }
        return src.split(Pattern.quote(delim), -1);
    }
}
