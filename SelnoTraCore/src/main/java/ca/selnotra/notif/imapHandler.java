/*
 * Reads an IMAP mailbox over a tcpClient link and turns each message into an inbound Notification.
 * process moves every line arriving on the link into Buf. retrieve, run on the caller's thread
 * after a login command has been written, consumes Buf to check the login reply, then selects the
 * inbox, searches, fetches each message's header and text, flags it deleted, expunges and logs
 * out. readBlock gathers fetch reply lines until 150 ms pass with nothing new, decoding encoded
 * words and some hex byte escapes. Timed windows, not tagged replies, decide where each response
 * ends.
 */
package ca.selnotra.notif;

import ca.selnotra.com.Handler;
import ca.selnotra.com.handle.tcpClient;
import ca.selnotra.util.EncodeMgr;
import ca.selnotra.util.ISODate;
import ca.selnotra.util.StringUtils;

import java.util.Vector;

/** Basic IMAP Handler for SelnoTraCore */
public class imapHandler extends tcpClient {

   /** Module Version and Debug Driver */
   public static String Version = "SelnoTra IMAP Handler 0.1.0 2023-01-05";
   /**
    * Enables console tracing of raw lines, parsing steps and decoding.
    */
   public static boolean debug = false;

   /**
    * Returns true on every path; a null line only ends this pass.
    */
   @Override public boolean process() {
      while (Link.hasData() > 0) {
         String L = Link.readLine();
         if (L == null) return true;
         if (debug) System.out.println(L);
         Buf.addElement(L);
      }
      // A negative count is treated as a dead link, and the handler is stopped.
      if (Link.hasData() < 0) {
         if (debug) System.out.println("imapHandler Provider dead");
         stop();
      }
      return true;
   }

   /** Handler Constructor */
   public imapHandler(String N) { Name = N; }

   /** Method to create and retrieve a handler */
   public static Handler getHandler(String Name) { return new imapHandler(Name); }

   /**
    * Filled by process and drained from index 0 by retrieve and readBlock; each Vector method is
    * synchronized on its own.
    */
   Vector Buf = new Vector(15, 10);
   
