/*
 * Keeps a process-wide registry of asymmetric key sets, each held in a CryptHandler object stored
 * under a token, plus a second map from a name to that token. setKeys creates, updates or removes
 * entries. The lookup methods turn a name into a token and a token into a four-string summary. The
 * crypt and read methods fetch an entry by token and pass the message and the chosen key to
 * AsymCrypt. Both maps are static and are built together by the first setKeys call that has a
 * non-null token; apart from getInfo, the readers use them directly, so setKeys must run first.
 */
package ca.selnotra.crypto;

import java.security.Key;
import java.util.Enumeration;
import java.util.Hashtable;

public class CryptHandler {
    public static String Version = "SelnoTraCore CryptHandler 0.0.3 2023-07-29";
    public static boolean debug = false;
    /**
     * Token to CryptHandler. Several names may share one token, which is why removals check
     * NameList for remaining references before dropping an entry here.
     */
    private static Hashtable Handlers = null;
    /**
     * Name to token, so the same entry can be reached by a readable name through getTokenFor.
     */
    private static Hashtable NameList = null;

    public String Name = null;
    public String ID = null;
    /**
     * The decoded public key; Public keeps the encoded text it came from, and setKeys compares
     * that text to decide whether to decode again.
     */
    private Key pub = null;
    private Key priv = null;
    String Public = null;
    /**
     * Class names allowed to replace this entry's keys; null means no restriction list at all.
     */
    private String[] match = null;

    /**
     * Reports only whether each key part is present, never the key material, e.g. "T( PubK -
     * PubTxt - PrivK) NoMatch Host" for an entry with both keys and no restriction list.
     */
    public String toString() {
	return ID + "( " + (pub!=null?"PubK":"NoPub") + " - " + (Public!=null?"PubTxt":"NoPubTxt") + " - " + (priv!=null?"PrivK":"NoPriv") + ") " + 
	    ((match!=null)?("Matching_"+match.length):"NoMatch") +
	    " " + Name;
    }
    
    /**
     * A null or empty restriction list grants access. With a non-empty list the loop only prints
     * each stack frame beside each entry, and the method then returns false.
     */
    public boolean accessible() {
	// no access restrictions
	if (match == null)
	    return true;
	// have restrictions but no match strings
	if (match.length < 1) 
	    return true;
	// next have a look at the call stack
	StackTraceElement[] S = Thread.currentThread().getStackTrace();
	// Starts at 1 because frame 0 of Thread.getStackTrace is normally the getStackTrace call
	// itself.
	for (int i = 1; i<S.length; i++) {
	    for (int j = 0; j < match.length; j++) {
		System.out.println("CryptHandler Access Test " + S[i] + " " + match[j]);
	    }
	}

	return false;
    }

