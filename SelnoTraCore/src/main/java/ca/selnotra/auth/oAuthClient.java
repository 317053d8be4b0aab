/*
 * Configures an OAuth-style Authenticator from a Node and builds provider addresses from text
 * patterns. enable copies each named child of the Node into the matching field and then calls
 * init, so the URL builders depend on enable having run first. getLogonURL, getLogoffURL and
 * getIDURL replace the placeholders <app_id>, <callback>, <unique> and <token> in a pattern and
 * put AuthSource in front. checkToken fetches the ID address and returns the reply as text.
 * getCallBackPage serves a small page that moves the provider's URL fragment onto the Callback
 * address, while account operations such as password logon, user creation and membership return
 * fixed values.
 */
package ca.selnotra.auth;

import ca.selnotra.boot.Configure;
import ca.selnotra.data.Node;
import ca.selnotra.util.QuickRead;
import ca.selnotra.util.StringUtils;

public class oAuthClient extends Authenticator {
    /**
     * Settings read from the configuration Node by enable; each stays null until a child of the
     * same name has been seen.
     */
    String App_ID=null;
    String AuthSource=null;
    String Callback=null;
    String logPattern=null;
    String getIDPattern=null;
    String getMembership=null;
    String logoffPattern=null;
    String pwdChgPattern=null;
    String createUserPattern=null;
    String ServerLogPattern=null;
    String token_name=null;
    String unique_name=null;
    // Page that forwards the URL fragment returned by the provider to the callback
    String Resp="<html><head><script>\nfunction parse() {\n BB = document.location.href;\n BX = BB.substr(BB.indexOf('#')+1);\n window.location.href='<callback>' + BX;\n}\n</script></head>"
                + "<body onload='parse();'>SelnoTraCore OAuth Response Handler";
    /**
     * getDomain returns this value, and webIdM.getStatus reports it as the Domain entry.
     */
    public String Domain=null;
    /**
     * Loads the built-in nasAuth JSON through Configure.loadJSon; main runs only this, and the
     * return value is always 0.
     */
    public static int pjTest() {
        Configure.loadJSon(nasAuth);
        return 0;
    }
    static public void main(String[] args) {
        pjTest();
    }
    /**
     * Each call asks Configure.makeToken(8) for a token, and getLogonURL and getIDURL each call it
     * on their own, so nothing here carries the state put in a logon URL over to a later ID URL.
     */
    public String getUnique() {
        return Configure.makeToken(8);
    }
    public String getDomain() {
        return Domain;
    }
    /**
     * Membership is reported as false for any user and group.
     */
    public boolean isMemberOf(User Usr,String Group) {
        return false;
    }
    public boolean disable() {
        return true;
    }
    /**
     * Puts Callback into Resp. In the browser the script takes everything after the first '#' of
     * the current address and appends it directly to the callback with no separator added, so an
     * address ending in #access_token=abc&state=xyz leads to Callback followed by
     * access_token=abc&state=xyz. Without a '#', indexOf gives -1, the substring starts at 0, and
     * the whole address is appended.
     */
    public String getCallBackPage() {
        return StringUtils.ReplaceStr(Resp,"<callback>",Callback);
    }
    public Node listAllUsers() {
        return null;
    }
    /**
     * Neither logon overload checks credentials; both report failure, false or null, for any
     * input.
     */
    public boolean doLogin(User U,String Un,String up) {
        return false;
    }
    public User doLogin(String UserName,String Secret) {
        return null;
    }
    public boolean changePassword(String user,String password,String NP) {
        return false;
    }
    public boolean createUser(String Name,String Passwd,String Descr,String[] Groups) {
        return false;
    }
    /**
     * A setting is read only when the Node has a child of that exact name, so a missing child
     * keeps the field's earlier value; after copying, the result is whatever init returns.
     */
    public boolean enable(Node D) {
        Node N=null;
        if ((N=D.getChild("App_ID")) != null) App_ID=N.getValueAsString();
        if ((N=D.getChild("AuthSource")) != null) AuthSource=N.getValueAsString();
        if ((N=D.getChild("Callback")) != null) Callback=N.getValueAsString();
        if ((N=D.getChild("logPattern")) != null) logPattern=N.getValueAsString();
        if ((N=D.getChild("getIDPattern")) != null) getIDPattern=N.getValueAsString();
        if ((N=D.getChild("getMembership")) != null) getMembership=N.getValueAsString();
        if ((N=D.getChild("logoffPattern")) != null) logoffPattern=N.getValueAsString();
        if ((N=D.getChild("pwdChgPattern")) != null) pwdChgPattern=N.getValueAsString();
        if ((N=D.getChild("createUserPattern")) != null) createUserPattern=N.getValueAsString();
        if ((N=D.getChild("ServerLogPattern")) != null) ServerLogPattern=N.getValueAsString();
        if ((N=D.getChild("Domain")) != null) Domain=N.getValueAsString();
        if ((N=D.getChild("token_name")) != null) token_name=N.getValueAsString();
        if ((N=D.getChild("unique_name")) != null) unique_name=N.getValueAsString();
        return init();
    }
    /**
     * Passes this instance to the inherited addDomain and then runs test, which builds and prints
     * one ID address.
     */
    public boolean init() {
        addDomain(this);
        test();
        return false;
    }
    public Node coreParams() {
        return super.coreParams();
    }
    public Node coreStatus() {
        return super.coreStatus();
    }
    /**
     * With AuthSource S, pattern /a?id=<app_id>&r=<callback>&st=<unique>, App_ID A1 and Callback
     * C, the result is S/a?id=A1&r=C&st= followed by a getUnique token. If AuthSource is null,
     * string concatenation puts the text null in front.
     */
    public String getLogonURL() {
        String res=StringUtils.ReplaceStr(logPattern,"<app_id>",App_ID);
        res=StringUtils.ReplaceStr(res,"<callback>",Callback);
        if (res.contains("<unique>")) res=StringUtils.ReplaceStr(res,"<unique>",getUnique());
        return AuthSource+res;
    }
    /**
     * Same substitution as getLogonURL but without <unique>, so a logoff pattern holding that
     * placeholder keeps it as literal text.
     */
    public String getLogoffURL() {
        String res=StringUtils.ReplaceStr(logoffPattern,"<app_id>",App_ID);
        res=StringUtils.ReplaceStr(res,"<callback>",Callback);
        return AuthSource+res;
    }
    /**
     * Tok is inserted as given, and <callback> is not replaced in this pattern.
     */
    public String getIDURL(String Tok) {
        String res=StringUtils.ReplaceStr(getIDPattern,"<app_id>",App_ID);
        if (res.contains("<unique>")) res=StringUtils.ReplaceStr(res,"<unique>",getUnique());
        res=StringUtils.ReplaceStr(res,"<token>",Tok);
        return AuthSource+res;
    }
    public String getWebLogon() {
        return getLogonURL();
    }
    /**
     * webIdM.getStatus stores this null as the LOGOFF entry for OAuth users.
     */
    public String getWebLogoff() {
        return null;
    }
    /**
     * Sends a request to the ID address through QuickRead.readWeb and returns the reply text
     * unparsed; the second argument is passed as null.
     */
    public String checkToken(String Tok) {
        String res=getIDURL(Tok);
        return QuickRead.readWeb(res,null);
    }
    /**
     * webIdM.getStatus compares this exact text to decide which logon entries to add.
     */
    public String getAuthType() {
        return "OAuth";
    }
    /**
     * Builds the ID address for the fixed token 12654 and prints it to standard output; no request
     * is sent, and BB holds a sample success reply followed by a sample error reply.
     */
    public void test() {
        System.out.println("Entering Test");
        User U=new User();
        U.Token="12654";
        String UR=getIDURL(U.Token);
        System.out.println("Testing "+UR);
        String BB="{\n"
    +"   \"data\" : {\n"
    +"      \"user_id\" : 1026,\n"
    +"      \"user_name\" : \"sampleuser\"\n"
    +"   },\n"
    +"   \"success\" : true\n"
    +"}{\n"
    +"   \"error\" : \"invalid_token\",\n"
    +"   \"success\" : false\n"
    +"}";
    }
/**
 * Sample configuration: the keys under the entry are the child names enable reads, Class names
 * this class, and the patterns use the placeholders the URL builders replace.
 */
static String nasAuth="{  \"nasAuth\": {"
    +"        \"Class\": \"ca.selnotra.auth.oAuthClient\","
    +"        \"Domain\": \"owner.example\","
    +"        \"App_ID\": \"YOUR_APP_ID\","
    +"        \"AuthSource\": \"https://nas.owner.example:5001/webman/sso\","
    +"        \"Callback\": \"https://mm1.vendor.example/oauth.jsp\","
    +"        \"logPattern\": \"//SSOOauth.cgi?app_id=<app_id>&scope=user_id&redirect_uri=<callback>&state=<unique>\","
    +"        \"getIDPattern\": \"/SSOAccessToken.cgi?action=exchange&access_token=<token>&state=<unique>&app_id=<app_id>\","
    +"        \"logoffPattern\": \"/SSOOauth.cgi?scope=user_id&redirect_uri=<callback>&app_id=<app_id>&method=logout\","
    +"        \"token_name\": \"access_token\","
    +"        \"unique_name\": \"state\","
    +"    }"
    +"}";
/**
 * Same keys as nasAuth with a different Callback path.
 */
static String pjAuth="{  \"nasAuth\": {"
    +"        \"Class\": \"ca.selnotra.auth.oAuthClient\","
    +"        \"Domain\": \"owner.example\","
    +"        \"App_ID\": \"YOUR_APP_ID\","
    +"        \"AuthSource\": \"https://nas.owner.example:5001/webman/sso\","
    +"        \"Callback\": \"https://mm1.vendor.example/oauth\","
    +"        \"logPattern\": \"//SSOOauth.cgi?app_id=<app_id>&scope=user_id&redirect_uri=<callback>&state=<unique>\","
    +"        \"getIDPattern\": \"/SSOAccessToken.cgi?action=exchange&access_token=<token>&state=<unique>&app_id=<app_id>\","
    +"        \"logoffPattern\": \"/SSOOauth.cgi?scope=user_id&redirect_uri=<callback>&app_id=<app_id>&method=logout\","
    +"        \"token_name\": \"access_token\","
    +"        \"unique_name\": \"state\","
    +"    }"
    +"}";
/**
 * Configuration of the same shape under a different entry name, which also sets getMembership with
 * a <group> placeholder.
 */
static String coreAuth="{  \"coreAuth\": {"
    +"        \"Class\": \"ca.selnotra.auth.oAuthClient\","
    +"        \"Domain\": \"*\","
    +"        \"App_ID\": \"YOUR_APP_ID\","
    +"        \"AuthSource\": \"https://auth.vendor.example\","
    +"        \"Callback\": \"https://mm1.vendor.example/cback\","
    +"        \"logPattern\": \"/UserHandshake?app_id=<app_id>&scope=user_id&redirect_uri=<callback>&state=<unique>\","
    +"        \"getIDPattern\": \"/Retrieve?Token=<token>&state=<unique>&app_id=<app_id>\","
    +"        \"getMembership\": \"/Retrieve?Token=<token>&Group=<group>&state=<unique>&app_id=<app_id>\","
    +"        \"logoffPattern\": \"/UserLogout\","
    +"        \"token_name\": \"PJToken\","
    +"        \"unique_name\": \"state\""
    +"    }"
    +"}";
}
