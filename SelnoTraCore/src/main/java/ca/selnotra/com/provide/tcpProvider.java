/*
 * Carries a byte stream over a single TCP connection for the Provider framework. It either dials
 * out, through the five-argument constructor or init(Node), or adopts a socket that a tcpServer
 * accepted. Once connected, In and Out hold the socket's streams: read() fills inBuf from In and
 * pushes each chunk onto Link, while the write methods send to Out and stamp lastWrite. inZip and
 * outZip swap gzip wrappers into those two fields and keep the plain streams in pIn and pOut for
 * restoring. cleanup closes the socket and, for accepted connections, reports the connection's
 * lifetime to its server.
 */
package ca.selnotra.com.provide;

import ca.selnotra.com.Provider;
import ca.selnotra.crypto.AllHTTPS;
import ca.selnotra.crypto.coreSSLContext;
import ca.selnotra.data.Node;
import ca.selnotra.ip.tcpServer;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A Provider over one TCP socket, plain or TLS. It is either dialled out from host and port, or
 * wraps a socket that a tcpServer accepted. Each read pushes byte arrays onto Link. Writes go to
 * Out, which can be swapped for a gzip stream.
 */
public class tcpProvider extends Provider
{ // ##############################################################################
  public static String Version = "Plan-J tcpProvider 0.2.2 2022-10-06";
  /**
   * When true, progress and errors print to standard output.
   */
  public static boolean debug = false;

  /**
   * The live socket; it stays null until a connect or init succeeds, and isAlive reports false
   * while it is null.
   */
  Socket S = null;
  /**
   * Remote host and port to dial; init(Node) may overwrite them from its config.
   */
  String Host = null;
  int Port = 0;
  /**
   * Optional local address and port for the outgoing socket; when bindHost is null the constructor
   * binds neither.
   */
  String bindHost = null;
  int bindPort = 0;
  /**
   * TLS context; a non-null value makes init(Node) build a TLS socket, and for accepted sockets it
   * is set only when the socket is an SSLSocket.
   */
  SSLContext SSLC = null;

  /**
   * The streams that write and read actually use; they point at the gzip wrappers while
   * compression is on.
   */
  OutputStream Out =null;
  BufferedInputStream In =null;
  /**
   * gzip wrappers, each created the first time its direction is enabled.
   */
  GZIPInputStream zIn =null;
  GZIPOutputStream zOut =null;
  /**
   * The plain streams saved when a gzip wrapper replaces Out or In, restored when compression is
   * turned off.
   */
  OutputStream pOut =null;
  BufferedInputStream pIn =null;

  /**
   * Server that accepted this socket; null for outgoing connections, which skips the server entry
   * in getStatus and the server reporting in cleanup.
   */
  tcpServer TCS =null;
  /**
   * Start time in ms, set by either init; cleanup reports now minus T0 to the server.
   */
  long T0 = 0L;
  /**
   * Size of each read buffer; init(Node) can change it, but only before the first read allocates
   * inBuf.
   */
  int bufSize = 8192;
  /**
   * Buffer for read(), allocated lazily on the first read.
   */
  byte[] inBuf =null;
  /**
   * Record whether compression is currently on in each direction.
   */
  boolean zipIn = false;
  boolean zipOut = false;


