package ca.selnotra.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * Static sorting helpers.
 */
public class SortBox {
    /**
     * This class's version
     */
    public static String Version = "SelnoTraCore SortBox 1.0.0 2026-12-17";
    public static boolean debug = false;

    /**
     * @return a snapshot of the table's keys in ascending order, an empty array for an empty table, null for null
     */
    public static String[] sortKeys(Map<?,?> table) {
        if (table == null) { return null; }
        Object[] K;
        synchronized (table) { K = table.keySet().toArray(); }
        String[] res = new String[K.length];
        for (int i = 0; i < K.length; i++) { res[i] = String.valueOf(K[i]); }
        Arrays.sort(res);
        return res;
    }

    /**
     * @return the index permutation that orders the values ascending; the values stay untouched
     */
    public static int[] ToolSort(long[] values) {
        Integer[] idx = new Integer[values.length];
        for (int i = 0; i < idx.length; i++) { idx[i] = i; }
        Arrays.sort(idx, Comparator.comparingLong(i -> values[i]));
        int[] res = new int[idx.length];
        for (int i = 0; i < idx.length; i++) { res[i] = idx[i]; }
        return res;
    }
}
