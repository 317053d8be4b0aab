/*
 * Checks that the JSON, YAML and XML readers build the same Node trees, by renaming each root to
 * Log and comparing the JSON text formatted from them, and that files in each format loaded
 * through Configure create working items. Further tests cover JSON round trips including
 * backslashes and nested item rows, cut-off JSON input, where a Node accepts children or items,
 * and writing YAML and XML then reading them back.
 */
package ca.selnotra.data;

import ca.selnotra.boot.Configure;
import ca.selnotra.core.Item;
import ca.selnotra.data.nodeio.JSonIO;
import ca.selnotra.data.nodeio.XMLIO;
import ca.selnotra.data.nodeio.YAMLIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

/** A .yaml and a .xml config give the Nodes and items of their JSON twin. */
class ConfigFormatsTest {

    /**
     * The three constants hold the same logger config under the root names LogJ, LogY and LogX, so
     * loading all three makes three separate items.
     */
    static final String JSON = "{ \"LogJ\": { \"Class\": \"ca.selnotra.log.PJLogger\", \"memBuf\": 3, \"Ratio\": 1.5,"
        + " \"On\": true, \"Date\": \"2023-10-25\", \"Mods\": [ \"a\", 2 ], \"Sites\": [ {\"host\": \"x\", \"port\": 1}, {\"only\": \"y\"} ],"
        + " \"Sub\": { \"k\": \"v\" } } }";
    static final String YAML = "LogY:\n  Class: ca.selnotra.log.PJLogger\n  memBuf: 3\n  Ratio: 1.5\n  On: true\n  Date: 2023-10-25\n"
        + "  Mods: [a, 2]\n  Sites:\n    - host: x\n      port: 1\n    - only: y\n  Sub:\n    k: v\n";
    /**
     * XML has no array syntax, so lists are written as repeated Mods and Sites elements, and the
     * second Sites carries list="true".
     */
    static final String XML = "<config><LogX><Class>ca.selnotra.log.PJLogger</Class><memBuf>3</memBuf><Ratio>1.5</Ratio><On>true</On>"
        + "<Date>2023-10-25</Date><Mods>a</Mods><Mods>2</Mods><Sites><host>x</host><port>1</port></Sites>"
        + "<Sites list=\"true\"><only>y</only></Sites><Sub><k>v</k></Sub></LogX></config>";

    /**
     * Renaming the root to Log removes the one intended difference, and stripping the "_comment"
     * entries keeps generated comments out of the comparison; the rename changes N[0] in place.
     */
    static String json(Node[] N) {
        N[0].setName("Log");
        return JSonIO.getInstance().format(N).replaceAll("\"_comment\": \"[^\"]*\"", "");
    }

    @Test
    void yamlAndXmlConfigsLoadItemsLikeTheirJsonTwin(@TempDir Path dir) throws Exception {
        String twin = json(JSonIO.getInstance().ingest(JSON));
        assertEquals(twin, json(YAMLIO.getInstance().ingest(YAML)));
        assertEquals(twin, json(XMLIO.getInstance().ingest(XML)));
        Node n = YAMLIO.getInstance().ingest(YAML)[0];
        // YAML scalars are typed: 3 reads back as a long and true as a boolean node, not as
        // strings.
        assertEquals(3L, n.getChild("memBuf").getValueAsLong());
        assertEquals(Node.Val_Boolean, n.getChild("On").ValueType);

        for (String[] f : new String[][] {{"app.json", JSON}, {"app.yaml", YAML}, {"app.xml", XML}}) {
            Path p = dir.resolve(f[0]);
            Files.writeString(p, f[1]);
            // Each file carries the extension of its format, and all three go through the same
            // loadFile call.
            Configure.loadFile(p.toString());
        }
        for (String name : new String[] {"LogJ", "LogY", "LogX"}) {
            Item I = Item.getInstance(name);
            assertNotNull(I, name);
            // Each of the three items must report a Health of 1 after loading.
            assertEquals(1, I.Health);
        }
    }

    @Test
    void aCutOffJsonEnds() {
        // The preemptive timeout turns a parse that never ends on truncated input into a failure
        // within 5 s.
        Node[] N = assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> JSonIO.getInstance().ingest("{ \"Web\": { \"Class\": \"ca.selnotra.ip.tcpServer\", \"Port\": 18"));
        // Input cut inside the nested object yields no nodes at all.
        assertEquals(0, N.length);
        Node[] M = assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> JSonIO.getInstance().ingest("{ \"Port\": 18, \"Class\": \"ca.selnotra.ip"));
        // Input cut at the top level still keeps Port, which was complete before the cut, as 18L.
        assertEquals(18L, M[0].Value);
    }

    @Test
    void jsonReadsBackWhatItWrites() {
        Node N = Node.makeDataNode("Paths");
        N.addChild("Win", "C:\\temp\\");
        Node grid = N.addChild("Grid", null);
        grid.addItem(new long[] {1, 2});
        grid.addItem(new long[] {3});
        N.addChild("After", 5L);
        String text = JSonIO.getInstance().format(N);
        // Element 1 of the array read back from the formatted text is the Paths node.
        Node back = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> JSonIO.getInstance().ingest(text))[1];
        assertEquals("C:\\temp\\", back.getValue("Win"));
        // getItem(1, 0) is row 1, column 0 of the grid, the 3 from the second added row.
        assertEquals(3L, back.getChild("Grid").getItem(1, 0));
        assertEquals(5L, back.getValue("After"));
        // Formatting an empty array is appended as well, and the regex fails on any comma
        // followed, across whitespace and lines, by another comma or a closing brace.
        String again = JSonIO.getInstance().format(JSonIO.getInstance().ingest(text)) + JSonIO.getInstance().format(new Node[0]);
        assertFalse(again.matches("(?s).*,\\s*[,}].*"), again);
    }

    @Test
    void nodesTakeChildrenAndItemsOnlyWhereTheyFit() {
        Node bare = new Node();
        // A Node made with no value takes children and keeps them in insertion order.
        for (String c : new String[] {"a", "b", "c"}) assertTrue(bare.addChild(Node.makeDataNode(c, 1L)));
        assertArrayEquals(new String[] {"a", "b", "c"}, bare.getChildNames());
        Node text = Node.makeDataNode("s", "text");
        // A Node holding a text value refuses both children and items, and its value stays
        // unchanged.
        assertFalse(text.addChild(Node.makeDataNode("c", 1L)));
        assertFalse(text.addItem("x"));
        // bare now holds children, so it refuses items too.
        assertFalse(bare.addItem("x"));
        assertEquals("text", text.Value);
    }

    @Test
    void formatsWriteBackWhatTheyRead() {
        Node[] N = JSonIO.getInstance().ingest(JSON);
        String twin = json(JSonIO.getInstance().ingest(JSON));
        assertEquals(twin, json(YAMLIO.getInstance().ingest(YAMLIO.getInstance().format(N))));
        assertEquals(twin, json(XMLIO.getInstance().ingest(XMLIO.getInstance().format(N))));
        // The name with * and . and the value with <, & and quotes must survive XML escaping
        // unchanged.
        Node odd = Node.makeDataNode("*.alpha", "a<b&\"c\"");
        Node back = XMLIO.getInstance().ingest(XMLIO.getInstance().format(odd))[0];
        assertEquals(odd.Name, back.Name);
        assertEquals(odd.Value, back.Value);
        // An unclosed element makes the whole document yield zero nodes.
        assertEquals(0, XMLIO.getInstance().ingest("<config><unclosed></config>").length);
    }
}
