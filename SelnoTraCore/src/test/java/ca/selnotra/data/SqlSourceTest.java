/*
 * Runs SQL against a local MariaDB through a Source item named TestDS, loaded once from JSON in
 * @BeforeAll, and through separate JDBCDataConnector objects that take that item as their data
 * source. Setup drops and recreates the SGroups and SItems tables, and the tests share them, so
 * rows a test inserts stay for the others unless it deletes them; each test uses its own keys (g,
 * p, c, f) so they don't clash. Source.apply returns "OK" on success and error text otherwise, and
 * Source.select returns a Table whose Errors is null on success.
 */
package ca.selnotra.data;

import ca.selnotra.boot.Configure;
import ca.selnotra.core.Item;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.data.sql.JDBCDataConnector;
import ca.selnotra.data.sql.dataConsumer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SQL through a Source item on the MariaDB that .ci/run starts on 127.0.0.1:33061
 * (database selnotra_test, user selnotra / selnotra_pw).
 */
class SqlSourceTest {
    static final String URL = "jdbc:mariadb://127.0.0.1:33061/selnotra_test";

    /**
     * extra is spliced right after the password entry, so it must start with a comma; BadDS uses
     * it to add a second url key.
     */
    static String conf(String name, String extra) {
        return "{ \"" + name + "\": { \"Class\": \"ca.selnotra.data.Source\", \"Type\": \"jdbc\", \"Driver\": \"org.mariadb.jdbc.Driver\","
            + " \"url\": \"" + URL + "\", \"user\": \"selnotra\", \"pwd\": \"selnotra_pw\"" + extra + " } }";
    }

    /**
     * TestDS must already exist, since it is looked up and set as the data source before
     * configure, and configure must succeed.
     */
    static JDBCDataConnector connector(String extra) {
        JDBCDataConnector J = new JDBCDataConnector();
        J.setDataSource((Source) Item.getInstance("TestDS"));
        assertTrue(J.configure(JSonIO.getInstance().ingest(conf("TestDS", extra))[0]));
        return J;
    }

    @BeforeAll
    static void source() {
        // TestDS is loaded with useCount false, while countedSelectFeedsTheConsumerAndCommits
        // builds a connector without that entry.
        Configure.loadJSon(conf("TestDS", ", \"useCount\": false"));
        assertNotNull(Item.getInstance("TestDS"));
        // SItems is dropped first and created last because its foreign key references SGroups.
        for (String sql : new String[] {"drop table if exists SItems", "drop table if exists SGroups",
            "create table SGroups (GID varchar(20) primary key, Label varchar(40))",
            "create table SItems (ID int not null, GID varchar(20), Qty int default 4, primary key (ID),"
                + " unique index SItemQ (Qty), foreign key (GID) references SGroups (GID))"}) {
            // The statement is the failure message, so a failing step is named.
            assertEquals("OK", Source.apply("TestDS", sql), sql);
        }
    }

    @Test
    void selectAndApplyThroughTheSource() {
        assertEquals("OK", Source.apply("TestDS", "insert into SGroups values ('g1', 'First')"));
        assertEquals("OK", Source.apply("TestDS", "insert into SGroups values ('g2', 'Second')"));
        Table T = Source.select("TestDS", "select GID, Label from SGroups order by GID");
        assertNull(T.Errors);
        assertEquals(2, T.getTotalCount());
        // order by GID makes row 1 the g2 row.
        assertEquals("g2", T.getRow(1)[0]);
        assertEquals("Second", T.getRow(1)[1]);
        // A second g1 breaks the primary key, and the error text returned contains "Duplicate".
        String err = Source.apply("TestDS", "insert into SGroups values ('g1', 'Again')");
        assertNotEquals("OK", err);
        assertTrue(err.contains("Duplicate"), err);
    }

    @Test
    void pooledSelectSeesRowsCommittedByOthers() {
        String sql = "select GID from SGroups where GID = 'p1'";
        // p1 must be absent first, so the count of 1 later can only come from the connector's
        // insert.
        assertEquals(0, Source.select("TestDS", sql).getTotalCount());
        JDBCDataConnector J = connector(", \"useCount\": false");
        assertEquals("OK", J.apply("insert into SGroups values ('p1', 'Pooled')"));
        J.close();
        assertEquals(1, Source.select("TestDS", sql).getTotalCount());
        // The row is deleted so the shared table is left as found.
        assertEquals("OK", Source.apply("TestDS", "delete from SGroups where GID = 'p1'"));
    }

