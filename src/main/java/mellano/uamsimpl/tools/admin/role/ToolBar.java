/*
 * Builds a light-gray bar whose single ">>>" button, placed on the west side, opens a popup of
 * role commands just below itself. Each popup item sends its action to the listener given to the
 * constructor. No new action command is set on any item, so the command that listener receives is
 * the item's label, and it can match it against the public string constants. A click is ignored
 * while GeneralLock.locked is true.
 */
package mellano.uamsimpl.tools.admin.role;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ToolBar extends Panel
{
	/**
	 * These labels are the menu item texts and also the action commands that listeners compare
	 * against, because AWT falls back to the label when no command is set.
	 */
	public static final String NEW_MI_STR="New";
	public static final String OPEN_MI_STR="Open";
	public static final String SAVE_MI_STR="Save";
	public static final String SAVEALL_MI_STR="Save All";
	public static final String CLOSE_MI_STR="Close";
	public static final String CLOSEALL_MI_STR="Close All";
	public static final String DELETE_MI_STR="Delete";
	public static final String EXIT_MI_STR="Exit";

	public static final String SEARCH_MI_STR="Open by ...";
	public static final String FIND_MI_STR="Find";
	public static final String ABOUT_MI_STR="About";

	RolePopup rpop=null;
	Button role=null;
	ToolsPopup tpop=null;
	Button tools=null;
	HelpPopup hpop=null;
	Button help=null;

	public ToolBar(ActionListener alistener)
	{
		super();
		setLayout(new	BorderLayout());
		setBackground(Color.lightGray);
		// With a non-zero row count GridLayout ignores the column count and makes one cell per
		// component, so the single button fills the panel, with 12-pixel gaps.
		Panel buttons=new Panel(new GridLayout(1,9,12,12));
		role=new Button(">>>");
		rpop=new RolePopup(alistener);
		// Adding the popup to the button makes the button its parent, which show requires of the
		// component the position is given relative to.
		role.add(rpop);
		role.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					// While the shared lock is set, the click is dropped and no menu opens.
					if(GeneralLock.locked)
						return;
					Dimension d=role.getSize();
					// An offset of (0, button height), for example (0, 23) for a 23-pixel-high
					// button, puts the menu's top-left corner at the button's bottom-left corner.
					rpop.show(role,0,d.height);
				}
		});
		buttons.add(role);
		add("West",buttons);
	}

	private class RolePopup extends PopupMenu
	{
		/**
		 * Items come in separated groups (create or open, save, find, close, delete), and all of
		 * them report to the same listener.
		 */
		public RolePopup(ActionListener alistener)
		{
			MenuItem mi=new MenuItem(NEW_MI_STR);
			mi.addActionListener(alistener);
			add(mi);
			mi=new MenuItem(OPEN_MI_STR);
			mi.addActionListener(alistener);
			add(mi);
			mi=new MenuItem(SEARCH_MI_STR);
			mi.addActionListener(alistener);
			add(mi);
			addSeparator();
			mi=new MenuItem(SAVE_MI_STR);
			mi.addActionListener(alistener);
			add(mi);
			mi=new MenuItem(SAVEALL_MI_STR);
			mi.addActionListener(alistener);
			add(mi);
			addSeparator();
			mi=new MenuItem(FIND_MI_STR);
			mi.addActionListener(alistener);
			add(mi);
			addSeparator();
			mi=new MenuItem(CLOSE_MI_STR);
			mi.addActionListener(alistener);
			add(mi);
			mi=new MenuItem(CLOSEALL_MI_STR);
			mi.addActionListener(alistener);
			add(mi);
			addSeparator();
			mi=new MenuItem(DELETE_MI_STR);
			mi.addActionListener(alistener);
			add(mi);
		}
	}

	private class ToolsPopup extends PopupMenu
	{
		public ToolsPopup(ActionListener alistener)
		{
			MenuItem mi=new MenuItem(SEARCH_MI_STR);
			mi.addActionListener(alistener);
			add(mi);
		}
	}

	private class HelpPopup extends PopupMenu
	{
		public HelpPopup(ActionListener alistener)
		{
			MenuItem mi=new MenuItem(ABOUT_MI_STR);
			mi.addActionListener(alistener);
			add(mi);
		}
	}
}
