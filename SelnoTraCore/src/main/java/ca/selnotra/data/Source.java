package ca.selnotra.data;

import ca.selnotra.core.Item;
import ca.selnotra.data.sql.dataConnector;

import java.util.Vector;

/**
 * Managed DataSource: a named Item that keeps a pool of connectors built from its config and
 * runs requests on them by name, e.g.
 * {"DS": {"Class":"ca.selnotra.data.Source","Type":"jdbc","Driver":"org.mariadb.jdbc.Driver",
 *  "url":"jdbc:mariadb://127.0.0.1/db","user":"u","pwd":"p","useCount":false}}
 */
public class Source extends Item {
  public static String Version = "SelnoTraCore Source 1.0.0 2026-12-17";
  public static boolean debug = false;

  /** Connector class per Type; any other Type is taken as a connector class name. */
  static String[][] Connectors = {{"jdbc", "ca.selnotra.data.sql.JDBCDataConnector"}};

  Node Config = null;
  String ConnClass = null;
  Vector Free = new Vector(5, 4);  // idle connectors
  Vector All = new Vector(5, 4);   // every connector made

  public Source() {
    itemType = "DSource";
  }

  public boolean enable(Node N) {
    Config = N;
    Node T = N.getChild("Type");
    ConnClass = T == null ? null : T.getValueAsString();
    for (int i = 0; i < Connectors.length; i++) {
      if (Connectors[i][0].equals(ConnClass)) ConnClass = Connectors[i][1];
    }
    dataConnector C = newConnector();
    if (C == null) return false;
    release(C);
    return true;
  }

  public boolean disable() {
    synchronized (this) {
      for (int i = 0; i < All.size(); i++) ((dataConnector) All.elementAt(i)).close();
      All.removeAllElements();
      Free.removeAllElements();
    }
    return true;
  }

  dataConnector newConnector() {
    try {
      dataConnector C = (dataConnector) Class.forName(ConnClass).getDeclaredConstructor().newInstance();
      C.setDataSource(this);
      C.Name = Name;
      if (!C.configure(Config)) return null;
      C.opened = System.currentTimeMillis();
      synchronized (this) { All.addElement(C); }
      return C;
    } catch (Exception y) {
      logErr("No connector " + ConnClass + " " + y);
      return null;
    }
  }

  /** @return an idle live connector, or a new one; null when none can be opened */
  dataConnector getConnector() {
    synchronized (this) {
      while (Free.size() > 0) {
        dataConnector C = (dataConnector) Free.remove(Free.size() - 1);
        if (C.isAlive()) return C;
        All.remove(C);
        C.close();
      }
    }
    return newConnector();
  }

  /** Back to the pool. */
  public void release(dataConnector C) {
    C.lastUsed = System.currentTimeMillis();
    synchronized (this) { if (All.contains(C) && !Free.contains(C)) Free.addElement(C); }
  }

  static Source get(String dsName) {
    Item I = Item.getInstance(dsName);
    return I instanceof Source ? (Source) I : null;
  }

  /** @return the complete result of the request on the named source, never null */
  public static Table select(String dsName, String sql) {
    Source S = get(dsName);
    dataConnector C = S == null ? null : S.getConnector();
    if (C == null) {
      Table T = new Table();
      T.Request = sql;
      T.Errors = S == null ? "No DataSource " + dsName : "No connection on " + dsName;
      return T;
    }
    try {
      Table T = C.select(sql);
      return T != null ? T : new Table();
    } finally {
      C.commit();  // ends the read transaction, so the next select sees what others committed
      C.release();
    }
  }

  /** @return "OK" or the error text */
  public static String apply(String dsName, String sql) {
    Source S = get(dsName);
    dataConnector C = S == null ? null : S.getConnector();
    if (C == null) return S == null ? "No DataSource " + dsName : "No connection on " + dsName;
    try {
      return C.apply(sql);
    } finally {
      C.release();
    }
  }
}
