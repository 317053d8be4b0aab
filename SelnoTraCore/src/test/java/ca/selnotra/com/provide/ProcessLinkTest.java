/*
 * Runs local shell commands and the console through comProcess and comInteract, both as one-shot
 * runs that return their output and as Links whose bytes reach a handler. The tests call POSIX
 * commands (echo, ls, seq, sleep, sh, cat, head), so they need a Unix-like host. Link threads
 * deliver output asynchronously, so waitFor polls a condition instead of checking once.
 * launchOpenPipeAndConsole replaces System.out with a tee and System.in with byte streams, and
 * those replacements stay in place for the rest of that test.
 */
package ca.selnotra.com.provide;

import ca.selnotra.com.Link;
import ca.selnotra.com.handle.BufferHandler;
import ca.selnotra.com.handle.PlainHandler;
import ca.selnotra.com.handle.pipeHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** Local processes (and the console) as links. */
class ProcessLinkTest {

    /**
     * Polls every 20 ms for up to 10 s and returns false on timeout, so the calling assertTrue
     * fails instead of hanging.
     */
    static boolean waitFor(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) { if (System.currentTimeMillis() > end) return false; Thread.sleep(20); }
        return true;
    }

    /**
     * Static counter giving each script a distinct file name, s0.sh, s1.sh and so on; it is never
     * reset.
     */
    static int scripts = 0;

    /**
     * Writes the body plus a newline to a file in dir and returns "sh <path>", so the script runs
     * through sh without needing an execute bit.
     */
    static String script(File dir, String body) throws Exception {
        File f = new File(dir, "s" + (scripts++) + ".sh");
        Files.writeString(f.toPath(), body + "\n");
        return "sh " + f.getAbsolutePath();
    }

    @Test
    void execCollectsStdoutThenStderr() throws Exception {
        // exec returns the process output as a String, newline included.
        assertEquals("hello\n", comProcess.exec("echo hello"));
        // execSync returns bytes, and the error text that ls writes for the missing folder is part
        // of them.
        assertTrue(new String(comProcess.execSync("ls /no-such-dir-c14", 5000)).contains("no-such-dir-c14"));
        assertEquals("threaded\n", new String(comProcess.execBin("echo threaded", 5000)));
        // Worked size: 9 one-digit numbers take 18 bytes with newlines, 90 two-digit 270, 900
        // three-digit 3600, 9000 four-digit 45000 and 20001 five-digit 120006, for 168894 in all.
        assertEquals(168894, comProcess.exec("seq 1 30000", 10000).length()); // more than a pipe holds
        assertEquals(168894, comProcess.execSync("seq 1 30000", 10000).length);
        // A 300 ms limit on a 29 s sleep yields an empty result.
        assertEquals(0, comProcess.execSync("sleep 29", 300).length); // outlives its timeout, so it is ended
        // The child's end is checked by scanning this JVM's child processes for the sleep command
        // line.
        assertTrue(waitFor(() -> ProcessHandle.current().children().noneMatch(p -> p.info().commandLine().orElse("").contains("sleep 29"))));
        // doThread is static, so it is set back to true in finally even if the assert fails,
        // leaving later calls on the threaded path.
        comProcess.doThread = false;
        try { assertNull(comProcess.exec("no-such-program-c14")); } finally { comProcess.doThread = true; }
    }

    @Test
    void readLineGivesEachLineOnce() {
        // No handler is attached, so pushed bytes wait in the link for readLine, which returns
        // null once no full line is left.
        Link l = Link.getComLink("lines", new comInteract());
        for (byte b : "ab\ncd\n".getBytes()) l.push(b); // single bytes, before any handler
        assertEquals("ab", l.readLine());
        assertEquals("cd", l.readLine());
        assertNull(l.readLine());
        l.push("ef\ngh".getBytes());
        for (byte b : "i\n".getBytes()) l.push(b);
        assertEquals("ef", l.readLine());
        assertEquals("ghi", l.readLine()); // from the block and the single bytes
        assertNull(l.readLine());
        for (byte b : "x\nyz".getBytes()) l.push(b);
        assertEquals("x", l.readLine());
        // The yz left from the earlier pushes, 8187 w's and the newline make 8190 bytes, and the
        // line read back must join all of them in order.
        for (byte b : ("w".repeat(8187) + "\n").getBytes()) l.push(b); // the full byte buffer moves to a block
        assertEquals("yz" + "w".repeat(8187), l.readLine());
    }

    @Test
    void launchOpenPipeAndConsole(@TempDir File dir) throws Exception {
        // terminate returns before the process is gone, hence the poll on processRunning.
        comProcess bg = comProcess.launch("sleep 30");
        assertTrue(bg.processRunning());
        bg.terminate();
        assertTrue(waitFor(() -> !bg.processRunning()));

        // The BufferHandler collects what the process writes, and isListening turns false once the
        // link has ended.
        BufferHandler bh = new BufferHandler();
        comProcess.open(script(dir, "echo buffered"), bh);
        // the handler keeps what the process wrote after the link ended
        assertTrue(waitFor(() -> !bh.isListening()));
        assertEquals("buffered\n", bh.getData());

        ByteArrayOutputStream cap = new ByteArrayOutputStream();
        PrintStream orig = System.out;
        // Tee stream: each byte goes both to the capture and to the real console; synchronized
        // stops bytes from different link threads interleaving inside cap.
        System.setOut(new PrintStream(new OutputStream() {
            public synchronized void write(int b) { cap.write(b); orig.write(b); }
        }, true));
        comProcess.open(script(dir, "echo plain"), new PlainHandler());
        // The PlainHandler prints what it receives between > and <, seen here through the captured
        // System.out.
        assertTrue(waitFor(() -> cap.toString().contains(">plain<")));

        // a process piped into a TCP link: cat prints the file, then waits on its input
        File f = new File(dir, "in.txt");
        Files.writeString(f.toPath(), "piped line\n");
        String cat = script(dir, "cat " + f.getAbsolutePath() + " -");
        try (ServerSocket ss = new ServerSocket(0)) {
            // The tcpProvider connects out to the local ServerSocket, and accept hands the test
            // the other end of that connection.
            Link tcp = Link.getComLink("pipeTcp", new tcpProvider("127.0.0.1", ss.getLocalPort(), null, 0, null));
            Socket s = ss.accept();
            // a serves the process link and b the TCP link; attach joins them so bytes from one
            // link are written to the other.
            pipeHandler a = new pipeHandler(), b = new pipeHandler();
            a.attach(b);
            tcp.setHandler(b, null);
            Link proc = comProcess.open(cat, a);
            // A 10 s read timeout makes a missing reply fail the test instead of blocking it.
            s.setSoTimeout(10000);
            byte[] buf = new byte[64];
            int n = s.getInputStream().read(buf);
            assertEquals("piped line\n", new String(buf, 0, n));
            s.getOutputStream().write("2+3\n".getBytes()); // written to the process, which echoes it
            n = s.getInputStream().read(buf);
            assertEquals("2+3\n", new String(buf, 0, n));
            ((comProcess) proc.getProvider()).terminate();
            s.close();
        }

        // System.in is replaced before the comInteract is built so the console link reads the
        // given bytes.
        System.setIn(new ByteArrayInputStream("typed\n".getBytes()));
        comInteract con = new comInteract();
        BufferHandler cb = new BufferHandler();
        Link.getComLink("console", con).setHandler(cb, null);
        StringBuilder typed = new StringBuilder();
        // Each non-null getData result is appended, so the check holds whether the text arrives in
        // one piece or several.
        assertTrue(waitFor(() -> { String d = cb.getData(); if (d != null) typed.append(d); return typed.toString().equals("typed\n"); }), typed::toString);
        assertTrue(con.isAlive()); // the console link stays open
        assertTrue(con.write("shown".getBytes()));
        assertTrue(cap.toString().contains("shown"));
        int shown = cap.size();
        System.setIn(new ByteArrayInputStream("y".repeat(512).getBytes())); // two reads that fill the 256-byte buffer
        StringBuilder more = new StringBuilder();
        assertTrue(waitFor(() -> { String d = cb.getData(); if (d != null) more.append(d); return more.length() >= 512; }));
        assertEquals("y".repeat(512), more.toString());
        // The output size is the one taken right after "shown", so none of the 512 input bytes
        // reached System.out.
        assertEquals(shown, cap.size()); // input is not echoed to the console's output

        BufferHandler two = new BufferHandler();
        // head -c 2 exits after two bytes, so the two single-byte writes end the process and the
        // handler stops listening.
        Link head = comProcess.open("head -c 2", two);
        head.write('o');
        head.write('k');
        assertTrue(waitFor(() -> !two.isListening()));
        assertEquals("ok", two.getData());
    }
}
