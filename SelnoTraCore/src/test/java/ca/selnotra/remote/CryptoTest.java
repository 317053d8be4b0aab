/*
 * Checks the crypto helpers end to end: AESCrypt and AsymCrypt round trips, CryptHandler key sets
 * by name and token, EncodeMgr, fixed digests, and pjSSLContext items built from keystores that
 * makeJKS generates. engineHandshake runs a TLS handshake between two SSLEngines in memory and
 * returns the server certificate the client saw, which shows which keystore an SNI name selected.
 * The last test serves TLS from a self-signed store and compares NetCheck trust scores before and
 * after AllHTTPS changes the default client context.
 */
package ca.selnotra.remote;

import ca.selnotra.boot.Configure;
import ca.selnotra.crypto.AESCrypt;
import ca.selnotra.crypto.AllHTTPS;
import ca.selnotra.crypto.AsymCrypt;
import ca.selnotra.crypto.CryptHandler;
import ca.selnotra.crypto.SHA256Hash;
import ca.selnotra.crypto.coreSSLContext;
import ca.selnotra.crypto.makeJKS;
import ca.selnotra.ip.util.NetCheck;
import ca.selnotra.util.EncodeMgr;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Crypto round trips, digests, the self-signed keystore in a pjSSLContext item, anytls against NetCheck. */
class CryptoTest {

    @Test
    void symmetricAndAsymmetricRoundTrips() throws Exception {
        AESCrypt A = AESCrypt.getInstance();
        String enc = A.encrypt("secret text");
        assertNotEquals("secret text", enc);
        assertEquals("secret text", A.decrypt(enc));
        // A 32-character key is given to both encrypt and decrypt.
        assertEquals("secret text", A.decrypt(A.encrypt("secret text", "0123456789abcdefghijklmnopqrstuv"), "0123456789abcdefghijklmnopqrstuv"));
        assertEquals("timed", A.decrypT(A.encrypT("timed")));
        // a given key is the one used: plain AES/ECB with the key's middle 16 characters reads it
        String withKey = A.encrypt("abc", "0123456789abcdefghijklmnopqrstuv");
        // The same text under the default key gives different ciphertext.
        assertNotEquals(A.encrypt("abc"), withKey);
        Cipher C = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is 32 characters long; its middle 16, indexes 8 to 23, are 89abcdefghijklmn.
        C.init(Cipher.DECRYPT_MODE, new SecretKeySpec("89abcdefghijklmn".getBytes(), "AES"));
        // The ciphertext is Base64 text.
        assertEquals("abc", new String(C.doFinal(Base64.getDecoder().decode(withKey))));
        // Decrypting with a different key does not give back the plain text.
        assertNotEquals("secret text", A.decrypt(enc, "fedcba9876543210"));

        String[] pair = AsymCrypt.newKeyPair();
        // Index 1 of the pair encrypts and index 0 decrypts; setKeys below takes them in that
        // order as the public and private key.
        String c = AsymCrypt.encryptText("hello rsa", AsymCrypt.readKey(pair[1]));
        assertEquals("hello rsa", AsymCrypt.decryptText(c, AsymCrypt.readKey(pair[0])));

        // The null last argument sets no class restriction.
        assertTrue(CryptHandler.setKeys("Peer", "TOK1", pair[1], pair[0], null));
        assertEquals("P", CryptHandler.getInfoByName("Peer")[3]);
        // Each pair of calls finds the keys by token and must return the original text.
        assertEquals("signed", CryptHandler.readFrom("TOK1", CryptHandler.cryptFrom("TOK1", "signed")));
        assertEquals("sealed", CryptHandler.readFor("TOK1", CryptHandler.cryptFor("TOK1", "sealed")));
        // a public key only: nothing can be signed or opened with it
        assertTrue(CryptHandler.setKeys("PubOnly", "TOK2", pair[1], null, null));
        // TOK2 holds no private key, so cryptFrom gives null, just as it does for an unknown
        // token.
        assertNull(CryptHandler.cryptFrom("TOK2", "x"));
        assertNull(CryptHandler.cryptFrom("NoSuchToken", "x"));
    }

