/*
 * Serves the boot configurator web pages as an httpModule. process reads the request URI and
 * writes the logo image, the full start page, or a fragment for one setup mode, the status or the
 * steps. The start page is the BCText frame with its placeholders filled. Its buttons and onload
 * script request the fragments, which the browser places into the Options, Stat and Steps divs.
 * Every text branch writes through respond, and each mode route passes its number to
 * ConfigSteps.setMode.
 */
package ca.selnotra.boot.web;

import ca.selnotra.com.handle.httpServer;
import ca.selnotra.data.Node;
import ca.selnotra.http.httpModule;
import ca.selnotra.ip.util.netInfo;
import ca.selnotra.util.StringUtils;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Date;

/**
 * HTTP Module Server for Boot Configuration<br><br>
 * 
 * Provides the Web-based Initial Configuration pages for SelnoTraCore<br><br>
 */

public class BootConf implements httpModule {

	public static String Version = "SelnoTraCore BootConfigurator 0.1.1 2022-12-03";

	public static BootConf inst = null;
	@Override
	public httpModule getInstance() {
		if (inst == null) inst = new BootConf();
		return inst;
	}
	public static String HI = null;
	/**
	 * Builds once the canonical local host name followed by its IPv4 addresses in brackets, e.g.
	 * "host [a, b]", and returns the cached string on later calls. A failure before the name is
	 * found leaves HI null, so the next call tries again.
	 */
	public static String getHI() {
		if (HI == null) try {
			netInfo[] N = netInfo.getNetInfo();
			HI = InetAddress.getLocalHost().getCanonicalHostName()+" [";
			for (int i = 0;i < N.length;i++) if (N[i].IPv4 != null) {	
				HI += (i > 0 ? ", " : "")+N[i].plainIP;
			}HI += "]";			
		} catch (Exception e) {}
		return HI;
	}
	
