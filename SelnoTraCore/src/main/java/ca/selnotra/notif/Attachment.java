/*
 * Holds one attachment's object name, MIME type and raw byte contents.
 */
package ca.selnotra.notif;

/** Message Attachment */
public class Attachment {
   public String ObjectName = null;
   public String MimeType = null;
   byte[] contents = null;
}
