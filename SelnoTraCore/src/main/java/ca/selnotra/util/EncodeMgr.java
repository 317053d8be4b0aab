package ca.selnotra.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The EncodeMgr class contains static and instantiable functions for
 * encoding/decoding strings for HTTP transport.
 * <p>
 * This library also contains methods to encode/decode XML entities.
 * <p>
 * Finally, the library also contains methods to encode/decode url strings.
 */
public class EncodeMgr {
    /**
     * This class's version
     */
    public static String Version = "SelnoTraCore EncodeManager 2.0.1 2022-10-27";
    
    /**
     * Turns debugging messages on
     */
    public static boolean debug = false;

    /* 6 bits to alpha (64) */
    private static String PEMmap = 
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /* base36 digit map */
    private static String GES36map = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /* 6 bits to alpha (64) */
    private static String GES64map = 
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_+";

    /**
     * In-built XML entity translation table, currently empty.
     */
    private static String[][] xmlMap =
                            {new String[] {},
                            new String[] {}
                                };

/*
 * XML utilities
 */

	/**
	 * This method encodes the passed string so that it may be passed via XML
	 * @param astr <code>String</code> to convert
 	 * @return <code>String</code> converted
	 */
	public static String XMLEncode(String astr) {
		int j = 0;
		boolean dochange = false;
		for(int i = 0; i < astr.length(); i++) {
			char c = astr.charAt(i);
            dochange = true;
            if(c>='a' && c<='z') {
                dochange = false;
            } else if(c>='A' && c<='Z') {
                dochange = false;
            } else if(c>='0' && c<='9') {
                dochange = false;
            } else if(c==';' || c==' ' || c=='.' || c==',' || c=='-' 
                                        || c=='+' || c=='=') {
                dochange = false;
            }
			if(dochange) {
                j = c;
				String repl = "&#"+j+";";
				astr = astr.substring(0,i)+repl+astr.substring(i+1);
				i += (repl.length()-1);
			}
		}
		return astr;
	}

	/**
	 * This method decodes the xml-encoded string passed.
	 * @param st <code>String</code> to decode
 	 * @return <code>String</code> converted
	 */
	public static String XMLDecode(String st) {
		int i = -1;
		int k = 0;
		int num = 0;
		char newc = 0;
		String ori = null;
		String val = null;

		while((i=st.indexOf("&#",i+1))>-1) {
            try {
                k = st.indexOf(";",i);
                ori = st.substring(i,k+1);
                val = st.substring(i+2,k);
                num = 0;
                if(val.toLowerCase().startsWith("x")) {
                    num = Integer.parseInt(val.substring(1),16);
                } else {
                    num = Integer.parseInt(val);
                }

                newc = (char)num;
                st = Toolbox.ReplaceStr(st, ori, ""+newc);
            } catch (Exception e) {}
		}

		return st;
	}

/*
 * URL utilities
 */
    /**
     * Alias of Escape(String)
     */
    public String escape(String aStr) {
        return Escape(aStr);
    }

	/**
	 * This method encodes the passed string so that it may be passed via URL
	 * For backward compatibility
	 * -- Warning, does not work for < char 32 or > char 127,
		use Java URLEncoder encode instead
	 * Note, system property string.encoding can be set to an alternate
	 * scheme. Be sure to set it before creating a String,
	 * but once a String is created,
	 * the encoding is set in stone, and cannot be reset.
	 * @param astr <code>String</code> to convert
 	 * @return <code>String</code> converted
	 */
	public static String Escape(String astr) {
		try {
			return URLEncoder.encode(astr,"UTF-8");
		} catch (Exception e) {
			boolean dochange = true;
			String esc = "";
			int j = 0;
            astr = astr + '@';
			byte[] b = astr.getBytes();
			for(int i = 0; i < b.length; i++) {
				dochange = true;
				if(b[i]<=122 && b[i]>=97) {
					dochange = false;
				} else if(b[i]>=64 && b[i]<=90) {
					dochange = false;
				} else if(b[i]>=48 && b[i]<=57) {
					dochange = false;
				} else if(b[i]==42 || b[i]==45 || b[i]==46 || b[i]==95 /*_*/) {
					dochange = false;
				}
				if(dochange) {
					j = b[i];
					if(j<0) {
						esc = Integer.toString(j+256,16);
					} else {
						esc = Integer.toString(b[i],16);
					}
                    if(esc.length()<2) {
                        esc = "0"+esc;
                    }
					esc = astr.substring(0,i) + "%" + esc;
					if(i<astr.length()-1) {
						astr = esc + astr.substring(i+1,astr.length());
					} else {
						astr = esc;
					}
					i++;i++;
					b = astr.getBytes();
				}
			}
            astr = astr.substring(0,astr.length()-1);
			return astr;
		}
	}

