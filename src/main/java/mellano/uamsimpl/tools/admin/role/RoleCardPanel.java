/*
 * Edits the role given to setRole through a Choice that switches a CardLayout between two pages:
 * the role's subroles and its key/value properties. Each page reads the role from the enclosing
 * field, changes the underlying UamsRole directly and keeps its AWT List in step. It then calls
 * setChanged on the RoleObject so that the object's item listeners are told. Adding or editing
 * opens a modal InputDialog and goes on only when getStatus returns OK_STS. Every edit returns at
 * once when no role is set or the role is not editable. The Add and Remove buttons also do nothing
 * while GeneralLock.locked is set.
 */
package mellano.uamsimpl.tools.admin.role;

import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class RoleCardPanel extends Panel
{
	/**
	 * Lists the role's subrole names, several selectable at once, with Add and Remove buttons
	 * below.
	 */
	class RolesPanel extends Panel
	{

		protected void addRole()
		{
			if(role == null)
				return;
			if(!role.isEditable())
				return;
			// Offers the name of every role in rolesList, in that list's order; multiple selection
			// lets several be added in one go.
			List l = new List(12, true);
			for(int i = 0; i < rolesList.getItemCount(); i++)
				l.add(((RoleObject)rolesList.getObject(i)).getName());

			Component data[] = {
				new Label("Choose role to add."), new Label("You can choose only from opened roles."), l
			};
			InputDialog.openInputDialog(m_parent, "Add subrole", data);
			// Any status other than OK_STS (0), such as Cancel or a closed window, leaves the role
			// unchanged.
			if(InputDialog.getStatus() != 0)
			{
				return;
			} else
			{
				String names[] = l.getSelectedItems();
				UamsRole ur = (UamsRole)role.getObject();
				for(int j = 0; j < names.length; j++)
				{
					ur.addRole(names[j]);
					roles.add(names[j]);
					// Marks the role changed once per added name with index -1, and each call
					// notifies the RoleObject's listeners.
					role.setChanged(true, -1);
				}

				return;
			}
		}

		protected void removeRole()
		{
			if(role == null)
				return;
			if(!role.isEditable())
				return;
			// getSelectedItems gives an empty array when nothing is selected, which the length
			// check covers.
			String names[] = roles.getSelectedItems();
			if(names == null || names.length == 0)
				return;
			UamsRole r = (UamsRole)role.getObject();
			for(int j = 0; j < names.length; j++)
			{
				r.removeRole(names[j]);
				// List.remove(String) drops the first row with that text.
				roles.remove(names[j]);
			}

			role.setChanged(true, -1);
		}

		/**
		 * Rebuilds the list from the role's subrole enumeration; with no role the list stays
		 * empty.
		 */
		public void updateRole()
		{
			roles.removeAll();
			if(role == null)
				return;
			Enumeration objs = ((UamsRole)role.getObject()).getRoles();
			do
			{
				if(!objs.hasMoreElements())
					break;
				Object obj = objs.nextElement();
				String name = (String)obj;
				roles.add(name);
			} while(true);
		}

		List roles;

		public RolesPanel(int rows)
		{
			roles = null;
			roles = new List(rows, true);
			setBackground(Color.lightGray);
			setLayout(new BorderLayout(12, 12));
			Button ok = new Button("Add");
			ok.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent actionevent)
				{
					if(GeneralLock.locked)
						return;
					else
						addRole();
				}

			});
			Button cancel = new Button("Remove");
			cancel.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent actionevent)
				{
					if(GeneralLock.locked)
						return;
					else
						removeRole();
				}

			});
			Panel pan = new Panel(new GridLayout(0, 2, 12, 12));
			pan.add(ok);
			pan.add(cancel);
			Panel pan1 = new Panel(new BorderLayout());
			pan1.add("West", pan);
			Panel pan2 = new Panel();
			pan2.add(pan1);
			Panel p = new Panel(new BorderLayout());
			p.add("North", roles);
			p.add("South", pan2);
			add("North", p);
		}
	}

	/**
	 * Shows the role's properties one per row as "key = value" in a single-selection list, with
	 * Add and Remove buttons below. A double-click or Enter on a row opens replaceProperty.
	 */
	class PropertiesPanel extends Panel
	{

		protected void addProperty()
		{
			if(role == null)
				return;
			if(!role.isEditable())
				return;
			TextField key = new TextField();
			TextField val = new TextField();
			Component data[] = {
				new Label("Enter key name"), key, new Label("Enter value"), val
			};
			InputDialog.openInputDialog(m_parent, "Add property", data);
			if(InputDialog.getStatus() != 0)
				return;
			// A role without a property set gets a new UamsProperties attached before the first
			// put.
			UamsProperties props = ((UamsRole)role.getObject()).getProperties();
			if(props == null)
			{
				props = new UamsProperties();
				((UamsRole)role.getObject()).setProperties(props);
			}
			// An existing key's row still shows the old value, so the whole list is rebuilt. A new
			// key just appends a row in the same " = " format that updateRole writes.
			boolean existed = props.get(key.getText()) != null;
			props.put(key.getText(), val.getText());
			if(existed)
				updateRole();
			else
				properties.add((new StringBuilder()).append(key.getText()).append(" = ").append(val.getText()).toString());
			role.setChanged(true, -1);
		}

		protected void replaceProperty()
		{
			if(role == null)
				return;
			if(!role.isEditable())
				return;
			String p = properties.getSelectedItem();
			// The text splits on whitespace. k is the token just before the first "=" that follows
			// a token, and v is the rest of the row after it. Example: "timeout = 30" gives k
			// "timeout" and v "30".
			StringTokenizer st = new StringTokenizer(p);
			String k = null;
			String v = null;
			do
			{
				if(!st.hasMoreTokens())
					break;
				String text = st.nextToken();
				if(text.equals("=") && k != null)
				{
					// The rest of the row after "=" begins with the space from the " = " format,
					// which substring(1) drops.
					v = st.hasMoreTokens() ? st.nextToken("").substring(1) : "";
					break;
				}
				k = text;
			} while(true);
			TextField key = new TextField(k);
			TextField val = new TextField(v);
			Component data[] = {
				new Label("Enter key name"), key, new Label("Enter value"), val
			};
			InputDialog.openInputDialog(m_parent, "Change property", data);
			if(InputDialog.getStatus() != 0)
				return;
			UamsProperties props = ((UamsRole)role.getObject()).getProperties();
			if(props == null)
			{
				props = new UamsProperties();
				((UamsRole)role.getObject()).setProperties(props);
			}
			// Removing the old key first means a renamed property leaves no entry under its old
			// name. If the new key matches another property, that entry is overwritten and the
			// list is rebuilt so its stale row goes. Otherwise the edited row is swapped for one
			// new row.
			props.remove(k);
			boolean existed = props.get(key.getText()) != null;
			props.put(key.getText(), val.getText());
			properties.remove(p);
			if(existed)
				updateRole();
			else
				properties.add((new StringBuilder()).append(key.getText()).append(" = ").append(val.getText()).toString());
			role.setChanged(true, -1);
		}

		protected void removeProperty()
		{
			if(role == null)
				return;
			if(!role.isEditable())
				return;
			String p = properties.getSelectedItem();
			if(p == null)
				return;
			// The key is the token just before the first "=" that follows a token, as in
			// replaceProperty.
			StringTokenizer st = new StringTokenizer(p);
			String key = null;
			do
			{
				if(!st.hasMoreTokens())
					break;
				String text = st.nextToken();
				if(text.equals("=") && key != null)
					break;
				key = text;
			} while(true);
			UamsProperties props = ((UamsRole)role.getObject()).getProperties();
			props.remove(key);
			// Removes the row by its selected index rather than by its text.
			properties.remove(properties.getSelectedIndex());
			role.setChanged(true, -1);
		}

		public void updateRole()
		{
			properties.removeAll();
			if(role == null)
				return;
			UamsProperties props = ((UamsRole)role.getObject()).getProperties();
			if(props == null)
				return;
			// Rows follow the order in which props.keys() yields keys, each value shown through
			// toString.
			Enumeration keys = props.keys();
			do
			{
				if(!keys.hasMoreElements())
					break;
				Object key = keys.nextElement();
				properties.add((new StringBuilder()).append(key.toString()).append(" = ").append(props.get(key).toString()).toString());
			} while(true);
		}

		List properties;

		public PropertiesPanel(int rows)
		{
			properties = null;
			properties = new List(rows, false);
			properties.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent actionevent)
				{
					replaceProperty();
				}

			});
			setBackground(Color.lightGray);
			setLayout(new BorderLayout(12, 12));
			Button ok = new Button("Add");
			ok.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent actionevent)
				{
					if(GeneralLock.locked)
						return;
					else
						addProperty();
				}

			});
			Button cancel = new Button("Remove");
			cancel.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent actionevent)
				{
					if(GeneralLock.locked)
						return;
					else
						removeProperty();
				}

			});
			Panel pan = new Panel(new GridLayout(0, 2, 12, 12));
			pan.add(ok);
			pan.add(cancel);
			Panel pan1 = new Panel(new BorderLayout());
			pan1.add("West", pan);
			Panel pan2 = new Panel();
			pan2.add(pan1);
			Panel p = new Panel(new BorderLayout());
			p.add("North", properties);
			p.add("South", pan2);
			add("North", p);
		}
	}


	/**
	 * Builds the selector and both pages; role starts null, so the first updateRole calls only
	 * clear the lists.
	 */
	public RoleCardPanel(Frame parent, RolesList rolesList, int rows)
	{
		role = null;
		m_parent = parent;
		this.rolesList = rolesList;
		setLayout(new BorderLayout());
		setBackground(Color.lightGray);
		setFont(new Font("Helvetica", 0, 12));
		Panel cp = new Panel();
		Choice c = new Choice();
		c.addItemListener(new ItemListener()
        {

            // State 1 is ItemEvent.SELECTED. The chosen text equals a card name, the same strings
            // as ROLESPANEL and PROPSPANEL, so CardLayout.show brings that page forward.
            public void itemStateChanged(ItemEvent e)
			{
				String item = (String)e.getItem();
				if(e.getStateChange() == 1)
				{
					CardLayout cl = (CardLayout)cards.getLayout();
					cl.show(cards, item);
				}
			}

		});
		c.addItem("Roles");
		c.addItem("Properties");
		cp.add(c);
		add("North", cp);
		cards = new Panel();
		cards.setLayout(new CardLayout());
		m_RolesPanel = new RolesPanel(rows);
		m_PropsPanel = new PropertiesPanel(rows);
		m_RolesPanel.updateRole();
		m_PropsPanel.updateRole();
		cards.add("Roles", m_RolesPanel);
		cards.add("Properties", m_PropsPanel);
		add("Center", cards);
	}

	/**
	 * Switching roles refreshes both pages; null empties them.
	 */
	public void setRole(RoleObject role)
	{
		this.role = role;
		m_RolesPanel.updateRole();
		m_PropsPanel.updateRole();
	}

	private RolesPanel m_RolesPanel;
	private PropertiesPanel m_PropsPanel;
	Panel cards;
	Frame m_parent;
	private RoleObject role;
	/**
	 * Supplies the names that addRole offers as subroles.
	 */
	private RolesList rolesList;
	static final String ROLESPANEL = "Roles";
	static final String PROPSPANEL = "Properties";
}
