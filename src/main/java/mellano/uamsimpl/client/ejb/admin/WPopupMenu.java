/*
 * Builds two right-click menus, one for a type node (New, Open, Search, Save, Close, Delete) and
 * one for an object node (Save, Close, Delete). Each item's click becomes an EVENT_MSG with a
 * matching code and no text, sent through sendMsg to the listener. The show methods first set
 * which items are enabled from the caller's flags, then pop the menu up at the given point. The
 * receiving side of the messenger is left empty.
 */
package mellano.uamsimpl.client.ejb.admin;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class WPopupMenu extends WMessanger
{
	
	/**
	 * The object menu's Save item is kept in a field so showObjectPopupMenu can enable or disable
	 * it on each call.
	 */
	protected JPopupMenu	ObjectMenu	= null;
	private JMenuItem		saveObject	= null;

	/**
	 * The type menu's Save, Close and Delete items are kept in fields because showTypePopupMenu
	 * toggles them; New, Open and Search are never disabled here.
	 */
	protected JPopupMenu	TypeMenu 	= null;
	private JMenuItem		saveType 	= null;
	private JMenuItem		closeType	= null;
	private JMenuItem		delType		= null;

	public WPopupMenu() 
	{
		//	Create the popup menu for Type	
		JMenuItem menuItem;

		TypeMenu = new JPopupMenu();
		menuItem = new JMenuItem("New", KeyEvent.VK_N);
		
		menuItem.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				sendMsg(EVENT_MSG, MSG_NEW, null);
			}
		});
		
		TypeMenu.add(menuItem);

		menuItem = new JMenuItem("Open", KeyEvent.VK_O);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				sendMsg(EVENT_MSG, MSG_OPEN, null);
			}
		});
		TypeMenu.add(menuItem);

		menuItem = new JMenuItem("Search", KeyEvent.VK_R);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				sendMsg(EVENT_MSG, MSG_OPEN_WITH, null);
			}
		});
		TypeMenu.add(menuItem);

		saveType = new JMenuItem("Save", KeyEvent.VK_S);
		saveType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				sendMsg(EVENT_MSG, MSG_SAVE, null);
			}
		});
	
		TypeMenu.add(saveType);

		closeType = new JMenuItem("Close", KeyEvent.VK_C);
		closeType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				sendMsg(EVENT_MSG, MSG_CLOSE, null);
			}
		});
		TypeMenu.add(closeType);

		delType = new JMenuItem("Delete", KeyEvent.VK_D);
		delType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				sendMsg(EVENT_MSG, MSG_DEL, null);
			}
		});
		TypeMenu.add(delType);

		//	Create the popup menu for Object	
		ObjectMenu = new JPopupMenu();
		// Sends the same MSG_SAVE code as the type menu's Save, so the message does not say which
		// menu it came from; the same holds for Close and Delete.
		saveObject = new JMenuItem("Save", KeyEvent.VK_S);
		saveObject.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				sendMsg(EVENT_MSG, MSG_SAVE, null);
			}
		});
		ObjectMenu.add(saveObject);

		menuItem = new JMenuItem("Close", KeyEvent.VK_C);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				sendMsg(EVENT_MSG, MSG_CLOSE, null);
			}
		});
		ObjectMenu.add(menuItem);

		menuItem = new JMenuItem("Delete", KeyEvent.VK_D);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				sendMsg(EVENT_MSG, MSG_DEL, null);
			}
		});
		ObjectMenu.add(menuItem);
	}


	void showObjectPopupMenu(Component com, int x, int y, boolean isChanged)
	{
		saveObject.setEnabled(isChanged);
		ObjectMenu.show(com, x, y);
	}
	/**
	 * Save is enabled only when isChanged is true, and Close and Delete only when hasChilds is
	 * true; for example, isChanged false with hasChilds true leaves Save greyed out but Close and
	 * Delete usable.
	 */
	void showTypePopupMenu(Component com, int x, int y, boolean isChanged, boolean hasChilds)
	{
		saveType.setEnabled(isChanged);
		closeType.setEnabled(hasChilds);
		delType.setEnabled(hasChilds);
		TypeMenu.show(com, x, y);
	}
	
	void receiveMsg(int msg_type, int msg_code, String msg)
	{
		// Nothing to do; this menu only sends messages
	}	
}
