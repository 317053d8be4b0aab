package ca.selnotra.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Small helpers shared by the network tests. */
final class Net {
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static boolean waitFor(BooleanSupplier c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** Sends raw bytes on a fresh connection and reads until the peer closes or goes quiet. */
    static String exchange(int port, String req) throws Exception {
        return exchange(port, req, null);
    }

    /** As exchange, but stops reading once the answer ends with until. */
    static String exchange(int port, String req, String until) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(20000);
            s.getOutputStream().write(req.getBytes());
            return readAll(s.getInputStream(), until);
        }
    }

    static String readAll(InputStream in) {
        return readAll(in, null);
    }

    static String readAll(InputStream in, String until) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((until == null || !b.toString().endsWith(until)) && (n = in.read(buf)) > 0) b.write(buf, 0, n);
        } catch (Exception timeout) { }
        return b.toString();
    }

    /** Tees System.out so what handlers print can be checked. */
    static ByteArrayOutputStream captureOut() {
        ByteArrayOutputStream cap = new ByteArrayOutputStream();
        PrintStream orig = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public synchronized void write(int b) { cap.write(b); orig.write(b); }
        }, true));
        return cap;
    }
}
