package ca.selnotra.data.sql.jdbc;

import java.sql.Connection;

/** DB2, AS/400 and Derby: objects in the current schema, names upper case in the dictionary. */
public class DB2_Adapter extends DBMS_Adapter {
    public static String Version = "DB2_Adapter 1.0.0 2026-12-17";
    public static boolean debug = false;

    public DB2_Adapter(Connection C) {
        super(C);
    }

    protected String sch() throws Exception {
        return Con.getSchema();
    }

    protected String obj(String Name) {
        return Name.toUpperCase();
    }
}