    @Test
    void aesFailureIvAnd256() {
        AESCrypt A = AESCrypt.getInstance();
        assertNull(A.encrypt("abc", "short"));   // a key AES refuses gives no ciphertext, not the plain text
        byte[] iv = "0123456789abcdef".getBytes();
        // A null key with an explicit 16-byte IV; decrypt must be given the same IV.
        String e = A.encryptIV("iv text", null, iv);
        assertNotEquals("iv text", e);
        assertEquals("iv text", A.decryptIV(e, null, iv));
        assertNotEquals(e, A.encryptIV("iv text", null, "fedcba9876543210".getBytes()));   // the given IV is used
        // another instance (as after a restart) reads what encrypt256 wrote
        assertEquals("caf\u00e9 256", new AESCrypt().decrypt256(new AESCrypt().encrypt256("caf\u00e9 256")));
    }

    @Test
    void keySizeAndRestrictedKeySets() {
        String[] pair = AsymCrypt.newKeyPair();
        String[] other = AsymCrypt.newKeyPair(1536);
        // The modulus length confirms the requested key size.
        assertEquals(1536, ((RSAPublicKey) AsymCrypt.readKey(other[1])).getModulus().bitLength());
        // restricted to another class: refused, and the keys stay as they were
        assertTrue(CryptHandler.setKeys("Locked", "TOK3", pair[1], pair[0], new String[] {"ca.selnotra.boot.Identify"}));
        // The call comes from this class, which is not on Locked's list, so setKeys returns false.
        assertFalse(CryptHandler.setKeys("Locked", "TOK3", other[1], null, null));
        // Index 2 of the info still holds the first public key.
        assertEquals(pair[1], CryptHandler.getInfoByName("Locked")[2]);
        assertEquals("R", CryptHandler.getInfoByName("Locked")[3]);
        // restricted to this class: replaced
        String[] me = {CryptoTest.class.getName()};
        // Restricted to this class's name, so the same caller can replace the keys.
        assertTrue(CryptHandler.setKeys("Mine", "TOK4", pair[1], pair[0], me));
        assertTrue(CryptHandler.setKeys("Mine", "TOK4", other[1], other[0], me));
        assertEquals(other[1], CryptHandler.getInfoByName("Mine")[2]);
    }

    @Test
    void encodeMgrRoundTripsAndHmac() {
        assertEquals("1+1 = 2 <ok>", EncodeMgr.XMLDecode(EncodeMgr.XMLEncode("1+1 = 2 <ok>")));
        // Hex character references are decoded too: &#x41; becomes A.
        assertEquals("aAb", EncodeMgr.XMLDecode("a&#x41;b"));
        // Applying encrypt twice with the same password gives back the original text.
        assertEquals("5 \u20ac", EncodeMgr.encrypt(EncodeMgr.encrypt("5 \u20ac", "pass"), "pass"));
        // RFC 2202 HMAC-SHA1 test case 2, Base64 then URL-escaped
        assertEquals("7%2FzfauXrL6LSdBbV8YTfnCWafHk%3D", new EncodeMgr().getHmacSha1("what do ya want for nothing?", "Jefe"));
    }

    @Test
    void engineHandshakeWithoutServerNameUsesFirstStore(@TempDir Path dir) throws Exception {
        // Two keystores from generateSelf, each under its own directory at PJ-Keys/SelfSigned.jks.
        String[] stores = new String[2];
        for (int i = 0; i < 2; i++) {
            assertTrue(new makeJKS().generateSelf(dir.resolve("s" + i).toString()));
            stores[i] = dir.resolve("s" + i + "/PJ-Keys/SelfSigned.jks").toString();
        }
        // The item names one store for each server name, a_test and b_test.
        Configure.loadJSon("{ \"TwoTLS\": { \"Class\": \"ca.selnotra.crypto.pjSSLContext\", \"a_test\": [\"" + stores[0]
                + "\", \"PJCorePWD\"], \"b_test\": [\"" + stores[1] + "\", \"PJCorePWD\"] } }");
        SSLContext ctx = coreSSLContext.getContext("TwoTLS");
        KeyStore first = KeyStore.getInstance("PKCS12");
        first.load(new FileInputStream(stores[0]), "PJCorePWD".toCharArray());
        AllHTTPS.getInstance();   // the client accepts the self-signed certificates
        // With SNI b.test, the server shows a certificate other than the first store's.
        assertNotEquals(first.getCertificate("mykey"), engineHandshake(ctx, "b.test"));
        // Without SNI, the first store's certificate, alias mykey, is shown.
        assertEquals(first.getCertificate("mykey"), engineHandshake(ctx, null));
    }

