package ca.selnotra.http;

import ca.selnotra.com.handle.httpServer;
import ca.selnotra.data.Node;

/** Module placed in the http server processing chain */

public interface httpModule {

	public httpModule getInstance();
	
	boolean process(httpServer server);
	 
	Node dNodeParams(); 
}
