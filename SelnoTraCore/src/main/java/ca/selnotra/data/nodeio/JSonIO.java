/*
 * Parses JSON-style text into trees of Node objects and writes Node trees back out as JSON text,
 * as the JSON form of DataNodeIO. Reading is a single hand-written pass over the string. ingestV
 * finds each top-level '{', readChild reads one name and its value, and readList, readText and
 * readVal handle arrays, quoted strings and bare literals. Each reader returns a marker holding
 * the value found and the index where it stopped, and the caller resumes scanning from there.
 * Writing goes from format to toJSON to saveList, recursing by value type, and SOut and SIn escape
 * and unescape strings through the shared JSONeq table.
 */
package ca.selnotra.data.nodeio;

import ca.selnotra.data.Node;
import ca.selnotra.util.ISODate;
import ca.selnotra.util.StringUtils;

import java.util.Base64;
import java.util.Vector;

/** This Class is used to convert to, and from, a String that is a coded represent.<br/>
 *  Implementation based on JSON Std
 */
 public class JSonIO extends DataNodeIO{ 
 public static String Version = "2.2.2 2023-10-25";
 /**
  * When true, the readers print the input, each scanned character and each value found to standard
  * output.
  */
 public static boolean debug = false;
 /**
  * Static, so it sets multi-line output for every instance at once: format passes it to toJSON,
  * and saveList reads it directly for its item breaks.
  */
 public static boolean full = true;
 /**
  * Lists with more than this many items (13 or more with the default 12) get a line break before
  * the first item and between primitive items.
  */
 int listCut = 12;
 static Vector tgt = null;
 
 private JSonIO() {
  }
 
 /**
  * Returns a fresh instance on each call, so the per-instance settings listCut and Indents are not
  * shared between callers.
  */
 public static JSonIO getInstance() {
  return new JSonIO();
  }

/**
 * Copies the flat vector from ingestV into an array; every element is a Node because ingestV only
 * stores readChild results.
 */
@Override
public Node[] ingest(String txt) {
  Vector items = ingestV(txt) ;
  Node[] nodes = new Node[items.size()];
  for (int i = 0; i < items.size(); i++) {
    nodes[i] = (Node) items.elementAt(i);
   }
  return nodes;
  }
/**
 * Hands the whole member vector to Node.makeDataNode under the name JSON_Data, so the top-level
 * members become that node's value rather than its children.
 */
@Override
public Node ingestList(String txt) {
  return Node.makeDataNode("JSON_Data", ingestV(txt));
  }

/**
 * Here each top-level member is added as a child of a JSON_Data node instead of being held as one
 * list value.
 */
@Override
public Node ingestChild(String txt) {
  Node node = Node.makeDataNode("JSON_Data") ;
  Vector items = ingestV(txt) ;
  for (int i=0; i < items.size(); i++) {
    node.addChild((Node) items.elementAt(i)) ;
    }
  return node ;
  }

// ========================= Reader

private Vector ingestV(String txt) {
  if (debug) System.out.println(txt);
  Vector items = new Vector(5, 4);
  int pos = 0;
  int length = txt.length();
  while (pos < length) {
    try {
      if (debug) System.out.print(txt.charAt(pos) + ".");
      if (txt.charAt(pos) == '{') {
        boolean inChild = true;
        marker child;
        while (inChild) {
          // Starting one past the brace or comma keeps readChild from seeing the delimiter that
          // ended the previous step.
          child = readChild(pos + 1, txt);
          pos = child.end;
          // An empty object {} yields a null Val and adds nothing.
          if (child.Val != null) {
            items.addElement(child.Val);
            }
          if (debug) System.out.println("Retake " + pos + " " + txt.charAt(pos));
          char c;
          // The child's end sits on its closing quote, comma or brace, so this scan lands on the
          // comma before the next member or on the brace that closes the object.
          while ((c = txt.charAt(pos)) != ',' && c != '}') {
            if (debug) System.out.print(c);
            pos++;
            }
          if (c == '}') {
            inChild = false;
            }
          }
        }
      // Steps past the closing brace, or past a skipped character, before looking for the next
      // object.
      pos++;
      } catch (Exception y) {
      y.printStackTrace();
      pos = length; // a cut-off text ends the parse with what was read
      }
    }
  return items;
  }

/**
 * Reads one "name": value member starting at pos. The returned marker's Val is the new Node, or
 * null for an empty object, and its end is where the caller resumes its search for ',' or '}'. The
 * value's kind is chosen by the first ',', '"', '{', '[' or '}' after the colon.
 */
private marker readChild(int pos, String txt) {
  marker res = new marker();
  res.start = pos;
  if (debug) System.out.println("Enter readChild at " + pos + " - " + txt.charAt(pos));
  char c;
  while ((c = txt.charAt(pos)) != '"' && c != '}') {
    pos++;
    }
  if (debug) System.out.println("RC Prefeed to " + c + " at " + pos);
  // A '}' before any quote means no member remains; the marker has Val null and end on that brace.
  if (c == '}') {
    res.end = pos;
    return res;
    }
  marker nameMarker = readText(pos, txt);
  String Name = (String) nameMarker.Val;
  Node node = Node.makeDataNode(Name);
  res.Val = node;
  // pos was not moved past the name, so this scan starts from the name's opening quote.
  while ((c = txt.charAt(pos)) != ':') {
    pos++;
    }
  pos++;
  int preValuePos = pos;
  while ((c = txt.charAt(pos)) != '"'
      && c != ',' && c != '}'
      && c != '{' && c != '[') {
    pos++;
    }
  if (debug) System.out.println(Name + " preValue Mark " + c + " at " + pos);
  // Example: for "Port": 9999, the scan stops at the comma, readVal trims " 9999" to Long 9999,
  // and end stays on the comma for the caller.
  if (c == ',') { // quick exit prim value
    Object value = readVal(preValuePos, pos, txt);
    if (value != null) {
      node.setValue(value);
      }
    nameMarker.end = pos;
    nameMarker.Val = node;
    return nameMarker;
    } else if (c == '"') {
    // end is the value's closing quote, which the caller steps over while scanning for the next
    // delimiter.
    marker textMarker = readText(pos, txt);
    nameMarker.end = textMarker.end;
    node.setValue(textMarker.Val);
    nameMarker.Val = node;
    return nameMarker;
    }  else if (c == '{') {
    // Members are read starting from the '{' itself, since readChild skips to the first quote.
    // This branch leaves only through the closing brace, with end one past it so the outer scan
    // does not stop on it again.
    boolean inChild = true;
    marker child;
    while (inChild) {
      child = readChild(pos, txt);
      pos = child.end;
      if (child.Val != null) {
        if (debug) System.out.println("*** " + node.Name + " getting Child " + child.Val);
        node.addChild((Node) child.Val);
        }
      while ((c = txt.charAt(pos)) != ',' && c != '}') {
        pos++;
        }
      if (c == '}') {
        if (debug) System.out.println("*** " + node.Name + " out of Child at " + pos);
        inChild = false;
        res.end = pos + 1;
        return res;
        }
      pos++;
      }
    } else if (c == '[') {
    // The list vector becomes the node's value, and the marker is reused to carry the node while
    // keeping readList's end, which is already past the ']'.
    marker listMarker = readList(pos + 1, txt);
    if (listMarker.Val != null) {
      node.setValue(listMarker.Val);
      }
    listMarker.Val = node;
    return listMarker;
    } else if (c == '}') {
    // A '}' right after a bare literal marks the last member; end stays on the brace so the caller
    // closes the object.
    Object value = readVal(preValuePos, pos, txt);
    if (value != null) {
      node.setValue(value);
      }
    nameMarker.end = pos;
    nameMarker.Val = node;
    return nameMarker;
    }
  res.end = pos;
  return res;
  }

/**
 * Reads array items from just after '[' into a Vector, which is also the marker's Val; end
 * finishes one past the matching ']'. itemStart marks where the current bare literal began, so
 * readVal can cut it out when a ',' or ']' is reached. Nested arrays become nested Vectors.
 */
private marker readList(int pos, String txt) {
  marker res = new marker();
  res.start = pos;
  Vector items = new Vector(5, 4);
  res.Val = items;
  if (debug) System.out.println("#### Enter readList " + pos + " " + txt.charAt(pos));
  int itemStart = pos;
  boolean inList = true;
  while (inList) {
    char c;
    while ((c = txt.charAt(pos)) != ']'
        && c != '"' && c != ',' && c != '{' && c != '[') {
      pos++;
      }
    if (c == '{') {
      boolean inItem = true;
      Vector group = new Vector(5, 4);
      while (inItem) {
        marker item = readChild(pos + 1, txt);
        pos = item.end;
        itemStart = pos;
        res.end = pos;
        if (item.Val != null) group.addElement(item.Val);
        while ((c = txt.charAt(pos)) != '}' && c != ',') {
          pos++;
          }
        if (c == '}') {
          inItem = false;
          }
        }
      // An object with one member is stored as that Node and one with more as a Node[]; an empty
      // one adds nothing. Example: [{"a":1},{"b":2,"c":3}] gives Node a and a Node[] holding b and
      // c.
      if (group.size() == 1) items.addElement(group.elementAt(0));
      if (group.size() > 1) {
        Node[] nodeArray = new Node[group.size()];
        for (int i = 0; i < nodeArray.length; i++) {
          nodeArray[i] = ((Node) group.elementAt(i));
          }
        items.addElement(nodeArray);
        }
      } else if (c == '"') {
      marker item = readText(pos, txt);
      pos = item.end;
      itemStart = pos;
      res.end = pos;
      if (item.Val != null) items.addElement(item.Val);
      } else if (c == ',') {
      // A null literal or an unparseable token yields null and is dropped, so [1,null,2] reads as
      // two items.
      Object value = readVal(itemStart, pos, txt);
      if (value != null) {
        items.addElement(value);
        }
      itemStart = pos;
      res.end = pos;
      } else if (c == ']') {
      // Also covers "[]": the token between itemStart and ']' is empty, so nothing is added.
      Object value = readVal(itemStart, pos, txt);
      if (value != null) {
        items.addElement(value);
        }
      res.end = pos + 1;
      return res;
      } else if (c == '[') {
      marker item = readList(pos + 1, txt);
      pos = item.end;
      itemStart = pos;
      res.end = pos;
      if (item.Val != null) {
        items.addElement(item.Val);
        }
      }
    // Moves on to the separator after a quoted, object or nested-list item; after a bare literal
    // the scan is already on the comma.
    while ((c = txt.charAt(pos)) != ']' && c != ',') {
      pos++;
      }
    if (c == ']') {
      inList = false;
      }
    pos++;
    itemStart = pos;
    }
  res.end = pos;
  return res;
  }

/**
 * Debug helper returning up to 12 characters on each side of p, with the character at p framed as
 * >c<; for "abcdef" and p 2 it gives ab>c<def. p must be inside the text, or charAt throws.
 */
private String vd(int p, String text) {
  int sp = 12;
  String res = "";
  int from = p - sp;
  int to = p + sp;
  if (from < 0) from = 0;
  if (to > text.length()) to = text.length();
  for (int i = from; i < p; i++) {
    res = res + text.charAt(i);
    }
  res = res + ">" + text.charAt(p) + "<";
  if (p < to) {
    for (int i = p + 1; i < to; i++) {
      res = res + text.charAt(i);
      }
    }
  return res;
  }

/**
 * Reads the quoted string at or after pos: start is the first character inside the quotes, end is
 * the closing quote, and Val is the content unescaped by SIn.
 */
private marker readText(int pos, String txt) {
  marker res = new marker();
  try {
    while (txt.charAt(pos) != '"') {
      pos++;
      }
    pos++;
    res.start = pos;
    // end stays 0 until the closing quote is found; if the text runs out, the exception is caught
    // and the marker is returned with Val null and end at the end of the text.
    while (res.end == 0) {
      if (txt.charAt(pos) != '"' && txt.charAt(pos) != '\\') {
        if (debug) System.out.print(txt.charAt(pos));
        pos++;
        } else if (txt.charAt(pos) == '\\') {
        // Skipping two characters keeps an escaped quote, as in a\"b, inside the string; the
        // escape itself is left for SIn.
        pos += 2;
        if (debug) System.out.print("<-");
        } else {
        res.end = pos;
        res.Val = SIn(txt.substring(res.start, res.end));
        if (debug) System.out.println("Got String>" + res.Val + "<");
        return res;
        }
      }
    } catch (Exception ex) {
    res.end = txt.length();
    if (debug) System.out.println("readTxt Exc " + ex + " " + ex.getStackTrace()[0]);
    }
  if (debug) System.out.println("readTxt Exc " + res);
  return res;
  }

/**
 * Turns the trimmed text between pos1 and pos2 into a Boolean, Long or Double. Empty text, the
 * literal null and anything that fails to parse give null. A token containing '.' is parsed as a
 * Double and any other as a Long, so 16000 gives Long 16000, 2.5 gives Double 2.5, and 1e5 gives
 * null.
 */
private Object readVal(int pos1, int pos2, String txt) {
  if (pos2 < pos1) return null;
  String token = txt.substring(pos1, pos2).trim();
  if (token.length() > 0) {
    if (debug) System.out.println(pos1 + " - " + pos2 + " Got Value>" + token + "<");
    try {
      if (token.equals("true")) {
        return true;
        } else if (token.equals("false")) {
        return false;
        } else if (token.equals("null")) {
        return null;
        } else if (token.contains(".")) {
        return Double.parseDouble(token);
        } else {
        return Long.parseLong(token);
        }
      } catch (Exception ex) {
      return null;
	}
  }
 return null;
 }


 /**
  * Result of one reader call: start and end are indexes into the text and Val is the value read;
  * readText relies on end staying 0 until the closing quote is found.
  */
 private class marker{
  int start = 0;
  int end =0;
  Object Val = null;
  
  @Override
  public String toString(){
   return start + "->" + end + " = " + Val;
   }
  }

// ============= Out Formating
 public String Indents = "  ";
 /**
  * With full, returns a newline followed by lvl + 1 copies of Indents, so lvl 1 with two-space
  * Indents gives a newline and four spaces; otherwise it returns a single space.
  */
 private String LS(boolean full,int lvl) {
  if(full) {
    String res = Indents;
    for(int i=0;i<lvl;i++) {
      res = res + Indents;
      }
      return "\n" + res;
    } else {
      return " ";
    }
  }

@Override
public String format(Node[] d) {
    String res = "{\n" + Indents + "\"_comment\": \"Generated " + ISODate.getISODate() + "\"";
    for (int i=0; i < d.length;i++) {
      if(d[i] != null && !d[i].Name.equals("_comment")) res = res + "," + toJSON(d[i],full);
    }
    return res + "\n}\n";
  }

@Override
public String format(Node d) {
   // Gives the same output as a one-element array.
   return format(new Node[] {d});
  }
 
/** recursive value formating
 * 
 */
private String toJSON(Node d , boolean full) {
  int lvl = d.getLevel();
  String res = "";
  if (d != null) {
    try {
      res = res + LS(full,lvl) + "\"" + SOut(d.Name) + "\": ";
      if (d.Value == null) {
  			res = res + "null";
  		} else if (d.ValueType == Node.Val_Boolean) {
  			if (((Boolean) d.Value).booleanValue()) { res = res + "true" ; 
        } else { res = res + "false" ; }
  		} else if (d.ValueType == Node.Val_Double) {
  			res = res + d.Value;
  		} else if (d.ValueType == Node.Val_Long) {
  			res = res + d.Value;
  		} else if (d.ValueType == Node.Val_String) {
  			res = res + "\"" + SOut((String)d.Value) + "\"";
  		} else if (d.ValueType == Node.Val_List) {
  		  res = res + "[ ";
  			res = res + saveList(lvl+1, d.getItems(),d);
  			res = res + "]";
  		} else if (d.ValueType == Node.Val_Node) {
  			res = res + "{";
  			String names[] = d.getChildNames();
  			for (int i=0; i < names.length; i++) {
  				res = res + (i > 0?",":"") + toJSON(d.getChild(names[i]),full);
  			}
  			res = res + LS(full,lvl) + "}";
  		} else {
  			res = res + "\"" + Node.nodeType[d.ValueType] + " " + d.Value + "\"";
  		}
    } catch (Exception y) {
      System.out.println("toJSON Exc : " +(d==null?"NullD":"" +(d.Value)) + (d.ValueType) + " -- " +  y);
      }
    }
  return res;
  }

/**
 * Writes a list's items without the brackets, finding each element's type by trying casts in turn.
 * A Node becomes a one-member object, a Vector a nested array, and a Node[] a multi-member object.
 * An array gives a quoted Base64: string, a boxed boolean or number a bare literal, and anything
 * else a quoted, escaped string.
 */
public String saveList(int lvl, Vector items, Node d) {
  String res = "";
  boolean added = false;
  String fmt = "";
  // Example: with listCut 12, a 13-item list starts with a line break one level deeper and puts
  // each primitive after a comma on its own line.
  boolean cutList = items != null && items.size() > listCut;
  if (cutList) {
    fmt = LS(true, lvl + 1);
    res += fmt;
    }
  if (items != null) {
    for (int i = 0; i < items.size(); i++) {
      Object element = items.elementAt(i);
      try {
        Node n = (Node) element;
        // Sets the listed node's own Parent to the list owner d before formatting.
        n.Parent = d;
        // toJSON gets false here, so a one-member object stays on one line whatever full is.
        res += (i > 0 ? ", " : "") + LS(full,lvl + 1) + "{ " + toJSON(n, false) + " }";
        added = true;
        } catch (Exception y1) {
        try {
          Vector lv = (Vector) element;
          res += (i > 0 ? ", " : "") + LS(full,lvl + 1) + "[ " + saveList(lvl+1, lv,d) + " ]";
          added = true;
          } catch (Exception y2) {
          try {
            Node[] na = (Node[]) element;
            res += (i > 0 ? ", " : "");
            res += LS(full,lvl) + "{ ";
            for (int j=0; j < na.length;j++) {
              res += (j > 0 ? ", " : "") +  LS(full,lvl) + " " + toJSON(na[j], false) + " ";
              }
            res += LS(full,lvl) + "}";

            added = true;
            } catch (Exception y3) {
            String className = element.getClass().getName();
            // Array class names begin with '[', and such an element is cast to byte[] here.
            if (className.startsWith("[")) {
              res += "\"Base64:" + Base64.getEncoder().encodeToString((byte[]) element) + "\"";
            } else {
              boolean quoted = true;
              try {
                // Class-name suffixes, such as "ong" for java.lang.Long, leave boxed numbers and
                // booleans unquoted; other elements go through toString and SOut.
                if (className.endsWith("oolean")) quoted = false;
                else if (className.endsWith("ong")) quoted = false;
                else if (className.endsWith("ouble")) quoted = false;
                else if (className.endsWith("nteger")) quoted = false;
                else if (className.endsWith("loat")) quoted = false;
                else if (className.endsWith("yte")) quoted = false;
                if ( i > 0) {
                  res += ",";
                  if(cutList) res += fmt ;
                  }
                if(!quoted) {
                  res += " " + element + " ";
                } else {
				  res = res + "\"" + SOut("" + element) + "\"";
                }
              } catch(Exception q) {
				   System.out.println(" toJSON Exception on " + element + " " + d); 
                }
              }
            }
          }
        }
      }
   }
  // The closing break goes back one level if any object or nested-list item was written, stays at
  // this level for a long list of primitives only, and is omitted for a short one.
  res += (added?LS(full,lvl-1) : (cutList) ? LS(true,lvl):"");
  return res;
  }
  
 // the backslash entry comes first so that escapes added by later entries are not escaped again
 private String[][] JSONeq = {{"\\","\t","\n","\"","/","\r","\b","\f"}, {"\\\\","\\t","\\n","\\\"","\\/","\\r","\\b","\\f"}};
 
 /**
  * Escapes by applying each JSONeq pair in order, so a tab becomes backslash-t and a slash becomes
  * backslash-slash.
  */
 private String SOut(String s) {
  for (int i=0; i < JSONeq[0].length;i++) {
   s = StringUtils.ReplaceStr(s,JSONeq[0][i], JSONeq[1][i]);
   }
  return s;
 }
 /**
  * Undoes the escapes in text read between quotes. Example: a, backslash, backslash, t, b splits
  * into a and tb and joins back as a, one backslash, t, b, not a tab; a, backslash, t, b alone
  * gives a, tab, b.
  */
 private String SIn(String s) {
  // escaped backslashes are split out first, so the other entries never see half of one
  String[] parts = s.split("\\\\\\\\", -1);
  for (int p=0; p < parts.length;p++) {
   // Starting at 1 skips the backslash entry, because the split already handled escaped
   // backslashes.
   for (int i=1; i < JSONeq[0].length;i++) {
    parts[p] = StringUtils.ReplaceStr(parts[p],JSONeq[1][i], JSONeq[0][i]);
    }
   }
  return String.join("\\", parts);
  }
 
 /**
  * Parses a sample nested configuration with objects, arrays, strings, numbers and a boolean,
  * prints it back through format, then exits.
  */
 public static void main(String[] args) {
  String test = "{\n    \"siteTLS\": {\n        "
		  + "\"*.alpha.example\": [ \"/opt/app/alpha.example.jks\",\"<!$JKSPwd$!>\",307],\n        "
		  + "\"*.beta.example\": [ \"/opt/app/beta.example.jks\",\"<!$JKSPwd$!>\"],\n        "
		  + "\"Class\": \"ca.selnotra.crypto.pjSSLContext\"\n    },"
		  + "\n    \"Mailer\": {\n        "
		  + "\"Class\": \"ca.selnotra.notif.eMail\",\n        "
		  + "\"sendPort\": 465\n    },"
		  + "\n    \"Base\": {\n        "
		  + "\"CacheFileSize\": 16000,\n        "
		  + "\"CacheSize\": 0,\n        "
		  + "\"Class\": \"ca.selnotra.ip.tcpServer\",\n        "
		  + "\"sslContext\": \"siteTLS\",\n        "
		  + "\"DefPage\": \"index.html,index.jsp\",\n        "
		  + "\"FilePath\": \"/users/user1/SDrive/NBSync/WebApp/web\",\n        "
		  + "\"Handler\": \"ca.selnotra.com.handle.httpServer\",\n        "
		  + "\"Modules\": [ \"ca.selnotra.pjbase.BaseConfig\",\"ca.selnotra.pjbase.AppConfig\",\"ca.selnotra.pjbase.HostHandshake\",\"ca.selnotra.http.wss.webSocket\",\"ca.selnotra.pjbase.BaseUI\"],\n        "
		  + "\"pjspOn\": true,\n        "
		  + "\"Port\": 9999,\n        "
		  + "\"SiteIcon\": \"/ca/selnotra/http/pjBicon.png\",\n        "
		  + "\"StatusPage\": \"/PJStatus\"\n    }"
		  + "\n}";
  System.out.println(test);
  JSonIO jio = new JSonIO();
  Node[] nodes = jio.ingest(test);
  
  System.out.println(JSonIO.getInstance().format(nodes));
  System.exit(0);
  }

 }
