/*
 * Answers web requests with either an embedded PNG or a short HTML greeting that names the caller,
 * the server time, the user agent and the URL called. getInstance hands out one shared instance,
 * and main prints a console greeting.
 */
package ca.selnotra.boot.web;

import ca.selnotra.com.handle.httpServer;
import ca.selnotra.data.Node;
import ca.selnotra.http.httpModule;
import ca.selnotra.util.ISODate;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Date;

public class HelloWorld implements httpModule{
	
	public static HelloWorld inst = null;
	
	@Override
	public httpModule getInstance() {
		if (inst == null) inst = new HelloWorld();
		return inst;
	}
	
	@Override
	public Node dNodeParams() {
		Node D = Node.makeDataNode(getClass().getCanonicalName());
		D.addChild("Type", "httpM");
		return D;
	}
	
	@Override
	public boolean process(httpServer H) {
		
		System.out.println("Processing "+H.Link.Name+" -- "+H.URI);
		
		// Logo image used by the page
		if (H.URI.contains("hello.png")) try {
			InputStream In = getClass().getResourceAsStream("/ca/selnotra/test/Hover_80.png");
			byte[] B1 = new byte[In.available()];
			In.read(B1);
			In.close();
			// The header carries the byte count, so it is written before the bytes. Any failure
			// prints the trace and returns false.
			H.Link.write(H.getHeader(200, B1.length,"image/png",null));
			H.Link.write(B1);
		}catch (Exception y) { y.printStackTrace(); return false; }
		else {
			
			// Try to resolve the caller's host name
			String IP = ""+H.Link.getProperty("RemoteAddress");
			
			try {
				// Reverse lookup: when it yields a name, the caller shows as name [address]. When
				// the lookup fails, the plain address stays.
				String T = InetAddress.getByName(IP).getCanonicalHostName();				
				if (!IP.equals(T)) IP = T+" ["+IP+"]";		
			}catch (Exception e) {}
			
			String R = "<html><head></head><body><img src='hello.png'><br>Hello "+IP+", the current server time is "+ISODate.getISODate();			
			// The scheme is shown as https when the link carries an sslSession property.
			R += "<br>"+H.Heads.get("User-Agent")+"<br>Calling http"+(H.Link.getProperty("sslSession") != null ? "s" : "")+"://"+H.Heads.get("Host")+H.URI;
			H.Link.write(H.getHeader(200, R.length(),"text/html",null));
			H.Link.write(R);
			
		}
		
		return true;
	}
	
	public static void main(String[] args) {
		System.out.println("Hello "+System.getProperty("user.name")+", the current server time is "+new Date());
	}
}