  /**
   * Dials Host:Port at once. SSL null gives a plain socket, a blank SSL string uses the JVM
   * default context, and any other string names a context from coreSSLContext. Any failure is
   * caught, so the object still exists with S possibly null and isAlive false; callers must check
   * isAlive. This path does not call start().
   */
  public tcpProvider(String H, int P, String bH, int bP, String SSL)
  { // -------------------------------------------------------------------- tcpProvider
    Host = H;
    Port = P;
    bindHost = bH;
    bindPort = bP;
    // Name starts as host:port so a failure message has something to show; the local port is added
    // once connected.
    Name = Host + ":" + Port;
    try
    { // ...........................................................................
      if (SSL != null)
      { // ........................................................................
        if (SSLC == null)
        { // ......................................................................
          if (SSL.trim().length() > 0) SSLC = coreSSLContext.getContext(SSL);
          else SSLC = SSLContext.getDefault();
        } // ......................................................................
        SSLSocket Z = null;

        if (bindHost != null) 
        { // ......................................................................
          // With a bind host the socket binds to bindHost:bindPort before connecting; a bindPort
          // of 0 lets the system choose the local port.
          Z = (SSLSocket) SSLC.getSocketFactory().createSocket(
            InetAddress.getByName(Host), Port,
            InetAddress.getByName(bindHost), bindPort);

        } // ......................................................................
        else Z = (SSLSocket) SSLC.getSocketFactory().createSocket(Host, Port);

        // Client mode must be set before startHandshake, which blocks until the TLS handshake
        // completes or throws into the catch below. The host-name check's third argument is true
        // only when a named context was given.
        Z.setUseClientMode(true);
        // The host name is checked against the server's certificate, as for https.
        AllHTTPS.checkHostName(Z, Host, SSL.trim().length() > 0);
        Z.startHandshake();
        S = Z;
      } // ........................................................................
      else
      { // ........................................................................
        if (bindHost != null) S = new Socket(
          InetAddress.getByName(Host), Port, 
          InetAddress.getByName(bindHost), bindPort);

        else S = new Socket(Host, Port);
      } // ........................................................................
      Name = "" + S.getLocalPort() + "->" + Name;
      // init(S, null) opens In and Out and sets T0 with no server, so cleanup reports to nobody.
      init(S, null);

      if (debug) System.out.println("Connected to " + Host + ":"+Port);
    } // ...........................................................................
    catch (Exception y)
    { // ........................................................................
      if (debug) System.out.println("Failed to open " + Name);
      if (debug) y.printStackTrace();
    } // ...........................................................................
  } // --------------------------------------------------------------- tcpProvider.



  /**
   * Adds the name of the tcpServer that accepted this connection, if a server did.
   */
  public Node getStatus()
  { // --------------------------------------------------------------- getStatus
    Node R = super.getStatus();
    if (TCS != null) R.addChild("Server", TCS.Name);
    return R;
  } // ------------------------------------------------------------- getStatus


  /**
   * Applies the timeout to the socket too, so the blocking In.read in read() throws after that
   * many ms, which read() treats as a failure and stops. Errors, including a null S, are ignored.
   */
  public void setTimeout(int time)
  { // --------------------------------------------------------- setTimeout
    super.setTimeout(time);
    try { S.setSoTimeout(time); } catch (Exception e) {}
  } // ----------------------------------------------------------------------- setTimeout


  /**
   * Configures from a Node and dials out: any Port, Host, bindPort, bindHost and bufSize children
   * override the fields, then the socket is built and start() is called. Returns true once started
   * and false on any exception, such as a failed host lookup or connect. Of the shown paths, only
   * this one calls start().
   */
  public boolean init(Node D)
  { // ----------------------------------------------------------- init
    T0 = System.currentTimeMillis();

    try
    { // ...........................................................................
      baseInit(D);

      Node V = null;
      if ((V=D.getChild("Port")) != null) Port = (int) V.getValueAsLong();
      if ((V=D.getChild("Host")) != null) Host = (String) V.Value;
      if ((V=D.getChild("bindPort")) != null) bindPort = (int) V.getValueAsLong();
      if ((V=D.getChild("bindHost")) != null) bindHost = (String) V.Value;
      if ((V=D.getChild("bufSize")) != null) bufSize = (int) V.getValueAsLong();

      // A sslContext child switches to TLS with that named context; without one, SSLC keeps
      // whatever value it already had.
      if ((V=D.getChild("sslContext")) != null)
      { // ...........................................................................
        String ctxName = (String) V.Value;
        SSLC = coreSSLContext.getContext(ctxName);
      } // ...........................................................................
      // Resolving names here makes an unknown host fail before any socket is made.
      InetAddress Dest = InetAddress.getByName(Host);
      InetAddress Src = null;
      if (bindHost != null) Src = InetAddress.getByName(bindHost);
      if (bindPort != 0) Src = InetAddress.getByName("0.0.0.0");

      if (SSLC != null)
      { //.............................................................SSL
        if (Src == null)
          S = SSLC.getSocketFactory().createSocket(Dest, Port);
        else
          S = SSLC.getSocketFactory().createSocket(Dest, Port, Src, bindPort);
        // The named context checks the host name, as in the constructor.
        AllHTTPS.checkHostName((SSLSocket) S, Host, true);
      } //............................................................SSL
      else
      { //.............................................................
        if (Src == null)
          S = new Socket(Dest, Port);
        else
          S = new Socket(Dest, Port, Src, bindPort);
      } //............................................................
      In = new BufferedInputStream(S.getInputStream());
      Out = S.getOutputStream();

      if (debug) System.out.println("Ready to start " + Name);
      start();
      return true;
    } // ...........................................................................
    catch (Exception e)
    { //..... failed, just exit cleanly
    } // ...........................................................................
    return false;
  } // ----------------------------------------------------------------------- init




