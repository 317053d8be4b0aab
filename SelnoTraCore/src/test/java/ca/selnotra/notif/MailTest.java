/*
 * Runs an eMail notifier item against an in-process GreenMail server that offers SMTPS and IMAPS
 * on loopback. start builds one self-signed keystore that serves both as the mail server's key and
 * as the JVM's default trust store. It then starts GreenMail and configures the Mailer item with
 * the ports the servers chose, and all tests share that server and item. Notifications enter
 * through Notifier.addToQueue or send, and the tests poll their fields until the background sender
 * updates them. Other tests cover a bad server greeting, a failed send kept for retry, inbox
 * retrieval over IMAPS and item removal.
 */
package ca.selnotra.notif;

import ca.selnotra.boot.Configure;
import ca.selnotra.com.provide.tcpProvider;
import ca.selnotra.core.Item;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import static org.junit.jupiter.api.Assertions.*;

/** An eMail item sends over SMTPS and retrieves over IMAPS from a GreenMail server on 127.0.0.1. */
class MailTest {
    /**
     * Started once in start and stopped in stop; the tests read its ports and received messages.
     */
    static GreenMail GM;
    /**
     * Kept so that unexpectedGreetingEndsTheRunnerAndLink can reuse the same key for its own TLS
     * server.
     */
    static File ts;

    @BeforeAll
    static void start() throws Exception {
        // The handlers keep TLS with the JDK default context, which checks the host name: the mail
        // server's certificate names 127.0.0.1 and is trusted.
        ts = new File(Files.createTempDirectory("mail").toFile(), "mail.p12");
        // Uses the running JDK's keytool; a 2-day validity is enough for one run.
        Process P = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "mail", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", ts.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-validity", "2").inheritIO().start();
        assertEquals(0, P.waitFor());
        // These properties must be set before GreenMail starts and before the JVM's default SSL
        // context is first built, because that context reads the javax.net.ssl trust store
        // settings when it is created.
        System.setProperty("greenmail.tls.keystore.file", ts.getAbsolutePath());
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        System.setProperty("greenmail.tls.key.password", "changeit");
        System.setProperty("javax.net.ssl.trustStore", ts.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Port 0 lets each server choose a free port, which is read back when Mailer is
        // configured.
        ServerSetup[] S = { new ServerSetup(0, "127.0.0.1", "smtps"), new ServerSetup(0, "127.0.0.1", "imaps") };
        // Allows 20 seconds for a slow TLS start-up.
        for (ServerSetup s : S) s.setServerStartupTimeout(20000);
        GM = new GreenMail(S);
        GM.start();
        GM.setUser("notifier@mail.test", "notifier", "secret");
        // senderKey matches the password given to setUser, so the item can log in to both servers.
        Configure.loadJSon("{ \"Mailer\": { \"Class\": \"ca.selnotra.notif.eMail\", \"senderID\": \"<notifier@mail.test>\","
                + " \"senderKey\": \"secret\", \"mailHost\": \"127.0.0.1\", \"sendPort\": " + GM.getSmtps().getPort()
                + ", \"readPort\": " + GM.getImaps().getPort() + ", \"maxRetry\": 1 } }");
    }

    @AfterAll
    static void stop() { GM.stop(); }

    @Test
    void queuedNotificationIsSentOverSmtp() throws Exception {
        // This destination is refused: addToQueue gives null rather than a token.
        assertNull(Notifier.addToQueue(new Notification("no-address", "x", "y")));
        String tok = Notifier.addToQueue(new Notification("<admin@mail.test>", "Greetings", "Hello from the core"));
        assertNotNull(tok);
        Notification N = Notifier.getFor(tok);
        // Polls up to 100 × 100 ms, 10 seconds in all, until sent turns positive.
        for (int i = 0; i < 100 && N.sent == 0; i++) Thread.sleep(100);
        assertTrue(N.sent > 0, N.ErrMess);
        // A sent notification ends up on the DoneQueue of the notifier that sent it.
        assertTrue(Notifier.getNotifier("Mailer").DoneQueue.contains(N));
        assertTrue(GM.waitForIncomingEmail(5000, 1));
        MimeMessage M = GM.getReceivedMessagesForDomain("admin@mail.test")[0];
        assertEquals("Greetings", M.getSubject());
        // The angle brackets of senderID do not appear in the From address.
        assertEquals("notifier@mail.test", M.getFrom()[0].toString());
        assertTrue(GreenMailUtil.getBody(M).contains("Hello from the core"));
        // the host name is checked: the certificate names 127.0.0.1, not localhost
        assertFalse(new tcpProvider("localhost", GM.getSmtps().getPort(), null, 0, "").isAlive());
    }

