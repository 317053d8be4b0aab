/*
 * Forwards bytes between two paired handlers: attach links both handlers to each other, and
 * process passes every non-empty chunk read from this handler's Link to the partner's Link. It
 * reports true while its own link stays connected.
 */
package ca.selnotra.com.handle;

import ca.selnotra.com.Handler;
import ca.selnotra.data.Node;

public class pipeHandler extends Handler
{
   pipeHandler PX = null;

   public void attach( pipeHandler P2 )
   {
      PX = P2;
      PX.PX = this;
   }
   public boolean init( Node D )
   {
      super.baseInit( D );
      return true;
   }

   byte[] in = null;
   public boolean process()
   {
      if ( PX != null ) // anything to pipe to
      {
         while ( ( in = Link.getNext() ) != null ) // read
         {
            if ( in.length > 0 )
            {
               PX.write( in );// write
            }
         }
      }
       
      return Link.isConnected();
   }
   public void write( byte[] B )
   {
      Link.write( B );
   }
}