    /**
     * Alias of UnEscape(String)
     */
    public String unEscape(String aSt) {
        return UnEscape(aSt);
    }

	/**
	 * This method decodes the url-encoded string passed.
	 * For backward compatibility
	 * Note, system property string.encoding can be set to an alternate
	 * scheme. Be sure to set it before creating a String,
	 * but once a String is created, the encoding is set in stone,
	 * and cannot be reset.
	 * @param st <code>String</code> to decode
 	 * @return <code>String</code> converted
	 */
	public static String UnEscape(String st) {
		if (st == null) return null;
		try {
			return URLDecoder.decode(st,"UTF-8");
		} catch (Exception e) {
            int i = 0;
			byte[] j = new byte[] {0};
			int k = 0;

            st = Toolbox.ReplaceStr(st,"+"," ");

            byte[] b = st.getBytes();
			String asub = "";
			for(i = 0; i < st.length();i++) {
				if(b[i]==37) /*%*/ {
					k = Integer.parseInt(st.substring(i+1,i+3),16);
					if(k>127) {
						k = k - 256;
					}
					j[0] = (byte)k;
					asub = st.substring(0,i)+new String(j);
					if(i+3<st.length()) {
						st = asub+st.substring(i+3,st.length());
					} else {
						st = asub;
					}
					b = st.getBytes();
				}
			}
			return st;
		}
	}

	/**
	 * This method protects the passed string.
	 * Note: system property <code>string.encoding</code> can be set to an alternate scheme.
	 * Be sure to set it before creating a <code>String</code>, but once a <code>String</code>
	 * is created, the encoding is set in stone, and cannot be reset.
	 * @param aSrc <code>String</code> to protect
 	 * @return <code>String</code> protected
	 */
    public String protect (String aSrc, String aPass) {
        return ToBase64(encrypt(aSrc,aPass));
    }
    
	/**
	 * This method protects the passed string.
	 * Note: system property <code>string.encoding</code> can be set to an alternate scheme.
	 * Be sure to set it before creating a <code>String</code>, but once a <code>String</code>
	 * is created, the encoding is set in stone, and cannot be reset.
	 * @param aSrc <code>String</code> to protect
 	 * @return <code>String</code> protected
	 */
    public String protect (String aSrc) {
        return ToBase64(encrypt(aSrc));
    }

	/**
	 * This method protects the passed string.
	 * @param aSrc <code>String</code> to protect
 	 * @return <code>String</code> protected
	 */
    public static String Protect (String aSrc, String aPass) {
        return ToBase64(encrypt(aSrc, aPass));
    }
    
	/**
	 * This method protects the passed string.
	 * @param aSrc <code>String</code> to protect
 	 * @return <code>String</code> protected
	 */
    public static String Protect (String aSrc) {
        return ToBase64(encrypt(aSrc));
    }

	/**
	 * This method decodes the protected string passed.
	 * @param aSrc <code>String</code> to decode
 	 * @return <code>String</code> converted
	 */
    public String unProtect (String aSrc, String aPass) {
        return encrypt(FromBase64(aSrc),aPass);
    }

	/**
	 * This method decodes the protected string passed.
	 * @param aSrc <code>String</code> to decode
 	 * @return <code>String</code> converted
	 */
    public String unProtect (String aSrc) {
        return encrypt(FromBase64(aSrc));
    }
    
	/**
	 * This method decodes the protected string passed.
	 * @param aSrc <code>String</code> to decode
 	 * @return <code>String</code> converted
	 */
    public static String UnProtect (String aSrc, String aPass) {
        return encrypt(FromBase64(aSrc),aPass);
    }
	/**
	 * This method decodes the protected string passed.
	 * @param aSrc <code>String</code> to decode
 	 * @return <code>String</code> converted
	 */
    public static String UnProtect (String aSrc) {
        return encrypt(FromBase64(aSrc));
    }

