/*
 * Starts the core with its GUI in unittest mode and finds the frame whose title is the version. It
 * then reads that frame's first text area for the version header, the pjCoreTest row and the
 * completion line.
 */
package ca.selnotra.test;

import ca.selnotra.SelnoTraCore;
import ca.selnotra.boot.BootFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** GUI console: needs a display (.ci/run runs the tests under xvfb-run). */
class ConsoleTest {

    @TempDir Path dir;

    /**
     * Searches child components depth-first and returns the first JTextArea it meets, or null if
     * there is none.
     */
    static JTextArea find(Component C) {
        if (C instanceof JTextArea) return (JTextArea) C;
        if (C instanceof Container) for (Component K : ((Container) C).getComponents()) {
            JTextArea T = find(K);
            if (T != null) return T;
        }
        return null;
    }

    @Test
    void windowShowsFeedAndTestRows() throws Exception {
        assertFalse(GraphicsEnvironment.isHeadless(), "no display: run under xvfb-run");
        SelnoTraCore.main(new String[] { "appid=GuiT", "corepath=" + BootFixture.core(dir, false),
                "configure=127.0.0.1:" + BootFixture.freePort(), "unittest" });
        Frame F = null;
        for (Frame K : Frame.getFrames()) if (SelnoTraCore.Version.equals(K.getTitle())) F = K;
        assertNotNull(F);
        assertTrue(F.isVisible());
        // An empty task run through invokeAndWait returns only after the events queued before it
        // on the event thread, so earlier text updates are in place.
        SwingUtilities.invokeAndWait(() -> {});
        String text = find(F).getText();
        assertTrue(text.startsWith(SelnoTraCore.Version), text);
        assertTrue(text.contains("ca.selnotra.test.pjCoreTest\n"), text);
        assertTrue(text.contains("\nGUI Tests Completed\n"), text);
    }
}