    /**
     * Registers, updates or removes the key set for token Tok under Name; a null Pub means
     * removal. It returns false only for a null token or a refused replacement, and true
     * otherwise.
     */
    public static boolean setKeys(String Name, String Tok, String Pub, String Priv, String[] Classes) { 
	if (debug)
	    System.out.println("CryptHandler Setting " + Name + " " + Tok + " " + (Pub==null?"NoPub":Pub.length()) + " " + (Priv==null?"NoPriv":Priv.length()) + " " + (Classes==null?"NoClasses":Classes.length));
	if (Tok == null)
	    return false;
	// The two maps are always created together, so NameList is non-null whenever Handlers is.
	if (Handlers == null) {
	    if (debug)
		System.out.println("CryptHandler Initialize");
	    Handlers = new Hashtable(5);
	    NameList = new Hashtable(5);

	}
	// Removal drops the name's binding. The entry for Tok, and for the token the name held before,
	// is removed only when no other name still maps to it. Example: with names A and B both on
	// token T, removing A keeps T's entry because B still refers to it.
	if (Pub == null) {
	    // remove key
	    String OTok = (String)NameList.remove(Name);
	    if (debug)
		System.out.println("CryptHandler removing " + Name + " -- " + Tok + " / " + OTok);
	    // do not unregister if other names are still bound to the same tokens
	    if (!NameList.containsValue(Tok))
		Handlers.remove(Tok);
	    if (!(OTok==null)) {
		if (!NameList.containsValue(OTok))
		    Handlers.remove(OTok);
	    }
	    return true;
	}
	CryptHandler TGT = null;

	// The name is being moved to a different token. The entry of its old token T2 is dropped once
	// no other name maps to T2.
	String T2 = (String)NameList.get(Name);
	if ((!(T2==null)) && (!T2.equals(Tok))) {
	    if (debug)
		System.out.println("CryptHandler ::: Name assigned to new Token " + T2 + " -> " + Tok);
	    NameList.put(Name, Tok);
	    if (!NameList.containsValue(T2))
		Handlers.remove(T2);
	}

	
	// An entry already exists for this token, so the call updates it in place rather than creating
	// a new one.
	TGT = (CryptHandler)Handlers.get(Tok);
	if (!(TGT == null)) {
	    if (debug)
		System.out.println("CryptHandler Update " + Name + " -- " + Tok + " -- " + TGT.accessible());
	    // You must be allowed to replace an existing key, and you must be on the list
	    CryptHandler Prev = (CryptHandler)Handlers.get(Tok);
	    if (debug)
		System.out.println(Prev==null?"CryptHandler - New":"CryptHandler - replace...");
	    
	    if ((Prev != null) && (Prev.match != null)) {
		if (Prev.match.length > 0) {
		    boolean OK = false;
		    // Frame 2 is normally the caller of setKeys (0 is getStackTrace, 1 is setKeys). It
		    // must equal one of the listed class names exactly, as a fully qualified name.
		    String Caller = Thread.currentThread().getStackTrace()[2].getClassName();
		    for (int i = 0; i < Prev.match.length; i++) 
			if (Prev.match[i].equals(Caller))
			    OK = true;
		    if (debug)
			System.out.println("Request to replace a KeySet from " + Caller + " -> " + OK);
		    if (!OK)
			return false;
		}
	    }

	    // The public key is decoded again only when its encoded text has changed.
	    if (!(TGT.Public.equals(Pub))) {
		TGT.pub = AsymCrypt.readKey(Pub);
		TGT.Public = Pub;
		if (debug)
		    System.out.println("CryptHandler - Updated Public Key");
	    }
	    // On update a null Priv keeps the existing private key, so a caller can refresh only the
	    // public part.
	    if (Priv != null) {
		TGT.priv = AsymCrypt.readKey(Priv);
		if (debug)
		    System.out.println("CryptHandler - Updated Private Key");
	    }
	    // On update the restriction list is set to Classes, and a null Classes removes any
	    // existing list.
	    if (!(Classes == null)) {
		if (!(Classes.equals(TGT.match))) {
		    if (debug)
			System.out.println("CryptHandler - Replacing Match Restrictions");
		    TGT.match = Classes;
		}
	    } else {
		if (!(TGT.match==null)) {
		    if (debug)
			System.out.println("CryptHandler - Removing Match Restrictions");
		    TGT.match = null;
		}
	    }
	    
	    // Binds the name to the token. The entry's own Name field keeps the name it was created
	    // with.
	    NameList.put(Name, Tok);
	    return true;
	}

	if (debug)
	    System.out.println("CryptHandler New " + Name + " -- " + Tok);
	// New token: an entry is built from the given strings. A null Priv leaves it public-key only.
	TGT = new CryptHandler();
	TGT.Name = Name;
	TGT.ID = Tok;
	TGT.pub = AsymCrypt.readKey(Pub);
	TGT.Public = Pub;
	if (Priv != null) {
	    TGT.priv = AsymCrypt.readKey(Priv);
	}
	TGT.match = Classes; 
	NameList.put(Name, Tok);
	Handlers.put(Tok, TGT);
	return true;	   
    }
    
