/*
 * Reads HTTP/1.x requests line by line from a Link and answers them. In process(), pStat 0 parses
 * the request line and query string, and pStat 1 collects headers. The blank line that ends the
 * headers triggers session lookup or creation, form-body parsing, an optional login redirect, and
 * a pass over the modules in order until one handles the request, followed by favicon and 404
 * fallbacks. init() builds the module list once per server name and keeps it with that
 * configuration in the static Configs table. Set-Cookie text waits in xHeads until getHeader or
 * the 404 path emits and clears it.
 */
package ca.selnotra.com.handle;

import ca.selnotra.SelnoTraCore;
import ca.selnotra.auth.Authenticator;
import ca.selnotra.auth.User;
import ca.selnotra.com.Handler;
import ca.selnotra.com.linkOutput;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import ca.selnotra.http.ResponseCode;
import ca.selnotra.http.SessionJar;
import ca.selnotra.http.clientSession;
import ca.selnotra.http.httpModule;
import ca.selnotra.http.pjsp.Request;
import ca.selnotra.http.pjsp.Response;
import ca.selnotra.util.EncodeMgr;
import ca.selnotra.util.ISODate;
import ca.selnotra.util.StringUtils;

import java.io.InputStream;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance serves one connection. The per-request fields are reset after each request, while
 * CFG and Mods are shared with every instance initialised under the same server name.
 */
public class httpServer extends Handler
{

   public static String Version = "SelnoTraCore HTTP Server 3.1.5 2023-10-24";
   public static boolean debug = false;
   /**
    * Filled lazily by getPubVers and shared by all instances.
    */
   public static String PubVers = null;

   /**
    * Static counter that the named constructor uses to give each instance a sequential ID.
    */
   static int IDx = 0;

   public int ID = 0;
   Response Resp = null;
   Request Requ = null;

   /**
    * Maps a server name to a two-element array of the configuration Node and its httpModule array,
    * stored by the first init for that name.
    */
   static Hashtable Configs = new Hashtable(9);
   httpModule[] Mods = null;
   public Node CFG = null; // pointer to server static configuration
   String Server = null;
   String CookieName = "SelnoTraCore";
   String Mod = null;
   /**
    * Counts calls to process(); the idle timeout check only applies once this passes 1000.
    */
   long pLoop = 0;
   String lastURI = null;
   /**
    * Idle limit in milliseconds, compared with the time since the last non-blank line.
    */
   long timeout = 15000;
   linkOutput out = null;

   public static Handler getHandler( String N )
   {
      return new httpServer( N );
   }

   public String toString()
   {
      return "httpServer_" + ID + " " + Name;
   }

   public httpServer()
   {
   }

   /**
    * The name argument is not kept; init later sets Name from the ID assigned here.
    */
   public httpServer( String N )
   {
      ID = IDx++;
   }

   /**
    * Dereferences CFG, so init must have run first; Module only appears while a module is
    * executing, because process clears Mod afterwards.
    */
   public Node getStatus()
   {
      Node R = super.getStatus();
      if ( Mod != null )
         R.addChild( "Module", Mod );
      if ( URI != null )
         R.addChild( "URI", URI );
      if ( lastURI != null )
         R.addChild( "lastURI", lastURI );
      R.addChild( "Loops", Long.valueOf( pLoop ) );
      R.addChild( "Host", CFG.Name );
      return R;
   }

