package ca.selnotra.data.nodeio;

import ca.selnotra.data.Node;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * XML to and from Nodes, mapped as JSonIO maps JSON. The root element's children are the top-level
 * Nodes; child elements are child Nodes; an element repeated, or marked list="true", gives a list
 * whose items are the text values or, for elements with children, a Node (one child) or a Node[];
 * text is typed as JSON values are (true/false, numbers with '.' Double, other numbers Long,
 * else String). A name="..." attribute gives names that are no XML names.
 */
public class XMLIO extends DataNodeIO {
  public static String Version = "SelnoTraCore XMLIO 1.0.0 2026-12-17";
  public static boolean debug = false;

  private XMLIO() {
  }

  public static XMLIO getInstance() {
    return new XMLIO();
  }

  @Override
  public Node[] ingest(String txt) {
    Vector items = ingestV(txt);
    Node[] nodes = new Node[items.size()];
    items.copyInto(nodes);
    return nodes;
  }

  @Override
  public Node ingestList(String txt) {
    return Node.makeDataNode("XML_Data", ingestV(txt));
  }

  @Override
  public Node ingestChild(String txt) {
    Node node = Node.makeDataNode("XML_Data");
    Vector items = ingestV(txt);
    for (int i = 0; i < items.size(); i++) node.addChild((Node) items.elementAt(i));
    return node;
  }

  private Vector ingestV(String txt) {
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(txt))).getDocumentElement();
      return children(root);
    } catch (Exception y) {
      if (debug) y.printStackTrace();
      return new Vector();
    }
  }

  private static String name(Element E) {
    return E.hasAttribute("name") ? E.getAttribute("name") : E.getTagName();
  }

  /** The child elements of E as Nodes, grouped by name in order of first appearance. */
  private Vector children(Element E) {
    LinkedHashMap<String, Vector> groups = new LinkedHashMap<>();
    for (org.w3c.dom.Node c = E.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element) groups.computeIfAbsent(name((Element) c), k -> new Vector()).addElement(c);
    }
    Vector res = new Vector(groups.size());
    for (String N : groups.keySet()) {
      Vector G = groups.get(N);
      Element first = (Element) G.elementAt(0);
      if (G.size() > 1 || "true".equals(first.getAttribute("list"))) {
        Vector items = new Vector(5, 4);
        for (int i = 0; i < G.size(); i++) {
          Object x = item((Element) G.elementAt(i));
          if (x != null) items.addElement(x);
        }
        res.addElement(Node.makeDataNode(N, items));
      } else {
        res.addElement(node(first));
      }
    }
    return res;
  }

  private Node node(Element E) {
    Node N = Node.makeDataNode(name(E));
    Vector C = children(E);
    for (int i = 0; i < C.size(); i++) N.addChild((Node) C.elementAt(i));
    if (C.size() == 0) {
      Object v = scalar(E.getTextContent());
      if (v != null) N.setValue(v);
    }
    return N;
  }

  private Object item(Element E) {
    Vector C = children(E);
    if (C.size() == 0) return scalar(E.getTextContent());
    if (C.size() == 1) return C.elementAt(0);
    Node[] na = new Node[C.size()];
    C.copyInto(na);
    return na;
  }

  private static Object scalar(String t) {
    t = t.trim();
    if (t.length() == 0 || t.equals("null")) return null;
    if (t.equals("true")) return true;
    if (t.equals("false")) return false;
    try {
      if (t.contains(".")) return Double.parseDouble(t);
      return Long.parseLong(t);
    } catch (Exception y) {
      return t;
    }
  }

  // ============= Out Formating

  @Override
  public String format(Node[] nodes) {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n");
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] != null) element(sb, nodes[i].Name, nodes[i], false, "  ");
    }
    return sb.append("</config>\n").toString();
  }

  @Override
  public String format(Node node) {
    return format(new Node[]{node});
  }

  /** One Node as an element; a list as its items, each an element of the list's name. */
  private void element(StringBuilder sb, String name, Object V, boolean item, String ind) {
    if (!item && ((Node) V).ValueType == Node.Val_List) {
      for (Object o : ((Node) V).getItems()) element(sb, name, o, true, ind);
      return;
    }
    boolean plain = name.matches("[A-Za-z_][A-Za-z0-9_.-]*");
    String tag = plain ? name : "node";
    sb.append(ind).append('<').append(tag);
    if (!plain) sb.append(" name=\"").append(esc(name)).append('"');
    if (item) sb.append(" list=\"true\"");
    Node[] kids = null;
    Object val = V;
    if (item && V instanceof Node) kids = new Node[]{(Node) V};
    else if (V instanceof Node[]) kids = (Node[]) V;
    else if (!item) {
      val = ((Node) V).Value;
      if (((Node) V).ValueType == Node.Val_Node) kids = childNodes((Node) V);
    }
    if (kids != null) {
      sb.append(">\n");
      for (Node k : kids) element(sb, k.Name, k, false, ind + "  ");
      sb.append(ind).append("</").append(tag).append(">\n");
    } else if (val == null) {
      sb.append("/>\n");
    } else {
      sb.append('>').append(esc("" + val)).append("</").append(tag).append(">\n");
    }
  }

  private static Node[] childNodes(Node d) {
    String[] names = d.getChildNames();
    Node[] res = new Node[names.length];
    for (int i = 0; i < names.length; i++) res[i] = d.getChild(names[i]);
    return res;
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
