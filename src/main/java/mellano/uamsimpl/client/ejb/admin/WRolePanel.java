/*
 * Edits one role in two tabs: a list of the role names it holds and a key/value table of its
 * properties. Both inner panels read the enclosing m_role, so setObject swaps the role and reset
 * refills both tables from it. The no-argument constructor leaves the tables empty until setObject
 * is called. Each add or remove button changes the role first, then the table, then calls
 * fireChange.
 */
package mellano.uamsimpl.client.ejb.admin;

import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

class WRolePanel extends WUamsObjPanel
{
	/**
	 * m_role is the role being edited and m_obj is its wrapper; both stay null with the
	 * no-argument constructor.
	 */
	protected UamsRole		m_role;
	protected WRoleObject	m_obj;

	//Panel
	private RolesPanel		m_RolesPanel;
	private PropertiesPanel m_PropsPanel;

	/**
	 * Builds the tabs with no role loaded; the inner panels' refillTable calls return at once
	 * because m_role is null.
	 */
	WRolePanel()
	{
		createPane();
	}
	/**
	 * The role is set before createPane so the inner panels' constructors can fill their tables
	 * from it.
	 */
	WRolePanel(WRoleObject role)
	{
	 	m_obj = role;
		m_role = (UamsRole)m_obj.getObject();
		createPane();
	}
	/**
	 * Needs createPane to have run, which both constructors do; reset then reloads both tables for
	 * the new role.
	 */
	public void setObject(WRoleObject role)
	{
	 	m_obj = role;
		m_role = (UamsRole)m_obj.getObject();
		reset();
	}


	void createPane()
	{
        tabbedPane = new JTabbedPane();
        ImageIcon icon = null;

		m_RolesPanel = new RolesPanel();
		tabbedPane.addTab("Roles", icon, m_RolesPanel, "Roles info ");    
        tabbedPane.setSelectedIndex(0);

		m_PropsPanel = new PropertiesPanel();
		tabbedPane.addTab("Properties", icon, m_PropsPanel, "Properties info ");    
	}
	void reset()
	{
		m_RolesPanel.reset();
		m_PropsPanel.reset();
	}	
	/**
	 * Single-column table of the names returned by m_role.getRoles, with buttons to add and remove
	 * names.
	 */
	class RolesPanel extends JPanel
	{

		
		private JTable table;
	
		RolesPanel()
		{
			setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
			setBounds(12, 12, 12, 12);
			setLayout(new GridLayout(0,1,12,12));		

			Vector data = new Vector();
			Vector colNames = new Vector();

			colNames.addElement(new String("Role Name"));
			WTableModel tableModel = new WTableModel(data,colNames);
    	
			this.table = new JTable(tableModel);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			refillTable();
    
			JScrollPane tablePane = new JScrollPane(this.table);
		

			JButton addButton = new JButton("Add Role");
			addButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// With no role loaded there is nothing to add a name to.
					if (m_role == null)
						return;
					
					String msgStringRole = "Enter role name to add";

					Object[] options = {"OK","Cancel"};
					Object[] array = {msgStringRole, roleComboBox, new JLabel(" ")};
					// The dialog shows the prompt and the shared roleComboBox; any answer other
					// than OK cancels.
					int selectedValue = WInputDialog.showOptionDialog("Add role",m_frame,m_PropsPanel,array,JOptionPane.QUESTION_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
					if (selectedValue != JOptionPane.OK_OPTION)
						return;

					Object selected = roleComboBox.getSelectedItem();
					// The selected item is cast to String and trimmed, so a blank or
					// whitespace-only name is ignored on the next check.
					String text = (selected == null) ? null : ((String)selected).trim();

					if  ((text == null) || text.equals(""))
						return;
					// An index of -1 means the name was typed rather than picked from the list, so
					// verifyRole checks it against the repository first.
					if (roleComboBox.getSelectedIndex()==-1) {
						if (!roleComboBox.verifyRole(text)) {
							JOptionPane.showMessageDialog(m_PropsPanel, "This role does not exist at the repository");
							return;
						}
					}
					// A false result from addRole is reported as the role already holding this
					// name, and the table is left unchanged.
					if (m_role.addRole(text))	{
						Vector vec = new Vector();
						vec.addElement(text);
						((WTableModel)table.getModel()).insertRow(vec);									
						fireChange();
					} else {
						JOptionPane.showMessageDialog(m_PropsPanel, "Object already has this role");
					}
				}
			});    
	
			JButton remButton = new JButton("Remove Role");
			remButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
			     
					// The view row is used directly as the model index, which holds because no
					// sorter is set on this table.
					int selection = table.getSelectedRow();

					if (m_role == null || selection < 0)
						return;

					int returnVal = JOptionPane.showConfirmDialog(tabbedPane, "Are you sure you want to delete the selected role?", "Remove role", JOptionPane.YES_NO_OPTION);
	
					if (returnVal!=JOptionPane.YES_OPTION)
						return;

					// The name is read from column 0 of the selected row, then removed from the
					// role and from the table at the same index.
					Vector row = (Vector)((WTableModel)table.getModel()).getRow(selection);
					String text = (String)row.elementAt(0);
				
