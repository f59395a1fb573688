/*
 * Builds a Swing form for editing one attribute element of a DOM log document: a name field, a
 * type chooser and a description area. loadNode copies the element's name and type attributes, and
 * the text under its first child, into the widgets. After that, choosing a type writes it back to
 * the type attribute, and leaving the description area writes the text back under the first child;
 * each write is followed by fireStateChanged. Edits to the name field go only to the action and
 * focus listeners passed to the constructor. getPanel returns the finished component.
 */
package mellano.uamsimpl.tools.log.edit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class AttrPanel extends ChangeListenerList {

    /**
     * The twenty type names offered by the combo box: ten scalar kinds followed by the same ten as
     * arrays. loadNode selects the entry equal to the node's type attribute.
     */
    final public String [] types = 
	 {"char", "byte", "short", "int", "long",
        "float", "double", "string", "bool", "object",
        "char_array", "byte_array", "short_array", "int_array", "long_array",
 	"float_array", "double_array", "string_array", "bool_array", "object_array"};


	/**
	 * Holds the name attribute read by the last loadNode call; the initial value only lasts until
	 * then.
	 */
	private String          attrName = "name";
    private JTextField      nameField;
    private JComboBox       typeComboBox;
    JPanel 					mainPanel;
    private JTextArea       msgArea;
    
    /**
     * The element being edited, set by loadNode. Both widget listeners below dereference it, so
     * loadNode must run before the user touches the type or the description.
     */
    Node					m_node;
    /**
     * Supplies a new Text node when the description element has no text child yet.
     */
    LogContent.NodeProvider	m_NodeProvider;
    Frame					m_parent;

    /**
     * Constructs the attribute panel 
     */


    public AttrPanel (LogContent.NodeProvider np, Frame parent, FocusListener flistener, ActionListener alistener) {
    	
    	m_NodeProvider = np;
    	m_parent = parent;
    	
        JPanel      aPane = new JPanel(new BorderLayout(10,10)),
                    pane, gpane; 

        aPane.setBorder(BorderFactory.createTitledBorder("Attribute"));
        
        // General sub-tab

        pane = new JPanel();

        GridBagLayout       gridbag = new GridBagLayout(); 
        // One constraints object is reused for every cell, so each placement below resets gridx,
        // gridy and insets. fill stays HORIZONTAL for all of them.
        GridBagConstraints  c =       new GridBagConstraints();

        c.fill = GridBagConstraints.HORIZONTAL;

        pane.setLayout(gridbag); 
        pane.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
        
        JLabel  l = new JLabel("Name", SwingConstants.LEFT);

        l.setPreferredSize(new Dimension(100,20));

        // Labels sit in column 0 and editors in column 1, one row per field: name in row 0, type
        // in row 1, description in row 2.
        c.gridx =       0; 
        c.gridy =       0;
        gridbag.setConstraints(l, c); 
        pane.add(l);

        nameField = new JTextField();
        nameField.setEditable(true);
        nameField.addActionListener(alistener);
        nameField.addFocusListener(flistener);
        nameField.setPreferredSize(new Dimension(200,20));

        c.gridx =            1; 
        c.gridy =            0;
        // A 12-pixel left gap separates the editor column from the labels; later rows also add 12
        // pixels on top.
        c.insets =           new Insets(0,12,0,0);
        gridbag.setConstraints(nameField, c); 
        pane.add(nameField);

        l = new JLabel("Type", SwingConstants.LEFT);

        c.gridx =       0; 
        c.gridy =       1;
        c.insets =      new Insets(12,0,0,0);
        gridbag.setConstraints(l, c); 
        pane.add(l);
    	typeComboBox = new JComboBox<String>(types);
    	// Writes the chosen type straight into the existing type attribute node, so that attribute
    	// must already be present on m_node.
    	typeComboBox.addActionListener(new ActionListener()
        {public void actionPerformed (ActionEvent e)
         {String type =  (String )typeComboBox.getSelectedItem();
	      NamedNodeMap map = m_node.getAttributes();
	      Node node = map.getNamedItem("type");
	      node.setNodeValue(type);
	      fireStateChanged();
	      
         }});

        c.gridx =            1; 
        c.gridy =            1;
        c.insets =           new Insets(12,12,0,0);
        gridbag.setConstraints(typeComboBox, c); 
        pane.add(typeComboBox);

        l = new JLabel("Description", SwingConstants.LEFT);

        c.gridx =       0; 
        c.gridy =       2;
        c.insets =      new Insets(12,0,0,0);
        gridbag.setConstraints(l, c); 
        pane.add(l);

        msgArea = new JTextArea("\n\n\n");
        msgArea.addFocusListener( new FocusListener()
        {
          
		@Override
		public void focusGained(FocusEvent e) {
			// do nothing 
			
		}

		@Override
		public void focusLost(FocusEvent e) {
			String msg = msgArea.getText();
			m_node.getAttributes();
			Node node = m_node.getFirstChild();
			if(node.hasChildNodes())
			{
              node = node.getFirstChild();
              node.setNodeValue(msg);
			}
			else {
				Text text = m_NodeProvider.getNewText(msg);   
				node.appendChild(text);
				
			}
			fireStateChanged();
			
		}
        } );
        msgArea.setRows(4);
        msgArea.setColumns(16);
        JScrollPane areaPane = new JScrollPane(msgArea);

        c.gridx =       1;
        c.gridy =       2;
        c.insets =      new Insets(12,12,0,0);
        gridbag.setConstraints(areaPane, c); 
        pane.add(areaPane);

        // Putting the grid in the NORTH of a BorderLayout, and that panel in the WEST of the next
        // one, keeps the form at its preferred size in the top left instead of stretching it.
        gpane = new JPanel(new BorderLayout(10,10));
        gpane.add(pane, BorderLayout.NORTH);

               // The General sub-panel
  		
        JPanel      generalPane = new JPanel(new BorderLayout(10,10));
        generalPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10)); 
        generalPane.add(gpane, BorderLayout.WEST);
        aPane.add(generalPane, BorderLayout.WEST);
    
      mainPanel = new JPanel(new BorderLayout(10,10));
      mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10)); 
      mainPanel.add(aPane, BorderLayout.CENTER);
    }
    
    public JPanel getPanel() {return mainPanel;}

    /**
     * Fills the widgets from an element whose name and type attributes exist and whose first child
     * holds the description text.
     */
    public void loadNode(Node node)
      {m_node = node;
       NamedNodeMap map = m_node.getAttributes();
       Node nn = map.getNamedItem("name");
       attrName = nn.getNodeValue();
       nameField.setText(attrName);
       nn = map.getNamedItem("type");
       // JComboBox.setSelectedItem also fires the action listener above, so loading writes the
       // same type back and fires a state change. m_node is assigned first so that the listener
       // has a node to write to.
       typeComboBox.setSelectedItem(nn.getNodeValue());
       nn = m_node.getFirstChild();
       // An empty first child yields an empty description instead of leaving the previous node's
       // text in the area.
       String attrMsg = "";
       if(nn.hasChildNodes())
       {
    	 nn = nn.getFirstChild();
    	 attrMsg = nn.getNodeValue();
       }
       msgArea.setText(attrMsg);
      }
    
    public void reset() {}

}
