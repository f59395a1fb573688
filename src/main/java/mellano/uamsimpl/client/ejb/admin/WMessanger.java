/*
 * Base for admin client components that pass messages to one another. A subclass calls sendMsg,
 * which hands the type, code and text to the single listener set by setListener, and that
 * listener's receiveMsg handles them. The constants give the message types and codes, the menu
 * command labels, the resource path and the user and role search filters that the subclasses
 * share.
 */
package mellano.uamsimpl.client.ejb.admin;

public abstract class WMessanger 
{

	public final String CMD_ENABLE		= "ENABLE";
	public final String CMD_DISABLE		= "DISABLE";
	public final String CMD_NEW			= "New";
	public final String CMD_OPEN		= "Open";
	public final String CMD_OPEN_WITH	= "Search";
	public final String CMD_DEL			= "Delete";
	public final String CMD_CLOSE		= "Close";
	public final String CMD_CLOSE_ALL	= "Close All";
	public final String CMD_SAVE		= "Save";
	public final String CMD_SAVE_ALL	= "Save All";
	public final String CMD_FIND		= "Go To";
	public final String CMD_EXIT		= "Exit";
	
	
	public final static String images_home	= "mellano/uamsimpl/client/ejb/admin/res/";
	public final static String pages_home	= "mellano/uamsimpl/client/ejb/admin/res/";

	public final String user_filter_str = "(user=*)";
	public final String role_filter_str = "(role=*)";
	
	// Message types
	protected final int EVENT_MSG	= 0;
	protected final int ERROR_MSG	= 1;
	protected final int COMMAND_MSG	= 2;
	
	// Message codes 
	protected final int MSG_NEW			= 0;
	protected final int MSG_OPEN		= 1;
	protected final int MSG_OPEN_WITH	= 2;
	protected final int MSG_DEL			= 3;
	protected final int MSG_CLOSE		= 4;
	protected final int MSG_CLOSE_ALL	= 5;
	protected final int MSG_SAVE		= 6;
	protected final int MSG_SAVE_ALL	= 7;
	protected final int MSG_FIND		= 8;
	protected final int MSG_EXIT		= 10;
	
	/**
	 * Only one listener is kept, so a later setListener call replaces the earlier one.
	 */
	protected WMessanger	m_listener 				= null;
	
	void setListener(WMessanger listener)
	{
		m_listener = listener;
	}
	/**
	 * Does nothing when no listener is set, so a message sent before setListener is dropped.
	 */
	void sendMsg(int msg_type, int msg_code, String msg)
	{
		if (m_listener!=null) 
			m_listener.receiveMsg(msg_type, msg_code, msg);
	}
	abstract void receiveMsg(int msg_type, int msg_code, String msg);
}
