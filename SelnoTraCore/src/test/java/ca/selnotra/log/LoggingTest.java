/*
 * Configures PJLogger items through Configure.loadJSon and checks where their records go: a memory
 * buffer, the console, pattern-named files, and syslog collectors over UDP, TCP and TLS that the
 * tests run on loopback. Boot info naming the app LogT is set once in @BeforeAll, so $A in file
 * patterns becomes LogT. Several tests log to a name before its item exists and then check that
 * those early records reach the item once it is configured. System.out and the default time zone
 * are swapped in try blocks and put back in finally.
 */
package ca.selnotra.log;

import ca.selnotra.boot.Configure;
import ca.selnotra.core.Item;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import ca.selnotra.util.ISODate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

/** PJLogger items with file and syslog handlers, configured like a program does. */
class LoggingTest {

    @BeforeAll
    static void bootInfo() {
        // As a program without the core boot does (DorroLio): boot info names the app.
        Node B = Node.makeDataNode("BootInfo");
        // LogT is the $A part of the file names LogT_t_... and LogT_burst.log checked below.
        B.addChild("AppID", "LogT");
        SysMonitor.setBootInfo(B);
    }

    @Test
    void loggerItemWritesPatternFileAndUdpSyslog() throws Exception {
        File dir = Files.createTempDirectory("logmail").toFile();
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // UDP collector on an ephemeral loopback port; the 5 s timeout makes receive throw instead
        // of waiting forever for a lost record.
        try (DatagramSocket col = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            col.setSoTimeout(5000);
            // Logged under BOOT before any item exists; importBoot brings it into AppLog's buffer,
            // console output and handlers.
            Logger.log("BOOT", "early boot line");
            // Capture starts only after the early line, so its later appearance on the console
            // comes from the item replaying it.
            System.setOut(new PrintStream(console, true));
            // defaultLog routes Logger.log calls without a name to AppLog, and filePattern
            // $A_t_$Y$M$D.log gives LogT_t_ plus an eight-digit date.
            Configure.loadJSon("{ \"AppLog\": { \"Class\": \"ca.selnotra.log.PJLogger\", \"memBuf\": 10,"
                    + " \"Handlers\": [\"ca.selnotra.log.handle.PJFileHandler\", \"ca.selnotra.log.handle.PJSysLogHandler\"],"
                    + " \"filePattern\": \"$A_t_$Y$M$D.log\", \"LogDest\": \"" + dir.getAbsolutePath() + "\","
                    + " \"sysLogServer\": \"udp:127.0.0.1:" + col.getLocalPort() + "\","
                    + " \"defaultLog\": true, \"importBoot\": true, \"useConsole\": true } }");
            Logger.log("hello default");
            System.setOut(out);
            String[] buf = Logger.getLogger("AppLog").getBuffer();
            // The buffer is oldest first: the replayed boot line, then the default line.
            assertTrue(buf[0].contains("early boot line") && buf[buf.length - 1].contains("hello default"));
            assertTrue(console.toString().contains("early boot line") && console.toString().contains("hello default"));
            for (int i = 0; i < 12; i++) Logger.log("line " + i);
            // After 12 more lines the buffer is capped at memBuf, 10 entries.
            assertEquals(10, Logger.getLogger("AppLog").getBuffer().length);

            List<String> got = new ArrayList<>();
            while (!String.join("\n", got).contains("line 11")) {
                DatagramPacket P = new DatagramPacket(new byte[2048], 2048);
                col.receive(P);
                got.add(new String(P.getData(), 0, P.getLength(), "UTF-8"));
            }
            // 134 is facility 16 times 8 plus severity 6, followed by a month-day-time stamp, a
            // host and the message.
            assertTrue(got.get(0).matches("<134>[A-Z][a-z]{2} \\d{1,2} \\d{1,2}:\\d\\d:\\d\\d \\S+ early boot line"), got.get(0));
            assertTrue(got.stream().anyMatch(s -> s.endsWith(" hello default")));
        } finally {
            System.setOut(out);
        }
        File[] F = new File[0];
        // Waits up to 5 s for exactly one file matching the dated pattern.
        for (int i = 0; i < 50 && F.length == 0; i++) {
            Thread.sleep(100);
            F = dir.listFiles((d, n) -> n.matches("LogT_t_\\d{8}\\.log"));
        }
        assertEquals(1, F.length);
        // Then up to 3 s more until the last line has been written.
        for (int i = 0; i < 30 && !Files.readString(F[0].toPath()).contains("line 11"); i++) Thread.sleep(100);
        String txt = Files.readString(F[0].toPath());
        // File records are tab-separated; a replayed record names BOOT as its source, and AppLog's
        // own records name the item.
        assertTrue(txt.contains("\tINFO\tBOOT\tearly boot line") && txt.contains("\tAppLog\thello default"), txt);
    }