					// Remove from role and table
					m_role.removeRole(text);
					((WTableModel)table.getModel()).deleteRow(selection);
					fireChange();
				}
			});    


			JPanel bPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
			JPanel bPane2 = new JPanel(new GridLayout(1,0,12,12));
			bPane2.add(addButton);
			bPane2.add(remButton);
			bPane.add(bPane2, BorderLayout.EAST);

			JPanel pane = new JPanel(new BorderLayout(20,20));
			pane.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
			pane.add(tablePane, BorderLayout.CENTER);
			pane.add(bPane, BorderLayout.SOUTH);

			JPanel pane2 = new JPanel(new GridLayout(0,1,12,12));
			pane2.setBorder(BorderFactory.createTitledBorder("Roles"));
			pane2.add(pane);
			add(pane2);
    	}

		void refillTable()
		{
			Enumeration roles = null;
		
			if (m_role==null)
				return;
			// Clears the table one row at a time from the top before reloading, so a refill never
			// duplicates rows.
			while (table.getRowCount()>0)
				((WTableModel)table.getModel()).deleteRow(0);

			roles = m_role.getRoles();
			while (roles.hasMoreElements()) {
				Vector vec = new Vector();
				vec.addElement(roles.nextElement());
				((WTableModel)table.getModel()).insertRow(vec);			
			}
		}
		void reset()
		{
			refillTable();
		}	
    }
	/**
	 * Key/value table of the role's UamsProperties, with buttons to add or replace entries and to
	 * remove them.
	 */
	class PropertiesPanel extends JPanel
	{
		private 		JTable table;
		/**
		 * Set by refillTable from m_role.getProperties, or to a new object attached with
		 * setProperties when the role has none; add and remove change this object.
		 */
		private 		UamsProperties m_properties;


		private			JTextField key;
		private JTextField value;

	
		PropertiesPanel()
		{
			setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
			setBounds(12, 12, 12, 12);
			setLayout(new GridLayout(0,1,12,12));		

			Vector data = new Vector();
			Vector colNames = new Vector();

			colNames.addElement(new String("Key"));
			colNames.addElement(new String("Value"));
			WTableModel tableModel = new WTableModel(data,colNames);
    	
			this.table = new JTable(tableModel);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			refillTable();
    
			JScrollPane tablePane = new JScrollPane(this.table);
		

			JButton addButton = new JButton("Add Property");
			addButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{

					String msgStringKey = "Enter new key";
					String msgStringValue = "Enter new value";

					// New fields are made for each dialog so earlier input does not show again.
					key = new JTextField();
					value = new JTextField();
				
					Object[] array = {msgStringKey, key, msgStringValue, value};
					Object[] options = {"OK","Cancel"};

					if (m_role == null)
						return;
				
					int n = WInputDialog.showOptionDialog("New property",m_frame,m_PropsPanel,array,JOptionPane.QUESTION_MESSAGE,JOptionPane.OK_CANCEL_OPTION);

					if (n == JOptionPane.OK_OPTION) {
						String keyStr = key.getText();
						String valueStr = value.getText();

						// A key that is empty after trimming is rejected, but the key and value
						// are stored untrimmed.
						if (keyStr.trim().compareTo("")==0) {
							JOptionPane.showMessageDialog(m_PropsPanel, "You entered illegal key");
							return;
						}
						Vector vec = new Vector();
						vec.addElement(keyStr);
						vec.addElement(valueStr);
						// put returns the previous value for the key; when it is non-null the old
						// row is found by key and removed, and the new row is appended. Changing
						// key "a" from "1" to "2" therefore moves row ["a","2"] to the end.
						Object ret = m_properties.put(keyStr,valueStr);
						if (  ret != null)	{
							int indx;
							indx = ((WTableModel)table.getModel()).getRowIndex(keyStr);
							if (indx != -1)
								((WTableModel)table.getModel()).deleteRow(indx);
						}
						((WTableModel)table.getModel()).insertRow(vec);									
						fireChange();
					}
				}
			});    
	
			JButton remButton = new JButton("Remove Property");
			remButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					int selection = table.getSelectedRow();
					if (selection < 0) 
						return;

					if (m_role == null)
						return;

					int returnVal = JOptionPane.showConfirmDialog(m_PropsPanel, "Are you sure you want to delete the selected property?", "Remove property", JOptionPane.YES_NO_OPTION);
		 
					if (returnVal!=JOptionPane.YES_OPTION)
						return;

					// The key in column 0 of the selected row is removed from the properties, then
					// that row is removed from the table.
					Vector row = (Vector)((WTableModel)table.getModel()).getRow(selection);
					Object key = row.elementAt(0);					

					// Remove from properties and table
					m_properties.remove(key);
					((WTableModel)table.getModel()).deleteRow(selection);
					fireChange();
				}
			});    


			JPanel bPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
			JPanel bPane2 = new JPanel(new GridLayout(1,0,12,12));
			bPane2.add(addButton);
			bPane2.add(remButton);
			bPane.add(bPane2, BorderLayout.EAST);

			JPanel pane = new JPanel(new BorderLayout(20,20));
			pane.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
			pane.add(tablePane, BorderLayout.CENTER);
			pane.add(bPane, BorderLayout.SOUTH);

			JPanel pane2 = new JPanel(new GridLayout(0,1,12,12));
			pane2.setBorder(BorderFactory.createTitledBorder("Properties"));
			pane2.add(pane);
			add(pane2);
    	}

		void refillTable()
		{
			if (m_role==null)
				return;
			while (table.getRowCount()>0)
				((WTableModel)table.getModel()).deleteRow(0);

			m_properties = m_role.getProperties();
									
			// A role without properties gets a new empty UamsProperties attached, so m_properties
			// is non-null after any refill with a role loaded.
			if (m_properties==null) {
				m_properties = new UamsProperties();
				m_role.setProperties(m_properties);
			}
			
			// Rows follow the order of the keys enumeration, one row of key and value per entry.
			Enumeration keys = m_properties.keys();	
			while (keys.hasMoreElements()) {
				Vector vec = new Vector();
				Object key = keys.nextElement();
				vec.addElement(key);
				vec.addElement(m_properties.get(key));
				((WTableModel)table.getModel()).insertRow(vec);			
			}
		}
		void reset()
		{
			refillTable();
		}	
    }
}
