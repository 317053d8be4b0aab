/*
 * Builds named TLS server contexts from configuration nodes and, when several host patterns are
 * configured, acts as the key manager that picks a keystore for each connection from its SNI host
 * name. create turns a node's children into (pattern, store path, password) entries and records
 * the pattern list. makeSSLC loads each store and registers the resulting SSLContext in the shared
 * Contexts table, which is looked up later by lowercased name. During a handshake a choose method
 * sets the thread's Sel index, and later key and certificate lookups on that thread read it back.
 * create expects the static pjs to be set already, because error and debug logging go through it.
 */
package ca.selnotra.crypto;

import ca.selnotra.boot.Configure;
import ca.selnotra.data.Node;
import ca.selnotra.ip.tcpServer;
import ca.selnotra.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

public class coreSSLContext extends X509ExtendedKeyManager
{ public static String Version = "SelnoTra TLS Context Manager 0.3.1 2023-10-23";
	
	public static boolean debug=false;
	
	/**
	 * Item whose logging is used for all output here; pjSSLContext.enable assigns it before each
	 * create.
	 */
	static pjSSLContext pjs=null;
	/**
	 * Keyed by lowercased context name, filled by makeSSLC and cleared entry by entry by
	 * pjSSLContext.disable.
	 */
	static Hashtable Contexts = null;  // usable Contexts when called
	
	/**
	 * Maps a lowercased node name to the Vector of host patterns in configuration order, with
	 * wildcard prefixes kept as written.
	 */
	static Hashtable Specs = null;     // availabel SSL Contexts with spec list based on patterns
	
	/**
	 * Parallel arrays with one slot per added keystore, in configuration order: the store's key
	 * managers, its pattern with any leading * removed, and whether it was a wildcard. Slot 0 is
	 * the default when no SNI name matches.
	 */
	KeyManager [][] keyManagers = null;
  String [] Patterns = null;
	boolean [] wilds = null;
	
	// store index picked by the last choose call of each handshake thread
	ThreadLocal<Integer> Sel = ThreadLocal.withInitial(() -> 0);
	
	/**
	 * Returns null when nothing has been built yet, when the name is null, or when no context has
	 * that name; case is ignored because keys are stored lowercased.
	 */
	public static SSLContext getContext(String Name)
	{ if(debug) pjs.logDebug("getSSL Context " + Name + " in " + Contexts);
		if(Contexts==null) return null;
		if(Name==null) return null;
		return (SSLContext) Contexts.get(Name.toLowerCase());
	}

	public static Vector getSpec(String Name)
	{ if(debug) pjs.logDebug("getSSL Spec " + Name + " in " + Specs);
	  if(Specs==null) return null;
		if(Name==null) return null;
		return (Vector) Specs.get(Name.toLowerCase());
	}

	public static boolean create(Node node)
	{ if(node==null) return false;
		if(debug) pjs.logDebug("SSLC in " + node);
		Vector keys = new Vector(5,4);
		String proto="TLSv1.2";
		
		String [] childNames = node.getChildNames();
		Vector spec = new Vector(3,2);
		
		if(childNames != null)
		{ for(int i=0;i < childNames.length; i++)
  	  { Node child = node.getChild(childNames[i]);
		  	// The concatenation turns a null value into the text null.
		  	if(child.Name.equals("Protocol")) proto = "" + child.Value;
		  	else if(!child.Name.equals("Class"))
		  	{ child.Name = StringUtils.ReplaceStr(child.Name,"_",".");
		  		spec.addElement(child.Name);
		  		String	pwd = "" + child.getItem(1);
		  		String [] entry = { child.Name, ""+child.getItem(0), pwd };
					// entry will be the host pattern (allowing *. prefix for wildcard), the path to the jks,p12,pfx, and the password value
	  			if(debug) pjs.logDebug("SSLC " + i + " " + child.Name + " " + entry[1] + " " + (pwd != null ? pwd.length() : "NoPwd"));
					keys.addElement(entry);
		  	}
			}
		}  		
		// The pattern list is recorded before the context is built, so it is present even when
		// makeSSLC returns false.
		if(Specs==null) Specs = new Hashtable(5);
		Specs.put(node.Name.toLowerCase(),spec);
	
		return makeSSLC(node.Name,proto,keys);
	}
	
