package ca.selnotra.crypto;

import ca.selnotra.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Vector;

/*
 * WebSockets require the SHA-1hash, a minimum of SHA-256 is advised for encryption
 * PLEASE NOTE USE OF THIS CLASS IS NOT MEANT TO BE SECURE. REALLY ONLY A WAY TO VALIDATE A FILE ONCE ITS WRAPPED IN A JAR FILE.
   As such I am stuck on SHA-1 for base sockets and the Larger HASH options for hasing within pj itself
 */
public class SHA256Hash
{ public static String Version = "1.2.0 2023-01-16";
		
  boolean debug = false;
  
	public static SHA256Hash getInstance()
	{ return new SHA256Hash();
	}
	
	/**
	 * Index into Modes below which a mode is accepted with a warning; only index 0 (SHA-1) is
	 * below it.
	 */
	static int minMode=1;
	String [] Modes = {"SHA-1","SHA-224","SHA-256","SHA-384","SHA-512","SHA3-224","SHA3-256","SHA3-384","SHA3-512"};
	String Mode = "SHA-256";
	
	String Encoding="UTF-8";
	
	/**
	 * Accepts only names listed in Modes. An unknown or null name returns the current mode
	 * unchanged, and a listed mode is kept only if test() succeeds.
	 */
	public String setMode(String mode)
	{ if(mode==null) return Mode;
	  for(int i=0;i<Modes.length;i++)
	  { if(Modes[i].equals(mode))
		 { String oldMode = Mode;
			 Mode=mode;
			 if(test())
			 { if(i<minMode) Logger.log("Warning Low Security Hash Mode set : " + mode);
			   else          Logger.log("Hash Mode set to : " + mode);
			   return Mode;
			 }
		   else 
			 { Logger.log("Invalid Hashing mode requested : " + mode);
		     Mode=oldMode;
		     // Ends the loop after a failed test, so the restored old mode is returned.
		     i=Modes.length;
		 } }
	  }
	  return Mode;
	}
	
	/**
	 * The new encoding is kept only if a test hash works with it; otherwise the previous one is
	 * restored.
	 */
	public String setEncoding(String enc)
	{ if(enc==null) return Encoding;
		String oldEnc = Encoding;
	  Encoding=enc;
	  if(test())  return Encoding;
		Encoding=oldEnc;
	  return Encoding;
	}
		
	/**
	 * getSHA returns its input unchanged on failure, so a result equal to the sample means the
	 * digest or encoding failed.
	 */
	private boolean test()
	{ String sample="dGhlIHNhbXBsZSBub25jZQ==258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	  String result=null;
	  try{ result=getSHA(sample);
	  } catch(Exception ent){}
	  if(result==null) return false;
	  if(sample.equals(result)) return false;
		return true;
	}
	
// this is the original hash for WebSockets, left for reference and should be used for any SHA-1 requirements 
  public String getSHA_1(String input)
  { try { MessageDigest md = MessageDigest.getInstance("SHA-1");
      // Always SHA-1 whatever Mode is set. On failure it returns the input as given, not null.
      byte [] sha1hash = md.digest( input.getBytes(Encoding));
      return Base64.getEncoder().encodeToString(sha1hash);
    } catch( Exception e ) { }
    // to trigger full fails, but simply returning is safe default tag
    return input;
  }
// this is intended as a base for larger hashes
  public String getSHA(String input)
  { try { MessageDigest md = MessageDigest.getInstance(Mode);
      // The result is Base64. For example, SHA-256 gives 32 bytes, which is 44 characters.
      byte [] hash = md.digest( input.getBytes(Encoding));
      return Base64.getEncoder().encodeToString(hash);
    } catch( Exception e ) { }
    // to trigger full fails, but simply returning is safe default tag
    return input;
  }
  
// slightly better hash for actual file useage
  public String getHash(File file)
  {byte [] buffer=null;
   try
   { MessageDigest digest = MessageDigest.getInstance(Mode);
		 FileInputStream in = new FileInputStream (file);
     buffer = new byte[4096];
     int cnt=0;
     // read returns -1 at end of file, which ends the loop.
     while ( (cnt = in.read (buffer)) > 0)
     { digest.update (buffer, 0, cnt);
     }
     in.close();
		 return bytesToHash(digest.digest());
   }catch(Exception e) { System.out.println("Exc " + e); }
	 // Any failure, including a missing file, prints the exception and yields null.
	 return null;
  }
	
	/**
	 * The bytes come from the platform default charset, not from Encoding.
	 */
	public String getHash(String input)
	{ return getHash(input.getBytes());
	}
	
  public String getHash(byte[] data)
	{ String res=null;
		try
		{ MessageDigest digest = MessageDigest.getInstance(Mode);
			byte[] hash = digest.digest(data);
			res=bytesToHash(hash);
		}catch(Exception Ent) { }
	  return res;
	}
	
	public String bytesToHash(byte [] bytes)
	{ StringBuilder sb = new StringBuilder();
      for (int i=0;i<bytes.length;i++)
      { sb.append(Integer.toString( (bytes[i] & 0xff) + 0x100, 16).substring(1));
      }
			return sb.toString();
	}
	
// will not check each jar itself, but will provide their size and hashes to ensure they have not been tampered with
// should always be reported so your understand the environment beign used.
	public String [] checkJar()
	{ String classPath=System.getProperty("java.class.path");
		Vector jars = new Vector(15,10);
		
		String [] entries = classPath.split(System.getProperty("path.separator"));
		for(int i=0; i < entries.length; i++)
		{ if(entries[i].toLowerCase().endsWith(".jar"))
	  	{	File jar =	new File(entries[i]);
			jars.addElement(entries[i]+"\t" + jar.length() + "\t" + getHash(jar));
	  	}
	  }
	  File userDir =	new File(System.getProperty("user.dir"));
		File libDir = new File(userDir,"lib");
		if(libDir.exists())
		{ File [] libFiles = libDir.listFiles();
			if(libFiles != null)
			{ for(int i=0;i < libFiles.length; i++)
				{ if(libFiles[i].getName().toLowerCase().endsWith(".jar"))
					{ jars.addElement(libFiles[i].getName() + "\t" + libFiles[i].length() + "\t" + getHash(libFiles[i]));
					}
  		  }
			}
		}
		if(jars.size() < 1) return new String [] {"NoJarFiles"};
		String [] res = new String[jars.size()];
		for(int i=0; i < jars.size(); i++)
		  res[i] = (String) jars.elementAt(i);
	  return res;
	}

	/**
	 * Returns 1 only when the Base64 digest is shorter than the hex digest of the same input
	 * (SHA-256: 44 < 64), otherwise -1.
	 */
	public static int pjTest()
	{ try{
			SHA256Hash sha = SHA256Hash.getInstance();
	    String shaResult = sha.getSHA("dGhlIHNhbXBsZSBub25jZQ==258EAFA5-E914-47DA-95CA-C5AB0DC85B11");
	    String hashResult = sha.getHash("dGhlIHNhbXBsZSBub25jZQ==258EAFA5-E914-47DA-95CA-C5AB0DC85B11");
			if(shaResult==null) return -1;
			if(hashResult == null) return -1;
			if(shaResult.length() < hashResult.length()) return 1;
		}catch(Exception sent)
		{ return -1;
		}
		
		return -1;
	}
	
  public static void main(String [] args)
  { SHA256Hash hash = SHA256Hash.getInstance();
    System.out.println(hash.getSHA_1("dGhlIHNhbXBsZSBub25jZQ==258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
  	System.exit(0);
	}
}
