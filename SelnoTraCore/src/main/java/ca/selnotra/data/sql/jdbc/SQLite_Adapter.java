package ca.selnotra.data.sql.jdbc;

import java.sql.Connection;

/** SQLite: one file, no catalog from the driver; its database is "main". */
public class SQLite_Adapter extends DBMS_Adapter {
    public static String Version = "SQLite_Adapter 1.0.0 2026-12-17";
    public static boolean debug = false;

    public SQLite_Adapter(Connection C) {
        super(C);
    }

    public String getCatalog() {
        return "main";
    }
}
