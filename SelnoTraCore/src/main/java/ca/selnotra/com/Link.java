/*
 * Joins one Provider, which supplies and sends bytes, to one Handler, which consumes them, and
 * queues the incoming data between the two. Blocks pushed by the provider go into inBuf as whole
 * arrays, while single bytes collect in the BPB buffer and move to inBuf as one block when it
 * fills. The handler drains the data through readLine, getNext, peekNext or readOne, and its
 * writes go back out through the provider. Every link is registered under its tag in Links when
 * constructed and removed by cleanup(). The factories build the provider by reflection from a
 * static getProvider method.
 */
package ca.selnotra.com;

import ca.selnotra.core.Item;
import ca.selnotra.data.Node;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Vector;

public class Link extends Item {

  public static String Version = "Plan-J com.Link 0.2.4 2023-10-06";
  public static boolean debug = false;

  public static boolean perfTrack = false;

  /**
   * Live links keyed by tag; a new link with an existing tag replaces the earlier entry.
   */
  public static Hashtable Links = new Hashtable(25);

  public String Name = null;

  /**
   * FIFO of pushed byte arrays; element 0 is the block being read, from offset curPos.
   */
  Vector inBuf = new Vector(5, 4);

  Provider Provider = null;

  Handler Handler = null;

  /**
   * Read offset in inBuf's first block, shared by readOne, readLine, getNext and peekNext.
   */
  int curPos = 0;

  long up = 0;
  long last = 0;

  public int inPack = 0;
  public int outPack = 0;

  public int inBytes = 0;
  public int outBytes = 0;

  public Provider getProvider() {
    return Provider;
  }

  public Handler getHandler() {
    return Handler;
  }

  boolean getPerf = false;
  /**
   * Each holds {count, min, average, max} in milliseconds, kept by doPerf.
   */
  int[] inPerf = {0, 0, 0, 0};
  int[] outPerf = {0, 0, 0, 0};

  /**
   * Single-byte buffer: bytes from rPos up to bPos are unread, and bSize is its capacity.
   */
  byte[] BPB = null;
  int bPos = 0;
  int rPos = 0;
  int bSize = 8192;

  /**
   * When the buffer fills, clearBPB moves the unread bytes into inBuf as one block: after 8192
   * pushes with rPos at 100, 8092 bytes are queued.
   */
  public void push(byte b) {
    inBytes += 1;
    if (BPB == null) {
      BPB = new byte[bSize];
      bPos = 0;
    }
    BPB[bPos] = b;
    bPos++;
    if (bPos >= bSize) {
      clearBPB();
    }
    // Single bytes ping the handler only to restart a stopped thread, so they are not counted one
    // by one in inPack.
    if (Handler != null && Handler.t == null) ping();
  }

  /**
   * Copies the unread bytes without moving rPos; returns null when there are none.
   */
  public byte[] peekBPB() {
    if (bPos - rPos > 0) {
      int bs = bPos - rPos;
      byte[] res = new byte[bs];
      System.arraycopy(BPB, rPos, res, 0, bs);
      return res;
    }
    return null;
  }

  /**
   * Unread bytes are queued in inBuf through push(byte[]), which also pings the handler, before
   * both positions reset.
   */
  public void clearBPB() {
    if (BPB == null || bPos < 1) return;
    int bs = bPos - rPos;
    if (bs > 0) {
      byte[] B2 = peekBPB();
      BPB = new byte[bSize];
      push(B2);
    }
    bPos = 0;
    rPos = 0;
  }

  public static Link getComLink(String tag, Provider pro) {

    if (tag == null) return (null);
    if (pro == null) return (null);

    return (new Link(tag, pro));
  }

  /**
   * The Provider child names a class whose static getProvider(Node) builds the provider; any
   * failure, including a null provider, which makes the constructor throw, gives null.
   */
  public static Link getComLink(Node params) {
    String pClassName = "" + params.getChild("Provider").Value;
    String tag = "" + params.Name;
    Link res = null;
    Class pClass = null;
    try {
      pClass = Class.forName(pClassName);
      Method method = pClass.getMethod("getProvider", new Class[] {Node.class});
      res = new Link(tag, (Provider) method.invoke(null, new Object[] {params}));
    } catch (Exception ex) {
    }
    return (res);
  }