	/**
	 * This method base64 encodes the passed bytes.
	 * @param b bytes to convert
 	 * @return <code>String</code> converted
	 */
    public String BtoBase64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /**
     * Alias of ToBase64(String)
     */
    public synchronized String toBase64(String st) {
        return ToBase64(st);
    }

	/**
	 * This method base64 encodes the passed string.
	 * Note: system property <code>string.encoding</code> can be set to an alternate scheme.
	 * Be sure to set it before creating a <code>String</code>, but once a <code>String</code>
	 * is created, the encoding is set in stone, and cannot be reset.
	 * @param st <code>String</code> to convert
 	 * @return <code>String</code> converted
	 */
    public static String ToBase64(String st) {
        try {
            return Base64.getEncoder().encodeToString(st.getBytes());
        } catch (Exception e) {
            return ToBase64(st, PEMmap);
        }
    }
	/**
	 * This method base64 decodes the passed string.
	 * @param s to convert
 	 * @return <code>byte[]</code> converted
	 */
    public byte[] BfromBase64(String s) {
        return Base64.getDecoder().decode(s);
    }

    public synchronized String fromBase64(String aSt) {
        return FromBase64(aSt);
    }

/*
 * Base64 utilities
 */ 
	/**
	 * This method decodes the passed string, using the Base64 table.
	 * Note: system property <code>string.encoding</code> can be set to an alternate scheme.
	 * Be sure to set it before creating a <code>String</code>, but once a <code>String</code>
	 * is created, the encoding is set in stone, and cannot be reset.
	 * @param st to convert
 	 * @return <code>String</code> converted
	 */
    public static String FromBase64(String st) {
        try {
            return new String(Base64.getDecoder().decode(st));
        } catch (Exception e)   {
            return FromBase64(st, PEMmap);
        }
    }

	/**
	 * This method encodes the passed string, using an alternate base64 table.
	 * Note: system property <code>string.encoding</code> can be set to an alternate scheme.
	 * Be sure to set it before creating a <code>String</code>, but once a <code>String</code>
	 * is created, the encoding is set in stone, and cannot be reset.
	 * @param st to convert
	 * @param amap corresponding base64 table
 	 * @return <code>String</code> converted
	 */
    public static String ToBase64(String st, String amap) {
        int i = 0;
        int pst = 0;
        int qst = 0;

        if(st == null) {
            return "";
        }
        String ares = "";
        while (i < st.length()) {
            pst = ((st.charAt(i))) % 256;
            ares = ares + amap.charAt(pst/4);
            if((i+1) < st.length()) {
                qst = ((st.charAt(i+1))) % 256;
                ares = ares + amap.charAt(((pst%4) * 16)+(qst/16));
                i++;
                if((i+1) < st.length()) {
                    pst = qst;
                    qst = ((st.charAt(i+1))) % 256;
                    ares = ares + amap.charAt(((pst%16)*4)+(qst/64));
                    i++;
                    pst = qst;
                    ares = ares + amap.charAt(pst%64);
                    i++;
                } else {
                    pst = qst;
                    ares = ares + amap.charAt((pst%16) * 4);
                    ares = ares + "=";
                    i++;
                }
            } else {
                ares = ares + amap.charAt((pst%4) * 16);
                ares = ares + "==";
                i++;
            }
        }
        return ares;
    }
    
