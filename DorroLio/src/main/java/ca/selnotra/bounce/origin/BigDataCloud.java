/*
 * Resolves an IP address to an origin description by filling a URL template with the address and
 * an access key, fetching the JSON reply from the BigDataCloud geolocation service, and condensing
 * a few of its fields into a three-slot result. process does the lookup and sets the inherited
 * Health flag to 1 on success or 0 on any exception. enable reads the API template and Key from a
 * configuration node and returns false unless an acceptable key is present. coreParams describes
 * those two settings, and a main method with two embedded JSON strings serves as a manual test
 * harness.
 */
package ca.selnotra.bounce.origin;

import ca.selnotra.boot.Configure;
import ca.selnotra.bounce.Bouncer;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.util.QuickRead;
import ca.selnotra.util.StringUtils;

//-----------------------------------------------------------------------------------------------------------------
public class BigDataCloud extends ca.selnotra.ip.util.IPOrigin
    {
    /**
     * Text returned by getV; static, so every instance reports the same value.
     */
    public static String Version    = "SelnoTra IPOrigin for BigDataCloud 0.1.0 2023-10-19";
    /**
     * Static switch shared by all instances; when true, process logs the request URL through
     * logDebug.
     */
    public static boolean  debug    = false;
    /**
     * URL template: process replaces the literal markers [IP] and [key] with the address and Key,
     * and enable replaces the whole template when the configuration node has an API child.
     */
    String  API                     = "https://api.bigdatacloud.net/data/ip-geolocation?ip=[IP]&localityLanguage=en&key=[key]";
    /**
     * enable overwrites this from the Key child and refuses any value that still contains the text
     * BDCAPI, so a configuration that leaves this text in place is rejected.
     */
    String Key                      = "<!$BDCAPI_key$!>";
    /**
     * Dotted paths handed to Node.getValue; order matters, because index 0 must be the country
     * code, which process stores apart, while every later entry is appended in this order to the
     * description.
     */
    String[] Fields                 = {"country.isoAlpha2","network.carriers[0].name","network.organisation","location.city","location.principalSubdivision"};

    public ori  process  (String  IP)
    {
    // These defaults are what the caller gets when the request or parsing throws before any field
    // is stored.
    ori result = new ori(this);
    result.V = new String[]{"-Unknown-" , "ZZ" , "Stub for "+IP+" ZZ"};

    try
        {
        String request = StringUtils.ReplaceStr(API , "[IP]" , IP);
        request = StringUtils.ReplaceStr(request , "[key]" , Key);
        // log the request without the API key
        if (debug) logDebug(StringUtils.ReplaceStr(API , "[IP]" , IP));

        // Network failures and malformed replies throw here or in ingestChild and land in the
        // catch block, leaving the defaults in place.
        String R = QuickRead.readWeb(request , (String[][]) null);

        Node N = JSonIO.getInstance().ingestChild(R);
        for (int i=0;i<Fields.length;++i)
            {
            // A path absent from the reply yields null and is skipped, so a missing field leaves
            // no gap in the description.
            Object o = N.getValue(Fields[i]);
            if (o != null)
                {
                if (i == 0)
                    { result.V[1] = (String) o; result.V[2] = ""; }
                else
                    result.V[2] = result.V[2] + o+" ";
                }
            }
        // Each appended value carries a trailing space, so the country code joins with one space;
        // with the sample reply in myData and every path resolving, slot 1 is CA and this line
        // yields "EASTLINK-HSI Persona Communications Inc. South Frontenac Ontario CA".
        result.V[2] = result.V[2]+result.V[1];

        // Takes the first space-delimited word, EASTLINK-HSI in the example; if the first appended
        // value were an empty string the description would begin with a space and this word would
        // be empty.
        result.V[0] = result.V[2].split(" ")[0];
        // Keeps only the text before the first hyphen, then before the first underscore, so
        // EASTLINK-HSI becomes EASTLINK; a word with neither stays whole.
        if (result.V[0].contains("-"))
            result.V[0] = result.V[0].substring(0 , result.V[0].indexOf("-"));
        if (result.V[0].contains("_"))
            result.V[0] = result.V[0].substring(0 , result.V[0].indexOf("_"));

        // Reached only after every step succeeded, so any failure earlier reports Health 0.
        Health = 1 ;
        }
    catch (Exception E)
        {
        // Any exception ends here, including a country value that is not a String failing the
        // cast; the result is still returned, never rethrown.
        Health =0;
        E.printStackTrace();
        }

    return result;
    }

public String getV() {return Version;}

//-----------------------------------------------------------------------------------------------------------------
public boolean  enable  (Node N)
    {
    // The parent's handling of the node runs first; the return value of this method is decided
    // only by the Key checks below.
    super.enable(N);
    // API is optional: without the child the built-in template stays.
    if (N.getChild("API") != null) API = (String) N.getValue("API");
    // Returns true only when a Key child is present and its text lacks BDCAPI; both failure paths
    // log an error and call disable before returning false.
    if (N.getChild("Key") != null)
        {
        Key = (String) N.getValue("Key");
        if (Key.contains("BDCAPI"))
            {
            logErr("BigDataCloud origin resolution has unresolved secret API key"); disable();
            return false;
            }
        // Success marks the origin healthy before any lookup has run.
        Health = 1;
        return true;
        }
    else
        {
        logErr("BigDataCloud origin resolution requires an API key"); disable();
        return false;
        }
    }
//-----------------------------------------------------------------------------------------------------------------
public Node coreParams  ()
    {
    // Starts from the parent's parameter description and adds the two settings enable reads; each
    // entry holds a type, a Required or Optional flag and a help text.
    Node D = super.coreParams();
    D.addChild("Key"  , new String[]{"String","Required","Your personal access key"});
    D.addChild("API"  , new String[]{"String","Optional","API URL with [IP] and [key] placeholders"});
    return D;
    }

//=================================================================================================================
// Manual test harness


public static void main ( String[] args )
    {
        // Parses the embedded sample reply with the same JSonIO that process uses, prints it
        // reformatted, then exits the JVM.
        JSonIO io =  JSonIO.getInstance();
        Node T = io.ingestChild(myData);
        System.out.println(io.format(T));
        System.exit(0);
     
        BigDataCloud api = new BigDataCloud();
        
        String test[]  =
            {"127.0.0.1" , "203.0.113.1" , "203.0.113.2" , "203.0.113.3" , "203.0.113.4" , "203.0.113.5" ,
            "203.0.113.6" , "203.0.113.7" , "203.0.113.8" , "203.0.113.9" , "203.0.113.10" , "203.0.113.11" ,
            "203.0.113.12" , "203.0.113.13"};
	Configure.loadJSon(IPO);
            for (int i=0;i<test.length;++i)
                {
                Bouncer   B = Bouncer.getFor(test[i]);
                System.out.println(test[i]+" "+B);
                }

        System.out.println("---------------------------------------------------------");
        try{Thread.sleep(1500);} catch (Exception E) {}
        for (int i=0;i<test.length;++i)
            {
            Bouncer   B = Bouncer.getFor(test[i]);
            System.out.println(test[i]+" "+B);
            }

        System.exit(0);
        }
        /**
         * Configuration text naming this class with an API template and a Key entry, in the shape
         * enable reads.
         */
        static String 	IPO	= "{    \"IPO\": {\n"+
        		          "        \"Class\": \"ca.selnotra.bounce.origin.BigDataCloud\",\n"+
        		          "        \"API\": \"https://api.bigdatacloud.net/data/ip-geolocation?ip=[IP]&localityLanguage=en&key=[key]\",\n"+
        		          "        \"Key\": \"<!$BDCAPI_key$!>\",\n"+
        		          "    }\n"+
        		          "}" ;
        /**
         * Sample reply in the layout process reads; only country.isoAlpha2,
         * network.carriers[0].name, network.organisation, location.city and
         * location.principalSubdivision are reached by the Fields paths, the rest is ignored.
         */
        static String myData =  "{\n" +
"  \"ip\": \"203.0.113.13\",\n" +
"  \"localityLanguageRequested\": \"en\",\n" +
"  \"isReachableGlobally\": true,\n" +
"  \"country\": {\n" +
"    \"isoAlpha2\": \"CA\",\n" +
"    \"isoAlpha3\": \"CAN\",\n" +
"    \"m49Code\": 124,\n" +
"    \"name\": \"Canada\",\n" +
"    \"isoName\": \"Canada\",\n" +
"    \"isoNameFull\": \"Canada\",\n" +
"    \"isoAdminLanguages\": [\n" +
"      {\n" +
"        \"isoAlpha3\": \"eng\",\n" +
"        \"isoAlpha2\": \"en\",\n" +
"        \"isoName\": \"English\",\n" +
"        \"nativeName\": \"English\"\n" +
"      },\n" +
"      {\n" +
"        \"isoAlpha3\": \"fra\",\n" +
"        \"isoAlpha2\": \"fr\",\n" +
"        \"isoName\": \"French\",\n" +
"        \"nativeName\": \"français\"\n" +
"      }\n" +
"    ],\n" +
"    \"unRegion\": \"Europe and Northern America/Northern America\",\n" +
"    \"currency\": {\n" +
"      \"numericCode\": 124,\n" +
"      \"code\": \"CAD\",\n" +
"      \"name\": \"Canadian Dollar\",\n" +
"      \"minorUnits\": 2\n" +
"    },\n" +
"    \"wbRegion\": {\n" +
"      \"id\": \"NAC\",\n" +
"      \"iso2Code\": \"XU\",\n" +
"      \"value\": \"North America\"\n" +
"    },\n" +
"    \"wbIncomeLevel\": {\n" +
"      \"id\": \"HIC\",\n" +
"      \"iso2Code\": \"XD\",\n" +
"      \"value\": \"High income\"\n" +
"    },\n" +
"    \"callingCode\": \"1\",\n" +
"    \"countryFlagEmoji\": \"🇨🇦\",\n" +
"    \"wikidataId\": \"Q16\",\n" +
"    \"geonameId\": 6251999,\n" +
"    \"isIndependent\": true\n" +
"  },\n" +
"  \"location\": {\n" +
"    \"principalSubdivision\": \"Ontario\",\n" +
"    \"isoPrincipalSubdivision\": \"Ontario\",\n" +
"    \"isoPrincipalSubdivisionCode\": \"CA-ON\",\n" +
"    \"continent\": \"North America\",\n" +
"    \"continentCode\": \"NA\",\n" +
"    \"city\": \"South Frontenac\",\n" +
"    \"localityName\": \"Loughborough\",\n" +
"    \"postcode\": \"\",\n" +
"    \"latitude\": 44.38,\n" +
"    \"longitude\": -76.6,\n" +
"    \"plusCode\": \"87P59CJ2+22\",\n" +
"    \"csdCode\": \"3510020\",\n" +
"    \"timeZone\": {\n" +
"      \"ianaTimeId\": \"America/Toronto\",\n" +
"      \"displayName\": \"(UTC-05:00) Eastern Time (Toronto)\",\n" +
"      \"effectiveTimeZoneFull\": \"Eastern Daylight Time\",\n" +
"      \"effectiveTimeZoneShort\": \"EDT\",\n" +
"      \"utcOffsetSeconds\": -14400,\n" +
"      \"utcOffset\": \"-04\",\n" +
"      \"isDaylightSavingTime\": true,\n" +
"      \"localTime\": \"2023-10-19T20:08:16.3433650\"\n" +
"    },\n" +
"    \"localityInfo\": {\n" +
"      \"administrative\": [\n" +
"        {\n" +
"          \"name\": \"Canada\",\n" +
"          \"description\": \"country in North America\",\n" +
"          \"isoName\": \"Canada\",\n" +
"          \"order\": 2,\n" +
"          \"adminLevel\": 2,\n" +
"          \"isoCode\": \"CA\",\n" +
"          \"wikidataId\": \"Q16\",\n" +
"          \"geonameId\": 6251999\n" +
"        },\n" +
"        {\n" +
"          \"name\": \"Ontario\",\n" +
"          \"description\": \"province of Canada\",\n" +
"          \"isoName\": \"Ontario\",\n" +
"          \"order\": 5,\n" +
"          \"adminLevel\": 4,\n" +
"          \"isoCode\": \"CA-ON\",\n" +
"          \"wikidataId\": \"Q1904\",\n" +
"          \"geonameId\": 6093943\n" +
"        },\n" +
"        {\n" +
"          \"name\": \"Eastern Ontario\",\n" +
"          \"description\": \"secondary region in Ontario, Canada\",\n" +
"          \"order\": 6,\n" +
"          \"adminLevel\": 5,\n" +
"          \"wikidataId\": \"Q3058779\"\n" +
"        },\n" +
"        {\n" +
"          \"name\": \"Frontenac County\",\n" +
"          \"description\": \"county in Ontario, Canada\",\n" +
"          \"order\": 8,\n" +
"          \"adminLevel\": 6,\n" +
"          \"wikidataId\": \"Q739928\",\n" +
"          \"geonameId\": 5958506\n" +
"        },\n" +
"        {\n" +
"          \"name\": \"South Frontenac\",\n" +
"          \"description\": \"township municipality in Frontenac County, Ontario, Canada\",\n" +
"          \"order\": 9,\n" +
"          \"adminLevel\": 8,\n" +
"          \"wikidataId\": \"Q4116649\",\n" +
"          \"geonameId\": 6152157\n" +
"        }\n" +
"      ],\n" +
"      \"informative\": [\n" +
"        {\n" +
"          \"name\": \"North America\",\n" +
"          \"description\": \"continent\",\n" +
"          \"isoName\": \"North America\",\n" +
"          \"order\": 1,\n" +
"          \"isoCode\": \"NA\",\n" +
"          \"wikidataId\": \"Q49\",\n" +
"          \"geonameId\": 6255149\n" +
"        },\n" +
"        {\n" +
"          \"name\": \"America/Toronto\",\n" +
"          \"description\": \"time zone\",\n" +
"          \"order\": 3\n" +
"        },\n" +
"        {\n" +
"          \"name\": \"Central Lowlands\",\n" +
"          \"order\": 4\n" +
"        },\n" +
"        {\n" +
"          \"name\": \"Lanark—Frontenac—Kingston\",\n" +
"          \"description\": \"federal electoral district of Canada\",\n" +
"          \"order\": 7,\n" +
"          \"wikidataId\": \"Q16976721\"\n" +
"        },\n" +
"        {\n" +
"          \"name\": \"Loughborough\",\n" +
"          \"order\": 10\n" +
"        },\n" +
"        {\n" +
"          \"name\": \"3510020\",\n" +
"          \"description\": \"CSD code\",\n" +
"          \"order\": 11\n" +
"        }\n" +
"      ]\n" +
"    }\n" +
"  },\n" +
"  \"lastUpdated\": \"2023-10-18T02:57:45.5039109Z\",\n" +
"  \"network\": {\n" +
"    \"registry\": \"ARIN\",\n" +
"    \"registryStatus\": \"assigned\",\n" +
"    \"registeredCountry\": \"CA\",\n" +
"    \"registeredCountryName\": \"Canada\",\n" +
"    \"organisation\": \"Persona Communications Inc.\",\n" +
"    \"isReachableGlobally\": true,\n" +
"    \"isBogon\": false,\n" +
"    \"bgpPrefix\": \"24.139.0.0/19\",\n" +
"    \"bgpPrefixNetworkAddress\": \"24.139.0.0\",\n" +
"    \"bgpPrefixLastAddress\": \"24.139.31.255\",\n" +
"    \"totalAddresses\": 8192,\n" +
"    \"carriers\": [\n" +
"      {\n" +
"        \"asn\": \"AS11260\",\n" +
"        \"asnNumeric\": 11260,\n" +
"        \"organisation\": \"EastLink\",\n" +
"        \"name\": \"EASTLINK-HSI\",\n" +
"        \"registry\": \"Arin\",\n" +
"        \"registeredCountry\": \"CA\",\n" +
"        \"registeredCountryName\": \"Canada\",\n" +
"        \"registrationDate\": \"1998-06-04\",\n" +
"        \"registrationLastChange\": \"2012-03-02\",\n" +
"        \"totalIpv4Addresses\": 596540,\n" +
"        \"totalIpv4Prefixes\": 139,\n" +
"        \"totalIpv4BogonPrefixes\": 0,\n" +
"        \"totalIpv6Prefixes\": 6,\n" +
"        \"totalIpv6BogonPrefixes\": 0,\n" +
"        \"rank\": 537,\n" +
"        \"rankText\": \"#537 out of 76,358\"\n" +
"      }\n" +
"    ],\n" +
"    \"viaCarriers\": [\n" +
"      {\n" +
"        \"asn\": \"AS1299\",\n" +
"        \"asnNumeric\": 1299,\n" +
"        \"organisation\": \"Arelion Sweden AB\",\n" +
"        \"name\": \"TWELVE99\",\n" +
"        \"registry\": \"Ripe\",\n" +
"        \"registeredCountry\": \"SE\",\n" +
"        \"registeredCountryName\": \"Sweden\",\n" +
"        \"totalIpv4Addresses\": 228330,\n" +
"        \"rank\": 1045,\n" +
"        \"rankText\": \"#1,045 out of 76,358\"\n" +
"      },\n" +
"      {\n" +
"        \"asn\": \"AS174\",\n" +
"        \"asnNumeric\": 174,\n" +
"        \"organisation\": \"Cogent Communications\",\n" +
"        \"name\": \"COGENT-174\",\n" +
"        \"registry\": \"Arin\",\n" +
"        \"registeredCountry\": \"US\",\n" +
"        \"registeredCountryName\": \"United States of America (the)\",\n" +
"        \"totalIpv4Addresses\": 19118611,\n" +
"        \"rank\": 19,\n" +
"        \"rankText\": \"#19 out of 76,358\"\n" +
"      },\n" +
"      {\n" +
"        \"asn\": \"AS3356\",\n" +
"        \"asnNumeric\": 3356,\n" +
"        \"organisation\": \"Level 3 Parent, LLC\",\n" +
"        \"name\": \"LEVEL3\",\n" +
"        \"registry\": \"Arin\",\n" +
"        \"registeredCountry\": \"US\",\n" +
"        \"registeredCountryName\": \"United States of America (the)\",\n" +
"        \"totalIpv4Addresses\": 28265629,\n" +
"        \"rank\": 14,\n" +
"        \"rankText\": \"#14 out of 76,358\"\n" +
"      },\n" +
"      {\n" +
"        \"asn\": \"AS6461\",\n" +
"        \"asnNumeric\": 6461,\n" +
"        \"organisation\": \"Zayo Bandwidth\",\n" +
"        \"name\": \"ZAYO-6461\",\n" +
"        \"registry\": \"Arin\",\n" +
"        \"registeredCountry\": \"US\",\n" +
"        \"registeredCountryName\": \"United States of America (the)\",\n" +
"        \"totalIpv4Addresses\": 1396897,\n" +
"        \"rank\": 301,\n" +
"        \"rankText\": \"#301 out of 76,358\"\n" +
"      },\n" +
"      {\n" +
"        \"asn\": \"AS8966\",\n" +
"        \"asnNumeric\": 8966,\n" +
"        \"organisation\": \"EMIRATES TELECOMMUNICATIONS GROUP COMPANY (ETISA..\",\n" +
"        \"name\": \"Etisalat-AS\",\n" +
"        \"registry\": \"Ripe\",\n" +
"        \"registeredCountry\": \"AE\",\n" +
"        \"registeredCountryName\": \"United Arab Emirates (the)\",\n" +
"        \"totalIpv4Addresses\": 16371,\n" +
"        \"rank\": 7410,\n" +
"        \"rankText\": \"#7,410 out of 76,358\"\n" +
"      }\n" +
"    ]\n" +
"  }\n" +
"}"
        ;
        }
//=================================================================================================================
