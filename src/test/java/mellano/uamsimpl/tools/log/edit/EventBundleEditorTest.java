/*
 * Tests for the event bundle editor. One test starts a child JVM whose main method drives the
 * editor through the same receiveMsg command codes its menus send, then compiles the saved XML to
 * check that the additions are there. The other test checks that the menu bar's Save items report
 * codes 6 and 7 to its listener. Dialogs appear asynchronously on the event thread, so the find
 * helpers poll the open windows for them.
 */
package mellano.uamsimpl.tools.log.edit;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import mellano.uamsimpl.tools.log.compiler.EventBundleXmlCompilerTest;
import mellano.uamstools.ToolRun;
import mellano.uamstest.UamsTestDisplay;

import org.junit.Assume;
import org.junit.Test;

/** The editor (in a child JVM on an X display, Xvfb if none is set) opens a bundle, adds an attribute and an event, and saves a file the compiler accepts. */
public class EventBundleEditorTest {

	@Test
	public void editedBundleSavedForTheCompiler() throws Exception {
		// Without a DISPLAY the test needs Xvfb; Assume skips the test rather than failing it when
		// Xvfb is absent.
		if (System.getenv("DISPLAY") == null)
			Assume.assumeTrue("Xvfb needed", new File("/usr/bin/Xvfb").exists());
		UamsTestDisplay display = new UamsTestDisplay();
		try {
			File dir = ToolRun.dir("editor");
			File xml = ToolRun.write(dir, "Demo.xml", EventBundleXmlCompilerTest.BUNDLE.replace("EID", "eid=\"1\""));
			// Runs this class's main in a child JVM on the chosen display with the XML path. The
			// output word saved shows that the driver reached its end.
			String out = ToolRun.java(dir, null, new String[] {"DISPLAY", display.name}, null, getClass().getName(), xml.getPath());
			assertTrue(out, out.contains("saved"));
			mellano.uamsimpl.tools.log.compiler.EventBundleXmlCompiler.main(new String[] {"-o", "Edited", xml.getPath()});
			String src = ToolRun.read(new File(dir, "Edited.java"));
			// The editor added attribute HOST with type long and event ACCESS, so the generated
			// source must contain the HOST attribute entry and give the new event id 2, after the
			// bundle's ids 0 and 1.
			assertTrue(src, src.contains("new UamsLogAttributeInfo( ATTR_HOST_NAME,(byte)5,\"null\")") && src.contains("EVENT_ACCESS_ID = 2;"));
		} finally {
			// Ends the Xvfb process only if this test started one.
			display.close();
		}
	}

	@Test
	public void saveAndSaveAllMenuItemsSendTheirOwnCommands() throws Exception {
		final StringBuilder got = new StringBuilder();
		LogMenuBar bar = new LogMenuBar();
		javax.swing.JMenu file = bar.createMenu().getMenu(0);
		bar.setListener(new InternalMessanger() {
			public void setListener(InternalMessanger l) {}
			public void sendMsg(int type, int code, String msg) {}
			public void receiveMsg(int type, int code, String msg) { got.append(code).append(' '); }
		});
		// Type 2 ENABLE messages make sure both items are enabled; a disabled item's doClick fires
		// nothing.
		bar.receiveMsg(2, 6, "ENABLE");
		bar.receiveMsg(2, 7, "ENABLE");
		// getItem returns null for separators, hence the null check. The listener appends each
		// code before the loop appends the item text, giving "6 Save, 7 Save All, ".
		for (int i = 0; i < file.getItemCount(); i++)
			if (file.getItem(i) != null && file.getItem(i).getText().startsWith("Save")) {
				file.getItem(i).doClick(0);
				got.append(file.getItem(i).getText()).append(", ");
			}
		assertEquals("6 Save, 7 Save All, ", got.toString());
	}

	/** Driver: works the editor's menu commands and dialogs as a user would. */
	public static void main(String[] args) throws Exception {
		// A one-element array lets the lambda hand out the editor it builds on the event thread.
		final EventBundleEditor[] ed = new EventBundleEditor[1];
		SwingUtilities.invokeAndWait(() -> { ed[0] = new EventBundleEditor(); ed[0].setVisible(true); });
		// Code 1 opens the file chooser, which find waits for.
		command(ed[0], 1, null);
		final JFileChooser fc = (JFileChooser) find(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> { fc.setSelectedFile(new File(args[0])); fc.approveSelection(); });
		// Waits up to about 10 s for the opened bundle's frame to appear.
		for (int i = 0; i < 100 && ed[0].getSelectedFrame() == null; i++)
			Thread.sleep(100);
		// The answer names the attribute; the editor's first combo box then sets its type.
		command(ed[0], 10, "Attribute");
		answer("HOST");
		final JComboBox type = (JComboBox) find(ed[0], JComboBox.class, null);
		SwingUtilities.invokeAndWait(() -> type.setSelectedItem("long"));
		command(ed[0], 10, "Event");
		answer("ACCESS");
		// Code 6 is the command the Save menu item sends.
		command(ed[0], 6, null);
		// The empty task returns only after the queued save command has run, so saved is printed
		// after the file is written.
		SwingUtilities.invokeAndWait(() -> { });
		System.out.println("saved " + args[0]);
		// The exit is needed because the Swing event thread would otherwise keep the JVM alive.
		System.exit(0);
	}

	static void command(EventBundleEditor ed, int code, String msg) {
		// invokeLater is used because a command may open a modal dialog and block the event
		// thread; the driver must return so it can find and answer that dialog.
		SwingUtilities.invokeLater(() -> ed.receiveMsg(0, code, msg));
	}

	/** Types text into the input dialog now showing and presses OK. */
	static void answer(String text) throws Exception {
		final JTextField tf = (JTextField) find(JTextField.class);
		SwingUtilities.invokeAndWait(() -> { tf.setText(text); ((AbstractButton) find(SwingUtilities.getWindowAncestor(tf), AbstractButton.class, "OK")).doClick(); });
	}

	static Component find(Class type) throws Exception {
		// Polls up to 100 times, 100 ms apart, for a showing dialog that holds a component of the
		// type.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			Window[] w = Window.getWindows();
			for (int j = 0; j < w.length; j++)
				if (w[j] instanceof JDialog && w[j].isShowing() && find(w[j], type, null) != null)
					return find(w[j], type, null);
		}
		throw new IllegalStateException("no dialog with " + type);
	}

	static Component find(Container c, Class type, String text) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			// The text check casts to AbstractButton, so text may be given only with button types.
			if (type.isInstance(cs[i]) && (text == null || text.equals(((AbstractButton) cs[i]).getText())))
				return cs[i];
			// Depth-first search: the first match in component order wins.
			Component f = cs[i] instanceof Container ? find((Container) cs[i], type, text) : null;
			if (f != null)
				return f;
		}
		return null;
	}
}
