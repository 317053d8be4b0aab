/*
 * Exercises the core foundation inside one JVM: named logs, JSON ingested into Node trees and
 * formatted back, items built by Configure, Task enable and disable cycles, and the string and
 * sort helpers. Logger and Item keep static registries, so each test uses item names of its own
 * (FoundX, CfgLog, KeepLog, GoneLog) and does not depend on the order the tests run in.
 */
package ca.selnotra;

import ca.selnotra.boot.Configure;
import ca.selnotra.core.Item;
import ca.selnotra.core.Task;
import ca.selnotra.data.Node;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.log.Logger;
import ca.selnotra.util.SortBox;
import ca.selnotra.util.StringUtils;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class FoundationTest {

    @Test
    void namedLogIsCreatedOnFirstUseAndBuffered() {
        // Writing to an unknown log name creates that log, and the assertions then expect exactly
        // one buffered line with no line break kept in it.
        Logger.log("FoundX", "Origin", "hello buffer");
        assertTrue(Arrays.asList(Logger.logNames()).contains("FoundX"));
        String[] buf = Logger.getLogger("FoundX").getBuffer();
        assertEquals(1, buf.length);
        assertTrue(buf[0].contains("hello buffer"));
        assertFalse(buf[0].contains("\n"));
        // A name that was never written to gives null, so looking a log up does not create it.
        assertNull(Logger.getLogger("NeverWritten"));
    }

    @Test
    void jsonConfigIngestedAndFormattedBack() {
        // Two top-level keys give two nodes in document order, and the array becomes a child with
        // one item per element, so List counts 2.
        Node[] N = JSonIO.getInstance().ingest("{ \"Srv\": { \"Port\": 8080, \"Name\": \"web\", \"List\": [\"a\",\"b\"] }, \"On\": true }");
        assertEquals(2, N.length);
        assertEquals("Srv", N[0].Name);
        assertEquals(8080L, N[0].getChild("Port").getValueAsLong());
        assertEquals(2, N[0].getChild("List").getItemCount());
        // Formats Srv, ingests the text again and takes the last node, so the round trip holds
        // however many nodes the ingest returns.
        Node[] back = JSonIO.getInstance().ingest(JSonIO.getInstance().format(N[0]));
        Node srv = back[back.length - 1];
        assertEquals("web", srv.getValue("Name"));
        assertEquals(8080L, srv.getChild("Port").getValueAsLong());
    }

    @Test
    void configureCreatesAndEnablesItemFromClass() {
        // The Class value names the type that Configure instantiates for the CfgLog item.
        Configure.loadJSon("{ \"CfgLog\": { \"Class\": \"ca.selnotra.log.PJLogger\", \"memBuf\": 3 } }");
        Item I = Item.getInstance("CfgLog");
        assertNotNull(I);
        assertEquals(1, I.Health);
        assertTrue(Arrays.asList(Item.listCoreItems()).contains("CfgLog"));
        // The one configured object is returned both as an Item and as a Logger.
        assertSame(I, Logger.getLogger("CfgLog"));
    }

    @Test
    void taskRestartsAndRemovedItemLeavesTheStatistic() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // This anonymous Task only counts its process calls, which shows that the scheduling
        // really ran.
        Task T = new Task() { public void process() { runs.incrementAndGet(); } };
        T.Name = "Tick";
        Node D = Node.makeDataNode("Tick");
        // A short TaskDelay lets the polling loop below see a run quickly.
        D.addChild("TaskDelay", 50L);
        // Disabling a task that was never enabled, and enabling one that is already running, both
        // return true.
        assertTrue(T.disable());
        assertTrue(T.enable(D));
        assertTrue(T.enable(D));
        assertTrue(T.disable());
        assertTrue(T.enable(D));
        // Polls at most 100 times at 50 ms each, about 5 seconds, and stops at the first counted
        // run.
        for (int i = 0; i < 100 && runs.get() == 0; i++) Thread.sleep(50);
        assertTrue(runs.get() > 0);
        T.disable();

        Configure.loadJSon("{ \"KeepLog\": { \"Class\": \"ca.selnotra.log.PJLogger\" }, \"GoneLog\": { \"Class\": \"ca.selnotra.log.PJLogger\" } }");
        // The statistic is taken with both new items enabled, and it must be the same after
        // GoneLog is removed and its Health reset.
        int stat = Item.getCoreItemStat();
        Item gone = Item.getInstance("GoneLog");
        assertTrue(Item.remove("GoneLog"));
        gone.Health = 0;   // no longer enabled
        assertEquals(stat, Item.getCoreItemStat());
    }

    @Test
    void stringRulesCallersRelyOn() {
        // Each newline is replaced once, and the newline inside the inserted text is not scanned
        // again.
        assertEquals("a<br>\nb<br>\n", StringUtils.ReplaceStr("a\nb\n", "\n", "<br>\n"));
        // A null replacement deletes the match.
        assertEquals("x", StringUtils.ReplaceStr("x<!@t@!>", "<!@t@!>", null));
        assertNull(StringUtils.ReplaceStr(null, "a", "b"));
        // The trailing empty token is kept: "name=" gives "name" and "".
        assertArrayEquals(new String[] { "name", "" }, StringUtils.ParseIt("name=", "="));
        // The whole delimiter, space included, is matched literally, so no token keeps a leading
        // space.
        assertArrayEquals(new String[] { "a", "b" }, StringUtils.ParseIt("a; b", "; "));
        assertEquals(0, StringUtils.ParseIt(null, ".").length);
        assertNull(SortBox.sortKeys(null));
        Hashtable<String, String> T = new Hashtable<>();
        T.put("b", "1"); T.put("a", "2");
        assertArrayEquals(new String[] { "a", "b" }, SortBox.sortKeys(T));
        // Returns indices and not values: 1 (value 1), 2 (value 5), 0 (value 9).
        assertArrayEquals(new int[] { 1, 2, 0 }, SortBox.ToolSort(new long[] { 9, 1, 5 }));
    }
}
