/*
 * Wraps coreSSLContext as a configurable Item. enable builds a named TLS context from its node and
 * keeps it, the status and parameter reports describe it, and disable drops it from the shared
 * table.
 */
package ca.selnotra.crypto;

import ca.selnotra.core.Item;
import ca.selnotra.data.Node;

import java.util.Vector;

import javax.net.ssl.SSLContext;

public class pjSSLContext extends Item
{
	public static String Version="SelnoTra TLS Context core.Item 1.0.0 2023-10-23";
 
  SSLContext SSLC = null;

  @Override
  public boolean enable(Node N)
  { coreSSLContext.pjs=this;
		if(debug) logDebug("SSLC enable " + N);
  	boolean res = coreSSLContext.create(N);
  	if(res) SSLC = coreSSLContext.getContext(N.Name);
  	return res;
  }
  
  @Override
  public boolean disable()
  { coreSSLContext.Contexts.remove(Name.toLowerCase());
  	return true;
  }
  
  @Override
  public Node coreStatus()
  { Node status = super.coreStatus();
    status.addChild("Type","TLS");
  	if(SSLC!=null)
  	{ status.addChild("SSLProtocol",SSLC.getProtocol());
  	  status.addChild("SSLInfo",SSLC.getProvider().getInfo());
  		Vector specs = coreSSLContext.getSpec(Name);
  		if(specs==null) status.addChild("SSLPatterns","Invalid");
  		else
  		{ String patterns="Empty";
  			for(int i=0;i < specs.size();i++)
  			{ try{ String pattern = (String) specs.elementAt(i);
  				     if(i==0) patterns=pattern;
  				     else patterns += ", " + pattern;
  				} catch(Exception ent){}
  			}
  			status.addChild("SSLPatterns",patterns);
  		}
 	  }
 	  else status.addChild("SSLContext","Invalid");
    return status;
  }
  
  @Override
  public Node coreParams()
  { Node res = super.coreParams();
  	res.getChild("Type").setValue("TLS");
  	res.addChild("Protocol", new String [] {"String","Optional","A valid TLS Protocol for your JVM, default TLSv1.2"});
  	res.addChild("Certificate",new String [] {"String List","Required","One or more patterns tied to JKS Files, password can be a secret (not ready)",null,null,"pattern = JKSPath,Password"});
  	
  	return res;
  }
}