  public tcpProvider(Socket So, tcpServer T)
  { // -------------------------------------------------------------------- tcpProvider
    Name = "" + So.getInetAddress().getHostAddress() + ":" + So.getPort() + "->" + So.getLocalPort();
    init(So, T);
  } // --------------------------------------------------------------- tcpProvider.

  /**
   * Closes the socket, printing any close error. Only when T0 is set and a server accepted the
   * connection does it remove the connection from the server by Name and add its lifetime in ms.
   */
  public void cleanup()
  { // ------------------------------------------------ cleanup
    if (S != null)
    { // ...................................................................
      try { S.close(); }
      catch (Exception y) {y.printStackTrace();}
    } // ...................................................................
    if (T0 > 0L && TCS != null) 
    { // ...................................................................
      TCS.deRegister(Name);
      TCS.addTime(System.currentTimeMillis() - T0);
    } // ...................................................................
  } // ------------------------------------------------ cleanup


  /**
   * Adopts an already connected socket: stores it, stamps T0, opens the streams and records the
   * server. Returns false if the streams cannot be opened, with S and T0 already set.
   */
  public boolean init(Socket So, tcpServer T)
  { // ---------------------------------------------------------- init
    S = So;
    T0 = System.currentTimeMillis();
    // The cast throws ClassCastException for a plain socket, so SSLC becomes the default context
    // only when the socket is an SSLSocket.
    try { SSLSocket SX = (SSLSocket) So; SSLC = SSLContext.getDefault(); } catch (Exception e) {}
    try
    { // ...........................................................................
      In = new BufferedInputStream(So.getInputStream());
      Out = So.getOutputStream();
      TCS = T;
      if (debug) System.out.println("Ready to start " + Name);
      return true;
    } // ...........................................................................
    catch (Exception y) { y.printStackTrace();}
    return false;
  } // ---------------------------------------------------------------------- init


  /**
   * Answers socket details by lower-cased, trimmed name: sslsession, localaddress, localport,
   * remoteaddress and remoteport. Any other name, a null name or sslsession on a plain socket
   * returns null; ports come back boxed as Integer.
   */
  public Object getProperty(String N)
  { // ------------------------------------------------------------- Property
    if (debug) System.out.println("tcpProvider Prop : " + N + " " + SSLC + " " + S.getLocalPort());
    if (N == null) return null;
    N = N.toLowerCase().trim();
    // For a plain socket the cast fails, and because no later name matches, the final null is
    // returned.
    if (N.equals("sslsession"))
    { // ...........................................................................RETURN
      try
      { // ........................................................................
        SSLSocket K = (SSLSocket) S;
        return K.getSession();
      } // ........................................................................
      catch (Exception e) {}
    } // ...........................................................................
    if  (N.equals("localaddress")) return S.getLocalAddress().getHostAddress();
    if  (N.equals("localport")) return S.getLocalPort();
    if  (N.equals("remoteaddress")) return S.getInetAddress().getHostAddress();
    if  (N.equals("remoteport")) return S.getPort();
 
    return null;
  } // ----------------------------------------------------------- Property



  int r = 0;