    /** An in-memory handshake between a client engine (SNI name or none) and a server engine; the certificate the server showed. */
    static Certificate engineHandshake(SSLContext server, String name) throws Exception {
        // The client engine comes from the default context, which AllHTTPS set to accept these
        // certificates.
        SSLEngine s = server.createSSLEngine(), c = SSLContext.getDefault().createSSLEngine();
        s.setUseClientMode(false);
        c.setUseClientMode(true);
        if (name != null) { SSLParameters p = c.getSSLParameters(); p.setServerNames(List.of(new SNIHostName(name))); c.setSSLParameters(p); }
        // 1 << 17 is 131072 bytes, room for a whole handshake flight; none is the empty
        // application data wrapped during the handshake, and in takes any unwrapped application
        // data.
        ByteBuffer cs = ByteBuffer.allocate(1 << 17), sc = ByteBuffer.allocate(1 << 17), none = ByteBuffer.allocate(0), in = ByteBuffer.allocate(1 << 17);
        c.beginHandshake();
        s.beginHandshake();
        // Runs until both engines have finished, capped at 500 rounds so that a stalled handshake
        // still ends.
        for (int n = 0; n < 500 && (c.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING || s.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING); n++) {
            c.wrap(none, cs); s.wrap(none, sc);
            // flip makes the written records readable for the other engine, and compact after
            // unwrap keeps any unread bytes for the next round.
            cs.flip(); sc.flip();
            s.unwrap(cs, in); c.unwrap(sc, in);
            cs.compact(); sc.compact();
            // Runs the delegated tasks of both engines; without them an engine stays in NEED_TASK
            // and the loop makes no progress.
            for (Runnable t; (t = c.getDelegatedTask()) != null || (t = s.getDelegatedTask()) != null; ) t.run();
        }
        // Index 0 of the peer chain is the server's own certificate.
        return c.getSession().getPeerCertificates()[0];
    }

    @Test
    void knownDigests() throws Exception {
        SHA256Hash H = SHA256Hash.getInstance();
        // The expected Base64 and hex outputs pin the encoding that each method returns.
        assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", H.getSHA_1("dGhlIHNhbXBsZSBub25jZQ==258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", H.getHash("abc".getBytes()));
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", H.getSHA("abc"));
    }

    @Test
    void selfSignedStoreServesTlsButAnytlsDoesNotPassNetCheck(@TempDir Path dir) throws Exception {
        assertTrue(new makeJKS().generateSelf(dir.toString()));
        File jks = dir.resolve("PJ-Keys/SelfSigned.jks").toFile();
        assertTrue(jks.length() > 0);
        Configure.loadJSon("{ \"SelfTLS\": { \"Class\": \"ca.selnotra.crypto.pjSSLContext\", \"Protocol\": \"TLSv1.2\", \"*\": [\""
                + jks.getAbsolutePath() + "\", \"PJCorePWD\"] } }");
        SSLContext ctx = coreSSLContext.getContext("SelfTLS");
        assertNotNull(ctx);
        // Port 0 on loopback, backlog 5.
        SSLServerSocket S = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        // Accepts and handshakes each connection in turn; once S is closed, accept throws and the
        // loop ends.
        Thread T = new Thread(() -> { try { while (true) { SSLSocket C = (SSLSocket) S.accept(); try { C.startHandshake(); } catch (Exception e) {} C.close(); } } catch (Exception e) {} });
        T.setDaemon(true);
        T.start();
        int port = S.getLocalPort();

        NetCheck before = NetCheck.trustLevel("127.0.0.1", port);
        // The TLS port scores higher than a plain http URL to the same port.
        assertTrue(before.Composite() > NetCheck.trustLevel("http://127.0.0.1:" + port).Composite(), before.toString());
        assertTrue(before.Composite() < 10, before.toString());   // self-signed: below the default minTrust

        AllHTTPS.getInstance();   // CLI anytls
        try (SSLSocket C = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket("127.0.0.1", port)) {
            C.startHandshake();   // the default context now accepts the self-signed certificate
        }
        // Accepting self-signed certificates in the client does not raise the NetCheck score.
        assertEquals(before.Composite(), NetCheck.trustLevel("127.0.0.1", port).Composite());
        // Closing S also ends the accept thread.
        S.close();
    }
}
