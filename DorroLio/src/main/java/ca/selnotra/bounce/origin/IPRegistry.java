/*
 * Resolves an IP address to an origin description through the ipregistry.co service: process fills
 * the URL template with the address and key, fetches the reply with httpClient, and condenses the
 * configured JSON fields into a three-slot result, the same way as the BigDataCloud origin. enable
 * must accept a Key from configuration before the origin is marked healthy. A failed lookup clears
 * Health and also disables the origin, so one error takes it out of use.
 */
package ca.selnotra.bounce.origin;

import ca.selnotra.boot.Configure;
import ca.selnotra.bounce.Bouncer;
import ca.selnotra.com.handle.httpClient;
import ca.selnotra.com.handle.httpData;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.util.StringUtils;

//-----------------------------------------------------------------------------------------------------------------
public class IPRegistry extends ca.selnotra.ip.util.IPOrigin
    {
    public static String Version    = "SelnoTra IPOrigin for ipregistry.co 0.1.2 2023-10-19";
    public static boolean  debug    = false;
    String  API                     = "https://api.ipregistry.co/[IP]?key=[key]";
    /**
     * enable replaces this with the configured Key and rejects any value containing IPREG.
     */
    String Key                      = "Stub";
    /**
     * Index 0 must be the country code, stored apart in slot 1; the rest are joined in this order
     * into the description.
     */
    String[] Fields                 = {"location.country.code","company.domain","company.name","location.city","location.region.name"};

    public ori  process  (String  IP)
    {
    ori result = new ori(this);
    result.V = new String[]{"-Unknown-" , "ZZ" , "Stub for "+IP+" ZZ"};

    try
        {
        String request = StringUtils.ReplaceStr(API , "[IP]" , IP);
        request = StringUtils.ReplaceStr(request , "[key]" , Key);
        // log the request without the API key
        if (debug) logDebug(StringUtils.ReplaceStr(API , "[IP]" , IP));

        // The body is fetched completely and read as text before parsing; any failure here or in
        // parsing goes to the catch block.
        httpData H = httpClient.getComplete(request );
        String R = H.getString();

        Node N = JSonIO.getInstance().ingestChild(R);
        for (int i=0;i<Fields.length;++i)
            {
            Object o = N.getValue(Fields[i]);
            if (o != null)
                {
                // The country code clears the stub description; without one, the other values are
                // appended after the stub text.
                if (i == 0)
                    { result.V[1] = (String) o; result.V[2] = ""; }
                else
                    result.V[2] = result.V[2] + o+" ";
                }
            }
        // With the sample reply in myData this gives "eastlink.ca Persona Communications Inc.
        // Verona Ontario CA", and slot 0 becomes eastlink.ca, kept whole because it has no hyphen
        // or underscore.
        result.V[2] = result.V[2]+result.V[1];

        result.V[0] = result.V[2].split(" ")[0];
        if (result.V[0].contains("-"))
            result.V[0] = result.V[0].substring(0 , result.V[0].indexOf("-"));
        if (result.V[0].contains("_"))
            result.V[0] = result.V[0].substring(0 , result.V[0].indexOf("_"));

        Health = 1 ;
        }
    catch (Exception E)
        {
        // Unlike the BigDataCloud origin, a failure both sets Health to 0 and disables this
        // origin, and the stack trace is printed only when debug is on.
        logErr("IPRegistry origin resolution failed, probably bad API key "+E);
        Health =0;  disable();
        if (debug)
            E.printStackTrace();
        }
    return result;
    }

public String getV() {return Version;}

//-----------------------------------------------------------------------------------------------------------------

public boolean  enable  (Node N)
    {
    super.enable(N);
    // API is optional; Key is required and must not contain IPREG, otherwise an error is logged,
    // the origin disabled and false returned.
    if (N.getChild("API") != null) API = (String) N.getValue("API");
    if (N.getChild("Key") != null)
        {
        Key = (String) N.getValue("Key");
        if (Key.contains("IPREG"))
            {
            logErr("IPRegistry origin resolution has unresolved secret API key"); disable();
            return false;
            }
        Health = 1;
        return true;
        }
    else
        {
        logErr("IPRegistry origin resolution requires an API key"); disable();
        return false;
        }
    }

//-----------------------------------------------------------------------------------------------------------------
public Node coreParams  ()
    {
    // Adds the Key and API settings read by enable to the parent's parameter description.
    Node D = super.coreParams();
    D.addChild("Key"  , new String[]{"String","Required","Your personal access key"});
    D.addChild("API"  , new String[]{"String","Optional","API URL with [IP] and [key] placeholders"});
    return D;
    }

//=================================================================================================================
// Manual test harness


public static void main ( String[] args )
    {
        IPRegistry api = new IPRegistry();
        
        String test[]  =
            {"127.0.0.1" , "203.0.113.1" , "203.0.113.2" , "203.0.113.3" , "203.0.113.4" , "203.0.113.5" ,
            "203.0.113.6" , "203.0.113.7" , "203.0.113.8" , "203.0.113.9" , "203.0.113.10" , "203.0.113.11" ,
            "203.0.113.12" , "203.0.113.13"};
        // Narrows the run to two addresses, replacing the longer list above.
        test = new String[]{ "203.0.113.4" , "203.0.113.5" };
	// Loads the IPO configuration first, so Bouncer.getFor below runs with this origin configured.
	Configure.loadJSon(IPO);
            for (int i=0;i<test.length;++i)
                {
                Bouncer   B = Bouncer.getFor(test[i]);
                System.out.println(test[i]+" "+B);
                }

        System.out.println("---------------------------------------------------------");
        // The same lookups are repeated after a 1.5 second pause and printed again, so the two
        // passes can be compared.
        try{Thread.sleep(1500);} catch (Exception E) {}
        for (int i=0;i<test.length;++i)
            {
            Bouncer   B = Bouncer.getFor(test[i]);
            System.out.println(test[i]+" "+B);
            }

        System.exit(0);
        }
        /**
         * Configuration text naming this class with its API template and a Key entry, loaded by
         * main.
         */
        static String 	IPO	= "{    \"IPO\": {\n"+
        		          "        \"Class\": \"ca.selnotra.bounce.origin.IPRegistry\",\n"+	        		        
		          "        \"API\": \"https://api.ipregistry.co/[IP]?key=[key]\",\n"+
		          "        \"Key\": \"<!$IPREG_Key$!>\",\n"+
		          "    }\n"+
		          "}" ;
        
        /**
         * Sample reply; only location.country.code, company.domain, company.name, location.city
         * and location.region.name are reached by the Fields paths.
         */
        static String myData =  "{\"ip\":\"203.0.113.13\",\"type\":\"IPv4\",\"hostname\":null,\"carrier\":{\"name\":null,\"mcc\":null,\"mnc\":null},\"company\":{\"domain\":\"eastlink.ca\",\"name\":\"Persona Communications Inc.\",\"type\":\"isp\"},\"connection\":{\"asn\":null,\"domain\":null,\"organization\":null,\"route\":null,\"type\":null},\"currency\":{\"code\":\"CAD\",\"name\":\"Canadian Dollar\",\"name_native\":\"Canadian Dollar\",\"plural\":\"Canadian dollars\",\"plural_native\":\"Canadian dollars\",\"symbol\":\"CA$\",\"symbol_native\":\"$\",\"format\":{\"negative\":{\"prefix\":\"-$\",\"suffix\":\"\"},\"positive\":{\"prefix\":\"$\",\"suffix\":\"\"}}},\"location\":{\"continent\":{\"code\":\"NA\",\"name\":\"North America\"},\"country\":{\"area\":9984670,\"borders\":[\"US\"],\"calling_code\":\"1\",\"capital\":\"Ottawa\",\"code\":\"CA\",\"name\":\"Canada\",\"population\":38929902,\"population_density\":3.9,\"flag\":{\"emoji\":\"\\uD83C\\uDDE8\\uD83C\\uDDE6\",\"emoji_unicode\":\"U+1F1E8 U+1F1E6\",\"emojitwo\":\"https://cdn.ipregistry.co/flags/emojitwo/ca.svg\",\"noto\":\"https://cdn.ipregistry.co/flags/noto/ca.png\",\"twemoji\":\"https://cdn.ipregistry.co/flags/twemoji/ca.svg\",\"wikimedia\":\"https://cdn.ipregistry.co/flags/wikimedia/ca.svg\"},\"languages\":[{\"code\":\"en\",\"name\":\"English\",\"native\":\"English\"},{\"code\":\"fr\",\"name\":\"French\",\"native\":\"français\"},{\"code\":\"iu\",\"name\":\"Inuktitut\",\"native\":\"Inuktitut\"}],\"tld\":\".ca\"},\"region\":{\"code\":\"CA-ON\",\"name\":\"Ontario\"},\"city\":\"Verona\",\"postal\":\"K0H\",\"latitude\":44.4791,\"longitude\":-76.69144,\"language\":{\"code\":\"en\",\"name\":\"English\",\"native\":\"English\"},\"in_eu\":false},\"security\":{\"is_abuser\":false,\"is_attacker\":false,\"is_bogon\":false,\"is_cloud_provider\":false,\"is_proxy\":false,\"is_relay\":false,\"is_tor\":false,\"is_tor_exit\":false,\"is_vpn\":false,\"is_anonymous\":false,\"is_threat\":false},\"time_zone\":{\"id\":\"America/Toronto\",\"abbreviation\":\"EST\",\"current_time\":\"2023-10-18T15:54:46-04:00\",\"name\":\"Eastern Standard Time\",\"offset\":-14400,\"in_daylight_saving\":true}}"
        ;      
        
    }
//=================================================================================================================
