package ca.selnotra.data.nodeio;

import ca.selnotra.data.Node;

/**
 * The base of the text formats that are read into Nodes and written back from them.
 */
public abstract class DataNodeIO {
  public static String Version = "SelnoTraCore DataNodeIO 1.0.0 2026-12-17";
  public static boolean debug = false;

  protected DataNodeIO() {
  }

  /** @return one Node per top-level member of the text */
  public abstract Node[] ingest(String txt);

  /** @return the text as one Node holding its members as a list */
  public abstract Node ingestList(String txt);

  /** @return the text as one Node holding its members as children */
  public abstract Node ingestChild(String txt);

  /** @return the nodes written in this format */
  public abstract String format(Node[] nodes);

  /** @return the node written in this format */
  public abstract String format(Node node);
}