    @Test
    void fileHandlerKeepsRecordsFromConcurrentThreads() throws Exception {
        File dir = Files.createTempDirectory("logburst").toFile();
        Configure.loadJSon("{ \"Burst\": { \"Class\": \"ca.selnotra.log.PJLogger\", \"memBuf\": 1,"
                + " \"Handlers\": [\"ca.selnotra.log.handle.PJFileHandler\"], \"filePattern\": \"$A_burst.log\","
                + " \"LogDest\": \"" + dir.getAbsolutePath() + "\" } }");
        Thread[] T = new Thread[4];
        for (int t = 0; t < T.length; t++) {
            // Four threads of 500 records each give 2000 records to the same file.
            T[t] = new Thread(() -> { for (int i = 0; i < 500; i++) Logger.log("Burst", "burst line"); });
            T[t].start();
        }
        for (Thread t : T) t.join();
        assertTrue(Item.remove("Burst"));   // disable flushes what is left
        String txt = Files.readString(new File(dir, "LogT_burst.log").toPath());
        // With limit -1 the split keeps trailing empty pieces, so pieces minus one equals the
        // count of records.
        assertEquals(2000, txt.split("burst line", -1).length - 1);
    }

    @Test
    void tcpSyslogSendsBatchOnOneConnection() throws Exception {
        try (ServerSocket col = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            col.setSoTimeout(5000);
            // Logged before the Error item exists, so it is in the log made on first use and must
            // be replayed.
            Logger.log("Error", "pre-item fault");
            Configure.loadJSon("{ \"Error\": { \"Class\": \"ca.selnotra.log.PJLogger\","
                    + " \"Handlers\": [\"ca.selnotra.log.handle.PJSysLogHandler\"],"
                    + " \"sysLogServer\": \"tcp:127.0.0.1:" + col.getLocalPort() + "\" } }");
            Logger.log("Error", "first fault");
            Logger.log("Error", "Origin", "second fault");
            List<String> got = new ArrayList<>();
            // The read loop ends only when the handler closes the connection, so every line of the
            // batch is in got first.
            try (Socket S = col.accept()) {
                BufferedReader R = new BufferedReader(new InputStreamReader(S.getInputStream()));
                for (String L; (L = R.readLine()) != null; ) got.add(L);
            }
            // The log created on first use is replayed into the item, then the item's own records.
            int n = got.size();
            // Only the last three lines are checked, so other lines sent earlier don't break the
            // test.
            assertTrue(n >= 3 && got.get(n - 3).endsWith(" pre-item fault"), got.toString());
            // 129 is facility 16 times 8 plus severity 1.
            assertTrue(got.get(n - 2).startsWith("<129>") && got.get(n - 2).endsWith(" first fault"));
            // The origin suffix is accepted with or without a trailing ".null".
            assertTrue(got.get(n - 1).endsWith(" second fault at Origin.null") || got.get(n - 1).contains(" second fault at Origin"), got.get(n - 1));
        }
    }

