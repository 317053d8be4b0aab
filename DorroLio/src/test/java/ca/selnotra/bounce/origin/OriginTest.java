/*
 * Checks that the origin lookup for an address goes through whichever resolver class the latest
 * loaded configuration names, and falls back to its own whois lookup when that resolver's API
 * cannot be reached. A Python helper process, started before all tests, serves the web API and
 * whois endpoints on the ports it prints. settled polls Bouncer until the placeholder answer is
 * replaced. Each load call replaces the active resolver, so the steps inside the test depend on
 * their order.
 */
package ca.selnotra.bounce.origin;

import static org.junit.jupiter.api.Assertions.*;

import ca.selnotra.boot.Configure;
import ca.selnotra.bounce.Bouncer;
import ca.selnotra.ip.util.IPOrigin;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Origins from the resolvers, against the geo-IP stand-in of stubs/geoip (python3). */
public class OriginTest
{
 static Process stub;
 static String web, whois;

 @BeforeAll static void startStub() throws Exception
 {
  stub=new ProcessBuilder("python3","../stubs/geoip/geoip_stub.py","0","0").redirectErrorStream(true).start();
  // The helper's first output line is split on spaces, and its second and fourth words are read as
  // the web and whois ports, so the helper must print that line before anything else.
  String[] P=new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine().split(" ");
  web="http://127.0.0.1:"+P[1];
  whois="127.0.0.1:"+P[3];
 }

 @AfterAll static void stopStub() { stub.destroy(); }

 /**
  * Polls up to 100 times, 50 ms apart (about 5 s), until the third field of the origin no longer
  * starts with "Processing ". The return after fail is never reached because fail throws.
  */
 static String[] settled(String ip) throws Exception
 {
  for(int i=0;i<100;i++)
  {
   String[] O=Bouncer.getFor(ip).getOrigin();
   if(!O[2].startsWith("Processing ")) return O;
   Thread.sleep(50);
  }
  fail("no origin for "+ip);
  return null;
 }

 static void load(String name, String cls, String api, String key)
 {
  // The values are spliced in unescaped, so none may contain a quote. Every resolver gets the same
  // whois address.
  Configure.loadJSon("{ \""+name+"\": { \"Class\": \""+cls+"\", \"API\": \""+api+"\", \"Key\": \""+key
   +"\", \"Whois\": \""+whois+"\" } }");
 }

 @Test void bigDataCloudThenIPRegistryThenWhoisFallback() throws Exception
 {
  load("IPO","ca.selnotra.bounce.origin.BigDataCloud",web+"/data/ip-geolocation?ip=[IP]&localityLanguage=en&key=[key]","k1");
  assertEquals(BigDataCloud.Version,IPOrigin.getVersion());
  // never blocks: the first answer is the placeholder
  assertTrue(IPOrigin.fetchFor("203.0.113.5")[2].startsWith("Processing "));
  assertArrayEquals(new String[]{"TEST","CA","TEST-NET3 Test Org Ottawa Ontario CA"},settled("203.0.113.5"));
  assertEquals("TEST-NET3 Test Org Ottawa Ontario CA",Bouncer.getFor("203.0.113.5").getData().getValue("Origin"));
  assertArrayEquals(new String[]{"NL","NL","NL"},settled("198.18.0.2"));

  load("IPO2","ca.selnotra.bounce.origin.IPRegistry",web+"/[IP]?key=[key]","k2");
  assertEquals(IPRegistry.Version,IPOrigin.getVersion());
  assertArrayEquals(new String[]{"example.com","US","example.com Sample Networks Denver Colorado US"},settled("198.51.100.7"));
  // a country code alone is an answer too, and the resolver stays on
  assertArrayEquals(new String[]{"NL","NL","NL"},settled("198.18.0.1"));
  assertEquals(IPRegistry.Version,IPOrigin.getVersion());

  // an unreachable API makes IPRegistry fail and step down: whois answers from then on
  java.net.ServerSocket S=new java.net.ServerSocket(0,1,java.net.InetAddress.getByName("127.0.0.1"));
  S.close();
  load("IPO3","ca.selnotra.bounce.origin.IPRegistry","http://127.0.0.1:"+S.getLocalPort()+"/[IP]?key=[key]","k3");
  assertArrayEquals(new String[]{"BEISPIEL","DE","BEISPIEL-NET Beispiel GmbH DE"},settled("192.0.2.9"));
  assertEquals(IPOrigin.Version,IPOrigin.getVersion());
  // loopback is answered locally, at once
  assertEquals("ZZ",IPOrigin.fetchFor("127.0.0.1")[1]);
 }
}
