package ca.selnotra.data.sql.jdbc;

import java.sql.Connection;

/** Oracle: no catalogs; objects live in the user's schema, names upper case in the dictionary. */
public class Oracle_Adapter extends DBMS_Adapter {
    public static String Version = "Oracle_Adapter 1.0.0 2026-12-17";
    public static boolean debug = false;

    public Oracle_Adapter(Connection C) {
        super(C);
    }

    protected String sch() throws Exception {
        return Con.getMetaData().getUserName();
    }

    protected String obj(String Name) {
        return Name.toUpperCase();
    }

    public String getCatalog() {
        return getSchema();
    }
}
