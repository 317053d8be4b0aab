/*
 * Starts SelnoTraCore's main once with configure= giving a bind and port and no load=, so the
 * configuration portal comes up as an item named Config; the tests then fetch its pages over
 * loopback. The static port and url are shared by every test. pagesAndSteps visits pages in a
 * fixed order, because each mode page it visits changes what /getSteps reports next.
 */
package ca.selnotra.boot.web;

import ca.selnotra.SelnoTraCore;
import ca.selnotra.boot.BootFixture;
import ca.selnotra.core.Item;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static ca.selnotra.boot.BootFixture.get;
import static org.junit.jupiter.api.Assertions.*;

/** Configuration portal, started by SelnoTraCore when no app is loaded. */
class PortalTest {

    @TempDir static Path dir;
    static String url;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        port = BootFixture.freePort();
        url = "http://127.0.0.1:" + port;
        // configure= takes bind:port, which the first test reads back from the Config item's
        // Listening status.
        SelnoTraCore.main(new String[] { "appid=PortalT", "corepath=" + BootFixture.core(dir, false), "configure=127.0.0.1:" + port, "nogui" });
    }

    @Test
    void portalStaysOnTheRequestedBindAndPort() {
        assertEquals("127.0.0.1:" + port, Item.getInstance("Config").coreStatus().getChild("Listening").getValueAsString());
    }

    @Test
    void pagesAndSteps() throws Exception {
        assertTrue(get(url + "/")[2].contains("Mode 3 : "));
        assertTrue(get(url + "/standalone")[2].contains("Standalone Boot Configuration"));
        assertTrue(get(url + "/getSteps")[2].contains("<b>Standalone</b>"));
        // Visiting /planjbase switches the mode, so the next /getSteps lists the adoption token
        // step; /planjhost then does the same for the host mode.
        assertTrue(get(url + "/planjbase")[2].contains("Connect to SelnoTraBase"));
        assertTrue(get(url + "/getSteps")[2].contains("Adoption Token"));
        get(url + "/planjhost");
        assertTrue(get(url + "/getSteps")[2].contains("<b>SelnoTraHost</b>"));
        String[] png = get(url + "/hello.png");
        assertEquals("image/png", png[1]);
        assertTrue(png[2].startsWith("\u0089PNG") || png[2].contains("PNG"));
        // A path with no page of its own still answers, with a page that holds Hello.
        assertTrue(get(url + "/any/other")[2].contains("Hello"));
    }

    @Test
    void statusShowsTheBoot() throws Exception {
        String S = get(url + "/getStats")[2];
        assertTrue(S.contains("<td>AppID</td><td>PortalT</td>"), S);
        // The status page names the core file inside the core/ folder that BootFixture made under
        // the temp folder.
        assertTrue(S.contains(dir.resolve("core/SelnoTraCore.json").toString()), S);
        assertTrue(S.contains("<td>Mode</td><td>Standalone</td>"), S);
        assertTrue(S.contains("<td>Keys</td><td>present</td>"), S);
    }
}