  /**
   * Like the Node factory, but calls the static getProvider(Object) on the given class.
   */
  public static Link getComLink(String tag, Class PClass, Object params) {
    Link res = null;
    try {
      Method method = PClass.getMethod("getProvider", new Class[] {Object.class});
      res = new Link(tag, (Provider) method.invoke(null, new Object[] {params}));
    } catch (Exception ex) {
    }
    return (res);
  }

  /**
   * The old handler is detached, which stops its thread, before the new one is attached. The
   * provider is started first, so the new handler's thread finds it connected; the handler gets
   * the link, and so its thread, before init().
   */
  public Handler setHandler(Handler handler, Node params) {
    if (Handler != null) Handler.setComLink(null);
    Handler = handler;
    if (Handler != null) {
      if (Provider != null) Provider.start();
      Handler.setComLink(this);
      if (params != null) Handler.init(params);
      Health = 1;
    }

    return handler;
  }

  /**
   * The handler comes from the class's static getHandler(String), given this link's Name; unlike
   * the other overload, it is attached and initialised before the provider starts, and any failure
   * leaves no handler and Health at -1.
   */
  public Handler setHandler(Class HClass, Node params) {
    if (Handler != null) Handler.setComLink(null);
    if (HClass == null) return null;
    try {
      Method method = HClass.getMethod("getHandler", new Class[] {String.class});
      Handler = (Handler) method.invoke(null, new Object[] {Name});
      Handler.setComLink(this);
      if (params != null) Handler.init(params);
      if (Provider != null) Provider.start();
      Health = 1;
    } catch (Exception ex) {
      System.out.println("Link sethandler Err on " + HClass);
      ex.printStackTrace();
      Handler = null;
      Health = -1;
    }

    return Handler;
  }

  /**
   * Registers itself in Links and sets the provider's link, so pushes from the provider reach this
   * link from then on.
   */
  private Link(String tag, Provider pro) {
    if (perfTrack) setPerf(true);
    Health = 0;
    Name = tag;
    Provider = pro;
    Provider.setComLink(this);
    Links.put(tag, this);
    up = created = System.currentTimeMillis();
  }

  public String toString() {
    return ("com.Link " + Name + " [" + Provider + " -> " + Handler + "] " + inBuf.size());
  }

  /**
   * Unlike cleanup(), this also calls the provider's cleanup(); a missing provider is ignored.
   */
  public void closeProvider() {
    try {
      Provider.stop();
      Provider.cleanup();
      Provider.Link = null;
      Provider = null;
    } catch (Exception ex) {
    }
  }

  /**
   * Each side is detached in its own try block, so a missing provider still lets the handler be
   * detached and the link unregistered.
   */
  public void cleanup() {
    if (debug) {
      System.out.println("*********** nLink Cleanup Call " + Name);
      StackTraceElement[] trace = Thread.currentThread().getStackTrace();
      for (int i = 0; i < trace.length; i++) System.out.println(trace[i]);
    }
    try {
      Provider.stop();
      Provider.Link = null;
      Provider = null;
    } catch (Exception ex2) {
    }
    try {
      Handler.stop();
      Handler.Link = null;
      Handler = null;
    } catch (Exception ex) {
    }
    Links.remove(Name);
    Health = -1;
  }

  /**
   * Blocks that come before a handler is set wait for it. The array is queued by reference, so the
   * caller must not reuse it.
   */
  public void push(byte[] block) {
    if (block == null) return;
    if (debug)
      System.out.println(
          "PushB-"
              + block.length
              + " "
              + Provider.isAlive()
              + "->"
              + Handler.isListening()
              + " "
              + inBuf.size());
    inBytes += block.length;
    inBuf.addElement(block);
    ping();
  }

  public void push(ByteBuffer buffer) {
    this.push(BBtoB(buffer));
  }

  private void ping() {
    inPack++;
    long x = System.currentTimeMillis();
    if (Handler != null) Handler.ping();
    last = System.currentTimeMillis();
    if (getPerf) doPerf(inPerf, (int) (last - x));
  }

  /**
   * The result adds up queued blocks and unread single bytes, so 2 blocks plus 5 bytes gives 7.
   * With nothing queued it is 0 while the provider is alive, and -1 when the provider is dead or
   * missing.
   */
  public int hasData() {
    try {
      int b = inBuf.size() + (bPos - rPos);
      if (b == 0) {
        if (Provider.isAlive()) return 0;
        else return -1;
      }
      return b;
    } catch (Exception ex) {
      return -1;
    }
  }

