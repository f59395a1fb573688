/*
 * Builds an AWT applet for administering the roles held in a UAMS repository through an HTTP-based
 * manager. init reads applet parameters, opens a session with a ticket principal, and lays out a
 * toolbar, a role list and a card panel that shows either a blank message or the selected role,
 * then loads a first batch of roles. Toolbar commands pass through one action listener to methods
 * that create, open, search, save, close or delete roles, and each RoleObject reports edits back
 * through a change listener that refreshes its list entry. Every prompt is a modal InputDialog,
 * and the status it leaves decides whether the action goes ahead.
 */
package mellano.uamsimpl.tools.admin.role;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsRole;
import mellano.uamsimpl.client.manager.http.HTTPUamsManager;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.security.Principal;
import java.util.Hashtable;

public class UamsRolesAdminApplet extends Applet {

	/**
	 * Nearest enclosing Frame, used as the owner of every dialog; it stays null when no ancestor
	 * is a Frame.
	 */
	protected Frame frame = null;

	// ActionCommand listener
	private ActionListener alistener = new MyActionListener();

	// Selection listener
	private ItemListener ilistener = new MyItemListener();

	// Role change listener
	private ItemListener iclistener = new MyItemChangeListener();

	/**
	 * List of open roles; each entry's object is a RoleObject, and its indices are what the save,
	 * close and delete methods take.
	 */
	private RolesList roles;

	// Set by saveRole when the repository rejects the last save
	private boolean saveFailed = false;

	protected UamsManager manager = null;
	protected String ticketStr = null;
	/**
	 * Reads ticketStr each time getName is called, so the principal passed to the manager reflects
	 * the field's current value, not a copy taken at construction.
	 */
	protected Principal ticket = new Principal() {
		public String getName() {
			return ticketStr;
		}
	};

	/**
	 * Starts true, so exit only ends the JVM when something clears this flag.
	 */
	boolean inAnApplet = true;

	/**
	 * Both stay 0 when the parameter is missing or not a number; the height also drives the row
	 * counts computed in init.
	 */
	int requestedWidth = 0, requestedHeight = 0;

	RoleCardPanel rolePanel = null;
	Panel blank = null;
	Panel main = null;

	public void init() {

		// The ticket has to be read before openUamsSession, because the ticket principal returns
		// this field.
		ticketStr = getParameter("UamsTicket");

		// Setup window size from parameters
		String windowWidthString = getParameter("WindowWidth");
		if (windowWidthString != null) {
			try {
				requestedWidth = Integer.parseInt(windowWidthString);
			} catch (NumberFormatException e) {
			}
		}

		String windowHeightString = getParameter("WindowHeight");
		if (windowHeightString != null) {
			try {
				requestedHeight = Integer.parseInt(windowHeightString);
			} catch (NumberFormatException e) {
			}
		}

		// Find the Frame parent.
		Object f = getParent();
		// Walks up the container chain until a Frame is found or the top is passed.
		while (f != null && !(f instanceof Frame))
			f = ((Component) f).getParent();

		frame = (Frame) f;

		// Create manager

		String target = getParameter("UamsServletTarget");
		// A UamsServletTarget parameter is handed to the manager as the UamsURL property;
		// otherwise the manager is built from the servlet URL alone.
		if (target != null) {
			Hashtable props = new Hashtable();
			props.put("UamsURL", target);
			manager = new HTTPUamsManager(getParameter("UamsServletUrl"), props);
		} else
			manager = new HTTPUamsManager(getParameter("UamsServletUrl"));

		// A failed session is only logged, so the interface is still built and later manager calls
		// report their own errors.
		try {
			manager.openUamsSession(ticket);
		} catch (UamsException e) {
			System.out.println("Failed to open uams session");
		}

		// Construct the user interface
		setFont(new Font("Helvetica", Font.PLAIN, 12));
		int h = getFont().getSize();
		// Takes three rows of font height plus 8 and 26 more pixels off the height, then splits
		// what remains into rows of font height plus 3: with height 400 and size 12, (400 - 60 -
		// 26) / 15 = 20, so h1 = 10 and h2 = 10, which the check below turns into 11 and 9.
		int hh = (requestedHeight - (h + 8) * 3 - 26) / (h + 3);
		int h2 = hh / 2;
		int h1 = hh - h2;
		// Equal halves are made unequal, giving the role list one more row than the role panel.
		if (h1 == h2) {
			h1++;
			h2--;
		}
		roles = new RolesList(h1);
		roles.addItemListener(ilistener);
		roles.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent event) {
				char c = event.getKeyChar();
				// A result at or past the item count means no role matches the typed character, so
				// the selection is left unchanged.
				if (roles.find(c) < roles.getItemCount())
					roles.select(roles.find(c));
			}

