package ca.selnotra.http;

import ca.selnotra.com.handle.httpServer;
import ca.selnotra.data.Node;

/** Simple Module that should be inserted in the chain to collect Host Information
 */

public class HostLogger implements httpModule {

	@Override
	public httpModule getInstance() {
	    return new HostLogger();
	}

	@Override
	public Node dNodeParams(){
	    return null;
	}

	@Override
	public boolean process(httpServer server) {
		if (server.URI.startsWith("/pjHostLog")) {
			
		}
		return false;
	}

}