   /**
    * Configures this HTTP server from its configuration node. The configuration
    * and module set are shared by all handlers of the same server name.
    * 
    * @param N The server configuration node
    * @return true
    */
   public boolean init( Node N )
   {
      super.baseInit( N ); // Snago common parameters
      Server = N.Name; // Get Configuration name
      Name = "httpServer_" + ID;
      // Session settings are read on every connection, also when the configuration is cached
      if ( N.getChild( "CookieName" )!= null )
         CookieName = N.getChild("CookieName").getValueAsString();
      // Cookie attribute template for setSessionCookie, which replaces the <host> and <domain>
      // placeholders in it.
      sessionMode = (String) N.getValue( "SessionMode" );
      Node SN = N.getChild( "Sessions" );
      if ( SN != null && SN.getChild( "Rotate" ) != null )
         sessRotate = SN.getChild( "Rotate" ).getValueAsLong() * 60L;
      Object[] Z =(Object[]) ( Configs.get( Server ));
      // Cache hit: reuse the configuration and module instances built by the first handler with
      // this server name, skipping all module list edits below.
      if ( Z != null )
      {
         CFG = (Node) (Z[0]);
         Mods = (httpModule[])( Z[1] );
         return true;
      }
      // First handler for this name; its node becomes the configuration shared by later handlers.
      CFG = N;
      Node M = N.getChild( "Modules" );
      if ( M == null )
      {
         // Creates an empty Modules list when none is configured, so the inserts below always have
         // a list to work on.
         N.addChild( "Modules", new Vector( 5, 4 ) );
         M = N.getChild( "Modules" );
      }

// Insert WebIdentityManager if not already specified //
      String widm = "ca.selnotra.auth.webIdM";
      // The identity manager module is appended at the end only when it is not already listed, so
      // repeated names never produce duplicates.
      boolean hasWI = false;
      for ( int k = 0; k < M.getItemCount(); k++ )
      {
         if ( widm.equals( M.getItem( k ) ) )
            hasWI = true;
      }
      if ( !hasWI )
         M.addItem( widm );

// Insert NetFile handler if not already specified and filePath entry present //
      if ( N.getChild( "FilePath" ) != null )
      {
         // The file module is added only when FilePath is configured, again skipping duplicates.
         String NetFile = "ca.selnotra.http.netFile";
         boolean hasNF = false;
         for ( int k = 0; k < M.getItemCount(); k++ )
         {
            if ( NetFile.equals( M.getItem( k ) ) )
               hasNF = true;
         }
         if ( !hasNF )
            M.addItem( NetFile );
      }

// Insert httpStatus at beginning if statusPage entry deffined //
      if ( N.getChild( "StatusPage" ) != null )
      {
         widm = "ca.selnotra.http.Status";
         hasWI = false;
         for ( int k = 0; k < M.getItemCount(); k++ )
         {
            if ( widm.equals( M.getItem( k ) ) )
               hasWI = true;
         }
         if ( !hasWI )
         {
            // The status module goes to index 0 so it runs before every other module; this
            // requires the Modules value to be a Vector.
            Vector VV = (Vector) M.Value;
            VV.insertElementAt( widm, 0 );
         }
      }

      int MC = M.getItemCount();
      Mods = new httpModule[MC];
      // Each entry is instantiated by reflection; an entry that fails is left null in Mods, and
      // process skips it.
      for ( int i = 0; i < MC; i++ )
      {
         try
         {
            Mods[i] = (httpModule) (Class.forName( (String) M.getItem( i ) ).newInstance());
         }
         catch ( Exception t )
         {
            System.out.println( "Could not instantiate http module : " + M.getItem( i ) );
         }
      }
      // Later handlers with the same server name pick these instances up at the cache hit above.
      Configs.put( Server, new Object[] { CFG, Mods } );
      return true;
   }

   public Node dNodeParams()
   {
      // Describes each accepted configuration key as its type, whether it is optional, and a help
      // text.
      Node D = super.dNodeParams();
      D.addChild( "Modules", new String[]
      { "String List", "Optional",
            "Processing modules, in Sequence, netFile is activated if FilePath is specified", "httpM" } );
      D.addChild( "Sessions", new String[]
      { "String", "Optional",
            "HTTP Session settings (see doc)" } );
      D.addChild( "CookieName", new String[]
      { "String", "Optional",
            "HTTP Session cookie name" } );
      D.addChild( "FilePath", new String[]
      { "String", "Optional",
            "Enables a standard web file server fom this path as it's ROOT" } );
      D.addChild( "DefPage", new String[]
      { "String", "Optional",
            "If the file server is enabled, comma separated folder default page sequence to load (index.jsp,index.html)" } );
      D.addChild( "CacheSize", new String[]
      { "Number", "Optional",
            "If the file server is enabled, the maximum number of files to be cached" } );
      D.addChild( "CacheFileSize", new String[]
      { "Number", "Optional",
            "If the file server is enabled, the maximum size (in bytes) of files to cache" } );
      D.addChild( "pjspOn", new String[]
      { "Boolean", "Optional",
            "If the file server is enabled, jsp and pjsp processing can be allowed" } );
      D.addChild( "VirtualHosts", new String[]
      { "StringArray List", "Optional",
            "Pattern,FilePath List that access different document roots" } );
      return D;
   }