			public void keyPressed(KeyEvent event) {
			}

			public void keyReleased(KeyEvent event) {
			}

		});

		rolePanel = new RoleCardPanel(frame, roles, h2); 

		blank = new Panel();
		blank.add("Center", new Label("No role selected."));

		// The card layout switches between "blank" and "role"; the selection listener shows "role"
		// and setBlank shows "blank".
		main = new Panel(new CardLayout());
		main.add("blank", blank);
		main.add("role", rolePanel);

		Panel rp = new Panel();
		rp.setLayout(new BorderLayout());
		rp.setBackground(Color.lightGray);
		rp.add("North", roles);
		rp.add("Center", main);

		Panel all = new Panel(new BorderLayout());
		all.add("North", new ToolBar(alistener));
		all.add("Center", rp);

		setLayout(new GridLayout(1, 0));
		setBackground(Color.lightGray);
		add(all);

		setSize(requestedWidth, requestedHeight);

		// Initialize Model

		String maxStr = getParameter("MaxRoles");
		// Up to 1000 roles are loaded at start unless MaxRoles holds a valid number; a bad value
		// silently keeps 1000.
		int max = 1000;
		if (maxStr != null) {
			try {
				max = Integer.parseInt(maxStr);
			} catch (NumberFormatException e) {
			}
		}

		// A null filter is passed here, unlike the "(role=*)" default the search dialog offers.
		searchRoles(null, max);

	}

	protected void exit() {
		boolean toSave = false;
		// Stops at the first changed role, since one is enough to ask about saving.
		for (int i = 0; i < roles.getItemCount(); i++) {
			RoleObject ro = (RoleObject) roles.getObject(i);
			if (ro.getChanged()) {
				toSave = true;
				break;
			}
		}
		if (toSave) {

			InputDialog.openInputDialog(frame, "Closing program",
					"Do you want to save changes?",
					1);
			int status = InputDialog.getStatus();

			// A status of 1 or -1 cancels the exit, leaving the applet running with the changes
			// kept; only 0 saves everything and continues.
			if (status == 1) {
				return;
			}

			if (status == -1) {
				return;
			}

			if (status == 0) {
				saveAllRole();
			}
		}
		// Save failures reported during saveAllRole do not stop this exit.
		if (!inAnApplet)
			System.exit(0);
	}

	// ---------------------------------------------------------------------------
	// Action listener
	// ---------------------------------------------------------------------------

	private class MyActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			// The commands must match the action commands emitted by the ToolBar given this
			// listener; an unknown command does nothing.
			String cmd = event.getActionCommand();
			if (cmd.equals("New"))
				newRole();
			else if (cmd.equals("Open"))
				openRole();
			else if (cmd.equals("Save")) {
				// getSelectedIndex gives a negative index when nothing is selected, which
				// saveRole, closeRole and deleteRole take as a no-op.
				int i = roles.getSelectedIndex();
				saveRole(i);
			} else if (cmd.equals("Save All"))
				saveAllRole();
			else if (cmd.equals("Close")) {
				int i = roles.getSelectedIndex();
				closeRole(i);
			} else if (cmd.equals("Close All"))
				closeAllRole();
			else if (cmd.equals("Delete")) {
				int i = roles.getSelectedIndex();
				deleteRole(i);
			} else if (cmd.equals("Exit"))
				exit();
			else if (cmd.equals("Open by ..."))
				searchRoles();
			else if (cmd.equals("Find"))
				find();
		}
	}

	protected class MyItemChangeListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// State 3 is fired by RoleObject when the role has changed
			if (e.getStateChange() == 3) {
				// The item is a list index; a negative one means the role did not know its
				// position, so the current selection is updated instead.
				int i = (Integer)e.getItem();
				if (i < 0)
					i = roles.getSelectedIndex();
				roles.updateItem((RoleObject) e.getItemSelectable(), i);
				roles.select(i);
			}
		}
	}

	protected class MyItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Loads the selected role into the shared role panel before flipping the card, so
				// the panel never shows the previous role.
				int i = (Integer)e.getItem();
				rolePanel.setRole((RoleObject) roles.getObject(i));
				((CardLayout) main.getLayout()).show(main, "role");
			}
		}
	}

	protected void setBlank() {
		((CardLayout) main.getLayout()).show(main, "blank");
	}

	protected void find() {
		TextField text = new TextField();
		text.setSize(60, 0);
		Component data[] = new Component[] {
				new Label("Find role starting with : "), text,
		};

		InputDialog.openInputDialog(frame, "Find role", data);

		if (InputDialog.getStatus() == 0) {
			// A negative index means no role name starts with the entered text.
			int j = roles.find(text.getText());
			if (j >= 0)
				roles.select(j);
			else
				InformationDialog.openInfoDialog(frame, "Not found",
						"No role was found.");
		}

	}

	protected void newRole() {
		TextField text = new TextField();
		text.setSize(60, 0);
		Component data[] = new Component[] {
				new Label("Enter role name : "), text,
		};

		InputDialog.openInputDialog(frame, "New role", data);

		if (InputDialog.getStatus() == 0) {
			String name = text.getText();
			// Empty or whitespace-only names are rejected before touching the list.
			if (name == null || name.trim().equals("")) {
				InformationDialog.openInfoDialog(frame, "Error",
						"Illegal role name.");
				return;
			}
			// A name already in the list just selects that entry, so no duplicate is created.
			int j = roles.contains(name);
			if (j >= 0) {
				roles.select(j);
				return;
			}
			// Built from the name alone, not read from the repository; it is written there only by
			// a later save.
			RoleObject roleObj = new RoleObject(name);
			roleObj.addItemListener(iclistener);
			roles.select(roles.add(roleObj));
		}

	}

	protected void openRole() {
		TextField text = new TextField();
		text.setSize(60, 0);
		Component data[] = new Component[] {
				new Label("Enter role name : "), text,
		};

		InputDialog.openInputDialog(frame, "Open role", data);

		if (InputDialog.getStatus() == 0) {
			String name = text.getText();
			// The open list is checked first, so an already open role is reselected rather than
			// fetched again.
			int j = roles.contains(name);
			if (j >= 0) {
				roles.select(j);
				return;
			}

			try {
				UamsRole role = manager.getRole(ticket, name);
				RoleObject roleObj = new RoleObject(role);
				roleObj.addItemListener(iclistener);
				roles.select(roles.add(roleObj));
			} catch (UamsNotFoundException e) {
				InformationDialog.openInfoDialog(frame, "Info", "Role " + name
						+ " was not found.");
			} catch (UamsException e) {
				InformationDialog.openInfoDialog(frame, "Error",
						"Unexpected error.");
			}
		}
	}

	protected void searchRoles() {
		TextField filter = new TextField("(role=*)");
		filter.setSize(60, 0);

		TextField maxStr = new TextField("1000");

		Component data[] = new Component[] {
				new Label("Enter roles search filter :"), filter,
				new Label("Enter roles maximum number :"), maxStr };

		InputDialog.openInputDialog(frame, "Search roles", data);

		if (InputDialog.getStatus() == 0) {
			String filterStr = filter.getText();
			int max = 1000;
			try {
				// A value that is not a number aborts the search with a message instead of falling
				// back to 1000.
				max = Integer.parseInt(maxStr.getText());
			} catch (NumberFormatException e) {
				InformationDialog.openInfoDialog(frame, "Error",
						"Illegal roles number.");
				return;
			}
			searchRoles(filterStr, max);
		}
	}

	protected void searchRoles(String filterStr, int max) {

		try {
			UamsEnumeration objs = manager.getRoles(ticket, filterStr, max);
			if (objs == null)
				return;
			// Holds the lowest index among roles added in this search, or -1 when none was added.
			int min = -1;
			while (objs.hasMore()) {
				UamsRole role = (UamsRole) objs.next();
				RoleObject roleObj = new RoleObject(role);
				roleObj.addItemListener(iclistener);
				int j = roles.contains(roleObj.getName());
				// A role already in the list is selected and skipped, so the RoleObject built for
				// it is dropped.
				if (j >= 0) {
					roles.select(j);
					continue;
				}

				int indx = roles.add(roleObj);
				// With new roles placed at indices 4, 2 and 6, min ends as 2, so the first new
				// role in list order gets selected.
				if (min < 0)
					min = indx;
				if (min > indx)
					min = indx;
			}

			// When every result was already open, the last duplicate selected in the loop stays
			// selected.
			if (min >= 0)
				roles.select(min);

		} catch (UamsException e) {
			System.out.println("Error: " + e.getMessage());
			e.printStackTrace();
			InformationDialog.openInfoDialog(frame, "Error", "Unexpected error.");
		}
	}

	protected void saveRole(int i) {
		if (i < 0)
			return;
		RoleObject roleObj = (RoleObject) roles.getObject(i);
		// Read-only or unchanged roles are skipped without any call to the repository.
		if (!roleObj.isEditable())
			return;
		if (!roleObj.getChanged())
			return;
		saveRole(roleObj);
		// Flags are cleared only after a successful save, so a rejected role still counts as
		// changed for exit and closeRole.
		if (!saveFailed)
			roleObj.clearFlags(i);
	}

	protected void saveRole(RoleObject roleObj) {
		saveFailed = false;
		try {
			// New roles are added and existing ones updated; a duplicate-name error gets its own
			// message.
			if (roleObj.isNew())
				manager.addRole(ticket, (UamsRole) roleObj.getObject());
			else
				manager.setRole(ticket, (UamsRole) roleObj.getObject());
		} catch (UamsDuplicationException e) {
			saveFailed = true;
			InformationDialog.openInfoDialog(frame, "Add new role error", "Role "
					+ roleObj.getName() + " already exists in the repository.");
		} catch (UamsException e) {
			saveFailed = true;
			InformationDialog.openInfoDialog(frame, "Error", "Unexpected error.");
		}
	}

	protected void saveAllRole() {
		for (int i = 0; i < roles.getItemCount(); i++)
			saveRole(i);
	}

	protected void closeRole(int i) {
		if (i < 0)
			return;
		RoleObject roleObj = (RoleObject) roles.getObject(i);
		// Only a status of 0 saves; any other answer discards the changes, and the role is closed
		// unless the save fails.
		if (roleObj.getChanged()) {
			InputDialog.openInputDialog(frame, "Close role", "Role "
					+ roleObj.getName() + " is changed. Save it?",
					1);
			// A save failure keeps the role open so its edits are not lost.
			if (InputDialog.getStatus() == 0) {
				saveRole(roleObj);
				if (saveFailed)
					return;
			}
		}
		roles.removeObject(i);
		// After a close the first remaining role is selected, not the neighbour of the closed one.
		if (roles.getItemCount() > 0)
			roles.select(0);
		else
			setBlank();
	}

	protected void closeAllRole() {
		while (roles.getItemCount() > 0) {
			int n = roles.getItemCount();
			closeRole(0);
			// When closeRole left the count unchanged, a save failed; stopping here avoids
			// retrying the same role forever.
			if (roles.getItemCount() == n)
				return;
		}
		setBlank();
	}

	protected void deleteRole(int i) {
		if (i < 0)
			return;
		RoleObject roleObj = (RoleObject) roles.getObject(i);
		if (!roleObj.isEditable())
			return;
		String name = roleObj.getName();
		InputDialog.openInputDialog(frame, "Delete role",
				"This role will be permanently deleted from repository.");

		// Any status other than 0 cancels the delete.
		if (InputDialog.getStatus() != 0)
			return;

		try {
            manager.removeRole(ticket, name);
		} catch (UamsNotFoundException e) {
			InformationDialog.openInfoDialog(frame, "Info", "Role " + name
					+ " was not found in repository.");
		} catch (UamsException e) {
			InformationDialog.openInfoDialog(frame, "Error", "Unexpected error.");
			return;
		}
		roles.removeObject(i);
		if (roles.getItemCount() > 0)
			roles.select(0);
		else
			setBlank();
	}

}
