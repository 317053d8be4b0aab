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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

/** C20: crypto round trips, digests, the self-signed keystore in a pjSSLContext item, anytls against NetCheck. */
class CryptoTest {

    @Test
    void symmetricAndAsymmetricRoundTrips() throws Exception {
        AESCrypt A = AESCrypt.getInstance();
        String enc = A.encrypt("secret text");
        assertNotEquals("secret text", enc);
        assertEquals("secret text", A.decrypt(enc));
        assertEquals("secret text", A.decrypt(A.encrypt("secret text", "0123456789abcdefghijklmnopqrstuv"), "0123456789abcdefghijklmnopqrstuv"));
        assertEquals("timed", A.decrypT(A.encrypT("timed")));
        // a given key is the one used: plain AES/ECB with the key's middle 16 characters reads it
        String withKey = A.encrypt("abc", "0123456789abcdefghijklmnopqrstuv");
        assertNotEquals(A.encrypt("abc"), withKey);
        Cipher C = Cipher.getInstance("AES/ECB/PKCS5Padding");
        C.init(Cipher.DECRYPT_MODE, new SecretKeySpec("89abcdefghijklmn".getBytes(), "AES"));
        assertEquals("abc", new String(C.doFinal(Base64.getDecoder().decode(withKey))));
        assertNotEquals("secret text", A.decrypt(enc, "fedcba9876543210"));

        String[] pair = AsymCrypt.newKeyPair();
        String c = AsymCrypt.encryptText("hello rsa", AsymCrypt.readKey(pair[1]));
        assertEquals("hello rsa", AsymCrypt.decryptText(c, AsymCrypt.readKey(pair[0])));

        assertTrue(CryptHandler.setKeys("Peer", "TOK1", pair[1], pair[0], null));
        assertEquals("P", CryptHandler.getInfoByName("Peer")[3]);
        assertEquals("signed", CryptHandler.readFrom("TOK1", CryptHandler.cryptFrom("TOK1", "signed")));
        assertEquals("sealed", CryptHandler.readFor("TOK1", CryptHandler.cryptFor("TOK1", "sealed")));
        // a public key only: nothing can be signed or opened with it
        assertTrue(CryptHandler.setKeys("PubOnly", "TOK2", pair[1], null, null));
        assertNull(CryptHandler.cryptFrom("TOK2", "x"));
        assertNull(CryptHandler.cryptFrom("NoSuchToken", "x"));
    }

    @Test
    void knownDigests() throws Exception {
        SHA256Hash H = SHA256Hash.getInstance();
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
        SSLServerSocket S = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread T = new Thread(() -> { try { while (true) { SSLSocket C = (SSLSocket) S.accept(); try { C.startHandshake(); } catch (Exception e) {} C.close(); } } catch (Exception e) {} });
        T.setDaemon(true);
        T.start();
        int port = S.getLocalPort();

        NetCheck before = NetCheck.trustLevel("127.0.0.1", port);
        assertTrue(before.Composite() > NetCheck.trustLevel("http://127.0.0.1:" + port).Composite(), before.toString());
        assertTrue(before.Composite() < 10, before.toString());   // self-signed: below the default minTrust

        AllHTTPS.getInstance();   // CLI anytls
        try (SSLSocket C = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket("127.0.0.1", port)) {
            C.startHandshake();   // the default context now accepts the self-signed certificate
        }
        assertEquals(before.Composite(), NetCheck.trustLevel("127.0.0.1", port).Composite());
        S.close();
    }
}
