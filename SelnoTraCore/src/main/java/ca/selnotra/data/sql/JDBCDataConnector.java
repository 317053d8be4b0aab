/*
 * Connects to a relational database over JDBC and serves the generic connector calls through one
 * Connection (Con) and one DBMS_Adapter (Adapt), which all methods share. configure reads its
 * settings from a config Node, registers the driver class once per JVM, then calls openConnection,
 * which picks the adapter by matching the URL. Reads go through select, which may run a COUNT(*)
 * first and hands a Statement to a JDBCDataTable that fills rows, optionally into a dataConsumer;
 * writes go through the two apply methods. Metadata calls build Nodes from the adapter's catalog
 * arrays. Con and Adapt are null until openConnection succeeds, and errors are logged through the
 * owning Source S.
 */
package ca.selnotra.data.sql;

import ca.selnotra.data.Node;
import ca.selnotra.data.Table;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.data.sql.jdbc.DB2_Adapter;
import ca.selnotra.data.sql.jdbc.DBMS_Adapter;
import ca.selnotra.data.sql.jdbc.JDBCDataTable;
import ca.selnotra.data.sql.jdbc.MySQL_Adapter;
import ca.selnotra.data.sql.jdbc.ODBC_Adapter;
import ca.selnotra.data.sql.jdbc.Oracle_Adapter;
import ca.selnotra.data.sql.jdbc.PointBase_Adapter;
import ca.selnotra.data.sql.jdbc.SQLServer_Adapter;
import ca.selnotra.data.sql.jdbc.SQLite_Adapter;
import ca.selnotra.data.sql.jdbc.Sybase_Adapter;
import ca.selnotra.util.ISODate;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * JDBC implementation of a dataConnector, using DBMS adapters to solve
 * incompatibilities between database flavors.
 */
public class JDBCDataConnector extends dataConnector {

    public static String Version = "JDBCDataConnector 2.0.3 2023-10-17";
    public static boolean debug = false;
    /**
     * Shared by every instance and keyed by driver class name, so each driver class is
     * instantiated and registered with DriverManager at most once per JVM.
     */
    static Hashtable activeDrivers = new Hashtable(5, 4);	// Active JDBC drivers list
    String URL = null, Usr = null, Pwd = null, Options = null;
    /**
     * When true, select sends a COUNT(*) first on a default statement; when false it uses a
     * scroll-insensitive, read-only statement and passes no count.
     */
    boolean useCount = true;
    /**
     * Passed to each JDBCDataTable as its fetch chunk size; stays 0 unless the config sets it.
     */
    int maxFetch = 0;
    Connection Con = null;
    DBMS_Adapter Adapt = null;
    /**
     * When false, getTableStruct skips imported-key lookups and fills the foreign key entries with
     * "(???)".
     */
    boolean fetchFK = true;

    /**
     * Missing config children leave the field's previous value. Returns false if the driver class
     * cannot be loaded or the connection fails.
     */
    public boolean configure(Node D) {
        // Set before any check, so it is true even when configuration then fails.
        TabularData = true;
        if (debug) {
            System.out.println("JDBCDS Reading " + D.Name);
        }
        Node C = null;
        if ((C = D.getChild("Driver")) != null) {
            try {
                String dName = C.getValueAsString();
                // Later connectors naming an already registered driver skip loading it again.
                if (!activeDrivers.containsKey(dName)) { // not loaded, try to load
                    Class objClass = Class.forName(dName);	// get jdbc driver
                    Driver objDriver = (Driver) objClass.newInstance();
                    DriverManager.registerDriver(objDriver);	// register it
                    activeDrivers.put(dName, objDriver);
                }
            } catch (Exception y) {
                S.logErr(y.getMessage());
                return false;
            }
        }

        if ((C = D.getChild("url")) != null) {
            URL = C.getValueAsString();
        }    // DBMS URL
        if ((C = D.getChild("user")) != null) {
            Usr = C.getValueAsString();
        }    // DBMS user / login
        if ((C = D.getChild("pwd")) != null) {
            Pwd = C.getValueAsString();
        }    // DBMS password
        if ((C = D.getChild("maxFetch")) != null) {
            // The long value is cast to int, so values outside the int range wrap.
            maxFetch = (int) C.getValueAsLong();
        }    // fetch chunk size
        if ((C = D.getChild("options")) != null) {
            Options = C.getValueAsString();
        }    // DBMS options
        if ((C = D.getChild("useCount")) != null) {
            useCount = C.getValueAsBoolean();
        }    // get a count on 'select' statements

        // Uses the fields just read; with no "url" child, URL stays null and the connection
        // attempt fails.
        if (openConnection()) // OK, now open the DBMS link
        {
            S.logApp("Succes opening " + URL);
            return true;
        } else {
            S.logErr("Failed to open " + URL);
            return false;
        }

    }