   /**
    * 0 means waiting for the request line, and 1 means reading headers.
    */
   int pStat = 0;
   /**
    * The public request fields below are visible to modules, which receive this handler in their
    * process call.
    */
   public String Method = null;
   public String URI = null;
   public String Parameters = null;
   public String Protocol = null;
   public Hashtable Heads = null;
   public Hashtable Params = null;
   public String ContentType = null;
   public int ContentLength = 0;
   public String sessionID = null;
   public String sessionMode = null;
   public clientSession Session = null;
   /**
    * Zero disables session ID rotation.
    */
   long sessRotate = 0;

   String hostname = null;
   Date D = null;
   static DateTimeFormatter DF = null;

   /**
    * Formats the time as RFC 1123 in UTC; for example, 0 gives "Thu, 1 Jan 1970 00:00:00 GMT". The
    * formatter is built once and shared statically.
    */
   public String httpDate( long millis )
   {
      if ( DF == null )
         DF = DateTimeFormatter.RFC_1123_DATE_TIME.withZone( ZoneOffset.UTC );
      D = new Date( millis );
      return DF.format( D.toInstant() );
   }

   public String getHostName()
   {
      if ( hostname == null )
      {
         try // start by checking for Host header from pair with url
         {
            // With no Host header, or before any headers exist, this throws; the empty catch
            // leaves hostname null, so the system host name is used instead.
            String B = (String) Heads.get( "Host" );
            if ( B.contains( "://" ) )
            {
               B = B.substring( B.indexOf( "://" ) + 3 );
            }
            if ( B.contains( "/" ) )
            {
               B = B.substring( 0, B.indexOf( "/" ) );
            }
            if ( B.contains( ":" ) )
            {
               B = B.substring( 0, B.indexOf( ":" ) );
            }
            hostname = B;
         }
         catch ( Exception e )
         {
         }

         if ( hostname == null ) // get the system invoked name as fallback
            hostname = (String) SysMonitor.getStaticInfo().getChild("System").getValue("HostName");
      }
      return hostname;
   }

   /**
    * Drops the last space-separated word of Version and caches the rest for the Server header.
    */
   public String getPubVers()
   {
      if ( PubVers == null )
         PubVers = Version.substring( 0, Version.lastIndexOf( " " ) );

      return PubVers;
   }

   public String getURL()
   {
      String URL = "http://";
      if ( Link.getProperty( "sslSession" ) != null )
         URL = "https://";
      // URI no longer holds the query string, which was split off when the request line was
      // parsed.
      URL += Heads.get( "Host" ) + URI;
      return URL;
   }

   public void setSessionCookie()
   {
      if ( sessionID != null )
      {
         if ( sessionMode != null )
         {
            xHeads = "Set-Cookie: " + CookieName + "=" + sessionID + "; ";
            String Buff = StringUtils.ReplaceStr( sessionMode, "<host>", getHostName() );
            Buff = StringUtils.ReplaceStr( Buff, "<domain>", getHostName()
                  .substring( getHostName().indexOf( "." ) + 1 ) );
            xHeads += Buff;
            xHeads += "\r\n";
         }
         else
            xHeads = "Set-Cookie: " + CookieName + "=" + sessionID + "; HttpOnly; SameSite=Strict\r\n";
      }
   }

   long pt = 0;

   /**
    * With NS true, invalidates the current session, creates and stores a new one, marks it secure
    * on TLS links, and queues its cookie; with NS false, it just returns the current session.
    */
   public clientSession getSession( boolean NS )
   {
      if ( NS )
      {
         if ( Session != null )
            Session.invalidate();
         sessionID = SessionJar.newSession( Server );
         Session = SessionJar.getSession( Server, sessionID );
         Session.setSecure( Link.getProperty( "sslsession" ) != null );
         setSessionCookie();
      }
      return Session;
   }