   /** Entry point for an IMAP Mail Retrieval action */
   public Notification[] retrieve() {
      // Waits up to 1 s. The first buffered line decides: containing " OK " sets to to 0, which
      // ends the loop and marks success; any other first line aborts the login.
      long to = System.currentTimeMillis() + 1000;
      while (to > System.currentTimeMillis()) {
         if (Buf.size() > 0) {
            String R = (String)Buf.remove(0);
            if (R.contains(" OK ")) {
               if (debug) System.out.println("Logon OK");
               to = 0;
            } else {
               System.out.println("IMAP Logon Failed " + R);
               Link.cleanup();
               return null;
            }
         } else try { Thread.sleep(50); } catch (Exception e) {}
      }
      // to still positive means no line arrived within the second.
      if (to > 0) {
         System.out.println("Timed Out");
         Link.cleanup();
         return null;
      }
      // Select in box
      write("a2 select inbox\r\n");
      // Select replies are not parsed; lines arriving in the next 150 ms are discarded by a busy
      // loop without sleep.
      to = System.currentTimeMillis() + 150;
      while (to > System.currentTimeMillis()) {
         if (Buf.size() > 0) {
            Object O = Buf.remove(0);
            if (debug) System.out.println("Clearing Select/Open " + O);
         } 
      }
      // SEARCH
      write("s2 search ALL\r\n");
      // Only the untagged search line counts. substring(9) skips the 9 characters of "* search ",
      // so "* SEARCH 1 2 5" yields "1", "2", "5" via ParseIt on spaces.
      String[] mIDs =  null;
      to = System.currentTimeMillis() + 150;
      while (to > System.currentTimeMillis()) {
         if (Buf.size() > 0) {
            String K = (String)Buf.remove(0);
            if (debug) System.out.println("Clearing Search " + K);
            if (K.toLowerCase().startsWith("* search ")) mIDs = StringUtils.ParseIt(K.substring(9), " ");
         } 
      }
      // With no search line in the window the array is empty, yet expunge and logout still run.
      int mCount = 0;
      if (mIDs != null) mCount = mIDs.length;
      Notification[] Msg = new Notification[mCount];
      // An exception for one message leaves its slot null or partly filled and moves on, so
      // callers must allow null entries.
      for (int i = 0; i < mCount; i++) try {
         if (debug) System.out.println("Reading Message " + mIDs[i] + " --------------------------");
         write("f fetch " + mIDs[i] + " body[header]\r\n");
         String Head = readBlock(mIDs[i]);
         if (debug) System.out.println(Head + "    -------  ");
         // Lookup uses the lowercase copy while values are cut from Head, keeping case. Each
         // pattern starts with a newline, so a header on Head's first line is missed and
         // continuation lines are not included.
         String head = Head.toLowerCase();
         Msg[i] = new Notification();
         int a = 0;
         // Parsing is DIRTY at best
         if ((a = head.indexOf("\nsubject: ")) > -1) { Msg[i].Topic = Head.substring(a + 10,  Head.indexOf("\n", a + 1)).trim(); }
         // The offsets skip each pattern: "\nfrom: " is 7 characters, "\nto: " 5 and "\nsubject: "
         // 10.
         if ((a = head.indexOf("\nfrom: ")) > -1)  Msg[i].Source = Head.substring(a + 7, Head.indexOf("\n", a + 1)).trim();
         if ((a = head.indexOf("\nto: ")) > -1)  Msg[i].Dest = Head.substring(a + 5, Head.indexOf("\n", a + 1)).trim();
         // "Wed, 04 Jan 2023 20:15:02 -0500" is cut to "04 Jan 2023 20:15:02" and rebuilt as
         // "2023-01-04 20:15:02". The zone offset is dropped, and an unmatched month stays "01".
         if ((a = head.indexOf("\ndate: ")) > -1)  {
            /* Wed, 04 Jan 2023 20:15:02 -0500 */
            String DT = Head.substring(a + 6, Head.indexOf("\n", a + 1));
            DT = DT.substring(DT.indexOf(", ") + 2, DT.lastIndexOf(" "));
            String[] P = StringUtils.ParseIt(DT, " ");
            String M = "01";
            P[1] = P[1].toLowerCase();
            if (P[1].startsWith("feb")) M = "02";
            else if (P[1].startsWith("mar")) M = "03";
            else if (P[1].startsWith("apr")) M = "04";
            else if (P[1].startsWith("may")) M = "05";
            else if (P[1].startsWith("jun")) M = "06";
            else if (P[1].startsWith("jul")) M = "07";
            else if (P[1].startsWith("aug")) M = "08";
            else if (P[1].startsWith("sep")) M = "09";
            else if (P[1].startsWith("oct")) M = "10";
            else if (P[1].startsWith("nov")) M = "11";
            else if (P[1].startsWith("dec")) M = "12";
            DT = P[2] + "-" + M + "-" + P[0] + " " + P[3];
            // The parsed header date replaces the creation time set by the constructor.
            long B = ISODate.makeDate(DT).getTime();
            Msg[i].created = B;
            if (debug) System.out.println("Made Date " + DT + " to " + ISODate.getISODate(B));
         }
         // The body goes through the same readBlock collection as the header.
         write("f fetch " + mIDs[i] + " body[text]\r\n");
         String Body = readBlock(mIDs[i]);
         Msg[i].Message = Body;
         // sent records fetch time, not the message's own date.
         Msg[i].inbound = true;
         Msg[i].sent = System.currentTimeMillis();
         if (debug) System.out.println(Body);
         if (debug) System.out.println("------------ ------------ -----------");
         // Each read message is flagged deleted and removed from the server by the expunge below,
         // so retrieval is destructive. Replies are discarded for 150 ms.
         write("a3 store " + mIDs[i] + " +FLAGS (\\Deleted)\r\n");
         to = System.currentTimeMillis() + 150;
         while (to > System.currentTimeMillis()) {
            if (Buf.size() > 0) {
               Object O = Buf.remove(0);
               if (debug) System.out.println("Clearing Msg Delete " + O);
            } 
         }
      } catch (Exception y) { y.printStackTrace(); }

      // Expunge and logout replies are only drained, never checked.
      write("e expunge\r\n");
      to = System.currentTimeMillis() + 150;
      while (to > System.currentTimeMillis()) {
         if (Buf.size() > 0) {
            Object O = Buf.remove(0);
            if (debug) System.out.println("Clearing Expunge " + O);
         } 
      }
      write("a23 logout\r\n");
      to = System.currentTimeMillis() + 150;
      while (to > System.currentTimeMillis()) {
         if (Buf.size() > 0) {
            Object O = Buf.remove(0);
            if (debug) System.out.println("Clearing Logout " + O);
         } 
      }
      // The server may already have closed the link after the logout, which clears Link.
      if (Link != null) Link.cleanup();
      // Holds one slot per search id, in search order.
      return Msg;
   }

