/*
 * Builds a table from HTTP status code to reason phrase once, at class load, and answers lookups
 * from it by number.
 */
package ca.selnotra.http;

import java.util.Hashtable;

/**
 * Reason phrases of the HTTP status codes (RFC 9110).
 */
public class ResponseCode
{
public static String Version="SelnoTra ResponseCode 0.1.0 2024-05-01";
public static boolean debug=false;

static Hashtable Codes=new Hashtable(61);
static
{
 // Each entry must start with exactly three digits and one space, because the loop below splits at
 // those fixed positions.
 String[] C={"100 Continue","101 Switching Protocols","200 OK","201 Created","202 Accepted",
  "203 Non-Authoritative Information","204 No Content","205 Reset Content","206 Partial Content",
  "300 Multiple Choices","301 Moved Permanently","302 Found","303 See Other","304 Not Modified",
  "307 Temporary Redirect","308 Permanent Redirect","400 Bad Request","401 Unauthorized",
  "402 Payment Required","403 Forbidden","404 Not Found","405 Method Not Allowed","406 Not Acceptable",
  "407 Proxy Authentication Required","408 Request Timeout","409 Conflict","410 Gone",
  "411 Length Required","412 Precondition Failed","413 Content Too Large","414 URI Too Long",
  "415 Unsupported Media Type","416 Range Not Satisfiable","417 Expectation Failed",
  "421 Misdirected Request","422 Unprocessable Content","426 Upgrade Required","429 Too Many Requests",
  "500 Internal Server Error","501 Not Implemented","502 Bad Gateway","503 Service Unavailable",
  "504 Gateway Timeout","505 HTTP Version Not Supported"};
 // For "404 Not Found", substring(0,3) gives key 404 and substring(4) gives "Not Found".
 for(int i=0;i<C.length;i++) Codes.put(Integer.valueOf(C[i].substring(0,3)),C[i].substring(4));
}

/** The reason phrase, null for an unknown code. */
public static String getMessage(int rc)
{
 // The int is boxed to an Integer so it equals the stored keys; a code missing from the table,
 // such as 418, yields null.
 return (String)Codes.get(Integer.valueOf(rc));
}
}
