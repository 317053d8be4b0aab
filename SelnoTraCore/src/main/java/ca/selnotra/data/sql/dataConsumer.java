package ca.selnotra.data.sql;

import ca.selnotra.data.Table;

/**
 * Takes the rows of a select as they come: setDataTable first, then dataIn each time rows are
 * available, then dataDone exactly once, errors included.
 */
public interface dataConsumer {
    public static String Version = "SelnoTraCore dataConsumer 1.0.0 2026-12-17";
    public static boolean debug = false;

    void setDataTable(Table T);
    void dataIn();
    void dataDone();
}
