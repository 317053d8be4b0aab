package ca.selnotra.ip.util;

/**
 * Addresses refused before any ACL, checked by tcpServer on every accept. No list is loaded, so
 * every address is allowed.
 */
public class BlockList
{
public static String Version="SelnoTra BlockList 0.1.0 2024-05-01";
public static boolean debug=false;

public static boolean allowed(String ip)
{
 return true;
}
}
