/*
 * Base class for the byte source and sink of a Link. start() runs a thread whose run() loop polls
 * the subclass's read(). Data the subclass hands to push() goes into the link and wakes its
 * handler. The loop stops the provider and the link's handler when read() fails after data has
 * flowed, when neither reads nor writes happen within timeout, or on any exception; stop() then
 * calls the subclass's cleanup().
 */
package ca.selnotra.com;

import ca.selnotra.data.Node;

import java.nio.ByteBuffer;

public abstract class Provider implements Runnable {

  public static String Version = "Plan-J comProvider 0.2.1 2023-03-21";
  public static boolean debug = false;

  /**
   * Default thread priority for new providers, used when baseInit finds no threadPriority.
   */
  public static int defThPr = 2;

  public abstract boolean init(Node params);

  /**
   * True when data arrived; false only ends the thread once data has moved before.
   */
  public abstract boolean read();

  public abstract void sendKeepAlive();

  public abstract void cleanup();

  public String Name = null;

  public Link Link = null;

  int bufSize = 0;

  boolean alive = false;

  public int threadPriority = defThPr;

  public long sleep = 3;
  /**
   * Stays false until the first successful read or push, so false reads while waiting for a first
   * connection do not stop the loop.
   */
  boolean moving = false;
  long keepAlive = 0;
  /**
   * Inactivity limit in milliseconds, counted from the later of lastRead and lastWrite; zero or
   * less turns it off.
   */
  long timeout = 15000;
  public long lastWrite = 0;
  long lastRead = 0;

  public boolean isAlive() {
    return alive;
  }

  /**
   * Refreshing lastRead here keeps the timeout from firing while pushed data flows.
   */
  public void push(byte[] block) {
    lastRead = System.currentTimeMillis();
    Link.push(block);
    moving = true;
  }

  public void push(ByteBuffer buffer) {
    lastRead = System.currentTimeMillis();
    Link.push(buffer);
    moving = true;
  }

  public boolean write(String out) {
    byte[] buf = out.getBytes();
    return write(buf);
  }

  public abstract boolean write(int i);

  public abstract boolean write(ByteBuffer buf);

  public abstract boolean write(byte buf[]);

  public abstract Object getProperty(String name);

  public abstract boolean inZip(boolean z);

  public abstract boolean outZip(boolean z);

  public Thread t = null;

  public void start() {
    if (debug) System.out.println(Name + " Starting " + this + " " + this.getClass().getName());
    if (t == null) {
      try {
        t = new Thread(this);
        t.setName("P_" + Name);
        t.setPriority(threadPriority);
        alive = true;
        t.start();
      } catch (Exception ex2) {
        System.out.println(Name + " CP Start Exc " + ex2);
        stop();
      }
    }
  }

  /**
   * Clears t, moving and alive, and calls cleanup() on every call, so subclasses must allow
   * cleanup() to run more than once.
   */
  public void stop() {

    if (debug) {
      StackTraceElement[] elem = Thread.currentThread().getStackTrace();

      System.out.println(
          Name
              + " comProvider stop "
              + elem[2]
              + "\n-- "
              + elem[3]
              + "\n-- "
              + (elem.length > 4 ? elem[4] : "_"));
    }
    if (t != null) {
      try {
        t.interrupt();
      } catch (Exception e) {
      }
    }
    t = null;
    moving = false;
    alive = false;
    cleanup();
  }

  public void run() {
    long x = 0;
    long timeOut = 0;
    // The timeout counts from thread start, not from object creation.
    lastRead = System.currentTimeMillis();
    while (t != null) {
      if (Link != null) {
        try {
          boolean res = read();
          if (res) {
            moving = true;
            lastRead = System.currentTimeMillis();
          } else {
            if (moving && debug) System.out.println("CPRx " + res + "/" + moving);
            if (moving) {
              stop();
            }
          }
          if (timeout > 0) {
            // Example: timeout 15000, last read 16 s ago and an older lastWrite gives x = 16000,
            // so the provider and the handler stop.
            if (lastWrite > lastRead) x = System.currentTimeMillis() - lastWrite;
            else x = System.currentTimeMillis() - lastRead;
            if (x > timeout) {
              if (debug)
                System.out.println("&&& Provider Timing out " + Name + " passed " + timeout);
              stop();
              // If the link has no handler this throws, and the catch below stops the provider
              // again.
              Link.Handler.stop();
              return;
            }
          }
          if (sleep > 0) Thread.sleep(sleep);
          else Thread.yield();
        } catch (Exception ex) {
          if (debug) System.out.println("comProvider Exc " + ex);
          stop();
        }
      }
    }
    // Reached once t is cleared, whether by stop() from this loop or from outside, and also stops
    // the link's handler so its loop ends.
    stop();
    try {
      Link.Handler.stop();
    } catch (Exception u) {
      if (debug) System.out.println("comProvider Link.Handler null on " + Name);
    }
    if (debug) System.out.println("comProvider run stopped");
  }

  public void setTimeout(int t) {
    timeout = t;
  }

  public void setComLink(Link link) {
    Link = link;
  }

  public String toString() {
    return ("comProvider "
        + Name
        + " "
        + this.getClass().getName()
        + "  "
        + (isAlive() ? "UP" : "Down"));
  }

  /**
   * Options that are absent keep their defaults, such as the 15000 ms timeout.
   */
  public void baseInit(Node params) {
    Name = params.Name;
    Node pN = null;
    if ((pN = params.getChild("bufSize")) != null) {
      bufSize = (int) pN.getValueAsLong();
    }
    if ((pN = params.getChild("threadPriority")) != null) {
      threadPriority = (int) pN.getValueAsLong();
    }
    if ((pN = params.getChild("sleepDelay")) != null) {
      sleep = pN.getValueAsLong();
    }
    if ((pN = params.getChild("keepAlive")) != null) {
      keepAlive = pN.getValueAsLong();
    }
    if ((pN = params.getChild("timeout")) != null) {
      timeout = pN.getValueAsLong();
    }
  }

  /**
   * IdleIn and Idleout are milliseconds since the last read and the last write.
   */
  public Node getStatus() {
    Node status = Node.makeDataNode(Name);
    status.addChild("Type", "com.Provider");
    status.addChild("Class", this.getClass().getName());
    status.addChild("Timeout", timeout);
    status.addChild("IsAlive", isAlive());
    long x = System.currentTimeMillis() - lastRead;
    status.addChild("IdleIn", x);
    x = System.currentTimeMillis() - lastWrite;
    status.addChild("Idleout", x);
    return status;
  }

  /**
   * Instantiates the class named by the Provider child through its no-argument constructor. A
   * false init() or any failure stops the instance and gives null.
   */
  public static Provider getProvider(Node params) {
    Provider p = null;
    try {
      p = (Provider) Class.forName(params.getChild("Provider").Value + "").newInstance();
      if (p.init(params)) return p;
    } catch (Exception ex3) {
    }
    if (p != null) p.stop();
    return null;
  }
}