    /**
     * Acts only when the direct caller's class name is exactly SelnoTraBase. The two lookups go
     * through Handlers, so "Host" and "App" are matched as tokens, not as names.
     */
    public static void PJBIDs(String Host, String App) {
	StackTraceElement[] S = Thread.currentThread().getStackTrace();
	if (debug)
	    System.out.println("Called from " + S[2].getClassName());
	if (S[2].getClassName().equals("SelnoTraBase")) {
	    CryptHandler H = (CryptHandler)Handlers.get("Host");
	    CryptHandler A = (CryptHandler)Handlers.get("App");
	}
    }
    
    /**
     * Returns null for an unknown name.
     */
    public static String getTokenFor(String Name) {
	return (String)NameList.get(Name);
    }

    /**
     * An unknown name gives a null token, which getInfoByID turns into a null result.
     */
    public static String[] getInfoByName(String Name) {
	if (debug)
	    System.out.println("CryptHandler Name = " + Name);
	return getInfoByID(getTokenFor(Name));
    }
    
    /**
     * Result is {name, token, encoded public key, flag}. The flag is "" without a private key, "R"
     * with a private key and a restriction list (even an empty one), and "P" with a private key
     * and no list. It returns null for a null or unknown token.
     */
    public static String[] getInfoByID(String ID) {
	if (debug)
	    System.out.println("CryptHandler ID = " + ID);
	CryptHandler C = (ID == null ? null : (CryptHandler)Handlers.get(ID));
	if (!(C == null)) {
	    String[] Res = new String[4];
	    Res[0] = C.Name; Res[1] = C.ID; Res[2] = C.Public;
	    Res[3] = "";
	    if (!(C.priv == null)) 
		if (!(C.match==null)) {
		    Res[3] = "R";
		} else {
		    Res[3] = "P";
		}
	    return Res;
	}
	return null;
    }
    
    /**
     * One row per entry in the format of getInfoByID, in Hashtable enumeration order, which is
     * unspecified. Before any setKeys it returns an empty array.
     */
    public static String[][] getInfo() {
	if (Handlers == null)
	    return new String[0][0];
	String[][] Res = new String[Handlers.size()][4];
	Enumeration E = Handlers.keys();
	int i = 0;
	while (E.hasMoreElements()) {
	    Object A = E.nextElement();
	    CryptHandler C = (CryptHandler)Handlers.get(A);
	    Res[i][0] = C.Name; Res[i][1] = C.ID; Res[i][2] = C.Public;
	    Res[i][3] = "";
	    if (!(C.priv == null)) 
		if (!(C.match==null)) {
		    Res[i][3] = "R";
		} else {
		    Res[i][3] = "P";
		}
	    i++;
	}
	return Res;
    }

    /**
     * Encrypts with the entry's private key, so the result is read with readFrom using the public
     * key. Returns null for an unknown token or a public-only entry.
     */
    public static String cryptFrom(String Tok, String Msg) {
	if (Tok == null) 
	    return null;
	CryptHandler A = (CryptHandler)Handlers.get(Tok);
	if (debug)
	    System.out.println("cFr " + Tok + " -> " + A);
	if (A == null) 
	    return null;
	if (A.priv != null)
	    return AsymCrypt.encryptText(Msg, A.priv);
	return null;
    }
    
    /**
     * Encrypts with the entry's public key, for readFor to decrypt with the private key.
     */
    public static String cryptFor(String Tok, String Msg) {
	if (Tok == null) 
	    return null;
	CryptHandler A = (CryptHandler)Handlers.get(Tok);
	if (debug)
	    System.out.println("cFo " + Tok + " -> " + A);
	if (A == null) 
	    return null;
	return AsymCrypt.encryptText(Msg, A.pub);
    }
    
    /**
     * Decrypts with the public key, reversing cryptFrom.
     */
    public static String readFrom(String Tok, String Msg) {
	if (Tok == null) 
	    return null;
	CryptHandler A = (CryptHandler)Handlers.get(Tok);
	if (debug)
	    System.out.println("rFr " + Tok + " -> " + A);
	if (A == null) 
	    return null;
	return AsymCrypt.decryptText(Msg, A.pub);
    }
    