	/**
	 * This method decodes the passed string, using an alternate base64 table.
	 * Note: system property <code>string.encoding</code> can be set to an alternate scheme.
	 * Be sure to set it before creating a <code>String</code>, but once a <code>String</code>
	 * is created, the encoding is set in stone, and cannot be reset.
	 * @param ast to convert
	 * @param amap corresponding base64 table
 	 * @return <code>String</code> converted
	 */
    public static String FromBase64(String ast, String amap) {
        int i = 0;
        int j = 0;
        int[] k = new int[4];
        int val = 0;
        String aRes = "";

        if(ast == null) {
            return "";
        }

        while(ast.length() % 4 != 0) {
            ast = ast + '=';
        }

        while(i < ast.length()) {
            for(j = 0; j < 4; j++) {
                k[j] = amap.indexOf(ast.charAt(i+j));
            }
            i = i + 4;
            val = ((k[1] / 16)+(4 * k[0]))%256;
            if(val<0) {
                val += 256;
            }
            aRes = aRes + (char)val;
            if(k[2]>-1) {
                val = (16*k[1]+(k[2]/4))%256;
                if(val<0) {
                    val += 256;
                }
                aRes = aRes + (char)val;
            }
            if(k[3]>-1) {
                val = (64*k[2]+k[3])%256;
                if(val<0) {
                    val += 256;
                }
                aRes = aRes + (char)val;
            }
        }
        return aRes;
    }

    /**
	 * Base64 test
	 * @return <code>String</code> converted
	 */
    public String go() {
        String st = null;
        String amap = null;
	    int i = 0, j = 0;
        byte[] ast = st.getBytes();
        byte[] bst = new byte[ast.length];
        String ares = "";
        int k;

        while(i<ast.length) {
            k = amap.indexOf(ast[i]) * 4 + (amap.indexOf(ast[i + 1])) / 16;
            k %= 256;
            bst[j] = (byte) k;
            i++;
            j++;
            if(amap.indexOf(ast[i + 1]) > -1) {
                k = (amap.indexOf(ast[i]) % 16)*16
                + (amap.indexOf(ast[i + 1])) / 4;
                k %= 256;
                bst[j] = (byte) k;
                i++;
                j++;
                if(amap.indexOf(ast[i + 1]) > -1) {
                    k = (amap.indexOf(ast[i]) % 4)*64
                    +amap.indexOf(ast[i+1]);
                    k %= 256;
                    bst[j]=(byte)k;
                    i++;
                    i++;
                    j++;
                } else {
                    i = ast.length;
                }
            } else {
                i = ast.length;
            }
        }
        return new String(bst,0,j);
    }

	/**
	 * This method invents a new 64-character map for base64 encoding.
	 * @return <code>String</code> converted
	 */
    public static String NewPEMmap() {
        byte[] ast = PEMmap.getBytes();
        byte b;
        int arand;
        for(int i=0;i < ast.length; i++) {
            b = ast[i];
            arand = (int)(Math.random()*ast.length);
            ast[i] = ast[arand];
            ast[arand] = b;
        }
        return new String(ast, 0, ast.length);
    }
/*
 * GES Encoding (Global encoding scheme)
 */
	/**
	 * This method encodes passed integer into a base36 number,
	 * using the approved Gen36 map.
	 * @param anInt
 	 * @return <code>String</code> converted
	 */
    public static String ToGES36(int anInt) {
        return ToGES36(anInt, 0);
    }
    /**
	 * This method encodes passed integer into a padded base36 number,
	 * using the approved Gen36 map.
	 * @param anInt
 	 * @return <code>String</code> converted
	 */
    public static String ToGES36(int anInt, int Padder) {
        String aRes = "";
        byte[] aByte = GES36map.getBytes();
        byte[] c = new byte[1];
        int aSub;
        while(anInt>0) {
            aSub = anInt % 36;
            c[0] = aByte[aSub];
            aRes = new String(c) + aRes;
            anInt = anInt / 36;
        }
        while (aRes.length()<Padder) {
            aRes = "0" + aRes;
        }
        return aRes;
    }

	/**
	 * This method decodes a base36 number into an integer,
	 * using the approved Gen36 map.
	 * @param aStr
 	 * @return <code>int</code> converted
	 */
    public static int FromGES36(String aStr) {
        int retval = 0;
        if(aStr == null) {
            return 0;
        }
        String bStr = aStr.toUpperCase();
        for(int i=0;i<bStr.length(); i++) {
            retval *= 36;
            retval += GES36map.indexOf(bStr.substring(i, i + 1));
        }
        return retval;
    }

	/**
	 * This method encodes passed integer into a base64 number,
	 * using the approved Gen64 map.
	 * @param anInt
 	 * @return <code>String</code> converted
	 */
    public static String ToGES64(int anInt) {
        return ToGES64(anInt,0);
    }

