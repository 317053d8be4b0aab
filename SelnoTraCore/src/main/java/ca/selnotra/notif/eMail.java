/*
 * Delivers notifications by SMTP and pulls inbound mail by IMAP, set up from a config Node by
 * enable. enable registers the instance in Notifier's handler list, reads sender, host, ports and
 * retry limit, and creates the three queues. send appends to OutQueue and starts one background
 * Mailer thread if none is running. The Mailer first drains RetryQueue, then OutQueue, moving each
 * entry to DoneQueue on success and clearing its thread field when done. retrieve logs in over
 * IMAP with the user part of senderID and hands parsing to imapHandler.
 */
package ca.selnotra.notif;

import ca.selnotra.boot.Configure;
import ca.selnotra.com.handle.tcpClient;
import ca.selnotra.core.Item;
import ca.selnotra.data.Node;

import java.util.Vector;

/** eMail Notification Handler */
public class eMail extends Notifier {

   /** Module Version and Debug Driver */
   public static String Version = "SelnoTraEmail Notifier 0.2.0 2023-02-24";
   /**
    * When true, shipMe prints its final status, remaining wait and ErrMess; main sets it along
    * with both handler flags.
    */
   public static boolean debug = false;

   /**
    * Host stays null until enable reads mailHost; SMTP and IMAP keep these defaults unless
    * sendPort or readPort are given.
    */
   String Host = null;
   int SMTP = 465;
   int IMAP = 993;
   /**
    * These counters and lastMessage are only reported, by coreStatus.
    */
   int sent = 0;
   int received = 0;
   int errors = 0;
   String lastMessage = null;
   /**
    * A RetryQueue entry goes to DoneQueue once its Retry count exceeds this; with 2, a failing
    * message gets one OutQueue attempt plus three retries, four in total.
    */
   int maxRetry = 2;

   /**
    * The ErrMess child is added only when lastMessage is set.
    */
   @Override public Node coreStatus() { 
      Node R = super.coreStatus();
      R.addChild("Email", Host + " on " + SMTP + " / " + IMAP);
      R.addChild("Sent", Long.valueOf(sent));
      R.addChild("Received", Long.valueOf(received));
      R.addChild("Errors", Long.valueOf(errors));
      if (lastMessage != null) R.addChild("ErrMess", lastMessage);
      return R;
   }

   /**
    * Reports success without removing the registration or touching the queues.
    */
   public boolean disable() {
      return true;
   }

   /** Enable this SMTP notifier */
   public boolean enable(Node D) {
      // Adds itself to Notifier List
      Notifier.addNotifier(this);
      // ** Read required Config Params
      Node N = null;
      // Every key is optional and missing ones keep the field defaults; D itself must not be null,
      // and long values are narrowed to int by cast.
      if ((N = D.getChild("senderID")) != null) senderID = N.getValueAsString();
      if ((N = D.getChild("senderKey")) != null) senderKey = N.getValueAsString();
      if ((N = D.getChild("mailHost")) != null) Host = N.getValueAsString();
      if ((N = D.getChild("sendPort")) != null) SMTP = (int)N.getValueAsLong();
      if ((N = D.getChild("readPort")) != null) IMAP = (int)N.getValueAsLong();
      if ((N = D.getChild("maxRetry")) != null) maxRetry = (int)N.getValueAsLong();
      // Init Queues
      OutQueue = new Vector(5, 4);
      RetryQueue = new Vector(5, 4);
      DoneQueue = new Vector(5, 4);
      // send and the Mailer use these queues, so enable must run before send.
      return true;
   }

   /** Accepts destinations that look like an eMail address */
   public boolean accepts(String Dest) {
      // A null destination is rejected before any index lookup.
      if (Dest == null) return false;
      int a = Dest.indexOf("@");
      int b = Dest.lastIndexOf(".");
      if ((b > a) && (a > -1)) return true;
      return false;
   }

   /** Retrieve all messages from eMail Server */
   public Notification[] retrieve() {
      // TODO : pick up or create  instance of imapHandler
      String UID  = senderID;
      UID = UID.substring(0, UID.indexOf("@"));
      int a = UID.lastIndexOf("<");
      if (a > -1) UID = UID.substring(a + 1);
      // The result is cast to imapHandler, matching the class passed.
      imapHandler MZ = (imapHandler)tcpClient.doConnect(Host, IMAP, true, imapHandler.class);  
      // IMAP UserID is the part before the @, without any <prefix>
      MZ.write("a1 login " + UID + " " + senderKey + "\r\n");
      // imapHandler.retrieve begins by waiting for the login reply in its buffer, so the login
      // write has to come first.
      return MZ.retrieve();   
   }

   /**
    * A non-null t means a Mailer thread is active; send starts a new one only while it is null.
    */
   private Thread t = null;
   
   /** Add a Message to the Send Queue */
   public String send(Notification N) {
      // Returns the Token at once. Delivery is asynchronous, and its outcome shows later in sent
      // and in which queue Notifier.getFor finds the entry.
      OutQueue.addElement(N);
      if (t == null) { new Mailer(); }      
      return N.Token;
   }

   /** Mail sending thread */
   private class Mailer implements Runnable {
      /**
       * The thread check is repeated here; the constructor itself starts the thread, whose body is
       * run.
       */
      public Mailer() {
         if (t == null) {
            t = new Thread(this);
            t.setName("eMail_Sender");
            t.start();
         }
      }
      
