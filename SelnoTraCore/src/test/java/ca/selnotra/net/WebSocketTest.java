/*
 * Drives the webSocket module of an httpServer through a wssClient from httpClient.getWebSocket,
 * naming a webChannel item in the request query. The received helper drains the client's queue
 * into a list kept for the whole test, so earlier messages can still be checked later. The first
 * test covers echoes, UTF-8 text, channel broadcast and frame lengths. The second upgrades two raw
 * sockets with the same session cookie and checks that a message still reaches the newer socket
 * after the older one closes.
 */
package ca.selnotra.net;

import ca.selnotra.boot.Configure;
import ca.selnotra.com.handle.httpClient;
import ca.selnotra.http.wss.webChannel;
import ca.selnotra.http.wss.wssClient;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** The webSocket module with a webChannel item, reached through httpClient.getWebSocket. */
class WebSocketTest {

    /**
     * Polls up to 10 seconds; each pass drains every pending message into seen before checking for
     * msg.
     */
    static boolean received(wssClient ws, Vector<String> seen, String msg) throws Exception {
        return Net.waitFor(() -> {
            String m;
            while ((m = ws.nextMessage()) != null) seen.add(m);
            return seen.contains(msg);
        }, 10000);
    }

    @Test
    void framesBothWaysAndChannelBroadcast() throws Exception {
        int p = Net.freePort();
        Configure.loadJSon("{\"Chan\":{\"Class\":\"ca.selnotra.http.wss.webChannel\",\"SleepDelay\":50},"
                + "\"Wss12\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + p
                + ",\"Handler\":\"ca.selnotra.com.handle.httpServer\",\"Modules\":[\"ca.selnotra.http.wss.webSocket\"]}}");
        wssClient ws = httpClient.getWebSocket("http://127.0.0.1:" + p + "/getSocket?Chan");
        assertNotNull(ws);
        // 101 is the Switching Protocols status of a successful upgrade.
        assertEquals(101, ws.HD.resultCode);
        Vector<String> seen = new Vector<>();
        ws.send("hello");
        assertTrue(received(ws, seen, "Echo hello"), seen.toString());
        // The channel's greeting has arrived by the time the echo does, and received already
        // collected it into seen.
        assertTrue(seen.stream().anyMatch(m -> m.startsWith("Channel Up for ")), seen.toString());
        // RFC 6455 text is UTF-8: non-ASCII goes both ways and the channel stays up
        ws.send("héllo wörld");
        assertTrue(received(ws, seen, "Echo héllo wörld"), seen.toString());

        // This client is the only member of Chan.
        assertEquals(1, webChannel.getChannelMembers("Chan").length);
        webChannel.sendToChannel("Chan", "to the channel");
        assertTrue(received(ws, seen, "to the channel"));

        // 300 is over 125, so its length takes the 2-byte form; 70000 is over 65535 and needs the
        // 8-byte form.
        String big = "x".repeat(300), huge = "y".repeat(70000);
        ws.send(big);
        ws.send(huge);
        assertTrue(received(ws, seen, "Echo " + big));
        assertTrue(received(ws, seen, "Echo " + huge));
        // RFC 6455 layout for lengths over 65535: 127, then the length in 8 bytes
        byte[] f = new webChannel().makeFrame(huge);
        // 2 header bytes + 8 length bytes + 70000 payload bytes = 70010, which leaves no room for
        // a masking key.
        assertEquals(70010, f.length);
        assertEquals(127, f[1]);
        // 70000 is 0x011170, so in 8 big-endian bytes it is 0,0,0,0,0,0x01,0x11,0x70.
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 1, 0x11, 0x70 }, java.util.Arrays.copyOfRange(f, 2, 10));
    }

    @Test
    void reconnectWithTheSameSessionKeepsTheNewSocket() throws Exception {
        int p = Net.freePort();
        Configure.loadJSon("{\"Chan62\":{\"Class\":\"ca.selnotra.http.wss.webChannel\",\"SleepDelay\":50},"
                + "\"Wss62\":{\"Class\":\"ca.selnotra.ip.tcpServer\",\"Port\":" + p
                + ",\"Handler\":\"ca.selnotra.com.handle.httpServer\",\"Modules\":[\"ca.selnotra.http.wss.webSocket\"]}}");
        // A page response sets a session cookie: group 1 is its name, group 2 its value, which
        // also appears in the socket threads' names.
        Matcher m = Pattern.compile("Set-Cookie: (\\w+)=([^;\\s]+)").matcher(Net.exchange(p, "GET / HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n"));
        assertTrue(m.find());
        String id = m.group(2), up = "GET /getSocket?Chan62 HTTP/1.1\r\nHost: h\r\nCookie: " + m.group(1) + "=" + id
                + "\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n";
        // a page reload: the old socket's thread is still in the channel when the new one joins
        Socket old = new Socket("127.0.0.1", p), now = new Socket("127.0.0.1", p);
        // Lists live threads whose names start with WSS_ and the session id, one for each open
        // socket of that session.
        java.util.function.Supplier<Thread[]> wss = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("WSS_" + id + "_")).toArray(Thread[]::new);
        old.getOutputStream().write(up.getBytes());
        // The first upgrade must have its thread before the second is sent, so that the old thread
        // can be told apart by identity.
        assertTrue(Net.waitFor(() -> wss.get().length == 1, 10000));
        Thread oldThread = wss.get()[0];
        now.getOutputStream().write(up.getBytes());
        assertTrue(Net.waitFor(() -> wss.get().length == 2, 10000));
        old.close();
        // The old thread has left the channel once no frame of its stack is in webChannel; waits
        // up to 20 seconds.
        assertTrue(Net.waitFor(() -> Arrays.stream(oldThread.getStackTrace()).noneMatch(f -> f.getClassName().equals(webChannel.class.getName())), 20000));

        // Sending by session id must reach the socket that is still open, not the closed one.
        assertTrue(webChannel.sendToClient(id, "still here"));
        now.setSoTimeout(20000);
        InputStream in = now.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads raw frames until the text shows up or the stream ends; an unmasked text frame
        // carries its payload bytes unchanged, so contains finds it.
        for (int n; !b.toString().contains("still here") && (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        assertTrue(b.toString().contains("still here"));
        now.close();
    }
}
