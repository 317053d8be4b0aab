package ca.selnotra.util;

import ca.selnotra.com.Link;

import java.util.Map;

/**
 * Thread tools for the status dashboard: details, kill and owning Link of a thread found by its listed name.
 * Names are matched as the dashboard lists them: dots turned into underscores, and cut to 30 characters.
 */
public class Inspector {
    /**
     * This class's version
     */
    public static String Version = "SelnoTraCore Inspector 1.0.0 2026-12-17";
    public static boolean debug = false;

    static boolean matches(Thread T, String name) {
        if (T == null || name == null || name.length() == 0) { return false; }
        String N = StringUtils.ReplaceStr(T.getName(), ".", "_");
        String Q = StringUtils.ReplaceStr(name, ".", "_");
        return N.equals(Q) || (Q.length() >= 30 && N.startsWith(Q));
    }

    static Thread findThread(String name) {
        for (Map.Entry<Thread, StackTraceElement[]> E : Thread.getAllStackTraces().entrySet()) {
            if (matches(E.getKey(), name)) { return E.getKey(); }
        }
        return null;
    }

    /**
     * @return the thread's name, id, state, priority and stack, or a line telling it was not found
     */
    public static String ThreadInfo(String name) {
        Thread T = findThread(name);
        if (T == null) { return "Thread " + name + " not found"; }
        StringBuilder R = new StringBuilder();
        R.append("name=").append(T.getName()).append("\n");
        R.append("id=").append(T.getId()).append("\n");
        R.append("state=").append(T.getState()).append("\n");
        R.append("priority=").append(T.getPriority()).append("\n");
        R.append("daemon=").append(T.isDaemon()).append("\n");
        if (T.getThreadGroup() != null) { R.append("group=").append(T.getThreadGroup().getName()).append("\n"); }
        StackTraceElement[] S = T.getStackTrace();
        for (int i = 0; i < S.length; i++) { R.append("  at ").append(S[i]).append("\n"); }
        return R.toString();
    }

    /**
     * Stops the matching thread, through its Link's handler when it has one.
     * @return true when a matching thread was found and stopped
     */
    @SuppressWarnings("deprecation")
    public static boolean killThread(String name) {
        Thread T = findThread(name);
        if (T == null) { return false; }
        Link L = hasLink(name);
        if (L != null) { L.getHandler().kill(); }
        try {
            T.interrupt();
            T.join(500);
            if (T.isAlive()) { T.stop(); }
            return true;
        } catch (Exception e) {
            if (debug) { System.out.println("Inspector kill " + name + " " + e); }
            return !T.isAlive();
        }
    }

    /**
     * @return the Link whose handler or provider runs the matching thread, or null
     */
    public static Link hasLink(String name) {
        Object[] A;
        synchronized (Link.Links) { A = Link.Links.values().toArray(); }
        for (int i = 0; i < A.length; i++) {
            Link L = (Link) A[i];
            if (L.getHandler() == null) { continue; }
            if (matches(L.getHandler().t, name) || (L.getProvider() != null && matches(L.getProvider().t, name))) { return L; }
        }
        return null;
    }
}
