package ca.selnotra.crypto;

import ca.selnotra.com.Link;
import ca.selnotra.com.provide.comProcess;
import ca.selnotra.util.StringUtils;

import java.io.File;
import java.net.InetAddress;

public class makeJKS
{	public static String Version = "Plan-J MakeSelfCerts 0.1.0 2022-09-05";

	public static int pjTest()
	{ return 1;
	}
	
	String storeDir = "PJ-Keys";
	String pwd = "PJCorePWD";
	String Name = "SelnoTraCore";
	/**
	 * "[$Host$]" is replaced in this field itself. After the first generateSelf the host name is
	 * fixed, and later calls reuse it.
	 */
	String Subject = "CN=[$Host$],O=SelnoTra,OU=Core,L=Frontenac,ST=Ontario,C=CA";
	Link Link=null;
	
	public boolean generateSelf()
	{ return generateSelf(null);
	}
	
	// builds a self signed keystore with keytool, subject CN set to this host's name
	public boolean generateSelf(String Path)
	{	 try{ if(Path==null) Path = System.getProperty("user.dir");
		      File dir = new File(Path,storeDir);
		  // The key directory is created under Path, or under the working directory when Path is
		  // null.
		  if(!dir.exists()) dir.mkdirs();
		  String hostName = InetAddress.getLocalHost().getCanonicalHostName();
		  Subject=StringUtils.ReplaceStr(Subject,"[$Host$]",hostName);
	    // The store is named SelfSigned.jks but written as PKCS12, with a 2048-bit RSA key valid
	    // for 1000 days. The -J option is passed to keytool's own JVM. keytool is given up to a
	    // minute, so the store is written before this returns.
	    String output = comProcess.exec("keytool -keystore "+dir.getAbsolutePath()+"/SelfSigned.jks -storepass " + pwd + " -deststoretype pkcs12 -genkeypair -keyalg RSA -validity 1000 -keysize 2048 -sigalg SHA256withRSA -dname " + Subject + " -J-Dkeystore.pkcs12.legacy", 60000);
	    System.out.println(output);
		  return true;
		 } catch(Exception e)
		 { e.printStackTrace();
		 }
	   return false;
	}

  public static void main(String [] args)
  { System.out.println(Version);
		makeJKS jks = new makeJKS();
		jks.generateSelf();
		System.exit(0);
	}
}
