/*
 * Opens an outgoing TCP connection and prints every line received on it. doConnect builds a
 * tcpProvider and Link for host:port and asks the Link for a handler of the given class, using the
 * configuration stored by the most recent init. It also records timing marks. write starts the
 * handler and sends bytes on the Link, while process prints lines as they arrive and stops the
 * handler when the Link reports a negative data count.
 */
package ca.selnotra.com.handle;

import ca.selnotra.com.Handler;
import ca.selnotra.com.Link;
import ca.selnotra.com.Provider;
import ca.selnotra.com.provide.tcpProvider;
import ca.selnotra.data.Node;

public class tcpClient extends Handler
{
   public static String Version = "Plan-J TCP Client 0.1.0 2022-09-07";
   public static boolean debug = false;

   static int Cnt = 0;

   boolean fresh = true;
   /**
    * Static, so every instance shares the node from the latest init, and it stays null until an
    * init runs.
    */
   static Node CFG = null;
   
   public static Handler getHandler( String N )
   {
      return new tcpClient( N + "_" + Cnt++ );
   }

   public static tcpClient doConnect( String Host, int Port, boolean TLS, Class CL )
   {
      if ( debug )
         System.out.println( "tcp connect " + Host + " " + Port + " " + TLS + " " + CL );
      long t = System.currentTimeMillis();
      try
      {
         // Passes an empty string when TLS is requested and null otherwise.
         Provider CP = new tcpProvider( Host, Port, null, 0, ( TLS ? "" : null ) );
         Link CC = ca.selnotra.com.Link.getComLink( Host + ":" + Port, CP );
         // The class must be tcpClient or a subclass; a failed cast is caught, and null is
         // returned.
         tcpClient A = (tcpClient) ( CC.setHandler( CL, CFG ) );
         if ( A == null )
            return null;
         A.Link = CC;
         if ( debug )
            System.out.println( ( System.currentTimeMillis() - t ) + " -- " + CC );
         A.tx = t;
         A.t0 = System.currentTimeMillis();
         return A;
      }
      catch ( Exception y )
      {
         y.printStackTrace();
         return null;
      }

   }

   public tcpClient()
   {
   }

   public tcpClient( String N )
   {
      if ( debug )
         System.out.println( "New TCP Client " + N );
      Name = N;
   }

   public boolean init( Node N )
   {
      baseInit( N );
      CFG = N;
      return true;
   }

   String prevBuf = null;
   int bPos = 0;
   String Line = null;
   byte[] buf = null;

   long t0=0,t1=0,t2=0,tx=0;

   public boolean process()
   {
      // read queued data from link
      if ( t2 == 0 )
         t2 = System.currentTimeMillis();
      while ( Link.hasData() > 0 )
      {
         String L = Link.readLine();
         // A null line ends this call early, and it still returns true.
         if ( L == null )
            return true;
         System.out.println( L );
      }
      {
         if ( Link.hasData() < 0 )
         {
            if ( debug )
               System.out.println( "tcpClient Provider dead" );
            stop();
         }
         return true;
      }
   }

   public boolean write( String A )
   {
      return write( A.getBytes() );
   }

   public boolean write( byte B[] )
   {
      // Starts the handler before every send, so replies get processed.
      start();
      if ( Link != null )
         return Link.write( B );
      return false;
   }

}
