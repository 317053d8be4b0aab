/*
 * Runs a consumer thread for one Link: subclasses implement init() and process(), and run() calls
 * process() in a loop while the link's provider stays connected. setComLink starts the thread when
 * a link is attached and stops it when detached, and ping() from Link.push restarts a stopped
 * thread. When the provider drops or process() returns false, run() hands over any queued data
 * once, then closes the provider and detaches both sides through Link.cleanup() and kill(). The
 * loop's only stop signal is the shared field t, which stop() clears.
 */
package ca.selnotra.com;

import ca.selnotra.data.Node;

public abstract class Handler implements Runnable {

  public static String Version = "Plan-J com.Handler 0.3.1 2023-10-04";
  public static boolean debug = false;

  /**
   * Called by Link.setHandler with the link's parameter node, after the link is set.
   */
  public abstract boolean init(Node params);

  /**
   * Returning false while the link is up closes the provider and tears down the link in run().
   */
  public abstract boolean process();

  public String Name = null;

  public Link Link = null;

  /**
   * Set true just before the thread starts, and false by kill() or when run() finds no link;
   * isListening reports it.
   */
  boolean alive = false;

  /**
   * Passed to Thread.setPriority, which throws outside 1-10; start() catches that and calls
   * stop().
   */
  public int threadPriority = 4;

  /**
   * Milliseconds between loop passes; zero or less yields instead of sleeping.
   */
  public long sleep = 3;

  /**
   * Set by ping(); until the first ping it is 0, so the Idle value in getStatus is the whole
   * current time in milliseconds.
   */
  public long lastIn = 0;

  public void setComLink(Link link) {
    Link = link;
    if (Link == null) {
      stop();
    } else {
      start();
    }
  }

  public String toString() {
    return ("com.Handler " + Name + " " + (isListening() ? "UP" : "Down"));
  }

  /**
   * Options that are absent keep their defaults (priority 4, sleep 3 ms).
   */
  public void baseInit(Node params) {
    if (debug) System.out.println("com.Handler init " + params);
    Name = params.Name;
    Node x = params.getChild("threadPriority");
    if (x != null) {
      threadPriority = (int) x.getValueAsLong();
    }
    x = params.getChild("sleepDelay");
    if (x != null) {
      sleep = x.getValueAsLong();
    }
  }

  public Node dNodeParams() {
    Node params = Node.makeDataNode(this.getClass().getName());
    params.addChild("Type", "ComH");
    params.addChild(
        "threadPriority",
        new String[] {"Number", "Optional", "Set priority 1 - Low, 9 - High", null, "1-9"});
    params.addChild(
        "sleepDelay", new String[] {"Number", "Optional", "Sets a maintenance sleep interval (ms)"});
    return params;
  }

  public Node getStatus() {
    Node status = Node.makeDataNode(Name);
    status.addChild("Type", "com.Handler");
    status.addChild("Class", getClass().getName());
    long idle = System.currentTimeMillis() - lastIn;
    status.addChild("Idle", idle);
    status.addChild("IsAlive", isListening());
    return status;
  }

  public boolean isListening() {
    return this.alive;
  }

  /**
   * Link calls this for each pushed block, so arriving data revives a handler whose thread has
   * ended.
   */
  public void ping() {
    lastIn = System.currentTimeMillis();
    if (t == null) start();
  }

  /**
   * run() loops while this is non-null, so clearing it in stop() ends the thread at its next
   * check.
   */
  public Thread t = null;

  public void start() {
    if (debug) {
      if (Name != null && Name.contains(":9999_0")) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        System.out.println("----------------------------------------------------");
        for (int i = 0; i < elements.length; i++) System.out.println("-- " + elements[i]);
        System.out.println("----------------------------------------------------");
      }
    }
    // At most one thread per handler: a start() while t is set does nothing.
    if (t == null) {
      try {
        t = new Thread(this);
        if (Link != null) t.setName("H_" + Link.Name);
        else t.setName("H_" + Name);
        t.setPriority(threadPriority);
        alive = true;
        t.start();
      } catch (Exception ex2) {
        if (debug) System.out.println(Name + " Start exc " + this + " " + ex2);
        stop();
      }
    }
    if (debug) System.out.println(Name + " Starting " + this + " " + t);
  }

  /**
   * Link.cleanup() sets Link to null here, so a later run() pass or kill() does not touch the link
   * again.
   */
  public void kill() {
    if (Link != null) Link.cleanup();
    alive = false;
    stop();
  }

  public void stop() {
    if (debug) {
      System.out.println(Name + " *** com.Handler stop");
      StackTraceElement[] elements = Thread.currentThread().getStackTrace();
      for (int i = 0; i < elements.length; i++) System.out.println("\t" + elements[i]);
    }

    if (t != null) {
      try {
        t.interrupt();
      } catch (Exception e) {
      }
    }
    // Cleared even if interrupt() threw, so the loop still ends.
    t = null;
  }

  public void run() {
    while (t != null) {
      try {
        // Once the link has disconnected, process() runs only to hand over data that came in
        // before the end. Link.cleanup() detaches this handler, so kill() below finds Link null
        // and ends the loop.
        if (Link == null) { alive = false; t = null; return; } // no link (yet): setComLink starts a new thread
        boolean up = Link.isConnected();
        // A disconnected link with queued data gets one process() call; the short-circuit below
        // then skips process() and tears down.
        if (!up && Link.hasData() > 0) process();
        if (!up || !process()) {
          Link.closeProvider();
          Link.cleanup();
          kill();
        }
        // An interrupt from stop() during the sleep lands in the catch below, and the loop then
        // re-checks t.
        if (sleep > 0) Thread.sleep(sleep);
        else Thread.yield();
      } catch (Exception ex2) {
        if (debug) System.out.println("*** com.Handler run err " + ex2);
      }
    }
    // Likewise when the provider ended this loop.
    try {
      if (Link != null && Link.hasData() > 0) process();
    } catch (Exception ex) {
    }
    kill();
    if (debug) System.out.println("*** com.Handler run exit " + t);
  }
}
