package ca.selnotra.data.sql.jdbc;

import java.sql.Connection;

/** MySQL and MariaDB: the database is the catalog and stands for the schema. */
public class MySQL_Adapter extends DBMS_Adapter {
    public static String Version = "MySQL_Adapter 1.0.0 2026-12-17";
    public static boolean debug = false;

    public MySQL_Adapter(Connection C) {
        super(C);
    }

    public String getSchema() {
        return getCatalog();
    }
}