   /** Read and decode a fetched block for the given message ID */
   public String readBlock(String ID) {
      // Framing lines are skipped: for ID "3", lines starting "* 3 fetch " and the tagged "f ok
      // fetch " completion. Both prefixes are lowercase and matched against the lowercased line.
      String RA = "* " + ID + " fetch ";
      String RB = "f ok fetch ";
      String Res = "";
      // The window slides: each line pushes the deadline 150 ms ahead, so collection ends after
      // 150 ms of silence. It busy-waits with no sleep.
      long to = System.currentTimeMillis() + 150;
      while (to > System.currentTimeMillis()){
         if (Buf.size() > 0) {
            to = System.currentTimeMillis() + 150;
            String K = (String)Buf.remove(0);
            String k = K.toLowerCase();
            if ((!k.startsWith(RA)) && (!k.startsWith(RB))) try {
               // Only the first encoded word on a line is decoded, and only UTF-8 in B or Q form.
               // The 10-character marker puts the payload at a+10, ending at the next "?=".
               if (k.contains("=?utf-8?b?")) {
                  int a = k.indexOf("=?utf-8?b?");
                  int b = k.indexOf("?=", a);
                  String T = K.substring(a + 10, b);
                  K = K.substring(0,a) + EncodeMgr.FromBase64(T) + K.substring(b + 2);
                  k = K.toLowerCase();
               } else if (k.contains("=?utf-8?q?")) {
                  int a = k.indexOf("=?utf-8?q?");
                  int b = k.indexOf("?=", a);
                  String T = K.substring(a + 10, b);
                  // Q payloads only have underscores turned into spaces; their hex escapes are
                  // left for the scans below.
                  K = K.substring(0,a) + StringUtils.ReplaceStr(T, "_", " ") + K.substring(b + 2);
                  k = K.toLowerCase();
               }
               // Cheesy Here too - Accented Characters (only =C3= and =E2= sequences)
               int p = 0;
               int a = 0;
               if (debug && k.contains("=c3=")) System.out.println("   ### " + k);
               // Each "=c3=" match reads two hex pairs from the lowercase copy and decodes two
               // bytes with the platform default charset, replacing 6 characters. p = a+1 resumes
               // after the match, and an unparsable pair is printed and skipped.
               while ((a = k.indexOf("=c3=", p)) > -1) try {
                  p = a + 1;
                  if (debug) System.out.println(p + "/" + a + " :: " + k.substring(a+1, a + 3) + " - " + k.substring(a+4, a + 6));
                  byte[] U = {(byte)(Integer.parseInt(k.substring(a+1, a + 3), 16)), (byte)(Integer.parseInt(k.substring(a+4, a + 6), 16))};
                  String Z = new String(U);
                  if (debug) System.out.println("-- Got UTF " + U[0] + "." + U[1] + " -> " + Z);
                  K = K.substring(0,a) + Z + K.substring(a + 6);
                  k = K.toLowerCase();
               } catch (Exception y) { y.printStackTrace(); }               
               p = 0;
               // The same approach for "=e2=", but with three hex pairs and 9 characters replaced.
               while ((a = k.indexOf("=e2=", p)) > -1) try {
                  p = a + 1;
                  if (debug) System.out.println(p + "/" + a + " :: " + k.substring(a+1, a + 3) + " - " + k.substring(a+4, a + 6) + " - " + k.substring(a+7, a + 9));
                  byte[] U = {(byte)(Integer.parseInt(k.substring(a+1, a + 3), 16)), (byte)(Integer.parseInt(k.substring(a+4, a + 6), 16)), (byte)(Integer.parseInt(k.substring(a+7, a + 9), 16))};
                  String Z = new String(U);
                  if (debug) System.out.println("-- Got UTF " + U[0] + "." + U[1] + "." + U[2] + " -> " + Z);
                  K = K.substring(0,a) + Z + K.substring(a + 9);
                  k = K.toLowerCase();
               } catch (Exception y) { y.printStackTrace(); }               
               // End Cheesy Accented Characters
               Res = Res + K + "\n";               
            } catch (Exception y) { System.out.println("EXC ON " + K); y.printStackTrace(); }
         }
      }
      // Drops a final line that is only ')' and then one trailing '=' soft line break.
      if (Res.endsWith("\n)\n")) Res = Res.substring(0, Res.length() -3);
      if (Res.endsWith("=")) Res = Res.substring(0, Res.length() - 1);
      return Res;
   }
}