    /**
     * Each parameter child holds a triple of value type, whether it is required, and a
     * description.
     */
    public Node dNodeParams() {
        Node D = Node.makeDataNode(this.getClass().getName());
        D.addChild("Type", "DConn");
        D.addChild("url", new String[]{"String", "Required", "Connection String"});
        D.addChild("Driver", new String[]{"String", "Required", "jdbc driver Class to load"});
        D.addChild("user", new String[]{"String", "Required", "Username of the connection"});
        D.addChild("pwd", new String[]{"String", "Required", "Password to use, can be a secret"});
        D.addChild("options", new String[]{"String", "Optional", "List of options to parse and send as jdbc properties"});
        D.addChild("maxFetch", new String[]{"Number", "Optional", "Not implemented, fetch chunk size"});
        D.addChild("useCount", new String[]{"Boolean", "Optional", "Triggers count(*) call for some drivers"});
        return D;
    }

    /**
     * Walks the warning chain, joining messages with a newline each, then clears the chain so the
     * next call only reports new warnings. Returns null when there are none.
     */
    public String getErrors() {
        String Res = null;
        try {
            SQLWarning W = Con.getWarnings();
            while (W != null) {
                if (Res == null) {
                    Res = "";
                }
                Res += W.getMessage() + "\n";
                W = W.getNextWarning();
            }
            Con.clearWarnings();
        } catch (Exception y) {
            Res += y.getMessage();
        }
        return Res;
    }

