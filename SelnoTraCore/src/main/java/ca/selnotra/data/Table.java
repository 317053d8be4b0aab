package ca.selnotra.data;

import java.util.Vector;

/**
 * Tabular result of a request: the rows read, the request and its errors.
 * A bare Table is complete at once; it is the result of a request that failed before any fetch.
 */
public class Table {
  public static String Version = "SelnoTraCore Table 1.0.0 2026-12-17";
  public static boolean debug = false;

  public String Errors = null;   // error text, null when the request worked
  public String Request = null;  // the request that filled this table
  protected Vector Rows = new Vector(15, 10); // Object[] per row, columns 0-based
  protected int Total = 0;        // expected rows while fetching, rows read once done
  protected volatile boolean Done = true;  // the fetch has ended

  public Table() {
  }

  /** @return true once the fetch has ended, errors included */
  public boolean hasData() {
    return Done;
  }

  /** @return the rows read, or the expected count (-1 unknown) while fetching */
  public int getTotalCount() {
    return Done ? Rows.size() : Total;
  }

  /** @return one row, columns 0-based */
  public Object[] getRow(int i) {
    return (Object[]) Rows.elementAt(i);
  }
}