    @Test
    void tlsSyslogRefusesCollectorNamedOtherwise() throws Exception {
        File ks = new File(Files.createTempDirectory("tlslog").toFile(), "collector.p12");
        // keytool makes a self-signed RSA pair for CN=collector.test, valid two days, in a PKCS12
        // file.
        Process P = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "c", "-dname", "CN=collector.test", "-keystore", ks.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-validity", "2").inheritIO().start();
        assertEquals(0, P.waitFor());
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        KeyStore K = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { K.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(K, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        try (ServerSocket col = ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            col.setSoTimeout(5000);
            Configure.loadJSon("{ \"TlsLog\": { \"Class\": \"ca.selnotra.log.PJLogger\","
                    + " \"Handlers\": [\"ca.selnotra.log.handle.PJSysLogHandler\"],"
                    + " \"sysLogServer\": \"tcps:127.0.0.1:" + col.getLocalPort() + "\" } }");
            Logger.log("TlsLog", "over tls");
            try (Socket S = col.accept()) {
                BufferedReader R = new BufferedReader(new InputStreamReader(S.getInputStream()));
                // The server-side read throws an IOException because the handshake does not
                // complete.
                assertThrows(IOException.class, R::readLine);
            }
        }
    }

    @Test
    void isoDateFollowsTheChosenZone() throws Exception {
        TimeZone def = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // The JVM default is Tokyo, nine hours from UTC, so parsing ISODate's output as UTC
            // lands within 5 s of now only if it follows the zone set here.
            ISODate.setTimeZone("UTC");
            SimpleDateFormat F = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            F.setTimeZone(TimeZone.getTimeZone("UTC"));
            assertEquals(System.currentTimeMillis(), F.parse(ISODate.getISODate()).getTime(), 5000);
        } finally {
            // finally calls setTimeZone(null) and puts the JVM default zone back, whatever the
            // assert did.
            ISODate.setTimeZone(null);
            TimeZone.setDefault(def);
        }
    }

    @Test
    void consoleOptionReachesLogsConfiguredLater() {
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(console, true));
            // The console switch is global, so finally turns it off again.
            Logger.useConsole(true);   // the console start option
            Logger.log("ConsoleApp", "before the item");
            Configure.loadJSon("{ \"ConsoleApp\": { \"Class\": \"ca.selnotra.log.PJLogger\" } }");
            Logger.log("ConsoleApp", "after the item");
        } finally {
            Logger.useConsole(false);
            System.setOut(out);
        }
        String txt = console.toString();
        // With limit -1, two pieces means exactly one occurrence, though the item replays the
        // early record when it is configured.
        assertEquals(2, txt.split("before the item", -1).length, txt);   // printed once, by the log made on first use
        assertTrue(txt.contains("after the item"), txt);
    }

    @Test
    void loggerItemReconfiguredAndRemoved() {
        Logger.log("Relog", "before item");
        String cfg = "{ \"Relog\": { \"Class\": \"ca.selnotra.log.PJLogger\", \"memBuf\": 10 } }";
        Configure.loadJSon(cfg);
        PJLogger L = Logger.getLogger("Relog");
        // The record logged before the item existed is the first in its buffer.
        assertTrue(L.getBuffer()[0].contains("before item"));
        Configure.loadJSon(cfg);
        assertSame(L, Logger.getLogger("Relog"));
        // Reloading the same config keeps the same logger object, leaves one record in its buffer
        // and one handler on the java.util.logging logger of that name.
        assertEquals(1, L.getBuffer().length);
        assertEquals(1, java.util.logging.Logger.getLogger("Relog").getHandlers().length);
        // Removal drops the logger, the item and the handlers together.
        assertTrue(Item.remove("Relog"));
        assertNull(Logger.getLogger("Relog"));
        assertNull(Item.getInstance("Relog"));
        assertEquals(0, java.util.logging.Logger.getLogger("Relog").getHandlers().length);
    }
}
