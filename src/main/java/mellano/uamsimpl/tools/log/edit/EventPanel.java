/*
 * Builds a Swing editor for one event element of a DOM tree, shown as three tabs: the event's
 * name, severity and facility attributes; a list of attr elements kept under the event's first
 * child; and a table of message elements kept under its last child. loadNode must run before any
 * control is used, because every listener and model reads the shared m_node. Edits are written
 * straight into the DOM, and each is followed by fireStateChanged from ChangeListenerList. New
 * elements and text nodes come from the NodeProvider, and the add dialogs go through
 * InputDialog.showOptionDialog.
 */
package mellano.uamsimpl.tools.log.edit;

import mellano.uams.log.UamsLog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Event pane panel
 */

public class EventPanel
        extends ChangeListenerList
{
    /**
     * Outer panel returned by getPanel; the add dialogs are also positioned relative to it.
     */
    JPanel mainPanel;

    /**
     * Shared by all three tabs; it stays null until loadNode runs, so any listener fired before
     * that would fail.
     */
    Node m_node;	// last loaded node

    /**
     * Supplies the attribute choices and creates every new element and text node added by the
     * tabs.
     */
    LogContent.NodeProvider m_NodeProvider;

    /**
     * Parent for the duplicate-locale error dialog.
     */
    Frame	m_parent;

    /**
     * Item lists for the two combo boxes; loaded attribute values are matched against them by
     * string equality.
     */
    public final String[] severity = UamsLog.getSeverityNames();
    public final String[] facility = UamsLog.getFacilityNames();

    private GeneralPanel m_GeneralPanel;
    private AttrPanel m_AttrPanel;
    private MsgPanel m_MsgPanel;

    /**
     * The focus and action listeners passed in are attached only to the name field, and the name
     * text is not written back by this class.
     */
    public EventPanel(LogContent.NodeProvider provider, Frame parent,
			FocusListener flistener, ActionListener alistener)
    {
	m_NodeProvider	= provider;
	m_parent	= parent;

	mainPanel = new JPanel();

	// panel for event info
	JPanel ePane = new JPanel( new BorderLayout(10, 10));
	ePane.setBorder(BorderFactory.createTitledBorder("Event"));

	// create a tabbed panel
	JTabbedPane tabbedPane = new JTabbedPane();
	ImageIcon icon = null;
	m_GeneralPanel=new GeneralPanel(flistener, alistener);
	tabbedPane.addTab("General",icon,m_GeneralPanel, "General info ");
	    tabbedPane.setSelectedIndex(0);

	m_AttrPanel = new AttrPanel();
	tabbedPane.addTab("Attributes",icon,m_AttrPanel, "Event attributes ");

	m_MsgPanel = new MsgPanel();
	tabbedPane.addTab("Messages",icon,m_MsgPanel, "Event messages ");

	JPanel gpane = new JPanel(new BorderLayout(10,10));
	gpane.add(tabbedPane, BorderLayout.CENTER);
	gpane.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));

	ePane.add(gpane, BorderLayout.CENTER);

	// level pane
	mainPanel = new JPanel( new BorderLayout(10, 10));
	mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

	mainPanel.add(ePane, BorderLayout.CENTER);
    }

    public JPanel getPanel()
    {
	return mainPanel;
    }

    public void loadNode(Node node)
    {
	// Must be set before the tabs load, since each tab reads m_node.
	m_node = node;
	m_GeneralPanel.loadNode();
	m_AttrPanel.loadNode();
	m_MsgPanel.loadNode();
	mainPanel.revalidate();
    }

    public void reset()
    {
	m_GeneralPanel.reset();
	m_AttrPanel.reset();
	m_MsgPanel.reset();
    }

    /**
     * Name, severity and facility editor; the two combo boxes write their selection back into the
     * matching attribute of m_node.
     */
    class GeneralPanel extends JPanel
    {
	private JTextField nameField;
	private JComboBox severityComboBox;
	private JComboBox facilityComboBox;
	private String eventName;

	GeneralPanel(FocusListener focusListener,
				ActionListener actionListener)
	{
	    JPanel pane = new JPanel();
	    GridBagLayout gridbag = new GridBagLayout();
	    GridBagConstraints c = new GridBagConstraints();
	    c.fill = GridBagConstraints.HORIZONTAL;
	    pane.setLayout(gridbag);

	    JLabel l = new JLabel("Name", SwingConstants.LEFT);
	    l.setPreferredSize(new Dimension(100,20));
	    c.gridx = 0;
	    c.gridy = 0;
	    gridbag.setConstraints(l, c);
	    pane.add(l);

	    nameField = new JTextField();
	    nameField.setEditable(true);
	    nameField.addFocusListener(focusListener);
	    nameField.addActionListener(actionListener);

	    nameField.setPreferredSize(new Dimension(200,20));
	    c.gridx = 1;
	    c.gridy = 0;
	    c.insets = new Insets(0,12,0,0);
	    gridbag.setConstraints(nameField, c);
	    pane.add(nameField);

	    l = new JLabel("Severity", SwingConstants.LEFT);
	    c.gridx = 0;
	    c.gridy = 1;
	    c.insets = new Insets(12,0,0,0);
	    gridbag.setConstraints(l, c);
	    pane.add(l);

	    // JComboBox fires its action listener on setSelectedItem too, so loadNode also runs this
	    // listener, which writes the loaded value back and fires a state change.
	    severityComboBox = new JComboBox<>(severity);
	    severityComboBox.addActionListener(new ActionListener()
	    {
		public void actionPerformed(ActionEvent e)
		{
		    String severity =
		    (String)severityComboBox.getSelectedItem();

		    // The severity attribute must already exist on the node; getNamedItem returns null
		    // otherwise and setNodeValue would then throw.
		    NamedNodeMap map = m_node.getAttributes();
		    Node nn = map.getNamedItem("severity");
		    nn.setNodeValue(severity);
		    EventPanel.this.fireStateChanged();
		}
	    });
	    c.gridx = 1;
	    c.gridy = 1;
	    c.insets = new Insets(12,12,0,0);
	    gridbag.setConstraints(severityComboBox, c);
	    pane.add(severityComboBox);

	    l = new JLabel("Facility", SwingConstants.LEFT);
	    c.gridx = 0;
	    c.gridy = 2;
	    c.insets = new Insets(12,0,0,0);
	    gridbag.setConstraints(l, c);
	    pane.add(l);

	    facilityComboBox = new JComboBox<>(facility);
	    facilityComboBox.addActionListener(new ActionListener()
	    {
		public void actionPerformed(ActionEvent e)
		{
		    String facility =
		    (String)facilityComboBox.getSelectedItem();

		    NamedNodeMap map = m_node.getAttributes();
		    Node nn = map.getNamedItem("facility");
		    nn.setNodeValue(facility);
		    EventPanel.this.fireStateChanged();
		}
	    });
	    c.gridx = 1;
	    c.gridy = 2;
	    c.insets = new Insets(12,12,0,0);
	    gridbag.setConstraints(facilityComboBox, c);
	    pane.add(facilityComboBox);

	    JPanel gpane = new JPanel(new BorderLayout(10,10));
	    gpane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	    gpane.add(pane, BorderLayout.NORTH);

	    setLayout( new BorderLayout(10, 10));
	    setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	    add(gpane, BorderLayout.WEST);
	}

	/**
	 * Reads the three attributes, each of which must be present; for a non-editable combo box, a
	 * value that is not in the list leaves the previous selection showing.
	 */
	void loadNode()
	{
	    NamedNodeMap map = m_node.getAttributes();
	    Node nn = map.getNamedItem("name");
	    eventName = nn.getNodeValue();
	    nameField.setText(eventName);

	    nn = map.getNamedItem("severity");
	    severityComboBox.setSelectedItem(nn.getNodeValue());

	    nn = map.getNamedItem("facility");
	    facilityComboBox.setSelectedItem(nn.getNodeValue());
	}

	void reset()
	{
	}

    }	/* GeneralPanel ends here */

    /**
     * Edits the attr elements stored under the event's first child, each identified by its name.
     */
    class AttrPanel extends JPanel
    {
	private JList attrList;
	private NodeListModel attrModel;

	AttrPanel()
	{
	    attrList = new JList<>();
	    attrList.setVisibleRowCount(6);
	    JScrollPane pane = new JScrollPane(attrList);

	    JPanel bPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
	    JPanel bPane2 = new JPanel(new GridLayout(1, 0, 12, 12));

	    JButton addButton = new JButton("Add");
	    addButton.addActionListener(new ActionListener()
	    {
	        public void actionPerformed(ActionEvent e)
		{
		    // Offers the provider's attribute list; each chosen entry is cast to Node and its
		    // toString is used as the name of the new attr element.
		    JList attrs = new JList<>(m_NodeProvider.getAttrList());
		    attrs.setSelectionMode(
					ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		    attrs.setVisibleRowCount(4);
		    JScrollPane sp = new JScrollPane(attrs);

		    Object[] array = {"Choose attribute to add", sp};
		    int res = InputDialog.showOptionDialog("Add attribute",
                    				null,
                    				mainPanel,
                    				array,
                    				JOptionPane.PLAIN_MESSAGE,
                    				JOptionPane.OK_CANCEL_OPTION);

		    if(res == JOptionPane.OK_OPTION)
		    {
			Object nodes[] = attrs.getSelectedValues();

			for(int i = 0; i < nodes.length; i++)
			{
			    Node node = (Node) nodes[i];
			    String name = node.toString();

			    // Only names for which contains returns -1 get a new element, so if "a" exists and
			    // "a" and "b" are chosen, only "b" is added.
			    int index = attrModel.contains(name, true);
			    if (index == -1)
			    {
				Element elemNode =
					m_NodeProvider.getNewElem("attr");
				elemNode.setAttribute("name", name);
				attrModel.add(elemNode);
			    }
			}
		        // Fires after any OK, even when every chosen name was already present.
		        EventPanel.this.fireStateChanged();
		    }
		}
	    });

	    JButton delButton = new JButton("Delete");
	    delButton.addActionListener(new ActionListener()
	    {
	        public void actionPerformed(ActionEvent e)
		{
		    Object all[] = attrList.getSelectedValues();
		    boolean changed = false;

		    for(int i = 0; i < all.length; i++)
		    {
			// The lookup goes by toString, like the add path; an ArrayIndexOutOfBoundsException
			// from remove is swallowed, and that item does not set changed.
			int index = 
				attrModel.contains(((Node)all[i]).toString(), true);
			try
			{
			    attrModel.remove(index);
			    changed = true;
			}
			catch(ArrayIndexOutOfBoundsException ex){} // ignore
		    }
		    // A state change is reported only if at least one remove succeeded.
		    if (changed)
			EventPanel.this.fireStateChanged();
		}
	    });

	    bPane2.add(addButton);
	    bPane2.add(delButton);
	    bPane.add(bPane2, BorderLayout.EAST);

	    setLayout( new BorderLayout(10, 10));
	    setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	    add(pane, BorderLayout.CENTER);
	    add(bPane, BorderLayout.SOUTH);
	}

	/**
	 * Rebuilds the model over the current event's first child, so the list from the previous event
	 * is dropped.
	 */
	void loadNode()
	{
	    Node node = m_node.getFirstChild();
	    attrModel = new NodeListModel(node);
	    attrList.setModel(attrModel);
	    attrList.revalidate();
	}

	void reset()
	{
	}

    } /* AttrPanel ends here */

    class MsgPanel extends JPanel
    {
	/**
	 * Index into the language list preselected in the next Add dialog; 0 is always "default".
	 */
	private int lastLocale = 0;
	private JTable msgTable = new JTable();
	private MsgNodeTableModel tableModel;

	MsgPanel()
	{
	    msgTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    msgTable.setPreferredScrollableViewportSize(new Dimension(240, 10));
	    JScrollPane pane = new JScrollPane(msgTable);

	    JPanel bPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
	    JPanel bPane2 = new JPanel(new GridLayout(1, 0, 12, 12));

	    JButton addButton = new JButton("Add");
	    addButton.addActionListener(new ActionListener()
	    {
	        public void actionPerformed(ActionEvent e)
		{
		    // "default" is prepended to the locale keys, so keys [a, b] become [default, a, b] and
		    // list index 0 stays "default".
		    Object strs[] = LocaleProvider.listKeys();
		    Object names[] = new String[strs.length + 1];
		    names[0] = new String("default");
		    System.arraycopy(strs, 0, names, 1, strs.length);

		    JList languages = new JList<>(names);
		    languages.setVisibleRowCount(8);
		    languages.setFixedCellHeight(14);
		    languages.setSelectedIndex(lastLocale);
		    JScrollPane lsp = new JScrollPane(languages);

		    JTextField message = new JTextField();
		    message.setColumns(40);
		    new JScrollPane(message);

		    Object[] array = {"Choose language", lsp,
					"Enter message", message};
		    int res = InputDialog.showOptionDialog("Add message",
                    				null,
                    				mainPanel,
                    				array,
                    				JOptionPane.PLAIN_MESSAGE,
                    				JOptionPane.OK_CANCEL_OPTION);

		    if(res == JOptionPane.OK_OPTION)
		    {
			String language =
					    (String)languages.getSelectedValue();
			String msg = message.getText().trim();

			// With no language selected, nothing is added and lastLocale keeps its old value.
			if(language == null)	// do not add
			    return;

			msg = (msg == null) ? "" : msg;

			// "default" is stored as is; any other key is turned into a locale name from the first
			// two values LocaleProvider.keyValues returns for it.
			String locale = "default";
			if (!language.equals(locale))
			{
			    String val[] = LocaleProvider.keyValues(language);
			    locale = LocaleProvider.getLocaleName(val[0], val[1]);
			}
			// Remembered even when the locale turns out to be a duplicate.
			lastLocale = languages.getSelectedIndex();

			// Only one message per locale is allowed; a duplicate shows an error and leaves the
			// DOM unchanged.
			if(tableModel.contains(locale))
			    JOptionPane.showMessageDialog(m_parent,
			    					"This locale already exits",
                                                "Error", JOptionPane.ERROR_MESSAGE);
			else
			{
			    // Builds a message element with a locale attribute and a text child and appends it
			    // as the last table row.
			    Element elemNode=
				    m_NodeProvider.getNewElem("message");
			    elemNode.setAttribute("locale", locale);
			    Text textNode = m_NodeProvider.getNewText(msg);
			    elemNode.appendChild(textNode);
			    tableModel.insertRow(elemNode);
			    EventPanel.this.fireStateChanged();
			}
		    }
		}
	    });

	    JButton delButton = new JButton("Delete");
	    delButton.addActionListener(new ActionListener()
	    {
	        public void actionPerformed(ActionEvent e)
		{
		    // getSelectedRow returns -1 when nothing is selected; deleteRow ignores that, and no
		    // state change is fired.
		    int row = msgTable.getSelectedRow();
		    tableModel.deleteRow(row);
		    if (row >= 0)
			EventPanel.this.fireStateChanged();
		}
	    });

	    bPane2.add(addButton);
	    bPane2.add(delButton);
	    bPane.add(bPane2, BorderLayout.EAST);

	    setLayout( new BorderLayout(10, 10));
	    setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	    add(pane, BorderLayout.CENTER);
	    add(bPane, BorderLayout.SOUTH);
	}

	void loadNode()
	{
	    // Builds the table over the event's last child and then caps the width of the locale
	    // column.
	    tableModel = new MsgNodeTableModel(m_node.getLastChild());
	    msgTable.setModel(tableModel);

	    TableColumn col = msgTable.getColumnModel().getColumn(0);
	    col.setPreferredWidth(120);
	    col.setMaxWidth(150);

	    msgTable.revalidate();
	}

	void reset()
	{
	}

	/**
	 * Table view over the children of a messages node: each child is a row, column 0 is its locale
	 * attribute and column 1 its first child's text. It reads the DOM on every call, so appended
	 * or removed children show up at once.
	 */
	private class MsgNodeTableModel extends AbstractTableModel
	{
	    private Node m_node;

	    public MsgNodeTableModel(Node node)
	    {
		m_node = node;
	    }

	    /**
	     * Only the message text can be edited; locales are fixed once added.
	     */
	    public boolean isCellEditable(int row, int col)
	    {
		if(col == 1)
		    return true;
		else
		    return false;
	    }

	    public int getRowCount()
	    {
		return m_node.getChildNodes().getLength();
	    }

	    public int getColumnCount()
	    {
		return 2;
	    }

	    /**
	     * Out-of-range cells give null, and a message with no text child shows as an empty string;
	     * every child is assumed to carry a locale attribute.
	     */
	    public Object getValueAt(int row, int column)
	    {
		NodeList list = m_node.getChildNodes();
		if (!(row >= 0 && row < list.getLength() &&
				column >= 0 && column < 2))
		    return null;

		Node node = list.item(row);
		if (column == 0)
		{
		    NamedNodeMap attrs = node.getAttributes();
		    node = attrs.getNamedItem("locale");
		    return node.getNodeValue();
		}
		else
		{
		    if (node.hasChildNodes())
		    {
			node = node.getFirstChild();
			return node.getNodeValue();
		    }
		    else
			return new String("");
		}
	    }

	    /**
	     * Writes are accepted only for column 1 on an existing row; anything else is silently
	     * ignored.
	     */
	    public void setValueAt(Object value, int row, int col)
	    {
		NodeList list = m_node.getChildNodes();
		if (!(row >= 0 && row < list.getLength() && col == 1))
		    return;

		Node node = list.item(row);
		// A message element loaded with empty text has no text child, so one is added first.
		if (node.getFirstChild() == null)
		    node.appendChild(m_NodeProvider.getNewText(""));
		node = node.getFirstChild();
		node.setNodeValue((String)value);
		fireTableCellUpdated(row, col);
		EventPanel.this.fireStateChanged();
	    }

	    public String getColumnName(int col)
	    {
		switch(col)
		{
		case 0:
		    return "Locale";
		case 1:
		    return "Message";
		default:
		    return null;
		}
	    }

	    void insertRow(Node node)
	    {
		// The index is read before appending, so with 3 rows the new node becomes row 3 and the
		// insert event names row 3.
		int index = getRowCount();
		m_node.appendChild(node);
		fireTableRowsInserted(index, index);
	    }

	    /**
	     * Out-of-range indexes, including -1 for no selection, return without change or event.
	     */
	    void deleteRow(int index)
	    {
		NodeList list = m_node.getChildNodes();
		if (!(
			index >= 0 &&
		    	index < list.getLength()
		     ))
		    return;

		m_node.removeChild(list.item(index));
		fireTableRowsDeleted(index, index);
	    }

	    /**
	     * Returns the row's child node, or null when the row is out of range.
	     */
	    Object getRow(int row)
	    {
		NodeList list = m_node.getChildNodes();
		if (!(
			row >= 0 &&
		    	row < list.getLength()
		     ))
		    return null;

		return list.item(row);
	    }

	    /**
	     * Looks for an exact match on the locale attribute of each child.
	     */
	    boolean contains(String name)
	    {
		NodeList list = m_node.getChildNodes();

		for (int i = 0; i < list.getLength(); i++)
		{
		    Node node = list.item(i);
		    NamedNodeMap map = node.getAttributes();
		    node = map.getNamedItem("locale");
		    if(name.equals(node.getNodeValue()))
			return true;
		}
		return false;
	    }
	} // MsgNodeTableModel
    } /* class MsgPanel */
}
