/*
 * RSA helpers that encrypt and decrypt text or bytes with a given key, generate key pairs, and
 * move keys and ciphertext as Base64 text, optionally wrapped in 64-column marker blocks. All
 * static operations share one lazily created instance, AC, whose Cipher each call re-initialises
 * before use, and newKeyPair also keeps the last generated pair in it. Keys are stored with Java
 * serialization and read back through a class filter, and readKey and decryptText unwrap marker
 * blocks first when they find them. Encryption, decryption and key-reading failures are logged and
 * return null.
 */
package ca.selnotra.crypto;

import ca.selnotra.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

public class AsymCrypt
{
		public static String Version = "1.1.0 2023-10-16";
		public static boolean debug = false;
		/**
		 * Created by whichever static method runs first; if encryption or decryption comes before
		 * newKeyPair, the no-argument constructor builds it with a 1024-bit generator.
		 */
		private static AsymCrypt AC = null;
		public static int keySize = 2048;
		public static String keyCipher = "RSA";

		private KeyPairGenerator keyGen;
		private KeyPair pair;
		private PrivateKey privateKey;
		private PublicKey publicKey;
		private Cipher cipher;

		public static String encryptText (String msg, Key key)
		{
				String res = null;
				try
				{
						if (AC == null) { AC = new AsymCrypt (); }
						// RSA encrypts a single block, so the UTF-8 message must fit within the
						// key size less the padding overhead; longer input makes doFinal throw,
						// which is logged and gives null.
						AC.cipher.init (Cipher.ENCRYPT_MODE, key);
						res = Base64.getEncoder().encodeToString (AC.cipher.doFinal (msg.getBytes("UTF-8")));
				}
				catch (Exception ex)
				{
						Logger.log ("AsymCrypt ET " + ex);
				}
				return (res);
		}

		public static String decryptText (String msg, Key key)
		{
				String res = null;
				// Accepts either plain Base64 or the block text made by toBlockFormat.
				if (msg.contains ("-----BEGIN MESSAGE-----"))
				{ msg = fromBlockFormat (msg); }

				try
				{
						if (AC == null) { AC = new AsymCrypt (); }
						AC.cipher.init (Cipher.DECRYPT_MODE, key);
						res = new String (AC.cipher.doFinal(Base64.getDecoder().decode(msg)), "UTF-8");
				}
				catch (Exception e)
				{
						Logger.log ("AsymCrypt DT " + e);
				}
				return res;
		}

		public static String encryptBytes (byte[] msg, Key key)
		{
				String res = null;
				try
				{
						if (AC == null) { AC = new AsymCrypt (); }
						AC.cipher.init (Cipher.ENCRYPT_MODE, key);
						res = Base64.getEncoder().encodeToString (AC.cipher.doFinal (msg));
				}
				catch (Exception ex)
				{
						Logger.log ("AsymCrypt EB " + ex);
				}
				return (res);
		}

		public static byte[] decryptBytes (String msg, Key key)
		{
				byte[] res = null;

				try
				{
						if (AC == null) { AC = new AsymCrypt (); }
						AC.cipher.init (Cipher.DECRYPT_MODE, key);
						res = AC.cipher.doFinal (Base64.getDecoder().decode(msg));
				}
				catch (Exception e)
				{
						Logger.log ("AsymCrypt DB " + e);
				}
				return res;
		}

		/**
		 * Wraps Data at 64 characters per line between the MESSAGE markers, with an optional
		 * caption line before them. Example: 150 characters become lines of 64, 64 and 22; exactly
		 * 128 become two full lines, because the loop stops while a whole last chunk remains for
		 * the final substring.
		 */
		public static String toBlockFormat (String Msg, String Data)
		{
				if (Data == null)
				{ return null; }

				String res = "";
				if (Msg != null && Msg.length() > 0)
				{ res += Msg + " \n"; }

				res += "-----BEGIN MESSAGE-----" + "\n";

				int pos = 0;
				int size = 64;
				int length = Data.length();
				while (pos + size < length)
				{
						res += Data.substring(pos, pos + size) + "\n";
						pos += size;
				}
				res += Data.substring(pos);

				res += "\n-----END MESSAGE-----";

				return res;
		}

		/**
		 * Joins the lines between the markers and drops the caption and the markers; if there are
		 * no markers or nothing lies between them, the whole input is returned.
		 */
		public static String fromBlockFormat (String Txt)
		{
				if (Txt == null)
				{ return null; }

				String res = "";
				boolean inIt = false;
				String[] lines = Txt.split("\n");
				for (int i = 0; i < lines.length; i++)
				{
						// END is checked before appending, so the END line itself is never added.
						if (lines[i].contains ("-----END MESSAGE-----"))
						{ inIt = false; }

						if (inIt)
						{ res += lines [i]; }
						else if (lines[i].contains ("-----BEGIN MESSAGE-----"))
						{ inIt = true; }
				}
				if (res.length() == 0)
				{ res = Txt; }
				return res;
		}


