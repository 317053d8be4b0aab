package ca.selnotra.data.sql.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * The generic adapter: everything through standard DatabaseMetaData. Subclasses hold only what
 * their engine does otherwise. Metadata results come as String[][]: row 0 is the header, later
 * rows hold the JDBC columns at index = JDBC column - 1; null when unavailable.
 */
public class DBMS_Adapter {
    public static String Version = "DBMS_Adapter 1.0.0 2026-12-17";
    public static boolean debug = false;

    protected Connection Con = null;

    public DBMS_Adapter(Connection C) {
        Con = C;
    }

    /** Dialect rewrite of a request; none here. */
    public String formatSql(String Req) {
        return Req;
    }

    /** Catalog given to the metadata calls. */
    protected String cat() throws Exception {
        return Con.getCatalog();
    }

    /** Schema pattern given to the metadata calls. */
    protected String sch() throws Exception {
        return null;
    }

    /** Object name as the dictionary holds it. */
    protected String obj(String Name) {
        return Name;
    }

    /** @return the catalog, never null (it names a Node) */
    public String getCatalog() {
        try {
            String C = cat();
            if (C != null && C.length() > 0) return C;
        } catch (Exception y) { }
        return getDbmsName();
    }

    public String getDbmsName() {
        try { return Con.getMetaData().getDatabaseProductName(); } catch (Exception y) { return "DBMS"; }
    }

    public String getDbmsVersion() {
        try { return Con.getMetaData().getDatabaseProductVersion(); } catch (Exception y) { return null; }
    }

    /** @return the schema, or the user when the connection has none */
    public String getSchema() {
        try {
            String S = Con.getSchema();
            return S != null ? S : Con.getMetaData().getUserName();
        } catch (Exception y) { return null; }
    }

    /** @return the names of the tables and views, filter null for all */
    public String[] getTableList(String filter) {
        String[][] T = getTables(filter == null ? "%" : obj(filter));
        if (T == null) return null;
        String[] res = new String[T.length - 1];
        for (int i = 1; i < T.length; i++) res[i - 1] = T[i][2];
        return res;
    }

    /** @return TABLE_TYPE of the object (TABLE, VIEW ...), null when unknown */
    public String getTableType(String table) {
        String[][] T = getTables(obj(table));
        return (T == null || T.length < 2) ? null : T[1][3];
    }

    String[][] getTables(String pattern) {
        try {
            return toArray(Con.getMetaData().getTables(cat(), sch(), pattern, new String[]{"TABLE", "VIEW"}));
        } catch (Exception y) { return null; }
    }

    public String[][] getColumns(String table) {
        try { return toArray(Con.getMetaData().getColumns(cat(), sch(), obj(table), "%")); } catch (Exception y) { return null; }
    }

    public String[][] getPrimaryKeys(String table) {
        try { return toArray(Con.getMetaData().getPrimaryKeys(cat(), sch(), obj(table))); } catch (Exception y) { return null; }
    }

    public String[][] getImportedKeys(String table) {
        try { return toArray(Con.getMetaData().getImportedKeys(cat(), sch(), obj(table))); } catch (Exception y) { return null; }
    }

    public String[][] getIndexInfo(String table) {
        try { return toArray(Con.getMetaData().getIndexInfo(cat(), sch(), obj(table), false, true)); } catch (Exception y) { return null; }
    }

    /** Header row of column labels, then one row per record, every value as its String. */
    protected static String[][] toArray(ResultSet RS) throws Exception {
        try (ResultSet R = RS) {
            int n = R.getMetaData().getColumnCount();
            Vector V = new Vector(15, 10);
            String[] H = new String[n];
            for (int i = 0; i < n; i++) H[i] = R.getMetaData().getColumnLabel(i + 1);
            V.addElement(H);
            while (R.next()) {
                String[] row = new String[n];
                for (int i = 0; i < n; i++) row[i] = R.getString(i + 1);
                V.addElement(row);
            }
            String[][] res = new String[V.size()][];
            V.copyInto(res);
            return res;
        }
    }

    public String toString() {
        return getClass().getSimpleName() + " on " + getDbmsName() + " " + getDbmsVersion();
    }
}
