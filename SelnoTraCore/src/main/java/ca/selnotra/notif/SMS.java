/*
 * Notifier for SMS whose accepts always returns false, so Notifier.addToQueue never routes to it;
 * enable returns false and send and retrieve return null.
 */
package ca.selnotra.notif;

import ca.selnotra.data.Node;

/** SMS Notification Handler */
public class SMS extends Notifier {
   @Override public boolean accepts(String Dest) {
      return false;
   }

   public boolean disable() {
      return true;
   }

   @Override public boolean enable(Node D) {
      return false;
   }

   @Override public Notification[] retrieve() {
      return null;
   }

   @Override public String send(Notification N) {
      return null;
   }

}