		public static String [] newKeyPair (int bits)
		{
				String [] res = null;
				// bits reaches the constructor only when AC does not exist yet; the initialize
				// call below applies it every time.
				if (AC == null) { AC = new AsymCrypt (bits); }
				try
				{
						AC.keyGen.initialize (bits);
						AC.createKeys ();

						// The private key comes first and the public key second, each labelled and
						// wrapped by toPrettyBase; the pair also stays in AC until the next call.
						res = new String [] {AC.toPrettyBase("Private Key", AC.keyToBase64(AC.privateKey)),
												AC.toPrettyBase("Public Key", AC.keyToBase64(AC.publicKey))};
				}
				catch (Exception ex) { Logger.log("AsymCrypt NKP " + ex); }

				return res;
		}

		public static String [] newKeyPair ()
		{
				return newKeyPair (keySize);
		}

		/**
		 * Takes either the wrapped form from newKeyPair or bare Base64.
		 */
		public static Key readKey (String Data)
		{
				if (Data == null)
				{ return null; }

				if (Data.contains ("-----BEGIN KEY-----"))
				{ Data = fromPrettyBase (Data); }

				return keyFromBase64 (Data);
		}

		private AsymCrypt (int keylength)
		{
				init (keylength);
		}

		private AsymCrypt ()
		{
				// The 1024 bits apply only until newKeyPair re-initialises the generator;
				// encryption and decryption use the caller's key, so this size does not affect
				// them.
				init (1024);
		}

		private void init (int keyLength)
		{
				try
				{
						cipher = Cipher.getInstance (keyCipher);
						keyGen = KeyPairGenerator.getInstance(keyCipher);
						keyGen.initialize (keyLength);
				}
				catch (Exception ex)
				{
						// Errors are swallowed unless debug is set; cipher or keyGen then stays
						// null, and the callers' own catch blocks log the later failures.
						if (debug) { ex.printStackTrace(); }
				}
		}

		private void createKeys()
		{
				pair = keyGen.generateKeyPair ();
				privateKey = pair.getPrivate();
				publicKey = pair.getPublic();
		}

		private String keyToBase64 (Key key)
		{
				String res = "";

				try
				{
						ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
						// The text is Java serialization data rather than a standard key encoding,
						// so keyFromBase64 must be used to read it.
						ObjectOutputStream out = new ObjectOutputStream(bytesOut);
						out.writeObject (key);
						res = Base64.getEncoder().encodeToString (bytesOut.toByteArray());
				}
				catch (Exception ex)
				{
						Logger.log ("AsymCrypt KTB " + ex);
				}
				return res;
		}

		private static Key keyFromBase64 (String data)
		{
				Key res = null;
				try
				{
						ByteArrayInputStream bytesIn = new ByteArrayInputStream(Base64.getDecoder().decode(data));
						ObjectInputStream in = new ObjectInputStream(bytesIn);
						// a key text holds a java.security.KeyRep (as keyToBase64 writes it), read back as an RSA key, and nothing else
						in.setObjectInputFilter (ObjectInputFilter.Config.createFilter ("java.security.KeyRep;java.security.KeyRep$Type;java.lang.Enum;sun.security.rsa.*;!*"));
						res = (Key) in.readObject();
				}
				catch (Exception ex)
				{
						Logger.log ("AsymCrypt KFB " + ex);
				}
				return res;
		}

		private String toPrettyBase (String Msg, String Data)
		{
				if (Data == null)
				{ return null; }

				String res = "";
				if (Msg != null && Msg.length() > 0)
				{ res += Msg + " \n"; }

				res += "-----BEGIN KEY-----" + "\n";

				int pos = 0;
				int size = 64;
				int length = Data.length();
				while (pos + size < length)
				{
						res += Data.substring(pos, pos + size) + "\n";
						pos += size;
				}
				res += Data.substring(pos);

				res += "\n-----END KEY-----";

				return res;
		}

		/**
		 * Unlike fromBlockFormat, this returns an empty string when no BEGIN KEY marker is found.
		 */
		public static String fromPrettyBase (String Txt)
		{
				if (Txt == null)
				{ return null; }

				String res = "";
				boolean inIt = false;
				String[] lines = Txt.split("\n");
				for (int i = 0; i < lines.length; i++)
				{
						if (lines[i].contains ("-----END KEY-----"))
						{ inIt = false; }

						if (inIt)
						{ res += lines [i]; }
						else if (lines[i].contains ("-----BEGIN KEY-----"))
						{ inIt = true; }
				}
				return res;
		}
}