	@Override
	public boolean process(httpServer H) {
		
		System.out.println("Processing "+H.Link.Name+" -- "+H.URI);
		
		// try to resolve the caller's host name
		String IP = ""+H.Link.getProperty("RemoteAddress");

		try {
			String T = InetAddress.getByName(IP).getCanonicalHostName();				
			if (!IP.equals(T)) IP = T+" ["+IP+"]";		
			IP = getHI()+" from "+IP;
		}catch (Exception e) {}

		
		// The full page is assembled for every request, but only the "/" route sends it; the other
		// routes send their own content.
		String R = "<html><head>"+BCText.CSS+BCText.jscript+"</head><body onload='updateStats();'>"+StringUtils.ReplaceStr(BCText.DivFrame,"[$XT$]",""+IP);
		
		R = StringUtils.ReplaceStr(R, "[$STEP$]","Install Mode");

		// Logo image used by the page
		if (H.URI.contains("hello.png")) try {
			// The image is read whole into a buffer sized by available() and sent with its byte
			// length; any failure prints the trace and returns false.
			InputStream In = getClass().getResourceAsStream("/ca/selnotra/test/Hover_80.png");
			byte[] B1 = new byte[In.available()];
			In.read(B1);
			In.close();
			H.Link.write(H.getHeader(200, B1.length,"image/png",null));
			H.Link.write(B1);
			return true;
		}catch (Exception y) { y.printStackTrace(); return false; }
		
		else if (H.URI.equals("/")) { 
			// New Install Configuration Form
			ConfigSteps.setMode(0);
			// Each button loads its mode fragment into the Options div without reloading the page.
			String Y = 
					"Mode 1 : <input type='button' style='width: 150px' value='Standalone' onclick='asyncGet(\"Options\",\"standalone\");' /> - Local Application Configuration<br>\n" + 
					"Mode 2 : <input type='button' style='width: 150px' value='SelnoTraBase' onclick='asyncGet(\"Options\",\"planjbase\");' /> - Central Configuration Server (existing SelnoTraBase), single application<br>\n" + 
					"Mode 3 : <input type='button' style='width: 150px' value='SelnoTraHost' onclick='asyncGet(\"Options\",\"planjhost\");' /> - Manage this host from a Central Configuration Server (SelnoTraHost to existing SelnoTraBase)\n";										
			R = StringUtils.ReplaceStr(R,"[$OPT$]", Y);
			
			R = StringUtils.ReplaceStr(R, "[$Vers$]", Version);
			
			return respond(H,R);
		}		
		else if (H.URI.equals("/standalone")) { 
			ConfigSteps.setMode(1);

			String Y = "SelnoTraCore Standalone Boot Configuration<hr>"
					+ "This machine will run in Isolated mode, perfect for Tests and one-off deployments<hr>"
					+ "A) Set the Application Name : Default = PJTest<br>"
					+ "B) Add and configure available CoreItem Components [from coreItemLists] found in the ClassPath<br>"
					+ "C) Save the Configuration in [CorePath]/[AppID]<br>"
					+ "D) Create the startup Script with appropriate Parameters (Confirm Java Memory settings)<hr>"
					+ "Manually launching 'java -jar SelnoTraCore.jar Configure' will reenable the Portal if there was a Configuration issue";
			
			// Mode fragments are sent without the page frame; respond still appends the closing
			// body and html tags.
			return respond(H,Y);
		}		
		else if (H.URI.equals("/planjbase")) { 
			ConfigSteps.setMode(2);

			String Y = "SelnoTraCore on SelnoTraBase Boot Configuration<hr>"
					+ 	"Select 'Install SelnoTraBase' to set it up or 'Connect to SelnoTraBase' - bottom, to onboard an individual application<hr>"
					+	"'Install SelnoTraBase'<br>"
					+			"Only one instance of SelnoTraBase can exist on a given Host, it does not have to run SelnoTraHost<br>"
					+			"SelnoTraBase install will require users/accounts/databases<hr>"
					+	"'Connect to SelnoTraBase'<br>"
					+			"A) Set the Application Name : Default = PJTest to onboard with SelnoTraBase<br>"
					+			"B) Provide the SelnoTraBase URL and an 'Adoption Token'<br>"
					+			"C) Required Local Scripts and .json files will be created in the App folder<br>"
					+			"D) From there all Configurations are made within SelnoTraBase and deployed at application startup<hr>"
					+			"Application (Including your first SelnoTraBase) must be started and stopped Manually, via systemctl, rc, cron or other methods,<br>A PID file will be created in the App folder"
					+	"Manually launching 'java -jar SelnoTraCore.jar Configure' will reenable the Portal if there was a Configuration issue<br>"
					+	"You can also manually copy and edit configuration files from another test system"
					;					
			
			return respond(H,Y);
		}		
		else if (H.URI.equals("/planjhost")) { 
			ConfigSteps.setMode(3);

			String Y = "SelnoTraHost Installation<hr>"
					+ "This machine will become managed by a SelnoTraBase Server or Cluster<br>"
					+ "One-Off/Manual Plan-JCore deployments will not be allowed<br>"
					+ "A) Select the install Mode [Automated] or [Manual] in Manual Mode, you will get the scripts and commands to execute<br>"
					+ "B) For Automated ensure you are running with a User account that has Admin/Sudo/Elevated privileges<br>"
					+ "C) Provide the SelnoTraBase URL and a 'Host Adoption Token'<br>"
					+ "D) Follow Instructions and select options if required<hr>"
					+ "SelnoTraHost can also be remotely installed via SSH from SelnoTraBase if you supply correct credentials [SSH Host Adoption]<br>"
					+ "A script named 'pjhost_remove.sh/bat' will be available to remove this setup";					
			
			return respond(H,Y);
		}		
		
		else if (H.URI.equals("/getStats")) return respond(H, ConfigStat.getStat(H.Parameters, ""+H.Link.getProperty("RemoteAddress")));
		
		else if (H.URI.equals("/getSteps")) return respond(H, ConfigSteps.getSteps());
		
		// Unknown URIs write nothing and return false.
		return false;
	}

	@Override
	public Node dNodeParams() {
		// Describes the module as a node named by its canonical class name, with Type httpM.
		Node D = Node.makeDataNode(getClass().getCanonicalName());
		D.addChild("Type", "httpM");
		return D;
	}

	
	/**
	 * Sends the response to the browser with the specified contents 
	 * @param H : The httpServer object to answer on
	 * @param R : Middle Body content to put on the page
	 * @return true
	 */
	public boolean respond(httpServer H, String R) {
		String Y = "Current Setup Status";
		R = StringUtils.ReplaceStr(R, "[$STAT$]", Y);

		R += "</body></html>";

		// The header goes out first, then the body, on the same link.
		H.Link.write(H.getHeader(200, R.length(), "text/html", null));
		H.Link.write(R);
		return true;
	}

	
	/**
	 * Prints a greeting with the current user name and the server time.
	 */
	public static void main(String[] args) {
		System.out.println("Hello "+System.getProperty("user.name")+", the current server time is "+new Date());
	}

}
