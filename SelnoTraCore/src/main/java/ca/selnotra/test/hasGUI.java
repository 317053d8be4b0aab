package ca.selnotra.test;

import ca.selnotra.SelnoTraCore;

import java.awt.AWTError;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The console window of SelnoTraCore: a scrolling text area that the boot feed and the test rows
 * are appended to. test() throws an Error where no window can be opened.
 */
public class hasGUI {

	public static String Version = "SelnoTraCore hasGUI 0.1.0 2026-12-17";
	public static boolean debug = false;

	JFrame frame;
	JTextArea text;

	public static hasGUI test() {
		if (GraphicsEnvironment.isHeadless()) throw new AWTError("No GUI possible (headless)");
		try {
			hasGUI G = new hasGUI();
			SwingUtilities.invokeAndWait(() -> {
				G.frame = new JFrame(SelnoTraCore.Version);
				try {
					G.frame.setIconImage(Toolkit.getDefaultToolkit().getImage(hasGUI.class.getResource("/ca/selnotra/test/Hover_80.png")));
				} catch (Exception e) {}
				G.text = new JTextArea(30, 100);
				G.text.setEditable(false);
				G.frame.getContentPane().add(new JScrollPane(G.text));
				G.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				G.frame.pack();
				G.frame.setVisible(true);
			});
			return G;
		} catch (Exception e) {
			throw new AWTError("No GUI possible " + e);
		}
	}

	public void append(String line) {
		SwingUtilities.invokeLater(() -> {
			text.append(line + "\n");
			text.setCaretPosition(text.getDocument().getLength());
		});
	}
}