   public clientSession getSession()
   {
      return Session;
   }

   public linkOutput getLinkOut()
   {
      if ( out == null )
         out = new linkOutput( Link );
      return out;
   }

   public String getServer()
   {
      return Server;
   }

   /**
    * Reads every available line, keeping a partly read request in pStat across calls. Returns
    * false to drop the connection on idle timeout, a malformed request line or "Connection:
    * close", and true otherwise.
    */
   public synchronized boolean process()
   {
      // Timing for the debug "Handled in" message starts only at the start of a new request.
      if ( pStat == 0 )
         pt = System.currentTimeMillis();

      String a = null;
      String URF = null;
      pLoop++;
      if ( pLoop > 1000 && System.currentTimeMillis() - lastIn > timeout )
         return false;
      while ( ( a = Link.readLine() ) != null )
      {
         // Blank lines in state 0 fall through to the else branch and are ignored there, so stray
         // blank lines before a request line are skipped.
         if ( a.trim().length() > 0 )
         {
            lastIn = System.currentTimeMillis();
            if ( debug )
               System.out.println( ID + "." + pStat + " GOT : " + a );
            switch ( pStat )
            {

            case 0: // Read First Line
            {
               pStat = 1;
               if ( debug )
                  System.out.println( ID + "-" + pStat + " GOT : " + a );

               try
               {
                  // For "GET /a?x=1 HTTP/1.1", Method is "GET", URI is "/a?x=1" and Protocol is
                  // "HTTP/1.1". A line with fewer than two spaces makes substring throw, and the
                  // catch returns false.
                  int b = a.indexOf( " " ); // Rip the line into Method, Resource Protocol
                  int c = a.indexOf( " ", b + 1 );
                  Method = a.substring( 0, b );
                  URI = a.substring( b + 1, c );
                  URF = URI;
                  lastURI = URF;
                  Protocol = a.substring( c + 1 ).trim();

                  Heads = new Hashtable( 15 ); // Init request Headers and parameters table
                  Params = new Hashtable( 15 );
                  // For "x=1&flag", x maps to the unescaped "1" and flag maps to "flag"; a piece
                  // starting with "=" is stored under its whole text because b must be above 0.
                  if ( ( b = URI.indexOf( "?" ) ) > -1 ) // Check for parameter string in URI
                  {
                     Parameters = URI.substring( b + 1 );
                     URI = URI.substring( 0, b );
                     String PP[] = StringUtils.ParseIt( Parameters, "&" );
                     for ( int i = 0; i < PP.length; i++ )
                     {
                        b = PP[i].indexOf( "=" );
                        if ( b > 0 )
                           Params.put( PP[i].substring( 0, b ), EncodeMgr.UnEscape( PP[i].substring( b + 1 ) ) );
                        else
                           Params.put( PP[i], PP[i] );
                     }
                  }

                  ContentType = null; // Clear these fields
                  ContentLength = 0;

                  if ( debug )
                     System.out.println( "Got " + Parameters + " from " + a );
               }
               catch ( Exception y )
               {
                  return false;
               }

               break;
            }

            case 1: // Reading Request Headers
            {
               // Lines without ": " are ignored. A repeated header keeps only its last value, and
               // names are stored as sent, so the "Cookie", "Connection" and "Content-" lookups
               // are case-sensitive. A non-numeric Content-Length throws NumberFormatException out
               // of process.
               int b = a.indexOf( ": " );
               if ( b > -1 )
               {
                  String Var = a.substring( 0, b );
                  String Val = a.substring( b + 2 ).trim();
                  Heads.put( Var, Val );

                  if ( Var.startsWith( "Content-" ) )
                  {
                     if ( Var.endsWith( "-Type" ) )
                        ContentType = Val;
                     else if ( Var.endsWith( "-Length" ) )
                        ContentLength = Integer.parseInt( Val );
                  }
               }
               break;
            }

            }
         }
         else // Got An empty Line
         {
            // The blank line after the headers completes the request, and everything below handles
            // it.
            if ( pStat == 1 ) // Was processing headers then ready to execute
            {
               if ( debug )
                  System.out.println( ID + " Had an Empty Line " + URI + " " + Heads.size() + " Session "
                        + Heads.get( "Cookie" ) + "\n" );
               sessionID = null;
               Session = null;
               String Sess = (String) Heads.get( "Cookie" );
               if ( Sess != null )
               {
                  // From "a=1; SelnoTraCore=abc; b=2", p finds the name, q finds the next "; ",
                  // and the ID becomes "abc"; for the last cookie in the header, the rest of the
                  // string is used.
                  int p = Sess.indexOf( CookieName + "=" );
                  if ( p > -1 )
                  {
                     int q = Sess.indexOf( "; ", p );
                     if ( q > p )
                        Sess = Sess.substring( p + CookieName.length() + 1, q ).trim();
                     else
                        Sess = Sess.substring( p + CookieName.length() + 1 ).trim();
                     if ( debug )
                        System.out.println( "########## " + CookieName + " " + p + " " + q
                              + " Fetching Session " + Sess );
                     sessionID = Sess;
                     Session = SessionJar.getSession( Server, sessionID );
                     // Rotation gives the same session object a new ID and queues a cookie
                     // carrying it.
                     if ( Session != null && sessRotate > 0 )
                     {
                        if ( Session.idAge() > sessRotate )
                        {
                           sessionID = SessionJar.rotateID(Server,sessionID);
                           if ( debug )
                             System.out.println( "Session ID rotated to " + sessionID );
                           setSessionCookie();
                        }
                     }
                  }
               }

               // Reached with no cookie or with an ID the jar does not know; oldSess only feeds
               // the debug message.
               if ( Session == null )
               {
                  String oldSess = sessionID;
                  sessionID = SessionJar.newSession( Server );
                  Session = SessionJar.getSession( Server, sessionID );
                  if ( debug )
                     System.out.println( "##########  Created Session " + sessionID + " (" + oldSess + ")" );
                  setSessionCookie();
               }

               User Usr = (User) ( Session.getAttribute( "User" ) );
               if ( debug )
                  System.out.println( "###############   HTTPServer 1 "
                        + sessionID + " " + Server + " " + Usr + " " + Session );
               // A session's first request gets a User with the authenticator for this host name,
               // and authType is recorded only when one exists.
               if ( Usr == null )
               {//User not authenticated
                  Usr = new User();
                  Usr.Auth = Authenticator.getFor( getHostName() );
                  Session.setAttribute( "User", Usr );
                  if ( Usr.Auth != null )
                     Session.setAttribute( "authType", Usr.Auth.getAuthType() );
               }

               if ( debug )
                  System.out.println( "###############   HTTPServer 2 "
                        + sessionID + " " + Server + " " + Usr + " " + Session );
               // Refreshed on every request because the address, TLS state and a rotated session
               // ID can differ from earlier requests.
               Usr.setIP( (String) Link.getProvider().getProperty( "remoteaddress" ) );
               Usr.setSessionID( sessionID );
               Session.setSecure( Link.getProperty( "sslsession" ) != null );

               if ( debug )
                  System.out.println(
                        ID + " ready to handle " + Method + " >" + ContentType + "<" + " >" + ContentLength + "<" );

               if ( Method.contains( "POST" ) && ContentType != null )
               {
                  if ( ContentType.contains( "application/x-www-form-urlencoded" ) )
                  {
                     // Waits 150 ms once if no body data is buffered yet, then reads chunks until
                     // getNext returns null or an empty chunk. Body pairs are added with the same
                     // rules as query pairs and replace query values of the same name.
                     if ( Link.hasData() < 1 )
                        try
                        {
                           Thread.sleep( 150 );
                        }
                        catch ( Exception e )
                        {
                        }
                     byte[] B1 = null;
                     while ( ( B1 = Link.getNext() ) != null )
                     {
                        String L = new String( B1 );
                        if ( L.length() == 0 )
                           break;
                        String[] Parts = StringUtils.ParseIt( L, "&" );
                        if ( Parts != null )
                        {
                           for ( int g = 0; g < Parts.length; g++ )
                           {
                              String[] Vals = StringUtils.ParseIt( Parts[g], "=" );
                              Params.put( Vals[0], Vals.length > 1 ? EncodeMgr.UnEscape( Vals[1] ) : Vals[0] );
                           }
                        }
                     }
                  }
                  else if ( ContentType.contains( "multipart/form-data" ) )
                  {
                     // TODO Imp multipart handler
                  }
               }
               // When AuthBase is configured, an inactive user is sent there unless the URI is one
               // of the identity pages. setCallBack stores the request's protocol, method, URI,
               // params, headers, length and type on the user first.
               boolean FullAuth = ( CFG.getChild( "AuthBase" ) != null );
               boolean handled = false;

               if ( FullAuth && !Usr.active
                     && ( !URI.endsWith( "/idmLogon" ) && !URI.endsWith( "/idmDirect" )
                           && !URI.endsWith( "/idmCallback" ) && !URI.endsWith( "/idmCreate" )
                           && !URI.contains( "/idmPages" ) ) )
               {
                  System.out.println(
                        "Full Authentication, User needs to be redirected to Login Page " + CFG.getValue( "AuthBase" ) );
                  Usr.setCallBack( new Object[]
                  { Protocol, Method, URI, Params, Heads, ContentLength, ContentType } );
                  Link.write( "HTTP/1.1 302 Auth Redirect\r\nLocation: " + CFG.getValue( "AuthBase" ) + "\r\n\r\n" );
                  handled = true; // only the redirect is answered
               }
               if ( debug )
                  System.out.println( "Prep " + Method + " " + URI );
               if ( Mods != null && !handled )
               {
                  // Setting i to the array length stops the loop at the first module that returns
                  // true. A module that throws gets a 500 written, and the loop moves on to the
                  // next module with handled still false.
                  for ( int i = 0; i < Mods.length; i++ )
                  {
                     if ( Mods[i] == null ) continue;
                     try
                     {
                        Mod = Mods[i].getClass().getName();
                        if ( handled = Mods[i].getInstance().process( this ) )
                           i = Mods.length;
                     }
                     catch ( Exception hand )
                     {
                        String txt = "httpServer Internal processing error\n";
                        System.out.println( ID + " " + Mod + " processing error on " + URI );
                        hand.printStackTrace();
                        Link.write( getHeader( 500, txt.length(), "text/plain", null ) );
                        Link.write( txt );
                     }
                  }
               }
               Mod = null;
               if ( debug )
                  System.out.println( ID + " Handled in " + ( System.currentTimeMillis() - pt ) );

               if ( handled == false && URI.endsWith( "/favicon.ico" ) )
               {
                  try
                  {
                     // Icon on the shared configuration holds a complete cached response of
                     // headers and body. A zero-length array marks an earlier load failure, so the
                     // request falls through to the 404.
                     byte[] favicon = (byte[]) ( CFG.getValue( "Icon" ) );
                     if ( debug )
                        System.out.println( "1.Favicon for " + CFG.Name + " " + favicon );
                     if ( favicon != null )
                     {
                        if ( favicon.length > 1 )
                        {
                           Link.write( favicon );
                           handled = true;
                        }
                     }
                     else
                     {
                        // Loads the SiteIcon classpath resource, or the built-in icon when
                        // SiteIcon is absent. A missing resource makes In null, and the catch
                        // below then stores the empty marker.
                        String icnName = (String) ( CFG.getValue( "SiteIcon" ) );
                        if ( icnName == null )
                           icnName = "/ca/selnotra/http/pjCicon.png";
                        if ( !icnName.startsWith( "/" ) )
                           icnName = "/" + icnName;

                        if ( debug )
                           System.out.println( "2a.Favicon for " + CFG.Name + " " + icnName );
                        InputStream In = getClass().getResourceAsStream( icnName );
                        byte B1[] =new byte[In.available()];
                        In.read( B1 );
                        In.close();

                        String xh = xHeads; // the cached header carries no client's cookie
                        xHeads = null;
                        byte[] t = getHeader( 200, B1.length, "image/x-icon", null ).getBytes();
                        // xHeads is restored so the pending Set-Cookie is not lost and still goes
                        // out with a later header.
                        xHeads = xh;
                        favicon = new byte[t.length + B1.length];
                        System.arraycopy( t, 0, favicon, 0, t.length );
                        System.arraycopy( B1, 0, favicon, t.length, B1.length );

                        Link.write( favicon );
                        CFG.addChild( "Icon", favicon );
                        if ( debug )
                           System.out.println( "2b.Favicon for " + CFG.Name + " " + CFG.getValue( "Icon" ) );
                        handled = true;
                     }
                  }
                  catch ( Exception y )
                  {
                     if ( debug )
                        System.out.println( "3.Favicon for " + CFG.Name + " " + y );
                     CFG.addChild( "Icon", new byte[0] );
                  }
               }
               if ( !handled )
               {
                  // The 404 body carries the time, host, local port, URI and core version; the
                  // pending cookie header is sent with it and then cleared.
                  String rx = ISODate.getISODate() + " " + hostname + ":" + Link.getProperty( "LocalPort" )
                        + ", Resource Not Found " + URI + "\r\n" + SelnoTraCore.Version;

                  String res = "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nServer: "
                        + getPubVers() + "\r\nContent-Length: " + rx.length() + "\r\n";
                  if ( xHeads != null )
                     res += xHeads;
                  xHeads = null;
                  res += "\r\n" + rx;
                  Link.write( res );
               }

               String CC = null;
               // Returns before the reset below, ending the connection after this response.
               if ( ( CC = (String) (Heads.get( "Connection" )) ) != null && CC.equals( "close" ) )
                  return false;

               // Returns to waiting for a request line. Params and Session are replaced when the
               // next request is parsed, and hostname is kept.
               pStat = 0;
               URI = null;
               Method = null;
               Heads = null;
               Protocol = null;
               Parameters = null;
               ContentType = null;
               ContentLength = 0;
               Resp = null; // a page's response body is not carried into the next request
            }
         } // Empty line
      } // Read line loop

      return true;
   }

