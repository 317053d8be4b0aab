package ca.selnotra.notif;

import ca.selnotra.boot.Configure;

/** A Notification Object */
public class Notification {
   /** Address, be it a sms phone, postal address or eMail */
   String Source  = null;
   String Dest    = null;
   String Topic   = null;
   String Message = null;
   /** Object Attachments */
   Attachment[] Attach = null;
   /** Notification identifying Token */
   String Token = null;
   /** Notification creation Time */
   long created  = 0;
   /**
    * Times are epoch millis. sent stays 0 until a send succeeds or a retrieval stamps it, and
    * Retry counts failed send attempts.
    */
   long lastTry = 0;
   long sent = 0;
   boolean inbound = false;
   String ErrMess = null;
   int Retry = 0;
   
   /** Default Empty Constructor */
   public Notification() { 
      // Both constructors stamp the creation time and a fresh token. Notifier.getFor matches on
      // that token.
      created  = System.currentTimeMillis(); 
      Token = Configure.makeToken();
   }
   
   /** Simple message constructor */
   public Notification(String D, String T, String M) { 
      created  = System.currentTimeMillis(); 
      Token = Configure.makeToken();
      Dest = D;
      Topic = T;
      Message = M;
   }
   
   /** Stringify it for DEBUG */
   public String toString() { return (inbound ? "<-" : "->") +  " " + Source + " to " + Dest + " " + Topic + "\n" + Message; }
   
}