    @Test
    void bodyLinesAndTextArriveUnchanged() throws Exception {
        // The body holds a line that is only a dot, which ends the SMTP DATA phase unless escaped,
        // a =41 that a quoted-printable decode would change, and a non-ASCII euro sign.
        String tok = Notifier.addToQueue(new Notification("<dots@mail.test>", "Dots", "Total =41 \u20ac\r\n.\r\nend"));
        Notification N = Notifier.getFor(tok);
        for (int i = 0; i < 100 && N.sent == 0; i++) Thread.sleep(100);
        assertTrue(N.sent > 0, N.ErrMess);
        assertTrue(GM.waitForIncomingEmail(5000, 1));
        MimeMessage M = GM.getReceivedMessagesForDomain("dots@mail.test")[0];
        // trim removes the line endings added around the body.
        assertEquals("Total =41 \u20ac\r\n.\r\nend", ((String) M.getContent()).trim());
    }

    @Test
    void unexpectedGreetingEndsTheRunnerAndLink() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ts)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Server side only: the client trusts this key through the default trust store set in
        // start.
        ctx.init(kmf.getKeyManagers(), null, null);
        try (ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                // Answers the greeting with 554, then waits for one byte so the connection stays
                // open while the handler reacts.
                try (Socket s = ss.accept()) { s.getOutputStream().write("554 busy\r\n".getBytes()); s.getInputStream().read(); }
                catch (Exception e) { }
            }).start();
            // doConnect returns the handler it created for the connection.
            smtpHandler MZ = (smtpHandler) smtpHandler.doConnect("127.0.0.1", ss.getLocalPort(), true, smtpHandler.class);
            // Polls up to 10 seconds for status 3 with the runner field t cleared.
            for (int i = 0; i < 100 && !(MZ.status == 3 && MZ.t == null); i++) Thread.sleep(100);
            assertEquals(3, MZ.status);
            assertNull(MZ.t);
        }
    }

    @Test
    void failingAttemptLeavesTheQueueHead() throws Exception {
        // Mailer3 has no senderID or senderKey, so its send attempt fails.
        Configure.loadJSon("{ \"Mailer3\": { \"Class\": \"ca.selnotra.notif.eMail\", \"mailHost\": \"127.0.0.1\", \"sendPort\": "
                + GM.getSmtps().getPort() + " } }");
        Notifier E = Notifier.getNotifier("Mailer3");
        Notification N = new Notification("<a@mail.test>", "x", "y");
        E.send(N);
        // Polls up to 10 seconds for N to reach the RetryQueue.
        for (int i = 0; i < 100 && !E.RetryQueue.contains(N); i++) Thread.sleep(100);
        assertTrue(E.RetryQueue.contains(N));
        // The failed notification is no longer on OutQueue.
        assertFalse(E.OutQueue.contains(N));
        // Removing the item keeps it out of the other tests.
        Item.remove("Mailer3");
    }

    @Test
    void retrieveBringsInboxBackAndEmptiesIt() throws Exception {
        com.icegreen.greenmail.user.GreenMailUser U = GM.getUserManager().getUser("notifier");
        // The mail goes straight into the notifier user's inbox, not through SMTP.
        U.deliver(GreenMailUtil.createTextEmail("notifier@mail.test",
                "ops@mail.test", "Inbound note", "Body of the note", GM.getSmtps().getServerSetup()));
        // The handler reads each reply within 150 ms windows: a slow answer leaves the mail for the next call.
        Notification[] R = new Notification[0];
        for (int i = 0; i < 3 && R.length == 0; i++) R = Notifier.getNotifier("Mailer").retrieve();
        assertEquals(1, R.length);
        assertEquals("Inbound note", R[0].Topic);
        assertEquals("ops@mail.test", R[0].Source);
        assertTrue(R[0].inbound);
        assertTrue(R[0].created > 0);
        assertTrue(R[0].Message.contains("Body of the note"));
        // retrieve deletes what it read, leaving the inbox empty.
        assertEquals(0, GM.getManagers().getImapHostManager().getInbox(U).getMessageCount());
    }

    @Test
    void removingTheMailerItemReturns() {
        // No ports are given, so the item is built from mailHost alone.
        Configure.loadJSon("{ \"Mailer2\": { \"Class\": \"ca.selnotra.notif.eMail\", \"mailHost\": \"127.0.0.1\" } }");
        assertTrue(Item.remove("Mailer2"));
        assertNull(Item.getInstance("Mailer2"));
    }
}