  /**
   * Performs one blocking read of up to bufSize bytes and passes the data on through Link. Returns
   * true only while the socket is open and, after a push, Link is still listening. End of stream
   * or any exception calls stop(), and a socket already closed returns false.
   */
  public boolean read()
  { // ------------------------------------------------------------ read
    if (debug) System.out.print(".");

    if (isAlive())
    { // ......................................................................
      try
      { // ....................................................................
        if (inBuf == null) inBuf = new byte[bufSize];
        if (!S.isClosed())
        { //................................................................
          long T = System.currentTimeMillis();
          // Blocks until data arrives, the stream ends or the socket timeout set by setTimeout
          // expires; a timeout lands in the catch and stops the provider.
          int sz = In.read(inBuf);

          // A result of -1 means the peer closed its side; stop() runs, and the return below then
          // reflects whether the socket is now closed.
          if (sz < 0) 
          { // .............................................................
            stop();
          } // .............................................................
          else
          { // .............................................................
            if (sz > 0)
            { // .........................................................
              if (sz != bufSize)
              { // .......................................................
                // A partial read is copied into an array of exactly sz bytes, so inBuf can be
                // reused: a 300-byte read into an 8192-byte buffer pushes a 300-byte array.
                byte[] B2 = new byte[sz];
                System.arraycopy(inBuf, 0, B2, 0, sz);
                Link.push(B2);
              } // .......................................................
              else
              { // .......................................................
                // A full buffer is handed over without copying, so Link now owns it. A new
                // buffer is needed or the next read would overwrite pushed data.
                Link.push(inBuf);
                inBuf = new byte[bufSize];
              } // .......................................................

              if (debug) System.out.println("tcpP " + sz + " b in " + (System.currentTimeMillis()-T) + " ms, "+Link.isListening());
              // A Link that has stopped listening makes read return false even though the socket
              // is still open.
              return (Link.isListening() && !S.isClosed());
            } // .........................................................
            else if (t != null)
            { // .........................................................
              // A zero-byte read pushes nothing; when t is non-null it waits 3 ms before
              // returning.
              Thread.sleep(3L);
            } // .........................................................
          } // ........................................................... End If
          return  (!S.isClosed());
        } // ................................................................
        else
        { // ................................................................
          if (debug) System.out.println("tcpP closed");
          return false;
        } // ................................................................

      } // .........................................................................
      catch (Exception y)
      { // ......................................................................
        if (debug) System.out.println("tcpProvider run err " + y);
        if (debug) y.printStackTrace();
        stop();
        return false;
      } // ......................................................................
    } // .......................................................................
    return false;
  } // ------------------------------------------------------------ read


  public void sendKeepAlive()
  { // ------------------------------------------------------ sendKeepAlive
    // nothing is sent for plain tcp
  } // ------------------------------------------------------ sendKeepAlive



  /**
   * Writes the whole array to Out, which is the gzip stream while outZip is on, and stamps
   * lastWrite. A null or empty array writes nothing and only reports isAlive. A write error calls
   * stop() and the method then returns isAlive.
   */
  public boolean write(byte[] B)
  { // ---------------------------------------------------- write
    if (debug) System.out.println("TcpWrite " + B);
    if (B != null && B.length > 0)
    { // ......................................................................
      try
      { // ....................................................................
        Out.write(B);
        lastWrite = System.currentTimeMillis();
        return true;
      } // ....................................................................
      catch (Exception y)
      { // ....................................................................
        if (debug) System.out.println("TcpWrite Err " + y);
        stop();
      } // ....................................................................
    } // .........................................................
    return isAlive();
  } // --------------------------------------------------- write


  /**
   * Writes one byte, the low 8 bits of a, and stamps lastWrite; unlike write(byte[]), an error
   * returns false without calling stop().
   */
  public boolean write(int a)
  { // --------------------------------------------------------- write
    try { Out.write(a); lastWrite = System.currentTimeMillis(); return true; } 
    catch (Exception e) {}
    return false;
  } // --------------------------------------------------------- write



