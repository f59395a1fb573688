/*
 * Shows status text in a bottom-tabbed pane with two read-only areas: tab 0 holds flow messages
 * and tab 1 holds errors. EventMsg and ErrorMsg either replace an area's text or append to it on a
 * new line, then bring that area's tab to the front. clear empties both areas.
 */
package mellano.uamsimpl.client.ejb.admin;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

class WMessagePane 
{
	protected JTabbedPane	m_pane			= null;
	
	private JTextArea		messages		= null;
	private JTextArea		errors			= null;

	WMessagePane()
	{
		m_pane = new JTabbedPane(JTabbedPane.BOTTOM);
		
		messages  = new JTextArea();
		messages.setEditable(false);

		JScrollPane msgPane = new JScrollPane(messages);
		m_pane.addTab("Messages", null, msgPane, "Flow messages ");

		errors  = new JTextArea();
		errors.setEditable(false);
		
		JScrollPane errPane = new JScrollPane(errors);
		m_pane.addTab("Errors", null, errPane, "Error messages ");
		
		m_pane.setSelectedIndex(0);
	}

	Component getMessagePane()
	{
		return m_pane;
	}
	
	/**
	 * With toAdd true the old text and a newline are kept, so "a" followed by EventMsg("b", true)
	 * gives "a\nb"; with toAdd false the area holds only msg. ErrorMsg works the same way on tab
	 * 1.
	 */
	void EventMsg(String msg, boolean toAdd)
	{
		String	text = "";
		
		if (toAdd) {
			text = messages.getText()+"\n";
		}
		messages.setText(text+msg);
		m_pane.setSelectedIndex(0);
	}
	void ErrorMsg(String msg, boolean toAdd)
	{
		String	text = "";
		
		if (toAdd) {
			text = errors.getText()+"\n";
		}
		errors.setText(text+msg);
		m_pane.setSelectedIndex(1);
	}
	void EventMsg(String msg)
	{
		EventMsg(msg, false);
	}
	void ErrorMsg(String msg)
	{
		ErrorMsg(msg, false);
	}
	void clear()
	{
		messages.setText("");
		errors.setText("");
	}


}
