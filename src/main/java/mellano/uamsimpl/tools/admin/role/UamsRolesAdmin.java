/*
 * Runs a role editor window: a role list at the top and, below it, a card area that shows either a
 * placeholder or the editor for the selected role. Menu commands reach MyActionListener, which
 * calls the new, open, search, save, close, delete, exit and about methods. Those methods use the
 * UamsManager repository and keep the RolesList up to date. Selecting a list entry loads that role
 * into rolePanel, and change events from each RoleObject refresh its list entry. The two saveRole
 * overloads and closeRole share state through lastSaveOk, which is only meaningful right after
 * saveRole(RoleObject) has run.
 */
package mellano.uamsimpl.tools.admin.role;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class UamsRolesAdmin extends Frame
{
	protected RoleMenuBar menuBar=null;
	protected Frame frame=null;
	/**
	 * Menu commands go to alistener and list selections to ilistener; iclistener is attached to
	 * every RoleObject so that edits refresh the list.
	 */
	private ActionListener alistener=new MyActionListener();
	private ItemListener ilistener=new MyItemListener();
	private ItemListener iclistener=new MyItemChangeListener();
	private RolesList roles=new RolesList(10);
	protected UamsManager manager=null;
	protected String ticket=null;
	/**
	 * Stays true unless main clears it; exit ends the JVM only when it is false.
	 */
	boolean inAnApplet=true;
	RoleCardPanel rolePanel=null;
	Panel blank=null,main=null;
	/**
	 * Set by saveRole(RoleObject) and read by callers straight after that call to decide whether
	 * to clear flags or keep a role open.
	 */
	private boolean lastSaveOk=false;

	public UamsRolesAdmin(String ticket)
		throws UamsException
	{
		this(400,400,ticket);
	}

	public UamsRolesAdmin(int width,int height,String ticket)
		throws UamsException
	{
		super();
		this.manager=UamsSystem.getUamsManager();
		this.ticket=ticket;
		// A failure here throws UamsException out of the constructor before any component is
		// built.
		manager.openUamsSession(null);
		roles.addItemListener(ilistener);
		roles.addKeyListener(new KeyListener()
		{
			// Typing a character selects the entry that roles.find returns for it. The count check
			// keeps the list untouched when no entry starts with or sorts after it, or it is empty.
			public void keyTyped(KeyEvent ev)
			{
				char c=ev.getKeyChar();
				if(roles.find(c)<roles.getItemCount())
				{
					roles.select(roles.find(c));
				}
			}
			public void keyPressed(KeyEvent ev)
			{
			}
			public void keyReleased(KeyEvent ev)
			{
			}
		});
		rolePanel=new RoleCardPanel(this,roles,6);
		blank=new Panel();
		blank.add("Center",new Label("No role selected."));
		this.menuBar=new RoleMenuBar(alistener);
		// Holds the "blank" and "role" cards: MyItemListener switches to "role" and setBlank
		// switches back.
		main=new Panel(new CardLayout());
		main.add("blank",blank);
		main.add("role",rolePanel);
		Panel rp=new Panel();
		rp.setLayout(new BorderLayout());
		rp.setBackground(Color.lightGray);
		rp.add("North",roles);
		rp.add("Center",main);
		setLayout(new BorderLayout());
		setBackground(Color.lightGray);
		add("Center",rp);
		setMenuBar(menuBar);
		setSize(width,height);
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				exit();
			}
		}
		);
	}

	/**
	 * Looks for any changed role first. If one is found, status 1 or -1 from the dialog cancels
	 * the exit, status 0 saves everything, and any other status goes on without saving. The exit
	 * goes ahead even when a save fails.
	 */
	protected void exit()
	{
		boolean toSave=false;
		for(int i=0;i<roles.getItemCount();i++)
		{
			RoleObject ro=(RoleObject)roles.getObject(i);
			if(ro.getChanged())
			{
				toSave=true;
				break;
			}
		}
		if(toSave)
		{
			InputDialog.openInputDialog(this,"Closing program","Do you want to save changes?",1);
			int status=InputDialog.getStatus();
			if(status==1 || status==-1)
				return;
			if(status==0)
				saveAllRole();
		}
		if(!inAnApplet)
			System.exit(0);
	}

	private class MyActionListener	implements	ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			// Any command that matches none of these strings is ignored; "Search" is matched as a
			// literal string.
			String cmd=ev.getActionCommand();
			if(cmd.equals(ToolBar.NEW_MI_STR))
			{
				newRole();
			}
			else
			if(cmd.equals(ToolBar.OPEN_MI_STR))
			{
				openRole();
			}
			else
			if(cmd.equals(ToolBar.SAVE_MI_STR))
			{
				// saveRole, closeRole and deleteRole each return at once when given a negative
				// index.
				int i=roles.getSelectedIndex();
				saveRole(i);
			}
			else
			if(cmd.equals(ToolBar.SAVEALL_MI_STR))
			{
				saveAllRole();
			}
			else
			if(cmd.equals(ToolBar.CLOSE_MI_STR))
			{
				int i=roles.getSelectedIndex();
				closeRole(i);
			}
			else
			if(cmd.equals(ToolBar.CLOSEALL_MI_STR))
			{
				closeAllRole();
			}
			else
			if(cmd.equals(ToolBar.DELETE_MI_STR))
			{
				int i=roles.getSelectedIndex();
				deleteRole(i);
			}
			else
			if(cmd.equals(ToolBar.EXIT_MI_STR))
			{
				exit();
			}
			else
			if(cmd.equals("Search"))
			{
				searchRoles();
			}
			else
			if(cmd.equals(ToolBar.ABOUT_MI_STR))
			{
				about();
			}
		}
	}

	protected class MyItemChangeListener	implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			// state 3 is raised by RoleObject when its contents change
			if(e.getStateChange()==3)
			{
				// The event item carries the list index as an Integer; a negative value falls back
				// to the current selection. The entry is then redrawn and selected again.
				int i=((Integer)e.getItem()).intValue();
				if(i<0)
					i=roles.getSelectedIndex();
				roles.updateItem((RoleObject)e.getItemSelectable(),i);
				roles.select(i);
			}
		}
	}

	protected class MyItemListener	implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			if(e.getStateChange()==ItemEvent.SELECTED)
			{
				int i=((Integer)e.getItem()).intValue();
				// The event item holds the index of the selected entry; the matching role is
				// loaded into the editor before its card is shown.
				rolePanel.setRole((RoleObject)roles.getObject(i));
				((CardLayout)main.getLayout()).show(main,"role");
			}
		}
	}

	protected void setBlank()
	{
		((CardLayout)main.getLayout()).show(main,"blank");
	}

	protected void about()
	{
		String[] s={""," UAMS Role Adminstration console.",""};
		InformationDialog.openInfoDialog(this,"About",s);
	}

	protected void newRole()
	{
		String s=null;
		TextField text=new TextField();
		text.setSize(60,0);
		Component[] data={new Label("Enter role name : "),text};
		InputDialog.openInputDialog(this,"New role",data);
		if(InputDialog.getStatus()==0)
		{
			s=text.getText();
			// A name that is already in the list selects that entry instead of adding a duplicate.
			int j=roles.contains(s);
			if(j>=0)
			{
				roles.select(j);
				return;
			}
			// The role is only in the list until it is saved: saveRole then uses addRole when
			// isNew reports true and setRole otherwise.
			RoleObject	roleObj=new RoleObject(s);
			roleObj.addItemListener(iclistener);
			roles.select(roles.add(roleObj));
		}
	}

	protected void openRole()
	{
		String s=null;
		TextField text=new TextField();
		text.setSize(60,0);
		Component[] data={new Label("Enter role name : "),text};
		InputDialog.openInputDialog(this,"Open role",data);
		if(InputDialog.getStatus()==0)
		{
			s=text.getText();
			int j=roles.contains(s);
			if(j>=0)
			{
				roles.select(j);
				return;
			}
			try
			{
				// Not-found and other repository errors each produce their own information dialog,
				// and nothing is added to the list.
				UamsRole role=manager.getRole(ticket,s);
				RoleObject	roleObj=new RoleObject(role);
				roleObj.addItemListener(iclistener);
				roles.select(roles.add(roleObj));
			}
			catch(UamsNotFoundException ex)
			{
				InformationDialog.openInfoDialog(this,"Info","Role "+s+" was not found.");
			}
			catch(UamsException ue)
			{
				InformationDialog.openInfoDialog(this,"Error","Unexpected error.");
			}
		}
	}

	protected void searchRoles()
	{
		// The dialog fields start with the filter "(role=*)" and a maximum of 1000.
		TextField filter=new TextField("(role=*)");
		filter.setSize(60,0);
		TextField maxStr=new TextField("1000");
		Component[] data={
			new Label("Enter roles search filter :"),
			filter,
			new Label("Enter roles maximum number :"),
			maxStr
		};
		InputDialog.openInputDialog(this,"Search roles",data);
		if(InputDialog.getStatus()==0)
		{
			String filterStr=filter.getText();
			int max=1000;
			try
			{
				// Text that is not a number ends the whole search with an error, so the default of
				// 1000 is only kept when the parse succeeds.
				max=Integer.parseInt(maxStr.getText());
			}
			catch(NumberFormatException ne)
			{
				InformationDialog.openInfoDialog(this,"Error","Illegal roles number.");
				return;
			}
			try
			{
				UamsEnumeration objs=manager.getRoles(ticket,filterStr,max);
				// min tracks the lowest index at which a new role was inserted. For example, if
				// the roles land at indices 4, 1 and 3, entry 1 is selected at the end, replacing
				// any selection made for entries that were already open.
				int min,indx;
				min=-1;
				while(objs.hasMore())
				{
					UamsRole role=(UamsRole)objs.next();
					RoleObject	roleObj=new RoleObject(role);
					roleObj.addItemListener(iclistener);
					int j=roles.contains(roleObj.getName());
					if(j>=0)
					{
						roles.select(j);
						continue;
					}
					indx=roles.add(roleObj);
					if(min<0)
						min=indx;
					if(min>indx)
						min=indx;
				}
				if(min>=0)
					roles.select(min);
			}
			catch(UamsException ue)
			{
				InformationDialog.openInfoDialog(this,"Error","Unexpected error.");
			}
		}
	}

	protected void saveRole(int i)
	{
		RoleObject	roleObj;
		if(i<0)
			return;
		roleObj=(RoleObject)roles.getObject(i);
		// Unchanged roles are not sent to the repository, and flags are cleared only after a
		// successful save.
		if(!roleObj.getChanged())
			return;
		saveRole(roleObj);
		if(lastSaveOk)
			roleObj.clearFlags(i);
	}

	protected void saveRole(RoleObject roleObj)
	{
		// Reset before the attempt so that either exception path leaves it false.
		lastSaveOk=false;
		try
		{
			if(roleObj.isNew())
				manager.addRole(ticket,(UamsRole)roleObj.getObject());
			else
				manager.setRole(ticket,(UamsRole)roleObj.getObject());
			lastSaveOk=true;
		}
		catch(UamsDuplicationException e)
		{
			InformationDialog.openInfoDialog(this,"Add new role error",
											 "Role "+roleObj.getName()+" already exists in the repository.");
		}
		catch(UamsException ue)
		{
			InformationDialog.openInfoDialog(this,"Error","Unexpected error.");
		}
	}

	protected void saveAllRole()
	{
		// The loop keeps going past failed saves; each failure shows its own dialog.
		for(int i=0;i<roles.getItemCount();i++)
			saveRole(i);
	}

	protected void closeRole(int i)
	{
		if(i<0)
			return;
		RoleObject roleObj=(RoleObject)roles.getObject(i);
		if(roleObj.getChanged())
		{
			// Any answer other than 0 drops the unsaved changes. The role leaves the list unless
			// the save fails.
			InputDialog.openInputDialog(this,"Close role","Role "+roleObj.getName()+" is changed. Save it?",1);
			if(InputDialog.getStatus()==0)
			{
				saveRole(roleObj);
				if(!lastSaveOk)
					return;
			}
		}
		// After removal the first remaining entry is selected, or the placeholder card is shown
		// when the list is empty.
		roles.removeObject(i);
		if(roles.getItemCount()>0)
			roles.select(0);
		else
			setBlank();
	}

	protected void closeAllRole()
	{
		// Index 0 is closed each time because every removal shifts the rest down. The loop stops
		// once the list is empty or a role stays open.
		while(roles.getItemCount()>0)
		{
			int n=roles.getItemCount();
			closeRole(0);
			if(roles.getItemCount()==n)
				return;
		}
		setBlank();
	}

	protected void deleteRole(int i)
	{
		if(i<0)
			return;
		String name=((RoleObject)roles.getObject(i)).getName();
		try
		{
			manager.removeRole(ticket,name);
		}
		catch(UamsNotFoundException e)
		{
			InformationDialog.openInfoDialog(this,"Info","Role "+name+" was not found in repository.");
		}
		catch(UamsException ue)
		{
			InformationDialog.openInfoDialog(this,"Error","Unexpected error.");
			return;
		}
		// The entry is removed from the list even when the repository reports the role as not
		// found.
		roles.removeObject(i);
		if(roles.getItemCount()>0)
			roles.select(0);
		else
			setBlank();
	}

	public static void main(String[] args)
		throws Exception
	{
		Frame frame;
		UamsRolesAdmin window=null;
		if(args.length>0)
		{
			// When any argument is given, the first two are parsed as width and height, so both
			// must be present and numeric. In both branches null is passed as the session value.
			int x=Integer.parseInt(args[0]);
			int y=Integer.parseInt(args[1]);
			window=new UamsRolesAdmin(x,y,null);
		}
		else
		{
			window=new UamsRolesAdmin(null);
		}
		// Clearing the flag makes exit end the JVM.
		window.inAnApplet=false;
		// The editor is itself the frame; a Frame cannot be added to another one.
		frame=window;
		frame.setTitle("UAMS Roles administration");
		frame.setVisible(true);
	}
}