	/**
	 * Returns false on an unsupported protocol, on any store that fails to load, or when there are
	 * no entries. With zero entries neither branch runs, so res stays false, yet the context is
	 * still stored under the name without init having been called.
	 */
	private static boolean makeSSLC(String Name, String Proto, Vector Keys)
	{ boolean res=false;
		SSLContext sslContext = null;
		try { sslContext = SSLContext.getInstance(Proto);
		} catch (Exception e)
    { System.out.println("Your JAVA version does not support appropriate SSL levels (JDK 7+ for TLSv1.2, Java 11+ for TLSv1.3 required)");
 		  return false;
 		}
		// A single entry uses the platform default keystore type and the password exactly as
		// configured, and the one store serves as both key and trust source.
		if(Keys.size()==1)
		{ try
			{ if(debug) pjs.logDebug("Building Single Key SSLC");	
				String [] entry = (String[]) Keys.elementAt(0);
					File file = new File(entry[1]);
				  KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				  keyStore.load(new FileInputStream(file),entry[2].toCharArray());
				
				  KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
				  keyManagerFactory.init(keyStore, entry[2].toCharArray()); //key manager factory
					
				  KeyManager[] km = keyManagerFactory.getKeyManagers();
				
				  TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
				  trustManagerFactory.init(keyStore);
					
				  TrustManager[] tm = trustManagerFactory.getTrustManagers();
				
				  sslContext.init(km, tm, null);
				  res = true;
			}catch(Exception e)
			{ pjs.logErr("coreSSLContext makeSSLC " + e);
		  	return false;
			}
		}
		else if(Keys.size() > 1)
		{ if(debug) pjs.logDebug("Building SSLC with " + Keys.size() + " Keys");	
		  // With several entries this class becomes the only key manager and chooses among the
		  // stores per connection.
		  coreSSLContext csc = new coreSSLContext();
		  
		  // The array holds the csc reference, so stores added after init are still seen by the
		  // context.
		  KeyManager[] managers = {csc }; 
			
			for(int i=0;i < Keys.size(); i++)
			{ try{ String [] entry = (String[]) Keys.elementAt(i);
				File file = new File(entry[1]);
				  // In this branch each store is read as JKS, and its password first passes
				  // through Configure.ResolveTag.
				  KeyStore keyStore = KeyStore.getInstance("JKS");
					String password = Configure.ResolveTag(entry[2]);
					if(debug) pjs.logDebug("SSL Loading " + file.getAbsolutePath());
				  keyStore.load(new FileInputStream(file),password.toCharArray());
				
				  KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
				  keyManagerFactory.init(keyStore, password.toCharArray()); //key manager factory
					
				  KeyManager[] km = keyManagerFactory.getKeyManagers();
					csc.addManager(entry[0],km);
			  	// Only the first store supplies trust managers, and the context is initialised
			  	// once, after that store's key managers fill slot 0.
			  	if(i==0)
					{ TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
				  	trustManagerFactory.init(keyStore);
					
				  	TrustManager[] tm = trustManagerFactory.getTrustManagers();
				  	sslContext.init(managers, tm, null);
					}
				  res = true;
				}catch(Exception e)
				{ pjs.logErr("coreSSLContext makeSSLC MultiKey " + e);
			  	// One failing store ends the whole build, even if earlier stores loaded, and
			  	// nothing is put in Contexts.
			  	return false;
				}
			}
		}
		if(Contexts==null) Contexts = new Hashtable(5);
		Contexts.put(Name.toLowerCase(), sslContext);
		return res;
	}
	
	/**
	 * Appends a store by copying the three arrays into ones a slot larger, so index order matches
	 * configuration order. A *.example.com pattern is stored as .example.com with wild set to
	 * true.
	 */
	private void addManager(String Pattern, KeyManager [] managers)
	{ if(debug) pjs.logDebug("AddManager for Pattern " + Pattern + " > " + managers);
		boolean wild=false;
		if (Pattern.startsWith( "*." ))
		{ wild=true;
			Pattern = Pattern.substring( 1 );
		}
		if(keyManagers==null)
		{ keyManagers = new KeyManager [][] { managers };
			Patterns = new String[] { Pattern };
			wilds = new boolean[] { wild };
		}
		else
		{ KeyManager [][] newKeyManagers = new KeyManager [keyManagers.length + 1][];
			String [] newPatterns = new String[keyManagers.length + 1];
			boolean [] newWilds = new boolean[keyManagers.length+1];
			for(int i=0;i < keyManagers.length; i++)
		 	{ newKeyManagers[i] = keyManagers[i];
				newPatterns[i] = Patterns[i];
				newWilds[i] = wilds[i];
			}
			newKeyManagers[newKeyManagers.length-1] = managers;
			newPatterns[newPatterns.length-1] = Pattern;
			newWilds[newWilds.length-1] = wild;
			keyManagers = newKeyManagers;
			Patterns = newPatterns;
			wilds = newWilds;
		}
	}
	
