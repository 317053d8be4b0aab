package ca.selnotra.data.sql.jdbc;

import java.sql.Connection;

/** ODBC bridge: hands over to the adapter of the engine behind the bridge. */
public class ODBC_Adapter extends DBMS_Adapter {
    public static String Version = "ODBC_Adapter 1.0.0 2026-12-17";
    public static boolean debug = false;

    public ODBC_Adapter(Connection C) {
        super(C);
    }

    /** @return the adapter for the engine the bridge reports, null when none fits */
    public DBMS_Adapter getSubAdapt() {
        String N = getDbmsName().toLowerCase();
        if (N.contains("sql server")) return new SQLServer_Adapter(Con);
        if (N.contains("oracle")) return new Oracle_Adapter(Con);
        if (N.contains("mysql") || N.contains("mariadb")) return new MySQL_Adapter(Con);
        if (N.contains("sybase") || N.contains("adaptive server")) return new Sybase_Adapter(Con);
        if (N.contains("db2") || N.contains("derby")) return new DB2_Adapter(Con);
        if (N.contains("sqlite")) return new SQLite_Adapter(Con);
        if (N.contains("pointbase")) return new PointBase_Adapter(Con);
        return null;
    }
}
