package ca.selnotra.data.sql.jdbc;

import java.sql.Connection;

/** Sybase ASE: standard metadata, objects in the current database. */
public class Sybase_Adapter extends DBMS_Adapter {
    public static String Version = "Sybase_Adapter 1.0.0 2026-12-17";
    public static boolean debug = false;

    public Sybase_Adapter(Connection C) {
        super(C);
    }
}