	/**
	 * This method encodes passed integer into a padded base64 number,
	 * using the approved Gen64 map.
	 * @param anInt
 	 * @return <code>String</code> converted
	 */
    public static String ToGES64(int anInt, int Padder) {
        String aRes = "";
        byte[] aByte = GES64map.getBytes();
        byte[] c = new byte[1];
        int aSub;
        while(anInt > 0) {
            aSub = anInt % 64;
            c[0] = aByte[aSub];
            aRes = new String(c) + aRes;
            anInt = anInt / 64;
        }
        while(aRes.length() < Padder) {
            aRes = "0" + aRes;
        }
        return aRes;
    }

	/**
	 * This method decodes a base64 number into an integer,
	 * using the approved Gen64 map.
	 * @param aStr
 	 * @return <code>int</code> converted
	 */
    public static int FromGES64(String aStr) {
        int retval = 0;
        if(aStr == null) {
            return 0;
        }
        // the map is case-sensitive, so the input is not upper-cased
        for(int i = 0;i<aStr.length(); i++) {
            retval *= 64;
            retval += GES64map.indexOf(aStr.substring(i, i + 1));
        }
        return retval;
    }
/*
 * DES-like password generator
 */
	/**
	 * This method generates an integer from the password string
	 * @param aPwd <code>String</code> to generate from
 	 * @return <code>long</code> converted
	 */
    private static long getPnum(String aPwd) {
        long xRes;
        if(aPwd==null) {
            return(-1L);
        }
        if(aPwd.length()<3) {
            return(-1L);
        }
        xRes = 0L;
        for(int i = 0; i<aPwd.length(); i++) {
            xRes += aPwd.charAt(i);
        }
        if(xRes<=0L) {
            return(-1L);
        }
        while(xRes < 10000000L) {
            xRes <<= 1;
        }
        return(xRes);
    }
	/**
	 * This method encrypts the string provided,
	 * using the "DES-like" algorithm.
	 * @param st <code>String</code> to encrypt
 	 * @return <code>String</code> converted
	 */
    public synchronized String Encrypt(String st) {
        return encrypt(st);
    }

	/**
	 * This method encrypts the string provided, using the default password,
	 * using the "DES-like" algorithm.
	 * @param aStr <code>String</code> to encrypt
 	 * @return <code>String</code> converted
	 */
    public static String encrypt(String aStr) {
        return encrypt(aStr, "DEFAULT_PASSWORD_PLACEHOLDER");
    }

	/**
	 * This method encrypts the string provided, using the password passed,
	 * using the "DES-like" algorithm.
	 * @param aStr <code>String</code> to encrypt
	 * @param pwd to use
 	 * @return <code>String</code> converted
	 */
    public static String encrypt(String aStr, String pwd){
        if(aStr == null) {
            return "";
        }
        if(pwd == null) {
            return aStr;
        }
        int len=aStr.length();
        int pwlen=pwd.length();
        if(len<1 || pwlen<3) {
            return aStr;
        }
        int passNum = (int)((getPnum(pwd)/997L-1L)%254L)+1;
        char[] Result = new char[aStr.length()];
        int j = 0;
        char aChar;
        int x = 0;

        for(int i = 0; i<len; i++) {
            passNum = (passNum+(i-len)-1)%254+1;
            aChar = (char)passNum;
            x = aStr.charAt(i);
            x = x ^ (aChar^pwd.charAt(j));
            x = (x%256) | (aStr.charAt(i) & 0xFF00);
            Result[i] = (char)x;
            j++;
            if(j>=pwlen) {
                j = 0;
            }
        }
        return new String(Result);
    }

	/**
	 * This method gets the hashmac string provided, using the password passed.
	 *
	 * @param value <code>String</code> to hash
	 * @param key to use... key IS reusable
 	 * @return <code>String</code> converted
	 */
    public String getHmacSha1(String value, String key) {
        String HMAC_SHA1_ALGORITHM = "HmacSHA1";

        String res = null;
        try {
            SecretKeySpec signingKey = 
                new SecretKeySpec(key.getBytes(), HMAC_SHA1_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(value.getBytes());
            res = BtoBase64(rawHmac);
            res = escape(res);
        } catch (Exception m) {
            System.out.println(m);
            m.printStackTrace();
        }
        return res;
    }
}
