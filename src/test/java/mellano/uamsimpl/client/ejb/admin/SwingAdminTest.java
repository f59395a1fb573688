/*
 * Drives the AWT and Swing admin programs through their components. Each test runs this class's
 * main in a child JVM on a display from UamsTestDisplay, passing a job name, and checks marker
 * lines the job prints, such as SAVED or DELETED. A job finds windows by title and components by
 * class-name suffix and index. It sets text fields directly and fires button and menu listeners on
 * the event thread, then sleeps a fixed time instead of waiting on the program. It reads users and
 * roles back through UamsSystem's manager to print what was stored.
 */
package mellano.uamsimpl.client.ejb.admin;

import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.tools.admin.role.UamsRolesAdmin;
import mellano.uamstest.UamsTestDisplay;
import mellano.uamstest.UamsTestHome;

import org.junit.Test;

/** The Swing/AWT admin programs driven through their components in a child JVM on Xvfb. */
public class SwingAdminTest {
	@Test
	public void roleEditorAddsEditsListsAndRemovesARole() throws Exception {
		String out = runChild("roles", UamsTestHome.prepare());
		assertTrue(out, out.contains("SAVED auditors Properties :\n\tcolor=blue"));
		assertTrue(out, out.contains("LISTED auditors"));
		assertTrue(out, out.contains("DELETED auditors"));
		assertTrue(out, out.contains("TYPED z"));
	}

	@Test
	public void swingAdminEditsAUsersAccountRolesAndPropertiesAndStoresThem() throws Exception {
		String out = runChild("wadmin", UamsTestHome.prepare());
		assertTrue(out, out.contains("REFUSED root") && out.contains("REFUSED nosuch"));
		assertTrue(out, out.contains("SAVED dave ACCOUNT_ACTIVE roles [admin] color=green"));
		assertTrue(out, out.contains("LOGIN dave true"));
		assertTrue(out, out.contains("SAVED admin level=high"));
	}

	@Test
	public void closingTheRemoveRoleQuestionKeepsTheRole() throws Exception {
		String out = runChild("close", UamsTestHome.prepare());
		assertTrue(out, out.contains("ROLES root rows 1"));
	}

	@Test
	public void savingOnClosingUsersKeepsCountingLaterChanges() throws Exception {
		String out = runChild("closetype", UamsTestHome.prepare());
		assertTrue(out, out.contains("SAVED ALL frank"));
	}

	@Test
	public void roleEditorAppletWorksOverHttpToTheObjectManagerServlet() throws Exception {
		File home = UamsTestHome.prepare();
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/web/uams.modules");
		String out = runChild("applet", home);
		assertTrue(out, out.contains("APPLET LISTED admin"));
		assertTrue(out, out.contains("APPLET SAVED clerks"));
		assertTrue(out, out.contains("APPLET DELETED clerks"));
	}

