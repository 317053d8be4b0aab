package ca.selnotra.ip.util;

import static org.junit.jupiter.api.Assertions.*;

import ca.selnotra.boot.Configure;

import org.junit.jupiter.api.Test;

/** The ACL rules the LAN-only status port rests on (CIDR bounds, bare addresses, default, re-enable). */
public class NetACLTest
{
 @Test void allowListAndDefault()
 {
  Configure.loadJSon("{ \"LAN\": { \"Class\": \"ca.selnotra.ip.util.NetACL\", \"DefaultAllow\": false,"
   +" \"Allow\": [ \"10.0.0.0/8\", \"172.16.0.0/12\", \"127.0.0.1\" ] } }");
  NetACL A=NetACL.getInstance("LAN");
  assertTrue(A.allow("10.255.0.1") && A.allow("172.16.0.0") && A.allow("172.31.255.255") && A.allow("127.0.0.1"));
  assertFalse(A.allow("172.32.0.0") || A.allow("11.0.0.1") || A.allow("127.0.0.2") || A.allow("::1"));
  assertNull(NetACL.getInstance("NoSuchACL"));
  // re-enabled in place with new settings: the old list is gone
  Configure.loadJSon("{ \"LAN\": { \"Class\": \"ca.selnotra.ip.util.NetACL\", \"DefaultAllow\": true, \"Allow\": [] } }");
  assertSame(A,NetACL.getInstance("LAN"));
  assertTrue(A.allow("8.8.8.8") && A.allow("127.0.0.2"));
 }
}