	/**
	 * Last requested server name seen by any handshake on this instance; unlike Sel it is shared
	 * by all threads.
	 */
	public String SNI = null;
	
	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] Issuers, SSLEngine Engine)
	{ if(debug) pjs.logDebug("**** CESE 1 " + keyType);
		Sel.set(0);
		List<SNIServerName> sni = ((ExtendedSSLSession) Engine.getHandshakeSession()) .getRequestedServerNames();
		for (int i = 0; i < sni.size(); i++)
	  { String serverName = new String(sni.get(i).getEncoded());
		  SNI=serverName;
			if(SNI !=null) tcpServer.ThreadPass.put(Thread.currentThread().getId() + "_N",SNI);
	  	if (debug) pjs.logDebug("**** CESA 0 " + keyType + " " + serverName);
		  for(int j=0;j < Patterns.length; j++)
		  { if(wilds[j])
		  	{ if(serverName.contains( Patterns[j] ))
		  	  { if(debug) pjs.logDebug("WildCard "+Sel.get()+" " + serverName);
		  		  Sel.set(j);
						tcpServer.ThreadPass.put(Thread.currentThread().getId(),false);
					  return ((X509ExtendedKeyManager) keyManagers[Sel.get()][0]).chooseEngineServerAlias(keyType,  Issuers, Engine);
		  		}
			  }
			  else if(serverName.equals( Patterns[j] ))
		  	{ if(debug) pjs.logDebug("FullMatch " + Sel.get() + " " + serverName);
		  	 	Sel.set(j);
					tcpServer.ThreadPass.put(Thread.currentThread().getId(),true);
				  return ((X509ExtendedKeyManager) keyManagers[Sel.get()][0]).chooseEngineServerAlias(keyType,  Issuers, Engine);
		  	}
		  }
		}
		// With no requested name or no match, the store in slot 0 is used.
		return ((X509ExtendedKeyManager) keyManagers[Sel.get()][0]).chooseEngineServerAlias(keyType,  Issuers, Engine);
	}

@Override
public PrivateKey getPrivateKey(String alias)
{ if(debug) pjs.logDebug("**** GPK 1 " + alias);
	// Uses Sel from the most recent choose call on this thread, which is what ties the key to the
	// alias chosen for it.
	return ((X509KeyManager) keyManagers[Sel.get()][0]).getPrivateKey(alias);
}

@Override
public X509Certificate[] getCertificateChain(String alias)
{ if(debug) pjs.logDebug("**** GCC 1 " + alias);
	// Needs the choose call made earlier on the same thread, so that the chain comes from the
	// store that supplied the alias.
	return ((X509KeyManager) keyManagers[Sel.get()][0]).getCertificateChain(alias);
}

/**
 * Socket counterpart of chooseEngineServerAlias, with the same matching and ThreadPass entries.
 * When the handshake session is not an ExtendedSSLSession, no SNI is read and slot 0 is used.
 */
@Override
public String chooseServerAlias(String keyType, Principal[] Issuers, Socket socket)
{ SSLSocket sslSocket = (SSLSocket)socket;
  Sel.set(0);
  if (sslSocket.getHandshakeSession() instanceof ExtendedSSLSession)
  { List<SNIServerName> sni = ((ExtendedSSLSession) sslSocket.getHandshakeSession()).getRequestedServerNames();
	  for (int i = 0; i < sni.size(); i++)
    { String serverName = new String(sni.get(i).getEncoded());
      SNI=serverName;
			if(SNI !=null) tcpServer.ThreadPass.put(Thread.currentThread().getId() + "_N",SNI);
      if (debug) pjs.logDebug("**** CESNA 0 " + keyType + " " + serverName);
      for(int j=0;j < Patterns.length; j++)
      { if(wilds[j])
      	{ if(serverName.contains( Patterns[j] ))
      	  { if(debug) pjs.logDebug("WildCard " + Sel.get() + " " + serverName);
          Sel.set(j);
		 		  tcpServer.ThreadPass.put(Thread.currentThread().getId(),false);
				  return ((X509KeyManager) keyManagers[Sel.get()][0]).chooseServerAlias(keyType, Issuers, socket);
		  	}
      }
      else if(serverName.equals( Patterns[j] ))
      { if(debug) pjs.logDebug("FullMatch " + Sel.get() + " " + serverName);
        Sel.set(j);
		 		  tcpServer.ThreadPass.put(Thread.currentThread().getId(),true);
				  return ((X509KeyManager) keyManagers[Sel.get()][0]).chooseServerAlias(keyType, Issuers, socket);
      }
      }
    }
  }
  return ((X509KeyManager) keyManagers[Sel.get()][0]).chooseServerAlias(keyType, Issuers, socket);
}

@Override
public String[] getServerAliases( String keyType, Principal[] Issuers)
{ if(debug) pjs.logDebug("**** GSA1 " + keyType);
	// Reads whichever slot Sel holds on the calling thread, which is slot 0 if no choose call has
	// run there.
	return ((X509KeyManager) keyManagers[Sel.get()][0]).getServerAliases(keyType, Issuers);
}

@Override
public String chooseClientAlias( String[] keyTypes, Principal[] Issuers, Socket socket)
{ if(debug) pjs.logDebug("**** CCA 1 " + keyTypes);
	// Client calls also go to whichever store Sel last pointed at on this thread.
	return ((X509KeyManager) keyManagers[Sel.get()][0]).chooseClientAlias(keyTypes, Issuers, socket);
}

@Override
public String[] getClientAliases(String keyType, Principal[] Issuers)
{ if(debug) pjs.logDebug("**** GCA 1 " + keyType);
	return ((X509KeyManager) keyManagers[Sel.get()][0]).getClientAliases(keyType, Issuers);
}
}
