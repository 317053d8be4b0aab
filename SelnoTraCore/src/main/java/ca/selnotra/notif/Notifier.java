package ca.selnotra.notif;

import ca.selnotra.core.Item;
import ca.selnotra.data.Node;

import java.util.Vector;

/** Notification Handlers */
public abstract class Notifier extends Item {
   /** Private vector of Current Handlers */
   private static Vector Handlers = new Vector(5, 4);

   /** Add a Notifier to the handler */
   public static void addNotifier(Notifier N) {
      // Name is the registry key. Re-adding a name replaces the earlier handler, and a nameless
      // handler is ignored.
      if ((N == null) || (N.Name == null)) return;
      for (int i = 0; i < Handlers.size(); i++) {
         Notifier Z = (Notifier)Handlers.elementAt(i);
         // i-- keeps the scan on the element that shifted into slot i after the removal.
         if (Z.Name.equals(N.Name)) { Handlers.removeElementAt(i); i--; }
      }
      Handlers.addElement(N);
   }

   /** Retrieve Notifier Names in a list */
   public static String[] getNotifierNames() {
      String[] N = new String[Handlers.size()];
      for (int i = 0; i < N.length; i++) N[i] = ((Notifier)Handlers.elementAt(i)).Name;
      return N;
   }

   /** Retrieve a specific Notifier by name */
   public static Notifier getNotifier(String Name) {
      for (int i = 0; i < Handlers.size(); i++) {
         Notifier Z = (Notifier)Handlers.elementAt(i);
         if (Z.Name.equals(Name)) return Z;
      }
      return null;
   }

   /** Add a Notification to the engine */
   public static String addToQueue(Notification N) {
      // The first registered handler whose accepts() matches takes the notification and returns
      // its token. Null means no handler takes the destination.
      for (int i = 0; i < Handlers.size(); i++) {
         Notifier Z = (Notifier)Handlers.elementAt(i);
         if (Z.accepts(N.Dest)) return Z.send(N);
      }
      return null;
   }

   /**
    * Searches every handler's out, done and retry queues for a token, in that order. A null token
    * or no match yields null.
    */
   public static Notification getFor(String Token) {
      if (Token == null) return null;
      for (int i = 0; i < Handlers.size(); i++) {
         Notifier Z = (Notifier)Handlers.elementAt(i);
         Notification Res = checkFor(Z.OutQueue, Token);
         if (Res != null) return Res;
         Res = checkFor(Z.DoneQueue, Token);
         if (Res != null) return Res;
         Res = checkFor(Z.RetryQueue, Token);
         if (Res != null) return Res;
      }
      return null;
   }

   /**
    * A null queue, one never created by enable, counts as no match.
    */
   private static Notification checkFor(Vector V, String Tok) {
      if (V != null)
         for (int i = 0; i < V.size(); i++) {
            Notification N = (Notification)V.elementAt(i);
            if (N.Token.equals(Tok)) return N;
         }
      return null;
   }
   
   // == For Status System ==============
   public Node coreStatus() { 
      Node N = super.coreStatus(); // Init from Core
      N.addChild("Type", "Notifier");
      return N;
   }
   
   /** General Fields used by most Notifiers */
   /** Sender ID/eMail/TO */
   public String senderID = null;
   /** Sender Authentication secret/pass */
   public String senderKey = null;
   /** Outgoing Message queues */
   public Vector OutQueue = null;
   /** Outgoing Failed, must try again Message queues */
   public Vector RetryQueue = null;
   /** Already in the wild Done Messages queues */
   public Vector DoneQueue = null;  
   /**
    * Token lists come in the fixed order out, retry, done. An entry is null when that queue was
    * never created.
    */
   public String[][] QueueInfo() {
      String[][] Res = { getItems(OutQueue), getItems(RetryQueue), getItems(DoneQueue) };
      return Res;
   }
   private String[] getItems(Vector V) {
      if (V == null) return null;
      String[] res = new String[V.size()];
      for (int i = 0; i < V.size(); i++) res[i] = ((Notification)V.elementAt(i)).Token;      
      return res;
   }
   /**
    * Empties the queues but keeps them allocated, so send still works afterwards.
    */
   public void purgeQueues() {
      if (OutQueue != null) OutQueue.clear();
      if (RetryQueue != null) RetryQueue.clear();
      if (DoneQueue != null) DoneQueue.clear();
   }
   
   /** Sender Interactions */
   /** Test if this Notifier accepts the notification's destination (@) */
   public abstract boolean accepts(String Dest);
   /** Put an Outgoing Notification on the queue ready to Go ! */
   public abstract String send(Notification N);
   /** Retrieve the incoming Notifications from the messages server */
   public abstract Notification[] retrieve();
   
}
