/*
 * Handler whose init and process both return false and do no work.
 */
package ca.selnotra.com.handle;

import ca.selnotra.com.Handler;
import ca.selnotra.data.Node;

public class procHandler extends Handler
{

   public boolean process()
   {
      return false;
   }

   public boolean init( Node D )
   {
      return false;
   }
}