      /** Run Loop */
      public void run() {   
         // ShipIt ! 
         while (RetryQueue.size() > 0) try {
            // The head entry is taken each time. On failure it is either retired or rotated to the
            // tail, so this loop ends only when every entry succeeds or passes maxRetry. An
            // exception retires the head to DoneQueue.
            Notification A = (Notification)RetryQueue.elementAt(0);
            A.lastTry = System.currentTimeMillis();
            if (shipMe(A)) {
               A.sent = A.lastTry;
               RetryQueue.removeElementAt(0);   
               DoneQueue.addElement(A);
            } else {
               A.Retry++;
               if (A.Retry > maxRetry) {
                  RetryQueue.removeElementAt(0);   
                  DoneQueue.addElement(A);
               }
               else {
                  RetryQueue.removeElementAt(0);  
                  RetryQueue.addElement(A);  
               }
            }
            } catch (Exception e) { DoneQueue.addElement(RetryQueue.remove(0)); };
         // Runs after the retry pass, so entries failing here wait in RetryQueue until a later
         // send starts a new thread. An exception also moves the head to RetryQueue.
         while (OutQueue.size() > 0) try {
            Notification A = (Notification)OutQueue.elementAt(0);
            A.lastTry = System.currentTimeMillis();
            // A first failure here does not increment Retry.
            if (shipMe(A)) {
               A.sent = A.lastTry;
               OutQueue.removeElementAt(0);   
               DoneQueue.addElement(A);
            } else {
               OutQueue.removeElementAt(0);  
               RetryQueue.addElement(A);  
            }
            } catch (Exception e) { RetryQueue.addElement(OutQueue.remove(0)); };
         // finished so no Thread
         t.interrupt();
         // Clearing t lets the next send start a fresh Mailer; interrupt only flags the current
         // thread, which then exits.
         t = null;
      }

      /** Handles delivery */
      private boolean shipMe(Notification N) {
         // Source is stamped with senderID on every attempt, and each attempt opens a new SMTP
         // connection.
         N.Source = senderID;
         smtpHandler MZ = (smtpHandler)smtpHandler.doConnect(Host, SMTP, true, smtpHandler.class);  
         MZ.setKey(senderKey);
         MZ.send(N);
         // Wait max for 6 sec.
         long tot = System.currentTimeMillis() + (1000 * 6);
         while ((MZ.status < 2) && (tot > System.currentTimeMillis())) try { Thread.sleep(50); } catch (Exception e) {};
         if (debug) System.out.println("ShipMe done : " + MZ.status 
                                       + " " + (tot - System.currentTimeMillis()) 
                                       +  " " + N.ErrMess);
         // Polls every 50 ms for up to 6 s. Only status exactly 2 counts as delivered, so a
         // timeout or any other status is a failure.
         return (MZ.status == 2);
      }      
   }


   
   /** Stand alone Debugger */
   public static void main(String[] args) {
      // Stand-alone run: enables all debug output, then loads the inline JSON whose Mailer entry
      // names this class and supplies the keys enable reads.
      debug = true;
      imapHandler.debug = true;
      smtpHandler.debug = true;
      Configure.loadJSon(Email);
      Notification N = new Notification();
      N.Dest = "admin@product.example";
      N.Topic = "2023 Greetings";
      N.Message = PrettyMess;
      // Routed to the first handler whose accepts matches; null means none matched.
      String myMess = Notifier.addToQueue(N);
      System.out.println("Queued " + myMess);
      // After 3 s, sent may still be 0, because shipMe can wait up to 6 s.
      try { Thread.sleep(3000); } catch (Exception e) {};
      System.out.println(N.sent + " -- " + N.ErrMess);
      String[] F = Notifier.getNotifierNames();
      // M is replaced for each registered name in the loop below.
      Notifier M = (Notifier)Item.getInstance("Mailer");
      for (int k = 0; k < F.length; k++) {
         System.out.println(F[k]);
         M = Notifier.getNotifier(F[k]);
         // Rows are OutQueue, RetryQueue, DoneQueue tokens; a null row means that queue was never
         // created.
         String[][] X = M.QueueInfo();      
         for (int i = 0; i < X.length; i++) {
            if (X[i] != null) for (int j = 0; j < X[i].length; j++) System.out.println(i + "." + j + " = " + X[i][j]);
            else System.out.println(i + " is Empty");
         }
         // For this class, retrieve logs in by IMAP and deletes the messages it reads.
         Notification[] R = M.retrieve();
         if (R != null) for (int i = 0; i < R.length; i++) System.out.println(R[i]);
         else System.out.println("Null Fetch");
         
      }
      // Ends the JVM even if a Mailer thread is still running.
      System.exit(0);
   }

  /**
   * HTML body that main sends as the test message.
   */
  static String PrettyMess = "<!DOCTYPE html><head></head><html><body>"
      + "<center><img src='https://product.example/img/Hover.png' width='200px'><br>"
      + "A 2023 greeting from Example Software Co<br>Click <a href='https://core.company.example'>HERE</a> "
      + "for more info about SelnoTraCore<hr>"
      + "<a href='mailto:contact@company.example'>Contact us</a></center>"
      + "</body></html>";

   /* TEST-MAIL CONFIG */
   static String Email = "{\n"
         + "   \"Mailer\": {\n"
         + "       \"Class\": \"ca.selnotra.notif.eMail\",\n"
         + "       \"senderID\": \"notifier@company.example\",\n"
         + "       \"senderKey\": \"<SENDER_KEY>\",\n"
         + "       \"mailHost\": \"n22.company.example\",\n"
         + "       \"sendPort\": 465,\n"
         + "       \"maxRetry\": 2,\n"
         + "       \"readPort\": 993\n"
         + "   }"
         + "}"; 


}
