/*
 * Builds the menu bar: a Role menu with New, Open, Save, Save All, Close, Close All, Delete, a
 * separator and Exit, a Tools menu with Search and a Help menu with About. Every item reports to
 * the one listener passed in. A MenuItem's action command defaults to its label, so the listener
 * can tell items apart by comparing the command with the *_MI_STR constants, which hold the same
 * text as the labels.
 */
package mellano.uamsimpl.tools.admin.role;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionListener;

public class RoleMenuBar extends MenuBar
{
	public static final String NEW_MI_STR = "New";
	public static final String OPEN_MI_STR = "Open";
	public static final String SAVE_MI_STR = "Save";
	public static final String SAVEALL_MI_STR = "Save All";
	public static final String CLOSE_MI_STR = "Close";
	public static final String CLOSEALL_MI_STR = "Close All";
	public static final String DELETE_MI_STR = "Delete";
	public static final String EXIT_MI_STR = "Exit";
	public static final String SEARCH_MI_STR = "Search";
	public static final String ABOUT_MI_STR = "About";

	public RoleMenuBar(ActionListener mi_listener)
	{

		Menu role = new Menu("Role");

		MenuItem mi = new MenuItem("New");
		mi.addActionListener(mi_listener);
		role.add(mi);

		mi = new MenuItem("Open");
		mi.addActionListener(mi_listener);
		role.add(mi);

		mi = new MenuItem("Save");
		mi.addActionListener(mi_listener);
		role.add(mi);

		mi = new MenuItem("Save All");
		mi.addActionListener(mi_listener);
		role.add(mi);

		mi = new MenuItem("Close");
		mi.addActionListener(mi_listener);
		role.add(mi);

		mi = new MenuItem("Close All");
		mi.addActionListener(mi_listener);
		role.add(mi);

		mi = new MenuItem("Delete");
		mi.addActionListener(mi_listener);
		role.add(mi);

		role.addSeparator();

		mi = new MenuItem("Exit");
		mi.addActionListener(mi_listener);
		role.add(mi);

		add(role);

		Menu tools = new Menu("Tools");
		mi = new MenuItem("Search");
		mi.addActionListener(mi_listener);
		tools.add(mi);

		add(tools);

		Menu help = new Menu("Help");
		mi = new MenuItem("About");
		mi.addActionListener(mi_listener);
		help.add(mi);

		add(help);
	}
}