  /**
   * True while S exists and is not closed. getKeepAlive serves as a probe because it throws once
   * the socket is closed; in that case Link is cleaned up and false is returned.
   */
  public boolean isAlive()
  { // ----------------------------------------------------------- isAlive
    if (S == null) return false;
    if (debug) try 
    { // ...................................................................
      System.out.println("TCP Provider isAlive Called " 
        + S + "\n--- "
        + S.isBound() + " "
        + S.isConnected() + " "
        + S.isClosed() + " "
        + S.isInputShutdown() + " "
        + S.isOutputShutdown() + " "
        + S.getKeepAlive() + " "
        + S.getSoLinger() + " "
        + S.getSoTimeout());
    } catch (Exception y) {y.printStackTrace(); }
    try { S.getKeepAlive(); }
    catch (Exception u) 
    { // ...................................................................
      if (Link != null) Link.cleanup();
      return false;
    } // ...................................................................
    return (!S.isClosed());
  } // ----------------------------------------------------------- isAlive

  /**
   * Converts the buffer's bytes to an array and sends them through write(byte[]); afterwards the
   * buffer's position stands at its limit.
   */
  public boolean write(ByteBuffer B)
  { // ------------------------------------------------------- write
    return write(BBtoB(B));
  } // ------------------------------------------- write



  /**
   * Copies a ByteBuffer into a new array. A buffer whose position is above 0 is flipped first:
   * after putting 10 bytes into a 64-byte buffer, position 10 becomes limit 10 and a 10-byte array
   * results. A buffer at position 0 is copied up to its limit, so a new 64-byte buffer gives all
   * 64 bytes. The position, limit and capacity line prints whether or not debug is set.
   */
  public byte[] BBtoB(ByteBuffer B1)
  { // --------------------------------------------------- BBtoB
    System.out.println(B1.position() + ", " + B1.limit() + ", " + B1.capacity());
    if (B1.position() > 0) B1.flip();
    byte[] C = new byte[B1.limit()];
    B1.get(C);
    return C;
  } // ------------------------------------------------- BBtoB



  /**
   * Turning this on wraps In in a GZIPInputStream. Its constructor reads and checks the gzip
   * header, so it blocks until the header arrives and yields false if the bytes are not gzip. The
   * plain stream is kept in pIn, and turning this off restores it. Returns false only when the
   * wrapper cannot be built.
   */
  public boolean inZip(boolean mode)
  { // ---------------------------------------------------- inZip
    if (mode)
    { // ......................................................................
      try
      { // ....................................................................
        // zIn survives a disable, so re-enabling continues the same gzip stream instead of
        // expecting a new header.
        if (zIn == null) zIn = new GZIPInputStream(In);
        pIn = In;
        // The extra BufferedInputStream keeps In of the type its field declares.
        In = new BufferedInputStream(zIn);
      } // ....................................................................
      catch (Exception y) { return false; }
    } // ......................................................................
    else if (pIn != null) In = pIn;
    zipIn = mode;
    return true;
  } // ---------------------------------------------------- inZip



  /**
   * Turning this on routes Out through a GZIPOutputStream and saves the plain stream in pOut;
   * turning it off finishes the gzip stream and restores pOut. Returns false if the wrapper cannot
   * be created or finishing fails, and in both cases Out and zipOut stay unchanged.
   */
  public boolean outZip(boolean mode)
  { // ---------------------------------------------------- outZip
    if (mode)
    { // .....................................................................
      try
      { // ...................................................................
        // The GZIPOutputStream constructor writes the gzip header to Out immediately. zOut is
        // reused on later enables until outZip(false) finishes it.
        if (zOut == null) zOut = new GZIPOutputStream(Out);
        pOut = Out;
        Out = zOut;
      } // ...................................................................
      catch (Exception y) { return false; }
    } // .....................................................................
    else if (pOut != null)
    { // .....................................................................
      // Finishing sends what the compressor still holds and the gzip trailer. The next enable
      // starts a new gzip stream.
      try { if (zOut != null) zOut.finish(); } catch (Exception y) { return false; }
      zOut = null;
      Out = pOut;
    } // .....................................................................
    // If outZip(false) comes with no prior enable, pOut is null and only zipOut changes.
    zipOut = mode;
    return true;
  } // ---------------------------------------------------- outZip


}