   /**
    * Extra header text, currently a Set-Cookie line, emitted once by the next getHeader call or
    * the 404 path and then set to null.
    */
   String xHeads = null;

   /**
    * For example, rc 200, cl 5 and ct "text/html" give the status line, Content-Type,
    * Content-Length 5, Server, any pending xHeads, then each xtra line and a closing blank line. A
    * cl of 0 or less omits Content-Length, and a code with no known message gets "Status " plus
    * the code.
    */
   public String getHeader( int rc, int cl, String ct, String[] xtra )
   {
      String Msg = ResponseCode.getMessage( rc );
      if ( Msg == null )
         Msg = "Status " + rc;
      String res = "HTTP/1.1 " + rc + " " + Msg + "\r\nContent-Type: " + ct
            + ( cl > 0 ? "\r\nContent-Length: " + cl : "" ) + "\r\nServer: " + getPubVers() + "\r\n";
      if ( xHeads != null )
         res += xHeads;
      xHeads = null;
      if ( xtra != null )
         for ( int i = 0; i < xtra.length; i++ )
            res += xtra[i] + "\r\n";
      return res + "\r\n";
   }

   /**
    * Reacts to incoming data by calling the inherited start().
    */
   public void ping()
   {
      if ( debug )
         System.out.println( ID + " HTTPServer has Data from " + Link.Name + " " + Link.hasData() );
      start();
   }

   /**
    * Resp is created lazily and dropped after each request, while Requ is kept for the whole
    * connection.
    */
   public Response getResponse()
   {
      if ( Resp == null )
         Resp = new Response( this );
      return Resp;
   }

   public Request getRequest()
   {
      if ( Requ == null )
         Requ = new Request( this );
      return Requ;
   }

   public boolean isListening()
   {
      return true;
   }

}
