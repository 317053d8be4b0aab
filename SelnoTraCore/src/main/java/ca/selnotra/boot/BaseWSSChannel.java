/*
 * Keeps a websocket link open as a command channel that answers requests with system snapshots
 * sent as JSON. process() reads a frame, optionally checks and decrypts it with fromInfra, queues
 * it and starts the worker thread. run() first queues nine snapshot requests, then drains the
 * queue through resolve, which sends snapshots through fetch. fetch sends an "ingest" header line
 * followed by the JSON body, and the header is encrypted through fromMe when crypted is set. The
 * field t is both the worker handle and its run flag, so stop() ends the loop by clearing it.
 */
package ca.selnotra.boot;

import ca.selnotra.com.Link;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.crypto.AsymCrypt;
import ca.selnotra.crypto.CryptHandler;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.http.wss.wssClient;
import ca.selnotra.sys.LocalSystem;

public class BaseWSSChannel extends wssClient implements Runnable
	{

	/**
	 * Worker thread; run keeps looping while this is non-null, so setting it to null ends the
	 * worker after its current pass.
	 */
	Thread t = null ;
	long delay = 5000L ;
	/**
	 * When true, incoming frames must pass fromInfra and the outgoing command header is produced
	 * by fromMe.
	 */
	public boolean crypted = false ;

	public BaseWSSChannel (Link L){
		super(L);
		}

	public void close()
		{
		// Stops the worker before the link closes, so its loop no longer sends on this channel.
		stop();
		super.close();
		}

	/**
	 * Always returns true. A frame that fails decryption or the time check becomes null and is
	 * dropped without waking the worker; start does nothing while a worker already exists.
	 */
	public boolean process(){
		String msg = readFrame () ;
		if (crypted) msg = fromInfra(msg);
		if (msg != null){
			inQueue.addElement(msg);
			start () ;
			}
		return true ;
		}

	public void start(){
		if (t == null)
			{
			try{
				t = new Thread(this) ;
				t.setName(getClass().getName()) ;
				t.setPriority(2) ;
				t.start () ;
				}
			catch (Exception e)
				{
				}
			}
		}

	public void stop ()
		{
		StackTraceElement[] trace = Thread.currentThread().getStackTrace() ;
		// trace[3] is the frame a few calls above stop, used only to show who asked for the stop.
		if (debug) System.out.println ("*** WSS Stop from "+trace[3]+" on "+ (t == null ? "Null" : t.getName())) ;

		if (t != null)
			{
			// Interrupting wakes the worker from its sleep; the resulting exception lands in run's
			// catch block.
			try { t.interrupt() ; }catch (Exception e){}
			}

		t = null ;
		}

	public void run(){
		boolean noOp = true ;
		String msg = null;
		String[] names = {"sysInfo","bootInfo","dynInfo","diskInfo","netInfo","cpuInfo","logInfo","itemInfo","usbInfo"};
		// Queued on every fresh start, so each new worker sends a full snapshot set before it
		// handles received commands.
		for (int i=0;i<names.length;i++)inQueue.addElement(names[i]);
		while (t != null){
			try{
				while (inQueue.size() > 0){
					noOp = true ;
					try{msg = (String)inQueue.remove(0);
						System.out.println(getClass().getName()+" Handler "+msg) ;
						// resolve returns false only when a snapshot was sent. An exception leaves
						// noOp at the true set just above, so a failed message is echoed back.
						noOp = resolve(msg);
						}catch (Exception e){}
					if (noOp) {send(getClass().getName()+" Echo !! "+msg);}
					}
				Thread.sleep(10L) ;
				}
			catch (Exception ex)
				{
				if (debug) System.out.println (getClass().getName()+" EXCEPTION (Channel Died ?) "+(t==null?"Null":t.getName()));
				// The worker clears its own handle only when the queue is empty; with work still
				// queued, the loop continues.
				if (inQueue.size() < 1) t = null ;
				if (debug) ex.printStackTrace();
				}
			}
		}
/**
 * Known snapshot names return fetch's result. "set " and "exec " messages are only printed, and
 * "exit" ends the JVM. Those prints then fall through to the unknown-call print, and the method
 * returns true.
 */
public boolean resolve(String msg){
	boolean noOp=true;
	if (msg.equals("dynInfo")){return fetch("ingest",SysMonitor.getDynamicInfo());}
	else if (msg.equals("cpuInfo")){return fetch("ingest",SysMonitor.getCPUInfo());}
	else if (msg.equals("itemInfo")){return fetch("ingest",SysMonitor.getCoreItemInfo());}
	else if (msg.equals("diskInfo")){return fetch("ingest",SysMonitor.getDiskInfo());}
	else if (msg.equals("logInfo")){return fetch("ingest",SysMonitor.getLogInfo());}
	else if (msg.equals("netInfo")){return fetch("ingest",SysMonitor.getNetwInfo());}
	else if (msg.equals("bootInfo")){return fetch("ingest",SysMonitor.getBootInfo());}
	else if (msg.equals("sysInfo")){return fetch("ingest",SysMonitor.getStaticInfo());}
	else if (msg.equals("usbInfo")){return fetch("ingest",SysMonitor.getUSBInfo());}
	else if (msg.equals("procInfo")){return fetch("ingest",LocalSystem.getLocalSys().getProcesses());}
	else if (msg.equals("listenInfo")){return fetch("ingest",LocalSystem.getLocalSys().getListenPorts());}
	else if (msg.startsWith("set ")){
		System.out.println("BWSSC Client Side SET call : "+msg);}
	else if (msg.startsWith("exec ")){
		System.out.println("BWSSC Client Side EXEC call : "+msg);}
	else if (msg.equals("exit")){
		System.exit(0);}

		System.out.println("BWSSC Unknown Client Side call : "+msg); 
			return noOp;}


/**
 * Returns false once the message is sent, and true when formatting gives null or anything throws,
 * which makes run echo the message. Example: with crypted false, fetch("ingest", n) sends
 * "ingest", a newline, then n as JSON.
 */
public boolean fetch(String Cmd, Node node){
	try{
		String json = JSonIO.getInstance().format(node);
		if(json == null){
			return true;}
		json = (crypted?fromMe(Cmd):Cmd)+"\n"+json;
		send(json);
		}
	catch(Exception e){
		return true;}
	return false;
	}

	/**
	 * The decrypted text must be "<millis> <payload>", and only the payload is returned. It
	 * returns null when the "Infra" key info is missing, parsing fails or the stamp is stale.
	 * Example: a stamp 2000 ms away from now gives null.
	 */
	public String fromInfra(String Msg){
    String[] info = CryptHandler.getInfoByName("Infra");
    if (info != null){
        try{
            String Value = CryptHandler.readFrom(info[1], Msg) ;
            int idx = Value.indexOf(" ") ;
            long t = Long.parseLong(Value.substring(0,idx)) ;
            Value = Value.substring(idx+1) ;
            // only accept messages whose timestamp is within 1.5 s of now
            long res = Math.abs(System.currentTimeMillis()-t) ;
            if (res <= 1500) return Value ;
            return null ;
            }
        catch (Exception ex){
        	ex.printStackTrace();
        	System.out.println("Origin "+Msg);
        	return null;}
    	}
    return null ;
		}
	public String fromMe(String Msg){
    String[] info = CryptHandler.getInfoByName("App");
    // These set the debug flags on both crypto classes for the whole process, not just for this
    // call.
    CryptHandler.debug = true;
		AsymCrypt.debug = true;
    if (info != null){
    	// Uses the same "<millis> <text>" layout that fromInfra expects on the receiving side.
    	Msg = System.currentTimeMillis()+" "+Msg;
    	System.out.println("Encrypting from "+ info[1]+" with "+ (info[3] != null));
      return CryptHandler.cryptFrom(info[1], Msg) ;}
    System.out.println (" COULD NOT READ APP CRYPTO Data") ;
    return null ;
		}

	}
