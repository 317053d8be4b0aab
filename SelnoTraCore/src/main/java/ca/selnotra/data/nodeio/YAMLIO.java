/*
 * Reads YAML with SnakeYAML's SafeConstructor and a resolver limited to JSON-like scalars, turning
 * each top-level map entry into a Node through toNode and toValue. Writing goes back through toObj
 * and toList into ordered maps and lists that SnakeYAML dumps in block style. A single list item
 * Node is written as a one-entry map, which reads back as that Node, so the two directions mirror
 * each other. Each getInstance call returns a new object.
 */
package ca.selnotra.data.nodeio;

import ca.selnotra.data.Node;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * YAML to and from Nodes, mapped as JSonIO maps JSON: maps give child Nodes, lists give items (a
 * map item with one member is its Node, with more a Node[]), whole numbers Long, others Double.
 * Booleans are true/false only and timestamps stay text, as in JSON.
 */
public class YAMLIO extends DataNodeIO {
  public static String Version = "SelnoTraCore YAMLIO 1.0.0 2026-12-17";
  public static boolean debug = false;

  private YAMLIO() {
  }

  public static YAMLIO getInstance() {
    return new YAMLIO();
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
    return Node.makeDataNode("YAML_Data", ingestV(txt));
  }

  @Override
  public Node ingestChild(String txt) {
    Node node = Node.makeDataNode("YAML_Data");
    Vector items = ingestV(txt);
    for (int i = 0; i < items.size(); i++) node.addChild((Node) items.elementAt(i));
    return node;
  }

  private Vector ingestV(String txt) {
    Vector items = new Vector(5, 4);
    LoaderOptions L = new LoaderOptions();
    DumperOptions D = new DumperOptions();
    // JSON's scalars only: booleans are true/false, timestamps stay text
    Object O = new Yaml(new SafeConstructor(L), new Representer(D), D, L, new Resolver() {
      protected void addImplicitResolvers() {
        addImplicitResolver(Tag.BOOL, Pattern.compile("^(?:true|True|TRUE|false|False|FALSE)$"), "tTfF");
        addImplicitResolver(Tag.INT, INT, "-+0123456789");
        addImplicitResolver(Tag.FLOAT, FLOAT, "-+0123456789.");
        addImplicitResolver(Tag.MERGE, MERGE, "<");
        addImplicitResolver(Tag.NULL, NULL, "~nN\0");
        addImplicitResolver(Tag.NULL, EMPTY, null);
      }
    }).load(txt);
    if (debug) System.out.println("YAMLIO " + O);
    // Only a top-level map gives Nodes; a scalar, a list or empty text (loaded as null) yields
    // none. Malformed YAML is not caught here, so the parser's exception reaches the caller.
    if (O instanceof Map) {
      for (Map.Entry E : ((Map<?, ?>) O).entrySet()) items.addElement(toNode("" + E.getKey(), E.getValue()));
    }
    return items;
  }

  private Node toNode(String name, Object V) {
    Node N = Node.makeDataNode(name);
    if (V instanceof Map) {
      for (Map.Entry E : ((Map<?, ?>) V).entrySet()) N.addChild(toNode("" + E.getKey(), E.getValue()));
    } else {
      Object v = toValue(V);
      // A null YAML value leaves the Node without a value.
      if (v != null) N.setValue(v);
    }
    return N;
  }

  private Object toValue(Object V) {
    if (V == null || V instanceof Boolean || V instanceof String || V instanceof byte[]) return V;
    // Floating kinds become Double and every other Number becomes Long; for example, 3 gives 3L
    // and 2.5 gives 2.5. A BigInteger beyond the long range keeps only its low 64 bits.
    if (V instanceof Double || V instanceof Float || V instanceof java.math.BigDecimal) return ((Number) V).doubleValue();
    if (V instanceof Number) return ((Number) V).longValue();
    if (V instanceof List) {
      Vector items = new Vector(5, 4);
      for (Object o : (List) V) {
        if (o instanceof Map) {
          Vector group = new Vector(5, 4);
          for (Map.Entry E : ((Map<?, ?>) o).entrySet()) group.addElement(toNode("" + E.getKey(), E.getValue()));
          // A map item with one entry becomes that Node, and one with several becomes a Node[]. An
          // empty map adds nothing, and null items are dropped too.
          if (group.size() == 1) items.addElement(group.elementAt(0));
          if (group.size() > 1) {
            Node[] na = new Node[group.size()];
            group.copyInto(na);
            items.addElement(na);
          }
        } else {
          Object x = toValue(o);
          if (x != null) items.addElement(x);
        }
      }
      return items;
    }
    // Any other loaded type is kept as its string form.
    return "" + V;
  }

  // ============= Out Formating

  @Override
  public String format(Node[] nodes) {
    Map<String, Object> M = new LinkedHashMap<>();
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] != null) M.put(nodes[i].Name, toObj(nodes[i]));
    }
    DumperOptions O = new DumperOptions();
    // Block style writes nested maps and lists as indented lines instead of inline brackets.
    O.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    return new Yaml(O).dump(M);
  }

  @Override
  public String format(Node node) {
    return format(new Node[]{node});
  }

  private Object toObj(Node d) {
    if (d.ValueType == Node.Val_Node) {
      Map<String, Object> M = new LinkedHashMap<>();
      String[] names = d.getChildNames();
      for (int i = 0; i < names.length; i++) M.put(names[i], toObj(d.getChild(names[i])));
      return M;
    }
    if (d.ValueType == Node.Val_List) return toList(d.getItems());
    return d.Value;
  }

  private Object toList(Vector items) {
    Vector res = new Vector(items.size());
    for (Object o : items) {
      if (o instanceof Node) {
        // A lone Node is wrapped so it is written as a one-entry map, the shape toValue reads back
        // as that Node.
        o = new Node[]{(Node) o};
      }
      if (o instanceof Node[]) {
        Map<String, Object> M = new LinkedHashMap<>();
        for (Node n : (Node[]) o) M.put(n.Name, toObj(n));
        res.addElement(M);
      } else if (o instanceof Vector) {
        res.addElement(toList((Vector) o));
      } else {
        res.addElement(o);
      }
    }
    return res;
  }
}