  public long idleFor() {
    return (System.currentTimeMillis() - last);
  }

  public long upFor() {
    return (System.currentTimeMillis() - up);
  }

  public boolean isConnected() {
    if (Provider == null) return false;
    return (Provider.isAlive());
  }

  public boolean isListening() {
    if (Handler == null) return false;
    else return (Handler.isListening());
  }

  /**
   * Reads only from inBuf and advances curPos, dropping a block once it is used up; with no block
   * queued it throws instead of returning.
   */
  public byte readOne() throws Exception {

    byte[] block = null;
    if (inBuf.size() > 0) block = (byte[]) inBuf.elementAt(0);

    if (block != null) {
      byte res = block[curPos];
      curPos++;
      if (curPos >= block.length) {
        inBuf.removeElementAt(0);
        curPos = 0;
      }
      return res;
    } else {
      int a = 0;
      a = 10 / a;
    }
    return 0;
  }

  public void setTimeout(int t) {
    Provider.setTimeout(t);
  }

  /**
   * Looks for a line feed (byte 10) in the first chunk from curPos, and otherwise joins the rest
   * of that chunk with the head of the next. A trailing CR is stripped. Example: with blocks
   * "ab\ncd" and "e\n", a first call returns "ab" with curPos 3, and a second returns "cde" and
   * removes both blocks. With no line feed in reach it returns null and leaves the data queued.
   */
  public String readLine() {
    if (inBuf == null && BPB == null) return null;
    int inCount = inBuf.size();
    int bufCount = bPos - rPos;
    if (inCount < 1 && bufCount < 1) return null;
    String res = null;
    byte[] first = null;
    if (inCount > 0) {
      first = (byte[]) inBuf.elementAt(0);
    } else {
      first = peekBPB();
      curPos = 0;
    }
    if (debug) System.out.println("Begin ReadLine " + curPos + "/" + first.length + " in " + first);
    try {
      for (int i = curPos; i < first.length; i++) {
        if (first[i] == 10) {
          byte[] line = new byte[i - curPos];
          System.arraycopy(first, curPos, line, 0, line.length);
          curPos = i + 1;
          res = new String(line);
          if (res.endsWith("\r")) res = res.substring(0, res.length() - 1);
          // rPos passes the line before clearBPB, which would queue the unread bytes again.
          if (inCount < 1) rPos += curPos;
          // The chunk is used up exactly at the line end, so it is dropped from inBuf or the
          // single-byte buffer is reset.
          if (curPos >= first.length) {
            curPos = 0;
            if (inCount > 0) inBuf.removeElementAt(0);
            else clearBPB();
          }
          // curPos is an offset in inBuf's first block only.
          if (inCount < 1) curPos = 0;
          return res;
        }
      }
    } catch (Exception ex) {
      return null;
    }

    // Did not find on first block

    byte[] second = null;
    // With two or more blocks the line may end in the second block; with one block it may end in
    // the single-byte buffer. With no blocks, second stays null and the catch below returns null.
    if (inCount > 1) second = (byte[]) inBuf.elementAt(1);
    else if (inCount > 0) {
      // curPos stays the offset in the first block, which the joined line starts from.
      second = peekBPB();
    }

    try {

      for (int i = 0; i < second.length; i++) {

        if (second[i] == 10) {
          int firstRemainder = first.length - curPos;
          byte[] line = new byte[i + firstRemainder];
          System.arraycopy(first, curPos, line, 0, firstRemainder);
          System.arraycopy(second, 0, line, firstRemainder, i);
          curPos = i + 1;
          res = new String(line);
          if (res.endsWith("\r")) res = res.substring(0, res.length() - 1);
          // The first chunk is fully consumed by the joined line.
          inBuf.removeElementAt(0);
          if (inCount < 2) rPos += curPos;
          if (curPos >= second.length) {
            curPos = 0;
            if (inCount > 1) inBuf.removeElementAt(0);
            else clearBPB();
          }
          if (inCount < 2) curPos = 0;
          return res;
        }
      }
    } catch (Exception ex) {
      return null;
    }
    return null;
  }