    @Test
    void badSqlAndUnknownSourcesEndInErrors() {
        // Querying a missing table still marks the Table as having data, with Errors set and no
        // rows, so waiting on hasData ends.
        Table T = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Source.select("TestDS", "select * from NoSuchTable"));
        assertTrue(T.hasData());
        assertNotNull(T.Errors);
        assertEquals(0, T.getTotalCount());
        // A null source name yields a Table with Errors and no rows, not an exception.
        Table U = Source.select(null, "select 1");
        assertNotNull(U.Errors);
        assertEquals(0, U.getTotalCount());
        assertNotEquals("OK", Source.apply("NoSuchDS", "select 1"));
        // Port 1 refuses the connection, and the failed item is not registered.
        Configure.loadJSon(conf("BadDS", ", \"url\": \"jdbc:mariadb://127.0.0.1:1/selnotra_test\""));
        assertNull(Item.getInstance("BadDS"));
    }

    @Test
    void countedSelectFeedsTheConsumerAndCommits() {
        JDBCDataConnector J = connector("");
        assertEquals("OK", J.apply("insert into SGroups values ('c1', 'Counted')"));
        Table T = J.select("select * from SGroups where GID = 'c1'");
        assertNull(T.Errors);
        assertEquals(1, T.getTotalCount());
        // commit reports success with a boolean.
        assertTrue(J.commit());
        Table O = J.select("select 1");
        assertNull(O.Errors);
        assertEquals(1, O.getTotalCount());
        Vector<String> calls = new Vector<>();
        dataConsumer DC = new dataConsumer() {
            public void setDataTable(Table t) { calls.add("set"); }
            public void dataIn() { calls.add("in"); }
            public void dataDone() { calls.add("done"); }
        };
        // With a consumer, select returns the Table at once and the consumer calls follow, so the
        // test waits for both hasData and a done call.
        Table E = J.select("select * from NoSuchTable", DC);
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> { while (!E.hasData() || !calls.contains("done")) Thread.sleep(5); });
        assertNotNull(E.Errors);
        assertEquals("set", calls.firstElement());
        assertEquals("done", calls.lastElement());
        // dataDone comes exactly once, after setDataTable, even when the query fails.
        assertEquals(1, calls.stream().filter("done"::equals).count());
        J.close();
    }

    @Test
    void aFailedBatchLeavesNoRows() {
        JDBCDataConnector J = connector(", \"useCount\": false");
        String ins = "insert into SGroups values ('f1', 'Batch')";
        // The two identical inserts fail on the second, and the returned text must not begin with
        // "JDBC Apply".
        assertFalse(J.apply(new Vector<>(java.util.List.of(ins, ins))).startsWith("JDBC Apply"));
        // A later apply on the same connector still returns OK.
        assertEquals("OK", J.apply("delete from SGroups where GID = 'none'"));
        // No f1 row survives, so the first insert of the failed batch was undone too.
        assertEquals(0, Source.select("TestDS", "select GID from SGroups where GID = 'f1'").getTotalCount());
        J.close();
    }

    @Test
    void informationListsTablesColumnsAndKeys() {
        JDBCDataConnector J = connector(", \"useCount\": false");
        // getInformation names the node after the database and lists its tables as items of the
        // Objects child.
        Node I = J.getInformation();
        assertEquals("selnotra_test", I.Name);
        assertTrue(I.getChild("Objects").getItems().containsAll(java.util.List.of("SGroups", "SItems")));
        Node D = J.getObjectDetails("SItems");
        assertEquals("TABLE", D.getValue("Type"));
        // One Fields item per column, in table order: ID, GID, Qty.
        Vector F = D.getChild("Fields").getItems();
        assertEquals(3, F.size());
        // The positions read here: 0 name, 1 type, 2 null rule, 3 holds "1" for ID, 4 referenced
        // table.column, 5 index name, 6 default, 8 index kind.
        Vector id = ((Node) F.elementAt(0)).getItems();
        assertEquals("ID", id.elementAt(0));
        assertEquals("NOT NULL", id.elementAt(2));
        assertEquals("1", id.elementAt(3));
        Vector gid = ((Node) F.elementAt(1)).getItems();
        assertEquals("VARCHAR(20)", gid.elementAt(1));
        assertEquals("SGroups.GID", gid.elementAt(4));
        Vector qty = ((Node) F.elementAt(2)).getItems();
        assertEquals("4", qty.elementAt(6));
        assertEquals("SItemQ", qty.elementAt(5));
        assertEquals("Unique", qty.elementAt(8));
        J.close();
    }
}