    /**
     * Sends a literal "commit;" statement and counts success as no warning on the connection
     * afterwards, so uncleared warnings from earlier calls also make it return false. Returns
     * false with no connection.
     */
    public boolean commit() {
        if (Con != null) {
            try {
                Con.createStatement().execute("commit;");
                SQLWarning W = Con.getWarnings();
                return W == null;
            } catch (Exception y) {
                S.logErr(y.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Feed Tabular data to the dataConsumer specified.
     */
    public Node query(String Req, dataConsumer DC) {
        // The Table from select goes under a "data" child of a node named after this connector.
        Node D = Node.makeDataNode(Name);
        D.addChild("data", select(Req, DC));
        return D;
    }

    /**
     * Fetch data into a node.
     */
    public Node query(String Req) {
        Node D = Node.makeDataNode(Name);
        D.addChild("data", select(Req));
        return D;
    }

    /**
     * Polls every millisecond until the table reports data and blocks for as long as it never
     * does.
     */
    public Table select(String Req) {
        Table T = select(Req, null);
        while (!T.hasData()) // while we're waiting for the table to fill up
        {
            try {
                Thread.sleep(1);
            } catch (Exception e) {
            } // allow data select Thread to proceed
        }
        return T;
    }

    /**
     * Inject rows data in the dataConsumer as they come.
     */
    public Table select(String Req, dataConsumer DC) {
        Table D = null;
        try {
            // Auto-commit is turned off for reads; apply(String) turns it back on.
            Con.setAutoCommit(false);
            Statement res = null;
            if (useCount) {
                res = Con.createStatement();
            } else {
                res = Con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }
            int rows = -1;
            if (useCount) // issue an explicit COUNT(*) command
            {
                ResultSet RR = null;
                // Example: "SELECT a, b FROM t WHERE x=1" gives a=6 and finds the first " from "
                // in lowercase, so the count query is "SELECT count(*)  FROM t WHERE x=1". The
                // request must start with a keyword followed by a space and contain " from " after
                // it.
                int a = Req.indexOf(" ");
                int b = Req.toLowerCase().indexOf(" from ");
                if (a > 0 && b > a) {
                    RR = res.executeQuery(Adapt.formatSql(Req.substring(0, a) + " count(*) " + Req.substring(b)));
                    RR.next();
                    // Only the first column of the first row is read; rows stays -1 when no count
                    // was sent.
                    rows = RR.getInt(1);
                } else {
                    S.logErr("No count for " + Req);
                }
            }
            // The table receives the adapter-formatted SQL, the statement, the row count (-1 when
            // unknown), the chunk size and the consumer.
            D = new JDBCDataTable(Adapt.formatSql(Req), this, res, rows, maxFetch, DC);
            if (debug) {
                System.out.println("Out of Select");
            }
        } catch (Exception y) {
            if (debug) {
                System.out.println("Fetch Err " + y.getMessage());
            }
            S.logErr(y.getMessage());
            // On failure an empty Table carries the message in Errors, and a consumer is fed
            // setDataTable, dataIn and dataDone in that order so it is not left waiting.
            D = new Table();
            D.Errors = y.getMessage();
            if (DC != null) {
                DC.setDataTable(D);
                DC.dataIn();
                DC.dataDone();
            }
        }
        if (debug) {
            System.out.println("Select Returning");
        }

        return D; // operation done
    }

    /**
     * Auto-commit on makes each statement commit by itself. Returns "OK" or the exception message.
     */
    public String apply(String Req) {
        try {
            Con.setAutoCommit(true);
            Statement res = Con.createStatement();
            res.execute(Adapt.formatSql(Req));
        } catch (Exception y) {
            S.logErr(y.getMessage());
            return y.getMessage();
        }
        return "OK";
    }

    /**
     * All requests run as one batch with auto-commit off, then a commit; a failure rolls the
     * batch back. The total adds the driver's update counts as they come; an empty vector
     * reports 0 lines.
     */
    public String apply(Vector Reqs) {
        try {
            Con.setAutoCommit(false);
            Statement res = Con.createStatement();
            for (int i = 0; i < Reqs.size(); i++) {
                res.addBatch(Adapt.formatSql((String) Reqs.elementAt(i)));
            }
            // One update count per request, summed as returned; for example counts {3, 0, 2}
            // report "JDBC Apply 3 Request, 5 lines affected".
            int[] XX = res.executeBatch();
            int tot = 0;
            for (int i = 0; i < XX.length; i++) {
                tot += XX[i];
            }
            // The commit is sent as SQL text on the same statement, not through Connection.commit.
            res.execute("commit");
            return "JDBC Apply " + Reqs.size() + " Request, " + tot + " lines affected";
        } catch (Exception y) {
            // A failing rollback is ignored so the caller still gets the original error message.
            try { Con.rollback(); } catch (Exception e) { }
            S.logErr(y.getMessage());
            return y.getMessage();
        }
    }

    /**
     * Close errors are ignored, and Con is nulled, so later calls on this connector fail until
     * openConnection runs again.
     */
    public void close() {
        if (debug) {
            System.out.println("JDBCDS Close");
        }
        try {
            Con.close();
        } catch (Exception e) {
        }
        Con = null;
    }

    /**
     * Check if the physical link is still alive
     */
    public boolean isAlive() {
        // After close, Con is null; the NullPointerException is caught here and reported as not
        // alive.
        try {
            return !Con.isClosed();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a node named after the adapter's catalog holding DBMS path, name, version, schema, a
     * generation timestamp and the table names under "Objects". Returns null on any error.
     */
    public Node getInformation() {
        try {
            Node D = Node.makeDataNode(Adapt.getCatalog());
            D.addChild("DBMSPath", URL);
            D.addChild("DBMSName", Adapt.getDbmsName());
            D.addChild("DBMSVersion", Adapt.getDbmsVersion());
            D.addChild("DBMSSchema", Adapt.getSchema());
            D.addChild("_Generated", ISODate.getISODate());
            String[] Z = Adapt.getTableList(null);
            Vector T = new Vector(Z.length, 10);
            D.addChild("Objects", T);
            for (int i = 0; i < Z.length; i++) {
                T.addElement(Z[i]);
            }
            if (debug) {
                System.out.println(D.describe(true));
            }
            return D;
        } catch (Exception y) {
            S.logErr(y.getMessage());
        }
        return null;
    }

    /**
     * Each column from getTableStruct becomes a child node named by its first entry, holding all
     * its entries as items. When getTableStruct returns null, reading its length throws and the
     * method returns null.
     */
    public Node getObjectDetails(String Name) {
        if (debug) System.out.println("Getting Object Details for " + Name + " -- " + Adapt.getTableType(Name));
        try {
            Node res = Node.makeDataNode(Name);
            res.addChild("Type", Adapt.getTableType(Name));
            Vector VV = new Vector(15, 10);
            Node FF = res.addChild("Fields", VV);
            String[][] Z = getTableStruct(Name);
            if (debug) System.out.println("Got "+Z);
            for (int i = 0; i < Z.length; i++) {
            if (debug) System.out.println("--Fetch "+Z[i][0] );
                // Room for the column's entries plus a few more.
                Vector V = new Vector(Z[i].length+3);
                Node C = Node.makeDataNode(Z[i][0],V);
                for (int k = 0; k < Z[i].length; k++) {
                    C.addItem(Z[i][k]);
                }
                FF.addItem(C);
            }
            return res;
        } catch (Exception y) {
           S.logErr(y.getMessage());
        }
        return null;
    }

    /**
     * Describe the columns of a table: one row of 9 entries per column (name,
     * type, nullability, primary key, foreign keys, indexes, default, foreign
     * key names, uniqueness). When no column is reported, a single row holding
     * the table type is returned.
     *
     * @param tableName table to describe
     *
     * @return String[columns][9]
     */
    public synchronized String[][] getTableStruct(String tableName) {
        String[][] Result = null;
        try {
            Con.getMetaData();
            // Row 0 of each adapter array is skipped as a header, so a length of 0 or 1 means no
            // column was reported. Column rows are read in JDBC getColumns order counted from 0: 3
            // name, 4 SQL type code, 5 type name, 6 size, 8 decimal digits, 10 nullable, 12
            // default, 16 ordinal position.
            String[][] xRes = Adapt.getColumns(tableName);
            if (xRes == null) {
                return null;
            }
            switch (xRes.length) {
                case 0:
                case 1:
                    return new String[][]{{Adapt.getTableType(tableName)}}; // single entry
                default:
                    Result = new String[xRes.length - 1][9];
                    for (int i = 1; i < xRes.length; i++) {
                        try {
                            // Ordinal positions start at 1, so ordinal "3" lands in slot 2; a zero
                            // or negative value falls back to row order. A value that cannot be
                            // parsed or is out of range throws, and that column is skipped by the
                            // catch below.
                            int pos = Integer.parseInt(xRes[i][16]) - 1; // what position (ID) this column is
                            if (pos < 0) {
                                pos = i - 1;
                            }
                            Result[pos] = new String[]{xRes[i][3].trim(), xRes[i][5].trim(), "NOT NULL", "", "", "", "", "", ""};
                            // A nullable code containing "1" marks the column as NULL; any other
                            // code keeps "NOT NULL".
                            if (xRes[i][10].indexOf("1") > -1) {
                                Result[pos][2] = "NULL";
                            }

                            // A default whose text is "null" in any case is treated as no default.
                            if (xRes[i][12] != null && !xRes[i][12].trim().toLowerCase().equals("null")) {
                                Result[pos][6] = xRes[i][12].trim(); // default (verbatim)
                            }
                            // correct Field Size for string type
                            int dataType = Integer.parseInt(xRes[i][4]); // sql type
                            // Example: VARCHAR of size 40 gives "VARCHAR(40)", INTEGER of size 10
                            // with 0 digits gives "NUMERIC(10,0)"; types not listed keep the
                            // driver's type name.
                            if (dataType == Types.VARCHAR) {
                                Result[pos][1] = "VARCHAR(" + xRes[i][6] + ")";
                            } else if (dataType == Types.CHAR) {
                                Result[pos][1] = "CHAR(" + xRes[i][6] + ")";
                            } else if ((dataType == Types.INTEGER)
                                    || (dataType == Types.NUMERIC)
                                    || (dataType == Types.DECIMAL)
                                    || (dataType == Types.DOUBLE)
                                    || (dataType == Types.SMALLINT) || (dataType == Types.BIGINT) || (dataType == Types.TINYINT)) {
                                Result[pos][1] = "NUMERIC(" + xRes[i][6] + "," + xRes[i][8] + ")";
                            
                            } else if ((dataType == Types.REAL) || (dataType == Types.FLOAT)) {
                                Result[pos][1] = "REAL";
                            } else if (dataType == Types.LONGVARCHAR) {
                                Result[pos][1] = "[TEXT]";
                            } else if (dataType == Types.VARBINARY) {
                                Result[pos][1] = "VARBINARY(" + xRes[i][6] + ")";
                            } else if (dataType == Types.LONGVARBINARY) {
                                Result[pos][1] = "[IMAGE]";
                            } else if (dataType == Types.BLOB) {
                                Result[pos][1] = "[BLOB]"; // usually describes a massive field
                            }
                        } catch (Exception g) {
                            S.logErr(g.getMessage());
                        } // skip this invalid column

                    }
                    try {
                        // Key rows carry the column name at 3 and its key sequence at 4, so in a
                        // two-column key the columns get "1" and "2". Setting pos past the end
                        // stops at the first matching column.
                        xRes = Adapt.getPrimaryKeys(tableName);
                        if (xRes != null && xRes.length > 1) {
                            for (int k = 1; k < xRes.length; k++) {
                                for (int pos = 0; pos < Result.length; pos++) {
                                    if (xRes[k][3].trim().equals(Result[pos][0])) {
                                        Result[pos][3] = xRes[k][4].trim();
                                        pos = Result.length + 1;
                                    }
                                }
                            }
                        }
                        if (fetchFK)
                        {
                            // Imported-key rows supply referenced table (2), referenced column
                            // (3), local column (7) and key name (11). A row is used only when
                            // both column 7 and column 3 equal the column name; "table.column"
                            // terms and key names are appended with ", " and skipped if already
                            // contained as text.
                            xRes = Adapt.getImportedKeys(tableName);
                            if (xRes != null && xRes.length > 1) {
                                for (int k = 1; k < xRes.length; k++) {
                                    for (int pos = 0; pos < Result.length; pos++) {
                                        if (xRes[k][7].trim().equals(Result[pos][0])) // check source field 
                                        {
                                            if (xRes[k][3].trim().equals(Result[pos][0])) // check destin
                                            {
                                                String term = xRes[k][2].trim() + "." + xRes[k][3].trim(); // Table + column
                                                if (Result[pos][4].length() < 1) {
                                                    Result[pos][4] = term;
                                                } else if (Result[pos][4].indexOf(term) < 0) {
                                                    Result[pos][4] += ", " + term;
                                                }
                                                if (Result[pos][7].length() < 1) {
                                                    Result[pos][7] = xRes[k][11].trim();
                                                } else if (Result[pos][7].indexOf(xRes[k][11].trim()) < 0) {
                                                    Result[pos][7] += ", " + xRes[k][11].trim();
                                                }
                                                pos = Result.length + 1;
                                            }
                                        }
                                    }
                                }
                            }
                        } else // FK info not fetched, mark it as unknown
                        {
                            for (int pos = 0; pos < Result.length; pos++) {
                                Result[pos][4] = "(???)";
                                Result[pos][7] = "(???)";
                            }
                        }
                        // Index rows carry the non-unique flag at 3, index name at 5 and column
                        // name at 8. A flag of "false" or "0" marks the column "Unique", and index
                        // names accumulate like foreign keys.
                        xRes = Adapt.getIndexInfo(tableName);
                        if (xRes != null && xRes.length > 1) {
                            for (int k = 1; k < xRes.length; k++) // for each column, put the data in the correct spot
                            {
                                for (int pos = 0; pos < Result.length; pos++) {
                                    if (xRes[k][8].trim().equals(Result[pos][0])) // check destin
                                    {
                                        if (xRes[k][3] != null) {
                                            if (xRes[k][3].toLowerCase().trim().equals("false")) {
                                                Result[pos][8] = "Unique";
                                            }
                                            if (xRes[k][3].toLowerCase().trim().equals("0")) {
                                                Result[pos][8] = "Unique";
                                            }
                                        }
                                        if (Result[pos][5].length() < 1) {
                                            Result[pos][5] = xRes[k][5].trim();
                                        } else if (Result[pos][5].indexOf(xRes[k][5].trim()) < 0) {
                                            Result[pos][5] += ", " + xRes[k][5].trim();
                                        }
                                        pos = Result.length + 1;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    } // fail silent, nothing special...

            }	// End switch
        } catch (Exception e) {
            S.logErr(e.getMessage());
        }
        // Null when reading the columns fails; a failure while reading keys or indexes keeps the
        // entries already filled.
        return Result;
    }

    /**
     * Usr and Pwd must be non-null: Properties rejects null values, and these puts run before the
     * try.
     */
    public boolean openConnection() {
        Properties info = new Properties();
        info.put("user", Usr);
        info.put("password", Pwd);
        try {
            Con = DriverManager.getConnection(URL, info);
            // The adapter needs the open connection, so it is chosen only after getConnection
            // succeeds.
            setAdapter();
            return true;
        } catch (Exception y) {
            S.logErr(y.getMessage());

            return false;
        }
    }

    public void setAdapter() {
        if (URL.indexOf(":sybase:") > -1) {
            Adapt = new Sybase_Adapter(Con);
        } else if (URL.indexOf(":oracle:") > -1) {
            Adapt = new Oracle_Adapter(Con);
        } else if (URL.indexOf(":sqlserver:") > -1) {
            Adapt = new SQLServer_Adapter(Con);
        } else if (URL.indexOf(":mysql:") > -1) {
            Adapt = new MySQL_Adapter(Con);
        } else if (URL.indexOf(":mariadb:") > -1) {
            Adapt = new MySQL_Adapter(Con);
        } else if (URL.indexOf(":odbc:") > -1) {
            Adapt = new ODBC_Adapter(Con).getSubAdapt();
        } else if (URL.indexOf(":pointbase:") > -1) {
            Adapt = new PointBase_Adapter(Con);
        } else if (URL.indexOf(":sqlite:") > -1) {
            Adapt = new SQLite_Adapter(Con);
        } else if ((URL.indexOf(":as400:") > -1) || (URL.indexOf(":db2:") > -1) || (URL.indexOf(":derby:") > -1)) {
            Adapt = new DB2_Adapter(Con);
        } else {
            S.logErr("No DBMS_Adapter for : " + URL);
	}
        // Covers both an unmatched URL and a null sub-adapter, falling back to the generic
        // adapter.
        if (Adapt == null) {
            Adapt = new DBMS_Adapter(Con);
        }
        S.logApp("Set JDBC Adaptor " + Adapt);
    }
    /**
     * Sample JSON configuration for main, whose Core object carries keys that configure reads.
     */
    static String CF = "{\n" +
"\"Core\": {\n" +
"                \"Type\": \"jdbc\",\n" +
"                \"Driver\": \"org.mariadb.jdbc.Driver\",\n" +
"                \"url\": \"jdbc:mariadb://db.example/BigData\",\n" +
"                \"user\": \"dbuser\",\n" +
"                \"pwd\": \"<!$AuthDBPwd$!>\",\n" +
"                \"useCount\": false,\n" +
"                \"optionz\": \"useSsl=true\"\n" +
"            }\n" +
"}";
    /**
     * Configures from the sample, lists the database objects, prints the first object's name,
     * fetches its details and ends the JVM without closing the connection.
     */
    public static void main(String[] args) {
        JDBCDataConnector J = new JDBCDataConnector();
        Node Z = JSonIO.getInstance().ingest(CF)[0];
        System.out.println("Test " + J.configure(Z) );
        Node K = J.getInformation(); 
        System.out.println("-----------\n" + K.getChild("Objects").getItem(0).toString());
        J.getObjectDetails(K.getChild("Objects").getItem(0).toString());
        System.exit(0);
    }
}