    /**
     * Decrypts with the private key, reversing cryptFor. Returns null when the entry holds no
     * private key.
     */
    public static String readFor(String Tok, String Msg) {
	if (Tok == null) 
	    return null;
	CryptHandler A = (CryptHandler)Handlers.get(Tok);
	if (debug)
	    System.out.println("rFo " + Tok + " -> " + A);
	if (A == null) 
	    return null;
	if (A.priv != null)
	    return AsymCrypt.decryptText(Msg, A.priv);
	return null;
    }

    /**
     * Debug helper that prints the decoded key objects for a token, or a note when the token is
     * unknown.
     */
    private static void show(String T) {
	CryptHandler P = (CryptHandler)Handlers.get(T);
	if (P == null) {
	    System.out.println("No match for " + T);
	    return;
	}
	System.out.println(P.pub + " + " + P.priv);
    }
    
    /**
     * Registers three entries, then sends "hello" through the Host entry. cryptFor encrypts with
     * its public key and readFor decrypts with its private key, so the second line printed is the
     * original text when the two keys form a pair.
     */
    public static void main(String[] args) {
	setKeys("Host", 
"hgsjdhk", 
"rO0ABXNyABRqYXZhLnNlY3VyaXR5LktleVJlcL35T7OImqVDAgAETAAJYWxnb3JpdGhtdAASTGphdmEvbGFuZy9TdHJpbmc7WwAHZW5jb2RlZHQAAltCTAAGZm9ybWF0cQB+AAFMAAR0eXBldAAbTGphdmEvc2VjdXJpdHkvS2V5UmVwJFR5cGU7eHB0AANSU0F1cgACW0Ks8xf4BghU4AIAAHhwAAABJjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKyu6fTSHl6FITcDcP3CEI5gvxA7o9wJuHhDzq7Jy4sbQVz8PSWEGbRE0KqWNAZhAmdpaPCGf8VSgsKKwEcoU2muSkiIBvdglGRP1XTuLxiGExPTOxtaDOJNVoLK6htub+RjSys5p20vwVsEo0h1eChDTEFySYgkEmn1rkm5TNoHY/VryoCdT3AqFk6WcjelKQ3lqOFfGxu/G6f4KO3nQ7j1PPsdALpwdEHHG2a7+srB1boUcfr2PNW+b7x/h+Hpz2gfePFPS/n7OkBPvT7q8yPCCsBd2L/E8FFATkAFyJ6TiqCggiVeCpL4MQuoZyqRPstozQdC173NXxpmX1uTPBkCAwEAAXQABVguNTA5fnIAGWphdmEuc2VjdXJpdHkuS2V5UmVwJFR5cGUAAAAAAAAAABIAAHhyAA5qYXZhLmxhbmcuRW51bQAAAAAAAAAAEgAAeHB0AAZQVUJMSUM=",
"rO0ABXNyABRqYXZhLnNlY3VyaXR5LktleVJlcL35T7OImqVDAgAETAAJYWxnb3JpdGhtdAASTGphdmEvbGFuZy9TdHJpbmc7WwAHZW5jb2RlZHQAAltCTAAGZm9ybWF0cQB+AAFMAAR0eXBldAAbTGphdmEvc2VjdXJpdHkvS2V5UmVwJFR5cGU7eHB0AANSU0F1cgACW0Ks8xf4BghU4AIAAHhwAAAEwDCCBLwCAQAwDQYJKoZIhvcNAQEBBQAEggSmMIIEogIBAAKCAQEArK7p9NIeXoUhNwNw/cIQjmC/EDuj3Am4eEPOrsnLixtBXPw9JYQZtETQqpY0BmECZ2lo8IZ/xVKCworARyhTaa5KSIgG92CUZE/VdO4vGIYTE9M7G1oM4k1WgsrqG25v5GNLKzmnbS/BWwSjSHV4KENMQXJJiCQSafWuSblM2gdj9WvKgJ1PcCoWTpZyN6UpDeWo4V8bG78bp/go7edDuPU8+x0AunB0QccbZrv6ysHVuhRx+vY81b5vvH+H4enPaB948U9L+fs6QE+9PurzI8IKwF3Yv8TwUUBOQAXInpOKoKCCJV4KkvgxC6hnKpE+y2jNB0LXvc1fGmZfW5M8GQIDAQABAoIBAE0tF27NgbkossGNjjA7TX70ii/NF9y9k25cj8Dae1e+ZKYULZfYxEwm/UNgQfwf2x0wpS/qTKx5xesAbBLhWPZAaP6lnMduqKN0cqgB05aYRWp021PMGToC6okl+x8ramKeZff5mnRYBYiSOA+oQH1uJmSRmX9476nfnXdhk5FVQxwo9sWz6pqi+y88cFFNhbpCnqWYH7zMYNYP4tdZqR7ArpOmoA3cnauS19tpO0KalKWao+ZTH8TxtKwsjSJrmEAxDAVV4XGGSLsDimfU8N+I8xGuEWowcMaHEH3rNRPNXBPfeXz/DtBqH+aIIu3OEKqGkw9GHFJ6g1iMLPLHvqECgYEA604kdFmnqEsan236AgyQ9IciwDhTbZeRRmMiEfdWd5SjJK1FAlvUCzbt0JDagQk+hrel1WWgxqhv0ZfNcpO+v6GTAQTFvhFVd8Dmd+X4zILeNmt2AZkUvs40oj+k9nA83ci5uir0Y3uNEXfLqsWK8OqZKOWHqG2qdOrsy1QmK2UCgYEAu97ZHVpGowO6ncB3zZ7eyyyTvSZbC2Uz62CxlTIQfMcDH97DUSKGbJJenr0wYEnX/XZDYxT76Kw8lNPNo2mJPW+o8S6UOmATZPdk422LIgboLT+xJvtSGwqJjnxr6Y+YdHDgSLeLp1c/oSLnXmK+VVrHPJjMF4RgvpAKaFHZ9KUCgYAcZJ15fKgCYq2ft0GHpcSH/RZwY1uNydA50hR2XoYMf97/ufitxC7d+47Or+vtzhPBZb+Y9F5mGkUD4XFk9fb6YKDAarcBrE3H2Xr11MYkx1XQ8z6WCsa6D1/ChDN/mSN/D415rV0389yd0vq8bIHLeENq7+dip3j+CqrwDgNdEQKBgClfxY7qT74c1x9gwMGe6E/0bEDuzoQu8IU40UMbOHhSV8TQCVG3+cS1Y3MwFRRPjuq5/dM3TtcJ/3mDP7lqR5gpHBqpeGl2uS62MRjJCigfP0ify0LbfFSKOIsRqa5ROnECXtKE4ZOj6lZxWmT1+BbSHCijOec/9xJgpHoe9JIlAoGAGcQJub4sADXBEv8QmUi78igxK5ZsBC3DLlJHSoW3ERU0X6u+FSrHpOBD1D+cHOnZPX62ZKrG7PtNcKrnF3J1MzauS5ZNf8HzKR14tMyNHbHiisx/M1R+RpfBpqfkbwFDbwqZ+eO+BG3TfDW0FsjzNKr6/oiiQGCMwU18bDvj8HV0AAZQS0NTIzh+cgAZamF2YS5zZWN1cml0eS5LZXlSZXAkVHlwZQAAAAAAAAAAEgAAeHIADmphdmEubGFuZy5FbnVtAAAAAAAAAAASAAB4cHQAB1BSSVZBVEU=",
null);
	// Public key only, so cryptFrom and readFor give null for this token, while cryptFor and
	// readFrom still work.
	setKeys("Pub Only", 
"igudfghsi", 
"rO0ABXNyABRqYXZhLnNlY3VyaXR5LktleVJlcL35T7OImqVDAgAETAAJYWxnb3JpdGhtdAASTGphdmEvbGFuZy9TdHJpbmc7WwAHZW5jb2RlZHQAAltCTAAGZm9ybWF0cQB+AAFMAAR0eXBldAAbTGphdmEvc2VjdXJpdHkvS2V5UmVwJFR5cGU7eHB0AANSU0F1cgACW0Ks8xf4BghU4AIAAHhwAAABJjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJPIkWHsimLBSscAYK7Gp/JJ+AHxC1F7XtS1iQvTmTaTGX/Xhazvs8F88zvWhuoOgLTfrRZGisU8NoO8jJwIJT1ly4JxMKSQq1G59cVgcF1lfLpJgKrX7L/DxcktQJad9uIGKAGAWrjlbSQCC3mWFoe+cGs3H2n0KBwkJysT2/NgE/JCu6xQGGoSlYerCfVopaedcLRdiHcXdihd77rR5+H9kNLvhn1TNKJ6hY/doOclxP0HFyaPCKuAtUHtaiUtp1kClaRdoP10dbihXq6GcWkuwJN0lgP1a4vv0FmIsgaf6TpGm/QKja5hnZqbjbZ7ztunIHS+iHeT3gfpXmKh3X0CAwEAAXQABVguNTA5fnIAGWphdmEuc2VjdXJpdHkuS2V5UmVwJFR5cGUAAAAAAAAAABIAAHhyAA5qYXZhLmxhbmcuRW51bQAAAAAAAAAAEgAAeHB0AAZQVUJMSUM=",
null, null);
	
	setKeys("App", "sgtesrtse", 
"rO0ABXNyABRqYXZhLnNlY3VyaXR5LktleVJlcL35T7OImqVDAgAETAAJYWxnb3JpdGhtdAASTGphdmEvbGFuZy9TdHJpbmc7WwAHZW5jb2RlZHQAAltCTAAGZm9ybWF0cQB+AAFMAAR0eXBldAAbTGphdmEvc2VjdXJpdHkvS2V5UmVwJFR5cGU7eHB0AANSU0F1cgACW0Ks8xf4BghU4AIAAHhwAAABJjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJjomWuHbl3J5QDylhOA1Jh4hkuwCIRRuF8Q3s22LqpQ12eD5GoCPgnuNq3K6emHqp/9ysyS3Mtkhe1k/lHCKgTaSvXHjBlNK/DPPp9fu2qp1qtlHq/8QGpGcG6FUpcM5LM1U1+hTpMlxr3qEN7aduCA75I3ErXnbNNUYgzAnj8VUD8BLJmv3QyZhj3ym/SyWtg+pJo45A6hI2+i4+0pUpdpXDoo+4k626hwV+oPEoI9SJFuSI4jSRlrZ6bhbP2jxqQJknQc38fBR2HaZ5CnZmvkxKrLaK+71tvpIn8Sao8iBxDz8KTl/4gA4pe/A6B2XcMfYGIdBtIXfpf6w8O33hUCAwEAAXQABVguNTA5fnIAGWphdmEuc2VjdXJpdHkuS2V5UmVwJFR5cGUAAAAAAAAAABIAAHhyAA5qYXZhLmxhbmcuRW51bQAAAAAAAAAAEgAAeHB0AAZQVUJMSUM=",
"rO0ABXNyABRqYXZhLnNlY3VyaXR5LktleVJlcL35T7OImqVDAgAETAAJYWxnb3JpdGhtdAASTGphdmEvbGFuZy9TdHJpbmc7WwAHZW5jb2RlZHQAAltCTAAGZm9ybWF0cQB+AAFMAAR0eXBldAAbTGphdmEvc2VjdXJpdHkvS2V5UmVwJFR5cGU7eHB0AANSU0F1cgACW0Ks8xf4BghU4AIAAHhwAAAEwDCCBLwCAQAwDQYJKoZIhvcNAQEBBQAEggSmMIIEogIBAAKCAQEAmOiZa4duXcnlAPKWE4DUmHiGS7AIhFG4XxDezbYuqlDXZ4PkagI+Ce42rcrp6Yeqn/3KzJLcy2SF7WT+UcIqBNpK9ceMGU0r8M8+n1+7aqnWq2Uer/xAakZwboVSlwzkszVTX6FOkyXGveoQ3tp24IDvkjcSteds01RiDMCePxVQPwEsma/dDJmGPfKb9LJa2D6kmjjkDqEjb6Lj7SlSl2lcOij7iTrbqHBX6g8Sgj1IkW5IjiNJGWtnpuFs/aPGpAmSdBzfx8FHYdpnkKdma+TEqstor7vW2+kifxJqjyIHEPPwpOX/iADil78DoHZdwx9gYh0G0hd+l/rDw7feFQIDAQABAoIBAEqKOSAeKUM3RJetqlNfnkOlnXIQIla+r65IPxTxFtaYCinANf0nkq6snaMjI9xf8mGECvSnM1NDcbZEYWXhzTIIaDpgSH+dCyqdHN38gRSCLs/mv4ry4UPtiqmV/Kj99A8Yk8gujmtVIwk5rXe17/WJZUBV8J0UcAylOhcVXw9Ix6iPEJTNcPlqUfi02LBoi2HpAIoL8YYWzVufuqsU7QERqnAS5jAENZQ35Qaufv5O/n1GInSOVHbJrnyOdV8cbO6yV05Nn9UmArQT5ddc3yOgWp37DmY1oxjksUIrmaMaKPscNCasBLAlbNmgkOQv0ZvvdoqqmYEhGiUOrEWMjYECgYEAyAyCpgiV89WyNvtdXZOkXsSQaIcGstDmP/DJTNZPEUlDlwkcbGIpscpdXNM8wSwDv565F+QWrjxYWvsOdzpq5wVRy7YTBqFgHt9ermcaJrW0lsvBBm0NHWCpxv6ebZdK6hkU3yj6ciltoybfkP00CoIQYVlNoDnZwHEnWuxAWT0CgYEAw6zY50TdeoQGyifUNv9A+zEZ8S1IWAIDrvFUz+UknYDM7QS11xYPa4G4ZENxH1RA7r5MMIvp+wLIU2ycGntQn67gwUGa1bK4iI2Vo1c8fVgF8tg7a6Q/r4ZnPrpleFjU3myo38fBBjRYfQVDPOFezhybVRv32WAY200/7WAQ9bkCgYAHz60+THGGft6hlPkVUVGGvcghvLv/OXb0IjPKA0g9FY5FFH7+oGqeXZd9q2Xg6RYQYmM50pcsIIEWtFzhPO+1q5iBCs/9X0nAitpIlxAHWOr/RF96H8H2VrLqaUDIaLLtJyOQfyogUQvN5hOutqRUkLWRB4qnafrdr81omHb+xQKBgDzn3S/HKKUM2UwtL4na07AcLXX7YUw7fEgEyCBZs5bu01pnH+6N6EjPPMTAlUJqKDfntbFaq3688/u7j69SeNrrRPwCXp5rnbKrV0tbSPG+50MaeQxdOJF65UIKJLFb/Q4qhjn5ZCR5QJ3ReIdHownGr7bDGNdpaPNBzUcmosDJAoGAdLDAWf5mKm7Eu7Ot7Zg5LKyJ9wqLbNqmU5OoGB/xv4CkU9YjSWB5Wu984dBoQnvwueewL6sVdGaayBIIMotPb+GwPBnICqiwjRfzeM8efsFwO6KDDLmvU6srmbjHSswoEble4hs3ULrQsBQH7l2dDpnK+7+rRfbG1lk4yfNt9bp0AAZQS0NTIzh+cgAZamF2YS5zZWN1cml0eS5LZXlSZXAkVHlwZQAAAAAAAAAAEgAAeHIADmphdmEubGFuZy5FbnVtAAAAAAAAAAASAAB4cHQAB1BSSVZBVEU=",
null);
	// The token is looked up by name, so main does not depend on the token string itself.
	String T = cryptFor(getTokenFor("Host"), "hello");
	System.out.println(T);
	T = readFor(getTokenFor("Host"), T);
	System.out.println(T);
    }
}
