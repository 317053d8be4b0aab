package ca.selnotra.data.sql.jdbc;

import java.sql.Connection;

/** SQL Server: standard metadata, objects in the current database. */
public class SQLServer_Adapter extends DBMS_Adapter {
    public static String Version = "SQLServer_Adapter 1.0.0 2026-12-17";
    public static boolean debug = false;

    public SQLServer_Adapter(Connection C) {
        super(C);
    }
}
