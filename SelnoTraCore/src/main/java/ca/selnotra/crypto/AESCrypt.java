/*
 * Symmetric encryption helpers that turn strings and byte arrays into Base64 AES ciphertext and
 * back, plus time-stamped messages and a ring buffer for spotting repeated values. Most methods
 * share one cached key (aesKey) and one Cipher. prepKey fills them, and encrypt, decrypt,
 * encryptIV and decryptIV call prepKey with baseKey first when no key is cached, while encryptB
 * and decryptB rely on an earlier prepKey call. A string key passed to a single call replaces the
 * cached key for that call only, after makeKey has cut it to 16 characters. encrypT and decrypT
 * wrap encrypt and decrypt with a seven-digit time prefix whose age sets wasBust, while encrypt256
 * and decrypt256 stand apart, deriving a key from the Key256 password and carrying their own salt
 * and IV in the output.
 */
package ca.selnotra.crypto;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypt
{
	
	
String note = "(C)2016 Alex Sample - Standard encryption pack";
  /**
   * Cached key shared by the prep, encrypt and decrypt methods; once it is set, prepKey keeps it
   * until flushKey clears it, so a different key passed to prepKey has no effect until then.
   */
  Key aesKey = null;
  /**
   * Created once by prepKey and re-initialised by each encrypt or decrypt call, so one instance
   * runs one operation at a time.
   */
  Cipher cipher = null;
  public String suite = "AES";
  IvParameterSpec aesIV = null;
  String baseKey = "PLACEHOLDER_KEY1";
  /**
   * Default 16-byte IV for CBC calls, wrapped by prepIVS and passed explicitly to encryptIV and
   * decryptIV in main.
   */
  public byte[] iv = {'8','6','3','7','8','6','3','7','8','6','3','7','8','6','3','7'};
  IvParameterSpec IVS = null;
  static AESCrypt myInstance = null;
  
  /**
   * Returns one shared instance, creating it on the first call; instances built with new, as in
   * main, keep their own key and cipher state.
   */
  public static AESCrypt getInstance ()
  {
	  if (myInstance == null)
	  {
		  myInstance = new AESCrypt();
	  }
	  return myInstance;
  }

	public void prepIVS ()
	{
		IVS = new IvParameterSpec(iv);
	}


  /**
   * Without this, prepKey ignores its argument because a key is already cached.
   */
  public void flushKey ()
  {
  	aesKey = null;
  }

  /**
   * The raw bytes become the key, so their length must be a valid AES key size (16, 24 or 32
   * bytes) for later init calls to succeed; errors are printed, not thrown.
   */
  public void prepKey (byte [] keyBytes )
  {
	  try
	  {
		  if (aesKey == null)
		  {
			  aesKey = new SecretKeySpec(keyBytes, suite);
		  }
		  if (cipher == null)
		  {
			  cipher = Cipher.getInstance (suite);
		  }
	  }
	  catch (Exception ex)
	  {
		  ex.printStackTrace();
	  }
  }

	public void prepKey (String key)
	{
		try
		{
			if (aesKey == null)
			{
				aesKey = makeKey(key);
			}
			if (cipher == null)
			{
				cipher = Cipher.getInstance (suite);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	Key makeKey (String key)
	{
		if (key == null)
			{ key = baseKey; }
		// Keys longer than 16 characters are cut down to their middle 16 characters
		if (key.length() > 16)
		{
			// Example: a 20-character key gives t = 4 / 2 = 2, so characters 2 to 17 are kept;
			// with an odd excess such as 5, t rounds down to 2 and the extra character is dropped
			// from the end.
			int t = key.length() - 16;
			t = t / 2;
			key = key.substring(t, t + 16);
		}
		// Keys of 16 characters or fewer pass through unchanged, and their bytes come from the
		// platform default charset, so non-ASCII keys can give a different byte count.
		return new SecretKeySpec(key.getBytes(), suite);
	}

	public String encrypt(String plainText)
	{
		return encrypt (plainText, null);
	}

  public String encrypt (String plainText, String key)
  {
  	try
  	{
			if (aesKey == null) { prepKey (baseKey); }
  		// A non-null key builds a key for this call only and leaves aesKey untouched; the
  		// transformation is plain "AES", so the provider's default mode and padding apply and no
  		// IV is passed.
  		cipher.init (Cipher.ENCRYPT_MODE, key == null ? aesKey : makeKey(key));
  		// Plaintext bytes use the platform default charset; any failure, including a null
  		// plainText, yields null.
  		return (Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes())));
  	}
  	catch (Exception e)
  	{
  		return null;
  	}
  }

	public String encryptB(byte[] data)
	{
		try
		{
			// Unlike encrypt, this neither prepares a key nor accepts one, so prepKey must have
			// run on this instance or the call returns null.
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);
			return (Base64.getEncoder().encodeToString(cipher.doFinal(data)));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public byte[] decryptB (String text)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, aesKey);
			return (cipher.doFinal(Base64.getDecoder().decode(text.getBytes())));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String encryptIV (String plainText, String key, byte [] iv)
	{
		try
		{
			if (aesKey == null)
			{ prepKey (baseKey); }
			// A separate CBC cipher for each call leaves the shared cipher's mode untouched; the
			// IV must be 16 bytes, and decryptIV needs the same key and IV.
			Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cbc.init(Cipher.ENCRYPT_MODE, key == null ? aesKey : makeKey(key), new IvParameterSpec(iv));
			return (Base64.getEncoder().encodeToString(cbc.doFinal(plainText.getBytes())));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	public String decrypt(String text)
	{
		return decrypt (text, null);
	}

	public String decrypt(String text, String key)
	{
		try
		{
			if (aesKey == null)
			{
				prepKey(baseKey);
			}
			// On any failure, such as a wrong key or input that is not Base64 ciphertext, the
			// input text is returned unchanged.
			cipher.init(Cipher.DECRYPT_MODE, key == null ? aesKey : makeKey(key));
			return (new String(cipher.doFinal(Base64.getDecoder().decode(text.getBytes()))));
		}
		catch (Exception e)
		{
			return text;
		}
	}

	public String decryptIV(String text, String key, byte [] iv)
	{
		try
		{
			if (aesKey == null)
			{
				prepKey(baseKey);
			}
			Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cbc.init(Cipher.DECRYPT_MODE, key == null ? aesKey : makeKey(key), new IvParameterSpec(iv));
			// Must match encryptIV's key and IV; as with decrypt, a failure returns the input text
			// unchanged.
			return (new String(cbc.doFinal(Base64.getDecoder().decode(text.getBytes()))));
		}
		catch (Exception e)
		{
			return text;
		}
	}

  /**
   * Demonstration run that round-trips text through the default key, the time-stamped pair and the
   * CBC pair, printing each result, then exits.
   */
  public static  void main (String [] args)
  {
	  System.out.println ("Start");
	  String encrypted, decrypted;
	  AESCrypt crypt = new AESCrypt ();

	  crypt.prepKey ("PLACEHOLDER_KEY1");

	  try
	  {
		  byte[] cipherIv = crypt.aesIV.getIV();
		  System.out.print ("Cipher IV = ");
		  for (int i = 0; i < cipherIv.length; i++)
		  {
			  System.out.print (String.format("0x%02X", cipherIv[i]));
		  }
		  System.out.println();
	  }
	  catch (Exception e) {}

	  encrypted = crypt.encrypt ("Message accents éèàù*@#\\&¨");
	  decrypted = crypt.decrypt (encrypted);
	  System.out.println (">" + encrypted + "<" + encrypted.length());
	  System.out.println (">" + decrypted + "<" + decrypted.length());
	  System.out.println ("Phase 2");
	  encrypted = crypt.encrypT ("HELLO WORLD!");
	  decrypted = crypt.decrypT (encrypted);
	  String decrypted2 = crypt.decrypT (encrypted);
	  System.out.println (">" + encrypted + "<");
	  System.out.println (">" + decrypted + "<");
	  System.out.println (">" + decrypted2 + "<");
	  System.out.println ("End");

	  decrypted = crypt.decrypt ("G4Rod+1K7dRNEAPqOIJUdg==");
	  System.out.println (decrypted);

	  // With a null key, decryptIV uses the key cached by the earlier prepKey call.
	  decrypted = crypt.decryptIV ("G4Rod+1K7dRNEAPqOIJUdg==", null, new byte [] {0x1b,(byte)0x84,0x68,0x77,(byte)0xed,0x4a,(byte)0xed,(byte)0xd4,0x4d,0x10,0x03,(byte)0xea,0x38,(byte)0x82,0x54,0x76});
	  System.out.println (decrypted);

	  try
	  {
		  byte[] cipherIv = crypt.aesIV.getIV();
		  System.out.print ("Cipher IV = ");
		  for (int i = 0; i < cipherIv.length; i++)
		  {
			  System.out.print (String.format("0x%02X", cipherIv[i]));
		  }
		  System.out.println();
	  }
	  catch (Exception e) {}

		crypt.prepIVS ();
		// Key256 goes through makeKey here, so only its middle 16 characters are used, whereas
		// encrypt256 derives a key from the whole string.
		encrypted = crypt.encryptIV("HELLO WORLD!", crypt.Key256, crypt.iv);
		decrypted = crypt.decryptIV(encrypted, crypt.Key256, crypt.iv);
		System.out.println (encrypted + "\n" + decrypted);
	  System.exit (0);

  }

  /**
   * Largest accepted age, in milliseconds, of a time prefix read by decrypT.
   */
  public int ageLimit = 2000;
  /**
   * Set by every decrypT call that parses a prefix: true when the prefix was older than ageLimit.
   * The next call overwrites it, so read it right after decrypT.
   */
  public boolean wasBust = false;
  /**
   * Ring of the last 200 values seen by inKick; pos is the next slot to write, and full marks that
   * the ring has wrapped, so every slot holds a value.
   */
  int [] kick = new int [200];
  int pos = 0;
  boolean full = false;

  // Ring buffer of recently seen values: returns true if rr was already seen, otherwise records it
  public boolean inKick (int rr)
  {
    if (pos > 0)
    {
      // Searches newest first: slots below pos hold the most recent values, and once the ring is
      // full, slots from pos upward hold older ones. Example: after 205 inserts, pos is 5, slots
      // 0-4 hold values 201-205 and slots 5-199 hold values 6-200.
      for (int i = pos - 1; i >= 0; i--)
      {
        if (rr == kick [i])
        { return true; }
      }
    }
    if (full)
    {
      for (int i = kick.length - 1; i >= pos; i--)
      {
        if (rr == kick [i])
        { return true; }
      }
    }
    // A value already present is not recorded again; a new one overwrites the oldest slot once the
    // ring is full.
    kick [pos] = rr;
    pos ++;
    if (pos >= kick.length)
    {
      pos = 0;
      full = true;
    }
    return false;
  }

	/**
	 * getTKey and unTKey both reverse through this method, so a key read back gives the original
	 * digits.
	 */
	public String flipString (String tk)
	{
		String res = "";
		for (int i = tk.length() - 1; i > -1; i--)
		{
			res += tk.charAt (i);
		}
		return res;
	}

  // Time key: the last seven digits of the current millisecond time, reversed
  public String getTKey ()
  {
		String res = "" + System.currentTimeMillis ();
		// Example: a time ending in 0123456 gives the substring "0123456" and the key "6543210";
		// indices 6 to 13 assume a 13-digit millisecond count.
		return (flipString (res.substring (6, 13)));
  }

	public int unTKey (String tk)
	{
		// Reversing back before parsing restores the digit order, so "6543210" parses to 123456
		// and leading zeros of the time are harmless.
		return (Integer.parseInt (flipString (tk)));
	}

  public int getTKDelta (int tk1)
  {
    long b = System.currentTimeMillis();
    // Takes the same last seven digits as getTKey, so the result is the key's age in milliseconds;
    // e.g. a current 0125456 against key 123456 gives 2000.
    b = b % 10000000;
    return Math.abs ((int)b - tk1);
  }

	public int getTKDelta (String tk1, String tk2)
	{
    return Math.abs (unTKey (tk1) - unTKey (tk2));
	}

	/**
	 * The prefix is always seven characters, which decrypT relies on when it strips the first
	 * seven.
	 */
	public String encrypT (String s) { return (encrypt (getTKey () + s, null)); }
  public String encrypT (String s, String k) { return (encrypt (getTKey () + s, k)); }
  public String decrypT (String s) { return (decrypT (s, null)); }
	public String decrypT (String s, String k)
	{
		String base = decrypt (s, k);
		int rr = unTKey (base.substring (0, 7));
		int dt = getTKDelta (rr);
		if (dt > ageLimit)
		{
			wasBust = true;
		}
		else
		{
			wasBust = false;
		}
		// The message is returned whether or not it is too old; only wasBust records the age
		// check.
		return base.substring (7);
	}




	public String Key256 = "my_super_secret_key_ho_ho_ho"; // Change this to your own secret key
	/**
	 * Salt and IV are filled once, by the first encrypt256 call on this instance, and reused by
	 * all later calls; decrypt256 reads its own copies from the input.
	 */
	byte[] salt = new byte[16];
	byte[] ivp = new byte[16];
	SecureRandom random = null;

	public String encrypt256(String strToEncrypt){
		try {
			if (random == null)
			{
				random = new SecureRandom();
				random.nextBytes(salt);
				random.nextBytes(ivp);
			}

			IvParameterSpec ivspec = new IvParameterSpec(ivp);
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			// PBKDF2 with 65536 iterations turns the Key256 password and the salt into a 256-bit
			// AES key; decrypt256 must use the same password, count and length.
			KeySpec spec = new PBEKeySpec(Key256.toCharArray(), salt, 65536, 256);
			SecretKey tmp = factory.generateSecret(spec);
			SecretKeySpec secretKey = new SecretKeySpec
					(tmp.getEncoded(), "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);

			byte[] enc = cipher.doFinal(strToEncrypt.getBytes(StandardCharsets.UTF_8));
			// the salt and the IV go in front of the ciphertext, so that any instance can decrypt it
			return Base64.getEncoder().encodeToString  (java.nio.ByteBuffer.allocate(32 + enc.length).put(salt).put(ivp).put(enc).array());
		} catch (Exception e) {
			e.printStackTrace();
			System.out. println("Error while encrypting: " + e.toString());
		}
		return null;
	}

	public String decrypt256(String strToDecrypt){
		try {
			byte[] in = Base64.getDecoder().decode(strToDecrypt);
			// Layout from encrypt256: bytes 0-15 are the salt, 16-31 the IV and 32 onward the
			// ciphertext; input shorter than 32 bytes fails here and returns null.
			IvParameterSpec ivspec = new IvParameterSpec(in, 16, 16);

			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			KeySpec spec = new PBEKeySpec(Key256.toCharArray(), java.util.Arrays.copyOf(in, 16), 65536, 256);
			SecretKey tmp = factory.generateSecret(spec);
			SecretKeySpec secretKey = new SecretKeySpec
					(tmp.getEncoded(), "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);
			return new String (cipher.doFinal(in, 32, in.length - 32), StandardCharsets.UTF_8);
		} catch (Exception e) {
			System. out.println("Error while decrypting: " + e.toString());
		}
		return null;
	}

}
