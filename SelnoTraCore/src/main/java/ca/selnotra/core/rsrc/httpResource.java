/*
 * Probes a web endpoint as a core resource by layering an HTTP GET on the TCP port check of
 * tcpResource. enable() reads the URL from the setup node, derives host:port from it and passes
 * that to the parent, so enable() must run before test(). test() runs the parent probe first and,
 * only when the port is up, fetches the URL and maps the response to a status. coreParams and
 * coreStatus extend the parent's nodes with the URL.
 */
package ca.selnotra.core.rsrc;

import ca.selnotra.boot.Configure;
import ca.selnotra.com.handle.httpClient;
import ca.selnotra.com.handle.httpData;
import ca.selnotra.core.Item;
import ca.selnotra.core.Resource;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;

/** Maintains a clean HTTP Session
    @version 0.1.2 -- 2023-01-29
**/
public class httpResource extends tcpResource {
    public  static  String  Version = "SelnoTraCore httpResource 0.1.2 2023-01-29";
    public  static  boolean debug   = true;

    /**
     * Set only by enable(). A Setup without a URL keeps the earlier value, so enable() needs a URL
     * either in Setup or from an earlier call.
     */
    String URL = null;                  // Full URL

    public Node coreParams( ) {
        Node    node = super.coreParams();
        node.addChild("URL", new String[]{"String", "Required",
                "URL to connect", null});
        return node;
    }

    public Node coreStatus( ) {
        Node    node = super.coreStatus();
        node.addChild("URL", URL);
        return node;
    }

    public boolean enable (Node Setup) {
        Node value = null;
        if ((value = Setup.getChild("URL"))!=null)
            URL = value.getValueAsString();
        if (debug)
          System.out.println("Step 0 "+ URL);
        int index = URL.indexOf("://");
        String sub = URL.substring(index+3);
        index = sub.indexOf("/");
        if (index > -1)
            sub = sub.substring(0,index);
        index = sub.indexOf("@");
        if (index > -1)
            sub = sub.substring(index+1);
        // With no explicit port, https gets 443 and any other scheme gets 80.
        if (!sub.contains(":"))
            if (URL.toLowerCase().startsWith("https:"))
                sub += ":443";
            else
                sub += ":80";
        // host:port is written into Setup so tcpResource.enable probes the web server's port.
        Setup.addChild ("Host", sub); // Set up a host to TCP
        if (debug)
            System.out.println("Step 0 "+ sub);
        return super.enable(Setup);
    }


   public int test() {
       // The GET is made only when the TCP probe is up. 401 gives -1, any other response gives 2,
       // and no response gives 0. A down port returns the TCP result unchanged.
       int testResult = super.test();
       if ( testResult > 0) {
           httpData data = httpClient.get(URL);
           if (data == null || data.resultCode < 0)
               return 0;
           // The code, message and body are printed on every successful GET, whether or not debug
           // is set.
           System.out.println("Step XX " +data.resultCode+"\n"+data.resultMessage+"\n"+ data.getString());
           if (data.resultCode==401)
               return -1;
           if (debug)
              if (data != null)
                  System.out.println("Step 2 " +data.resultCode+"\n"+data.resultMessage+"\n"+ data.getString());
              else
                  System.out.println("Could not get httpData");
           if (data != null)
               return 2;
       }
       return testResult;
   }

    /**
     * Nothing is reset and super.disable() is not called, so URL and the parent's state stay as
     * they were.
     */
    public boolean disable( ) { return true; }


    public byte[] readBinary(String Rsr) {
        return null;
    }

    static      String  test =
            "{\n" +
                    "    \"VLH\": {\n" +
                    "        \"Class\": \"ca.selnotra.core.rsrc.httpResource\",\n" +
                    "        \"URL\": \"http://admin:<!$JKSPwd$!>@10.1.2.12/\"\n" +
                    "    }\n" +
                    "}\n";

    static      String  test2 =
            "{\n" +
                    "    \"VLB\": {\n" +
                    "        \"Class\": \"ca.selnotra.core.rsrc.httpResource\",\n" +
                    "        \"Debug\": true,\n" +
                    "        \"URL\": \"https://router.example/proxy/network/v2/api/site/default/device?separateUnmanaged=true&includeTrafficUsage=true\"\n" +
                    "    }\n" +
                    "}\n";

    /**
     * Demo: loads the first definition, gets VLH through Item and prints its status as JSON, then
     * waits 50 s before purging the HTTP client and exiting.
     */
    public static void main(String[] Args) {

        Configure.loadJSon(test);
        Resource R = (Resource)Item.getInstance("VLH");
        System.out.println(JSonIO.getInstance().format(R.coreStatus()));
        try { Thread.sleep(50000); } catch (Exception e) {}
        httpClient.purge();
        System.exit(0);
    }

}
