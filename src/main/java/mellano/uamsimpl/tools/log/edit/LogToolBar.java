/*
 * Builds a Swing tool bar of five buttons (New, Open, Save, Save all, Go to) and turns each click
 * into a message of type 0 sent to the registered listener. Each button has its own code: 0, 1, 6,
 * 7 and 8. The same codes, sent back to receiveMsg with type 2, switch the matching button on or
 * off. createToolBar must run before receiveMsg, because the button fields stay null until then.
 * setListener must be called before any click, because the click handlers call m_listener
 * directly.
 */
package mellano.uamsimpl.tools.log.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

class LogToolBar implements InternalMessanger {
	protected InternalMessanger m_listener = null;
	protected JToolBar toolBar;
	private JButton new_b = null;
	private JButton open_b =null;
	private JButton save_b = null;
	private JButton save_all_b = null;
	private JButton find_b = null;
	
	JToolBar createToolBar() {
        toolBar = new JToolBar();
        ImageIcon icon = null;

		// The icon is looked up through the system class loader. When the resource is missing, the
		// button falls back to a text label, so the tool bar still works without images.
		URL iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/NEW.jpg");
		if ( iconURL != null )	{
			icon = new ImageIcon(iconURL);
			new_b = new JButton( icon );
		} else
			new_b = new JButton("New");
			
		new_b.setToolTipText("New");
		new_b.setEnabled(true);
		new_b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clicking New sends type 0, code 0. The same code is used in receiveMsg to toggle
				// this button.
				m_listener.receiveMsg(0, 0, null);
			}
		});
        toolBar.add(new_b);
        
		iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/OPEN.jpg");
		if ( iconURL != null )	{
			icon = new ImageIcon(iconURL);
			open_b = new JButton( icon );
		} else
			open_b = new JButton("Open");
			
		open_b.setToolTipText("Open");
		open_b.setEnabled(true);
		open_b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_listener.receiveMsg(0, 1, null);
			}
		});
        toolBar.add(open_b);

        iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/SAVE.jpg");
		if ( iconURL != null )	{
			icon = new ImageIcon(iconURL);
			save_b = new JButton( icon );
		} else
			save_b = new JButton("Save");
		
		save_b.setToolTipText("Save");
		// Save starts disabled. It can only be turned on later by a call such as receiveMsg(2, 6,
		// "ENABLE").
		save_b.setEnabled(false);
		save_b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_listener.receiveMsg(0, 6, null);
			}
		});		
        toolBar.add(save_b);

        iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/SAVE_ALL.jpg");
		if ( iconURL != null )	{
			icon = new ImageIcon(iconURL);
			save_all_b = new JButton( icon );
		} else
			save_all_b = new JButton("Save All");
		
		save_all_b.setToolTipText("Save all");
		save_all_b.setEnabled(false);
		save_all_b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_listener.receiveMsg(0, 7, null);
			}
		});		
        toolBar.add(save_all_b);
        
        // Two separators set the Go to button apart from the file buttons.
        toolBar.addSeparator();
        toolBar.addSeparator();
        
        iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/GOTO.jpg");
		if ( iconURL != null )	{
			icon = new ImageIcon(iconURL);
			find_b = new JButton( icon );
		} else
			find_b = new JButton("Find");
		
		find_b.setToolTipText("Go to");
		find_b.setEnabled(false);
		find_b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_listener.receiveMsg(0, 8, null);
			}
		});		
        toolBar.add(find_b);
        
        return toolBar;
	}

	public void setListener( InternalMessanger listener ) {
		m_listener = listener;
	}
	/**
	 * Forwards a message to the listener, and drops it silently when no listener has been set.
	 */
	public void sendMsg( int msg_type, int msg_code, String msg ){
		if( m_listener != null )
			m_listener.receiveMsg( msg_type, msg_code, msg );
	}

	public void receiveMsg( int msg_type, int msg_code, String msg) {
		// only tool bar requests (type 2) enable or disable buttons
		if( msg_type != 2)
			return;
			
		// The match ignores case, so "enable" and "Enable" both turn the button on. Any other
		// text, such as "DISABLE", turns it off.
		boolean enable = msg.equalsIgnoreCase("ENABLE");
		switch( msg_code ) {
			case( 0 ):
				new_b.setEnabled(enable);
				break;

			case( 1 ):
				open_b.setEnabled(enable);
				break;

			case( 6 ):
				save_b.setEnabled(enable);
				break;


			case( 7 ):
				save_all_b.setEnabled(enable);
				break;

			case( 8 ):
				find_b.setEnabled(enable);
				break;

			// Codes that have no button here, such as 2 to 5, leave every button unchanged.
			default:
				break;
		}
	}
}