	/** Starts this class's main in a child JVM on the current DISPLAY or a fresh Xvfb; returns its output. */
	static String runChild(String job, File home) throws Exception {
		// Supplies the DISPLAY name; it is closed in the finally, after the child has been killed.
		UamsTestDisplay display = new UamsTestDisplay();
		Process p = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dmellano.security.home=" + home + "/", "-Dmellano.security.root=" + home.getParentFile() + "/",
				"-Dshot=" + new File(home.getParentFile(), job + ".png"), SwingAdminTest.class.getName(), job).redirectErrorStream(true);
			pb.environment().put("DISPLAY", display.name);
			p = pb.start();
			final InputStream in = p.getInputStream();
			final StringBuffer out = new StringBuffer();
			Thread t = new Thread() {
				public void run() {
					try {
						for (int c; (c = in.read()) >= 0;)
							out.append((char) c);
					} catch (Exception e) {
					}
				}
			};
			t.start();
			// Collects output until the child closes it or 120 s pass; the finally kills the
			// process either way.
			t.join(120000);
			return out.toString();
		} finally {
			if (p != null)
				p.destroyForcibly();
			display.close();
		}
	}

	public static void main(String[] args) throws Exception {
		try {
			// Any job name not listed below runs the WAdmin scenario.
			if (args[0].equals("roles"))
				roles();
			else if (args[0].equals("applet"))
				applet();
			else if (args[0].equals("close"))
				closeRemoveRole();
			else if (args[0].equals("closetype"))
				closeUsersSavingThem();
			else
				wadmin();
		} catch (Throwable e) {
			// Stack traces go to stdout so they appear in the text the parent checks.
			e.printStackTrace(System.out);
		}
		System.out.flush();
		// exit is needed because open AWT windows keep the event thread, and with it the JVM,
		// alive.
		System.exit(0);
	}

	static void roles() throws Exception {
		UamsRolesAdmin.main(new String[] {"500", "400"});
		Frame f = (Frame) window("UAMS Roles administration");
		menu(f, "New");
		Window d = window("New role");
		text(d, 0, "auditors");
		click(d, "Ok");
		// The property dialog is opened from the role's PropertiesPanel, not from the menu bar.
		Container props = (Container) find(f, "PropertiesPanel", 0);
		click(props, "Add");
		d = window("Add property");
		text(d, 0, "color");
		text(d, 1, "blue");
		click(d, "Ok");
		shot(f);
		menu(f, "Save");
		idle();
		UamsRole r = UamsSystem.getUamsManager().getRole(null, "auditors");
		System.out.println("SAVED " + r.getName() + " " + r.getProperties());
		menu(f, "Close All");
		menu(f, "Search");
		click(window("Search roles"), "Ok");
		final java.awt.List list = (java.awt.List) find(f, "RolesList", 0);
		idle();
		// Each row starting with the role name is printed and selected; the empty invokeAndWait
		// returns only after the events queued before it have run.
		for (int i = 0; i < list.getItemCount(); i++)
			if (list.getItem(i).startsWith("auditors")) {
				System.out.println("LISTED " + list.getItem(i));
				list.select(i);
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
					}
				});
			}
		menu(f, "Delete");
		idle();
		// getRole is expected to throw here; if it returns, DELETED is never printed and the test
		// fails on the missing marker.
		try {
			UamsSystem.getUamsManager().getRole(null, "auditors");
		} catch (UamsNotFoundException e) {
			System.out.println("DELETED auditors");
		}
		// a key after every role name selects no row
		final java.awt.event.KeyEvent z = new java.awt.event.KeyEvent(list, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, 'z');
		// The event goes straight to the list's first key listener on the event thread, without a
		// real keystroke; the printed row count is not asserted.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				list.getKeyListeners()[0].keyTyped(z);
			}
		});
		System.out.println("TYPED z rows " + list.getItemCount());
	}

	static void wadmin() throws Exception {
		Window d = startWAdmin();
		// a wrong password and an unknown user are refused (the login's message, then "Try again"), then root logs in
		String[][] refused = {{"root", "bad"}, {"nosuch", "root"}};
		for (int i = 0; i < refused.length; i++) {
			// Index 0 is the user name field: password fields are not counted, because their class
			// names do not end in TextField, so they are set through find instead.
			text(d, 0, refused[i][0]);
			((JTextComponent) find(d, "PasswordField", 0)).setText(refused[i][1]);
			click(d, "Ok");
			// Each refusal shows two message windows, and both must be closed before the login
			// window is looked up again.
			click(window("Login"), "OK");
			click(window("Error Message"), "OK");
			System.out.println("REFUSED " + refused[i][0]);
			d = window("Login");
		}
		final Frame f = consoleAsRoot(d);
		final JTree tree = (JTree) find(f, "JTree", 0);
		click(f, "New");
		d = window("Create new object");
		text(d, 0, "dave");
		click(d, "OK");
		click(f, "New credentials");
		d = window("New Credentials");
		((JTextComponent) find(d, "PasswordField", 0)).setText("pw4dave");
		((JTextComponent) find(d, "PasswordField", 1)).setText("pw4dave");
		text(d, 0, "0");
		click(d, "OK");
		click(f, "Active");
		click(f, "Add Property");
		d = window("New property");
		// The user's property dialog takes the name and value at text indexes 1 and 2; the role's
		// dialog below uses 0 and 1.
		text(d, 1, "color");
		text(d, 2, "green");
		click(d, "OK");
		click(f, "Add Role");
		d = window("Add role");
		final javax.swing.JComboBox box = (javax.swing.JComboBox) find(d, "WRoleComboBox", 0);
		// The role is chosen on the event thread, and edt waits for that before OK is pressed.
		edt(new Runnable() {
			public void run() {
				box.setSelectedItem("admin");
			}
		});
		click(d, "OK");
		shot(f);
		click(f, "Save");
		// The child reads the stored user back through its own manager after opening a session
		// with a null argument.
		mellano.uams.UamsManager um = UamsSystem.getUamsManager();
		um.openUamsSession(null);
		mellano.uams.UamsUser u = um.getUser(null, "dave");
		java.util.Enumeration e = u.getRoles();
		List roles = new ArrayList();
		while (e.hasMoreElements())
			roles.add(String.valueOf(e.nextElement()));
		System.out.println("SAVED dave " + (u.getFlags(32) ? "ACCOUNT_ACTIVE" : "-") + " roles " + roles + " color=" + u.getProperties().get("color"));
		// a new expiration alone keeps dave's password (the login below)
		click(f, "New credentials");
		// window() is called twice and finds the same showing dialog both times.
		text(window("New Credentials"), 0, "01/01/2099");
		click(window("New Credentials"), "OK");
		click(f, "Save");
		// Selects the tree root's child at index 1 before Open, which then finds the admin role by
		// name.
		edt(new Runnable() {
			public void run() {
				tree.setSelectionPath(new javax.swing.tree.TreePath(((javax.swing.tree.DefaultMutableTreeNode) ((javax.swing.tree.DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(1)).getPath()));
			}
		});
		click(f, "Open");
		d = window("Open object");
		text(d, 0, "admin");
		click(d, "OK");
		click(f, "Add Property");
		d = window("New property");
		text(d, 0, "level");
		text(d, 1, "high");
		click(d, "OK");
		click(f, "Save");
		System.out.println("SAVED admin level=" + um.getRole(null, "admin").getProperties().get("level"));
		// A login with the password set earlier shows that the later expiration-only change kept
		// it; a status of 1 prints as true.
		mellano.uams.login.direct.UamsDirectLoginContext lc = ((mellano.uamsimpl.client.login.direct.DirectLoginServiceWrapper) UamsSystem.getService(null, "UamsDirectLoginWrapper")).login("dave", "pw4dave");
		System.out.println("LOGIN dave " + (lc.getStatus() == 1));
	}

	/** Starts WAdmin in its own thread and returns its login window. */
	static Window startWAdmin() throws Exception {
		// WAdmin.main runs off the test thread, and window() polls for the login window, so the
		// test does not depend on when main returns.
		new Thread() {
			public void run() {
				WAdmin.main(new String[0]);
			}
		}.start();
		return window("Login");
	}

	/** Logs root in at WAdmin's login window and selects the users' node of the console's tree. */
	static Frame consoleAsRoot(Window login) throws Exception {
		text(login, 0, "root");
		((JTextComponent) find(login, "PasswordField", 0)).setText("root");
		click(login, "Ok");
		Frame f = (Frame) window("UAMS Console");
		final JTree tree = (JTree) find(f, "JTree", 0);
		edt(new Runnable() {
			public void run() {
				tree.setSelectionRow(1);
			}
		});
		return f;
	}

	/** WAdmin: root's admin role selected, "Remove Role", then the question's window closed instead of answered. */
	static void closeRemoveRole() throws Exception {
		Frame f = consoleAsRoot(startWAdmin());
		click(f, "Open");
		Window d = window("Open object");
		text(d, 0, "root");
		click(d, "OK");
		List tables = new ArrayList();
		collect(f, "JTable", tables);
		// If several tables have Role Name as their first column, the last one found is used.
		javax.swing.JTable table = null;
		for (int i = 0; i < tables.size(); i++)
			if ("Role Name".equals(((javax.swing.JTable) tables.get(i)).getColumnName(0)))
				table = (javax.swing.JTable) tables.get(i);
		final javax.swing.JTable roles = table;
		edt(new Runnable() {
			public void run() {
				roles.setRowSelectionInterval(0, 0);
			}
		});
		click(f, "Remove Role");
		final Window q = window("Remove role");
		edt(new Runnable() {
			public void run() {
				// WINDOW_CLOSING is the event a title-bar close sends; the row count printed next
				// shows whether the role row survived.
				q.dispatchEvent(new java.awt.event.WindowEvent(q, java.awt.event.WindowEvent.WINDOW_CLOSING));
			}
		});
		System.out.println("ROLES root rows " + roles.getRowCount());
	}

	/** WAdmin: new erin and unchanged root closed with the users' node, saved; new frank is then saved by "Save All". */
	static void closeUsersSavingThem() throws Exception {
		Frame f = consoleAsRoot(startWAdmin());
		// Triples of button, dialog title and name: open the existing root, then create a new
		// user.
		String[] open = {"Open", "Open object", "root", "New", "Create new object", "erin"};
		for (int i = 0; i < open.length; i += 3) {
			click(f, open[i]);
			Window d = window(open[i + 1]);
			text(d, 0, open[i + 2]);
			click(d, "OK");
		}
		final JTree tree = (JTree) find(f, "JTree", 0);
		edt(new Runnable() {
			public void run() {
				tree.setSelectionRow(1);
			}
		});
		click(f, "Close");
		// The title ends in a space, and window() compares titles exactly.
		click(window("Close object/s "), "Yes");
		click(f, "New");
		Window d = window("Create new object");
		text(d, 0, "frank");
		click(d, "OK");
		click(f, "Save All");
		mellano.uams.UamsManager um = UamsSystem.getUamsManager();
		um.openUamsSession(null);
		System.out.println("SAVED ALL " + um.getUser(null, "frank").getName());
	}

	/** The role editor's applet in its host (appletviewer.AppletViewer, stubs/) with the page's parameters. */
	static void applet() throws Exception {
		File home = new File(System.getProperty("mellano.security.home"));
		// Port 0 lets Tomcat choose a free port, which is read back from the connector for both
		// URLs.
		org.apache.catalina.startup.Tomcat tomcat = mellano.uamsimpl.client.login.sso.servlet.UamsWebAppStartup.start(0, "/uams", new File(home, "web/webapp").getPath());
		final java.util.Properties params = new java.util.Properties();
		params.put("UamsServletUrl", "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/uams/UamsObjectManagerServlet");
		params.put("UamsTicket", ((mellano.uamsimpl.client.login.direct.DirectLoginServiceWrapper) UamsSystem.getService(null, "UamsDirectLoginWrapper")).login("root", "root").getTicket());
		params.put("WindowWidth", "500");
		params.put("WindowHeight", "400");
		appletviewer.AppletViewer.show(new java.net.URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/uams/"),
			"mellano.uamsimpl.tools.admin.role.UamsRolesAdminApplet", params);
		// The host's frame is titled with the applet's class name.
		Frame f = (Frame) window("mellano.uamsimpl.tools.admin.role.UamsRolesAdminApplet");
		java.awt.List list = (java.awt.List) find(f, "RolesList", 0);
		for (int i = 0; i < list.getItemCount(); i++)
			System.out.println("APPLET LISTED " + list.getItem(i));
		// The role popup menu is read from a private field because a Menu is not a Component, so
		// collect() cannot reach it.
		java.lang.reflect.Field rpop = Class.forName("mellano.uamsimpl.tools.admin.role.ToolBar").getDeclaredField("rpop");
		rpop.setAccessible(true);
		java.awt.Menu popup = (java.awt.Menu) rpop.get(find(f, "role.ToolBar", 0));
		popup(popup, "New");
		Window d = window("New role");
		text(d, 0, "clerks");
		click(d, "Ok");
		popup(popup, "Save");
		shot(f);
		mellano.uams.UamsManager um = UamsSystem.getUamsManager();
		um.openUamsSession(null);
		System.out.println("APPLET SAVED " + um.getRole(null, "clerks").getName());
		popup(popup, "Delete");
		// Deleting asks for confirmation in its own dialog.
		click(window("Delete role"), "Ok");
		try {
			um.getRole(null, "clerks");
		} catch (UamsNotFoundException e) {
			System.out.println("APPLET DELETED clerks");
		}
		tomcat.stop();
	}

	/**
	 * Fires the first item whose label matches, using the label as the action command; submenus
	 * are not searched.
	 */
	static void popup(java.awt.Menu m, String label) throws Exception {
		for (int j = 0; j < m.getItemCount(); j++)
			if (label.equals(m.getItem(j).getLabel())) {
				fire(m.getItem(j).getActionListeners(), new ActionEvent(m.getItem(j), ActionEvent.ACTION_PERFORMED, label));
				return;
			}
		throw new IllegalStateException("No menu item " + label);
	}

	static void edt(Runnable r) throws Exception {
		// invokeAndWait returns once the runnable has run; idle then leaves time for any events it
		// queued.
		EventQueue.invokeAndWait(r);
		idle();
	}

	static Window window(String title) throws Exception {
		// Polls every 200 ms for up to 30 s; only showing Frames and Dialogs are matched, by exact
		// title.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			Window[] ws = Window.getWindows();
			for (int i = 0; i < ws.length; i++) {
				String t = ws[i] instanceof Frame ? ((Frame) ws[i]).getTitle() : ws[i] instanceof Dialog ? ((Dialog) ws[i]).getTitle() : null;
				if (ws[i].isShowing() && title.equals(t))
					return ws[i];
			}
		}
		throw new IllegalStateException("No window " + title);
	}

	/** The n-th component (depth first) whose class name ends with type. */
	static Component find(Container c, String type, int n) {
		// Returns null when fewer than n+1 components match; for example, n = 1 takes the second
		// match.
		List l = new ArrayList();
		collect(c, type, l);
		return n < l.size() ? (Component) l.get(n) : null;
	}

	static void collect(Container c, String type, List l) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			// Matching is by suffix, so Button finds both java.awt.Button and JButton; a container
			// is listed before its children.
			if (cs[i].getClass().getName().endsWith(type))
				l.add(cs[i]);
			if (cs[i] instanceof Container)
				collect((Container) cs[i], type, l);
		}
	}

	static void collectMenu(javax.swing.JMenu m, List l) {
		for (int i = 0; i < m.getItemCount(); i++)
			if (m.getItem(i) != null)
				l.add(0, m.getItem(i));
	}

	static void text(Container c, int n, String s) {
		Component t = find(c, "TextField", n);
		if (t instanceof TextField)
			((TextField) t).setText(s);
		else
			((JTextComponent) t).setText(s);
	}

	/** Presses the button labelled label later on the event thread (it may open a modal dialog). */
	static void click(Container c, String label) throws Exception {
		List l = new ArrayList();
		collect(c, "Button", l);
		// Matches Swing's JCheckBox but not AWT's Checkbox, whose class name ends in a lowercase
		// "box".
		collect(c, "CheckBox", l);
		// Because collectMenu inserts at the front, a JFrame's menu items are checked before its
		// buttons, so a menu item wins over a button with the same label.
		if (c instanceof javax.swing.JFrame)
			for (int i = 0; i < ((javax.swing.JFrame) c).getJMenuBar().getMenuCount(); i++)
				collectMenu(((javax.swing.JFrame) c).getJMenuBar().getMenu(i), l);
		for (int i = 0; i < l.size(); i++) {
			final Component b = (Component) l.get(i);
			if (b instanceof Button && label.equals(((Button) b).getLabel())) {
				fire(((Button) b).getActionListeners(), new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ((Button) b).getActionCommand()));
				return;
			}
			if (b instanceof AbstractButton && label.equals(((AbstractButton) b).getText())) {
				// doClick is queued rather than called, so a modal dialog it opens blocks the
				// event thread and not the test thread.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						((AbstractButton) b).doClick();
					}
				});
				idle();
				return;
			}
		}
		throw new IllegalStateException("No button " + label);
	}

	static void menu(Frame f, String label) throws Exception {
		// Only the top-level items of each AWT menu are searched.
		MenuBar mb = f.getMenuBar();
		for (int i = 0; i < mb.getMenuCount(); i++)
			for (int j = 0; j < mb.getMenu(i).getItemCount(); j++) {
				MenuItem mi = mb.getMenu(i).getItem(j);
				if (label.equals(mi.getLabel())) {
					fire(mi.getActionListeners(), new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getActionCommand()));
					return;
				}
			}
		throw new IllegalStateException("No menu item " + label);
	}

	static void fire(final ActionListener[] ls, final ActionEvent e) throws Exception {
		// All listeners run in order in one event-thread task; invokeLater keeps the test thread
		// free if one of them opens a modal dialog.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				for (int i = 0; i < ls.length; i++)
					ls[i].actionPerformed(e);
			}
		});
		idle();
	}

	/** Waits until the event queue has handled what came before (or a modal dialog runs its own loop). */
	static void idle() throws Exception {
		Thread.sleep(700);
	}

	static void shot(Window w) throws Exception {
		Rectangle r = w.getBounds();
		// Captures the window's screen area with Robot; every call in a job writes the same file,
		// so only the last shot remains.
		ImageIO.write(new Robot().createScreenCapture(r), "png", new File(System.getProperty("shot")));
	}
}
