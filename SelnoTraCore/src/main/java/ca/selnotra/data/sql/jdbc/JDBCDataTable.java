package ca.selnotra.data.sql.jdbc;

import ca.selnotra.data.Table;
import ca.selnotra.data.sql.JDBCDataConnector;
import ca.selnotra.data.sql.dataConsumer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A Table filled from a JDBC Statement on its own thread. The caller polls hasData(), which turns
 * true when the fetch ends, errors included. A dataConsumer, when given, gets setDataTable, then
 * dataIn per batch of maxFetch rows (or once for all), then dataDone.
 */
public class JDBCDataTable extends Table implements Runnable {
    public static String Version = "JDBCDataTable 1.0.0 2026-12-17";
    public static boolean debug = false;

    JDBCDataConnector Owner = null;
    Statement St = null;
    int maxFetch = 0;
    dataConsumer DC = null;

    public JDBCDataTable(String sql, JDBCDataConnector owner, Statement st, int rows, int maxFetch, dataConsumer dc) throws SQLException {
        Request = sql;
        Owner = owner;
        St = st;
        Total = rows;
        this.maxFetch = maxFetch;
        DC = dc;
        if (maxFetch > 0) st.setFetchSize(maxFetch);
        Done = false;
        if (DC != null) DC.setDataTable(this);
        new Thread(this, "JDBCDataTable").start();
    }

    public void run() {
        try (ResultSet RS = St.executeQuery(Request)) {
            int cols = RS.getMetaData().getColumnCount();
            int batch = 0;
            while (RS.next()) {
                Object[] row = new Object[cols];
                for (int i = 0; i < cols; i++) row[i] = RS.getObject(i + 1);
                Rows.addElement(row);
                if (maxFetch > 0 && ++batch >= maxFetch) {
                    batch = 0;
                    if (DC != null) DC.dataIn();
                }
            }
        } catch (Exception y) {
            if (debug) System.out.println("JDBCDataTable " + y);
            Errors = y.getMessage() == null ? y.toString() : y.getMessage();
            if (Owner != null && Owner.S != null) Owner.S.logErr(Errors);
        } finally {
            try { St.close(); } catch (Exception e) { }
            Done = true;
            if (DC != null) {
                DC.dataIn();
                DC.dataDone();
            }
        }
    }
}