  /**
   * Removes and returns the first block, trimmed to start at curPos. When inBuf is empty, remove()
   * throws and all unread single bytes are returned instead, and the buffer positions are reset.
   * The result is null if there is nothing at all.
   */
  public byte[] getNext() {
    try {
      byte[] block = (byte[]) inBuf.remove(0);
      if (curPos > 0) {
        byte[] res = new byte[block.length - curPos];
        System.arraycopy(block, curPos, res, 0, res.length);
        curPos = 0;
        if (debug) System.out.println("C Peek " + res[0] + "." + res[1]);
        return res;
      }
      return block;
    } catch (Exception ex) {
    }
    byte[] res = peekBPB();
    rPos = 0;
    bPos = 0;
    return res;
  }

  /**
   * Same selection as getNext, but nothing is removed and no position moves.
   */
  public byte[] peekNext() {
    try {
      byte[] block = (byte[]) inBuf.elementAt(0);
      if (curPos > 0) {
        byte[] res = new byte[block.length - curPos];
        System.arraycopy(block, curPos, res, 0, res.length);
        return res;
      }
      return block;
    } catch (Exception ex) {
    }
    return peekBPB();
  }

  public Object getProperty(String name) {
    if (name == null) return null;
    if (Provider == null) return null;
    return Provider.getProperty(name);
  }

  /**
   * Encodes with the platform's default charset.
   */
  public boolean write(String out) {
    byte[] block = out.getBytes();
    return write(block);
  }

  public boolean write(int i) {
    return (Provider.write(i));
  }

  /**
   * Restarts a stopped handler thread first (start() does nothing while one runs). The result is
   * false for a null block, a missing or dead provider, or a failed provider write, and the
   * counters and the last-activity time change only on success.
   */
  public boolean write(byte[] block) {

    if (block == null) {
      return false;
    }
    if (Handler != null) Handler.start();
    if (debug) System.out.println("comLink Write " + block + " " + Provider + " " + Handler);
    if (Provider == null) {
      return false;
    }
    if (!Provider.isAlive()) {
      return false;
    }
    long x = System.currentTimeMillis();
    if (Provider.write(block)) {
      last = System.currentTimeMillis();
      outBytes += block.length;
      outPack++;
      if (getPerf) doPerf(outPerf, (int) (last - x));
      return true;
    }
    return false;
  }

  public boolean inZip(boolean z) {
    if (Provider != null) {
      return Provider.inZip(z);
    }
    return false;
  }

  public boolean outZip(boolean z) {
    if (Provider != null) {
      return Provider.outZip(z);
    }
    return false;
  }

  /**
   * Keeps an integer running average: from {2, 4, 5, 6} with t = 8, tot is 10, the count becomes
   * 3, the average (10 + 8) / 3 = 6, the minimum stays 4 and the maximum becomes 8.
   */
  private void doPerf(int[] p, int t) {
    int tot = (p[0] * p[2]);

    if (p[0] == 0) {
      p[0] = 1;
      p[1] = t;
      p[2] = t;
      p[3] = t;
      return;
    }
    p[0] += 1;
    p[2] = (tot + t) / p[0];
    if (t < p[1]) p[1] = t;
    if (t > p[3]) p[3] = t;
  }

  /**
   * A buffer still being filled (position > 0) is flipped so that bytes 0 to position are read: 10
   * bytes written into a 64-byte buffer give a 10-byte array.
   */
  public byte[] BBtoB(ByteBuffer buf) {
    if (buf == null) return null;
    if (debug) {
      System.out.println(buf.position() + ", " + buf.limit() + ", " + buf.capacity());
    }
    if (buf.position() > 0) buf.flip();
    byte[] res = new byte[buf.limit()];
    buf.get(res);
    return res;
  }

  public ByteBuffer BtoBB(byte[] block) {
    return ByteBuffer.wrap(block);
  }

  /**
   * Resets both statistics arrays whether tracking is turned on or off.
   */
  public void setPerf(boolean mode) {
    inPerf = new int[] {0, 0, 0, 0};
    outPerf = new int[] {0, 0, 0, 0};
    getPerf = mode;
  }

  public int[] inStat() {
    return inPerf;
  }

  public int[] outStats() {
    return outPerf;
  }

  public Node coreStatus() {
    Node node = super.coreStatus();
    node.addChild("Type", "com.Link");
    node.addChild("In", (long) inBytes);
    node.addChild("Out", (long) outBytes);
    node.addChild("Idle", System.currentTimeMillis() - last);
    return node;
  }

  /**
   * Both enable and disable report false without changing anything.
   */
  public boolean enable(Node args) {
    return false;
  }

  public boolean disable() {
    return false;
  }
}
