package ca.selnotra.data.sql.jdbc;

import java.sql.Connection;

/** PointBase: objects in the user's schema, names upper case in the dictionary. */
public class PointBase_Adapter extends DBMS_Adapter {
    public static String Version = "PointBase_Adapter 1.0.0 2026-12-17";
    public static boolean debug = false;

    public PointBase_Adapter(Connection C) {
        super(C);
    }

    protected String sch() throws Exception {
        return Con.getMetaData().getUserName().toUpperCase();
    }

    protected String obj(String Name) {
        return Name.toUpperCase();
    }
}
