package ca.selnotra.ip.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP sender: one datagram per message, on a socket opened at the first send and then reused.
 * Errors are swallowed so a caller running in a Timer task is never stopped.
 */
public class udpServer
{
public static String Version="SelnoTra UDP Server 1.0.0 2024-01-01";
public static boolean debug=false;

DatagramSocket DS=null;

public udpServer()
{
}

public boolean send(String host, int port, String msg)
{
 try
 {
  if(DS==null || DS.isClosed()) DS=new DatagramSocket();
  byte[] B=msg.getBytes("UTF-8");
  DS.send(new DatagramPacket(B,B.length,InetAddress.getByName(host),port));
  return true;
 }
 catch(Exception e) { if(debug) e.printStackTrace(); }
 return false;
}
}
