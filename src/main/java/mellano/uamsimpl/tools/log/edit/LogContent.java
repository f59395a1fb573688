/*
 * Builds an internal window for editing a log-definition DOM document. Two single-selection lists
 * sit on top, backed by list models built over the first "attributes" and "events" elements. A
 * detail pane below shows an AttrPanel or EventPanel for the selected entry. Add, rename and
 * delete first check the name, then change a list model and reselect a row, so the list selection
 * listeners reload the detail pane. Selecting in one list clears the other, so only one kind of
 * object is edited at a time. New DOM nodes come from the shared NodeProvider. The first edit that
 * either panel reports marks the window changed and notifies the listener given to setListener.
 */
package mellano.uamsimpl.tools.log.edit;

import mellano.uams.log.UamsLog;
import mellano.uamsimpl.tools.log.compiler.EventBundleParser;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

//======================================================================================
public class LogContent extends JInternalFrame implements InternalMessanger {

    /**
     * Upper limit checked only by addAttr(); a rename removes and re-adds the same node without
     * checking it.
     */
    static final int MAX_ATTR_NUM = 64;

    private InternalMessanger m_listener = null;

    /**
     * Shared by all instances and never decremented here: openFrameCount staggers each new
     * window's position, and openUntitled numbers the windows opened without a file.
     */
    static int openFrameCount = 0;
    static int openUntitled = 0;
    static final int xOffset = 20, yOffset = 20;

    Document m_document = null;
    File m_file = null;
    /**
     * Dirty flag. objectListener sets it, so the "Change" message goes out only for the first edit
     * until setChangeStatus(false) clears it.
     */
    boolean changed = false;
    Frame m_parent = null;

    private String m_filename = "Untitled";

    private NodeProvider m_NodeProvider;
    
    private JList    attrList;
    private NodeListModel attrModel;
    private JList    eventList;
    private NodeListModel eventModel;

    private EventPanel event; 
    private AttrPanel  attr; 

    private ChangeListener objectListener;

    private JPanel viewPane;
    private JSplitPane splitPane, listsPane ;

    /**
     * Rejects a null document before any setup. With a file, the title is the file name; otherwise
     * it is "Untitled #" plus the running untitled count, so the third window opened without a
     * file is titled "Untitled #3".
     */
    public LogContent(Document document, File file, Frame parent) throws IllegalArgumentException {
        super("Log Content", true,   //resizable
                true, //closable
                true, //maximizable
                true);//iconifiable
        if (document == null) throw new IllegalArgumentException();
        if (file != null) { 
            m_file = file; 
            m_filename = file.getName();
        } else {
            openUntitled++;
        }

        m_document = document ;
        m_parent = parent ;

        if (m_file == null) setTitle(m_filename +" #"+ openUntitled);
        else setTitle(m_filename);
        
        // item(0) returns null when the document has no "attributes" element, and that null is
        // what the model then receives.
        Node   attrs = m_document.getElementsByTagName("attributes").item(0);
        attrModel = new NodeListModel(attrs);
        attrList = new JList(attrModel);
        attrList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        attrList.addListSelectionListener(new AttrListListener());
        JScrollPane aPane = new JScrollPane(attrList);
        JPanel bPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JPanel bPane2 = new JPanel(new GridLayout(1,0,12,12));
        JButton newButton = new JButton("Add");
        newButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) { addAttr();  }
            });
        JButton delButton = new JButton("Delete");
        delButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) { delAttr(null); }
            });
        bPane2.add(newButton);
        bPane2.add(delButton);
        bPane.add(bPane2, BorderLayout.EAST);
        JPanel attrPane = new JPanel(new BorderLayout(20, 10));
        attrPane.setBorder(BorderFactory.createTitledBorder("Attributes"));
        attrPane.add(aPane, BorderLayout.CENTER);
        attrPane.add(bPane, BorderLayout.SOUTH);

        Node events = m_document.getElementsByTagName("events").item(0);
        eventModel = new NodeListModel(events);
        eventList = new JList(eventModel);
        eventList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        eventList.addListSelectionListener(new EventListListener());
        JScrollPane ePane = new JScrollPane(eventList);
        JPanel bbPane = new JPanel(new FlowLayout(FlowLayout.CENTER)); 
        JPanel bbPane2 = new JPanel(new GridLayout(1,0,12,12));
        newButton = new JButton("Add");
        newButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) { addEvent(); }
            });
        delButton = new JButton("Delete");
        delButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) { delEvent(null); }
            });
        bbPane2.add(newButton);
        bbPane2.add(delButton);
        bbPane.add(bbPane2, BorderLayout.EAST);
        JPanel eventPane = new JPanel(new BorderLayout(20, 10));
        eventPane.setBorder(BorderFactory.createTitledBorder("Events"));
        eventPane.add(ePane, BorderLayout.CENTER);
        eventPane.add(bbPane, BorderLayout.SOUTH);

        // Created before both panels because each one receives it, giving them this document's
        // node factories and the current attribute list.
        m_NodeProvider = new NodeProvider();

        // Pressing Enter in the attribute name field renames the selected attribute and returns
        // focus to the list. The focus listener below applies the same rename when the user leaves
        // the field without pressing Enter.
        ActionListener aal = new ActionListener() {
                public void actionPerformed(ActionEvent e) { 
                    Object source = e.getSource();
                    if (source instanceof JTextField) {
                        String name = ((JTextField)source).getText();
                        renameAttr(name);
                        attrList.grabFocus();
                    }
                }
            } ;

        FocusListener afl = new FocusListener() { 
                public void focusGained(FocusEvent e) {}
                public void focusLost(FocusEvent e) {
                    Object source = e.getSource();
                    if (source instanceof JTextField) {
                        JTextField src = (JTextField)source;
                        String name = src.getText();
                        renameAttr(name);
                    }
                }
            };
        attr = new AttrPanel(m_NodeProvider, m_parent, afl, aal);

        ActionListener eal = new ActionListener() {
                public void actionPerformed(ActionEvent e) { 
                    Object source = e.getSource();
                    if (source instanceof JTextField) {
                        JTextField src = (JTextField)source;
                        String name = src.getText();
                        renameEvent(name);
                        eventList.grabFocus();
                    }
                }
            } ;

        FocusListener efl = new FocusListener() { 
                public void focusGained(FocusEvent e) {}
                public void focusLost(FocusEvent e) {
                    Object source = e.getSource();
                    if (source instanceof JTextField) {
                        String name = ((JTextField)source).getText();
                        renameEvent(name);
                    }
                }
            };
        event = new EventPanel(m_NodeProvider, m_parent, efl, eal);

        // Shared by both panels. Only the first change after construction or after a reset sends
        // message type 0, code 9, text "Change".
        objectListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (!changed) {
                        setChangeStatus(true);
                        sendMsg(0, 9, "Change");
                    }
                }
            };

        attr.addChangeListener(objectListener);
        event.addChangeListener(objectListener);

        // The lists sit side by side above the detail pane. init() later replaces these pixel
        // divider positions with proportional ones.
        listsPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, attrPane, eventPane);
        listsPane.setDividerLocation(140);
        viewPane = new JPanel(new GridLayout());
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, listsPane, viewPane);
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerLocation(180);

        JScrollPane pp = new JScrollPane(splitPane);

        setContentPane(pp);
        setSize(400, 400);
        // Cascades the windows: the first opens at (0,0), the second at (20,20), the third at
        // (40,40).
        setLocation(xOffset * openFrameCount, yOffset * openFrameCount);
        openFrameCount++;
    }

    /**
     * Ignores blank input, no selection or a name equal to the entry's current string form. An
     * illegal name or one used by another entry shows a message; a match on the selected entry
     * itself passes. The node is removed, its "name" attribute is rewritten in place, and
     * addAttr(Node) re-adds it, selecting it at whatever index the model returns.
     */
    protected void renameAttr(String name) {
        if ((name == null) || (name.trim().equals(""))) return;
        int index = attrList.getSelectedIndex();
        if (index < 0) return;
        name = name.trim();
        if (name.equals(attrModel.getElementAt(index).toString())) return;
        if (!NameVerifier.verify(name)) {
            JOptionPane.showMessageDialog(m_parent, "Illegal name: only leters or digits are allowed");
            return;
        }
        int found = attrModel.contains(name, true);
        if ((found != -1) && (found != index)) {
            JOptionPane.showMessageDialog(m_parent, "Attribute already exixts");
            return;
        }
        Node node = (Node) attrModel.remove(index);
        NamedNodeMap map = node.getAttributes();
        Node nn = map.getNamedItem("name");
        nn.setNodeValue(name);
        addAttr(node);
    }

    /**
     * Same steps as renameAttr with one combined check. The message is the illegal-name text only
     * when no other entry has the name, so a name that is both illegal and a duplicate is reported
     * as a duplicate.
     */
    protected void renameEvent(String name) {
        if ((name == null) || (name.trim().equals(""))) return;
        int index = eventList.getSelectedIndex();
        if (index < 0) return;
        name = name.trim();
        if (name.equals(eventModel.getElementAt(index).toString())) return;
        int found = eventModel.contains(name, true);
        if (!NameVerifier.verify(name) || ((found != -1) && (found != index))) {
            JOptionPane.showMessageDialog(m_parent, (found == -1 || found == index) ? "Illegal name: only leters or digits are allowed" : "Envent already exists");
            return;
        }
        Node node = (Node) eventModel.remove(index);
        NamedNodeMap map = node.getAttributes();
        Node nn = map.getNamedItem("name");
        nn.setNodeValue(name);
        addEvent(node);
    }

    /**
     * Searches whichever list has a selection, attributes first; with neither selected it shows an
     * error. The typed text goes to the model's find, and a hit selects that row, which reloads
     * the detail pane through the list listener.
     */
    protected void goTo() {
        int swtch = -1;
        int index = attrList.getSelectedIndex();
        if (index >= 0) {
            swtch = 0;
        } else {
            index = eventList.getSelectedIndex();
            if (index >= 0) { swtch = 1; }
        }
        if (swtch == -1) { 
            JOptionPane.showMessageDialog(m_parent, "Neither attribute nor event domain have been defined.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String name = JOptionPane.showInputDialog(m_parent,"Enter object name or starting substring");
        if ((name == null) || (name.trim().equals(""))) return;
        
        int res = -1;
        if (swtch == 0) {
            res = ((NodeListModel)attrList.getModel()).find(name, true);
            if (res == -1) {
                JOptionPane.showMessageDialog(m_parent, "Attribute not found", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            } else {
                attrList.setSelectedIndex(res);
            }
        } else { 
            res = ((NodeListModel)eventList.getModel()).find(name, true);
            if (res == -1) {
                JOptionPane.showMessageDialog(m_parent, "Event not found", "Error", JOptionPane.ERROR_MESSAGE );
                return;
            } else {
                eventList.setSelectedIndex(res);
            }
        }
    }

    /**
     * Inserts the node and selects it, after clearing the event list. Setting a selection that is
     * already set fires no selection event in Swing, so in that case the detail pane is loaded
     * here directly. Otherwise setSelectedIndex lets AttrListListener load it.
     */
    private void addAttr(Node newNode) {
        int index = attrModel.add(newNode);
        eventList.clearSelection();
        if (attrList.isSelectedIndex(index)) {
            Node node = (Node) attrList.getSelectedValue();
            attr.loadNode(node);
            viewPane.removeAll();
            viewPane.add(attr.getPanel());
            viewPane.validate();
            viewPane.repaint();
        } else attrList.setSelectedIndex(index);
    }

    /**
     * Checks the MAX_ATTR_NUM cap, then that the trimmed name is non-blank, legal and unused. The
     * new element gets name, type "int" and one "msg" child holding an empty text node, and is
     * then inserted and selected.
     */
    protected void addAttr() {
        if (attrModel.getSize() >= MAX_ATTR_NUM) {
            JOptionPane.showMessageDialog(m_parent, "Number of attributes is limited to "+ MAX_ATTR_NUM);
            return;
        }
        String name = JOptionPane.showInputDialog(m_parent, "Enter name for new attribute" );
        if ((name == null) || (name.trim().equals(""))) return;
        name = name.trim();
        if (!NameVerifier.verify(name)) {
            JOptionPane.showMessageDialog(m_parent, "Illegal name: only leters or digits are allowed");
            return;
        }
        if (attrModel.contains(name, true) != -1) {
            JOptionPane.showMessageDialog(m_parent, "Attribute already exixts");
            return;
        }
        Element elemNode = m_NodeProvider.getNewElem("attribute");
        elemNode.setAttribute("name", name);
        elemNode.setAttribute("type", "int"); 
        // set default values
        Element elem = m_NodeProvider.getNewElem("msg");
        elem.appendChild(m_NodeProvider.getNewText(""));
        elemNode.appendChild(elem);
        addAttr(elemNode);
    }
    
    /**
     * Mirror of addAttr(Node): clears the attribute selection and loads the event panel directly
     * when the row is already selected.
     */
    private  void addEvent(Node newNode) {
        int index = eventModel.add(newNode);
        attrList.clearSelection();
        if (eventList.isSelectedIndex(index)) {
            Node node = (Node) eventList.getSelectedValue();
            event.loadNode(node);
            viewPane.removeAll();
            viewPane.add(event.getPanel());
            viewPane.validate();
            viewPane.repaint();
        } else eventList.setSelectedIndex(index);
    }

    /**
     * Events have no count cap. A new event starts with the first entry of UamsLog's severity and
     * facility name arrays and with empty "eventattributes" and "eventmessages" children.
     */
    protected void addEvent() {
        String name = JOptionPane.showInputDialog(m_parent,"Enter name for new event");
        if ((name == null) || (name.trim().equals(""))) return;
        name = name.trim();
        if (!NameVerifier.verify(name)) {
            JOptionPane.showMessageDialog(m_parent, "Illegal name: only leters or digits are allowed");
            return;
        }
        if (eventModel.contains(name, true) != -1) {
            JOptionPane.showMessageDialog(m_parent, "Envent already exists");
            return;
        }
        Element elemNode = m_NodeProvider.getNewElem("event");
        elemNode.setAttribute("name", name);
        elemNode.setAttribute("severity", UamsLog.getSeverityNames()[0]);
        elemNode.setAttribute("facility", UamsLog.getFacilityNames()[0]);
        Element elem = m_NodeProvider.getNewElem("eventattributes");
        elemNode.appendChild(elem);
        elem = m_NodeProvider.getNewElem("eventmessages");
        elemNode.appendChild(elem);
        addEvent(elemNode);
    }

    /**
     * Deletes the selected event when name is null, as the Delete button does, or the one found by
     * contains(name, false) otherwise. Any ArrayIndexOutOfBoundsException from the removal or
     * reselection is swallowed, so the call then ends silently.
     */
    protected void delEvent(String name) {
        int index = -1;
        if (name == null) index = eventList.getSelectedIndex();
        else { 
            index = eventModel.contains(name, false);
            if (index == -1) {
                JOptionPane.showMessageDialog(m_parent, "Event " + name + " not found");
                return; 
            }
        }
        try {
            eventModel.remove(index);
            viewPane.removeAll();
            viewPane.validate();
            viewPane.repaint();
            // The detail pane is emptied first and stays empty if the list is now empty. Otherwise
            // a neighbouring row is selected: removing row 2 of 5 selects the new row 2 (the old
            // row 3), and removing row 4 of 5 wraps to 4 % 4 = 0.
            if (eventModel.getSize() > 0) eventList.setSelectedIndex(index % eventModel.getSize());
        } catch (ArrayIndexOutOfBoundsException eee) {}
    }

    /**
     * Same steps as delEvent, applied to the attribute list and model.
     */
    protected void delAttr(String name) {
        int index = -1;
        if (name == null) index = attrList.getSelectedIndex();
        else { 
            index = attrModel.contains(name, false);
            if (index == -1) {
                JOptionPane.showMessageDialog(m_parent, "Attribute " + name + " not found");
                return; 
            }
        }
        try {
            attrModel.remove(index);
            viewPane.removeAll();
            viewPane.validate();
            viewPane.repaint();
            if (attrModel.getSize() > 0) attrList.setSelectedIndex(index % attrModel.getSize());
        } catch (ArrayIndexOutOfBoundsException eee) {}
    }

    /**
     * Proportional divider positions take effect only once the split panes have a size, so call
     * this after the frame is shown. The first attribute is preselected only when there are at
     * least two.
     */
    public void init() {
        listsPane.setDividerLocation(0.5);
        splitPane.setDividerLocation(0.35);
        if ((attrList != null) && (attrList.getModel().getSize() > 1)) 
            attrList.setSelectedIndex(0);
    }

    /**
     * Any exception from setClosed, such as a veto, is ignored so that dispose() still runs.
     */
    public void close() {
        try { setClosed(true); } catch (Exception e) {}
        dispose();
    }

    public void setListener(InternalMessanger listener) { 
        m_listener = listener;  
    }
    /**
     * Forwards to the single listener; messages are dropped while none is set.
     */
    public void sendMsg(int msg_type, int msg_code, String msg) { 
        if (m_listener != null) { 
            m_listener.receiveMsg(msg_type, msg_code, msg);
        }
    }

    /**
     * This window ignores every incoming message.
     */
    public void receiveMsg(int msg_type, int msg_code, String msg) {}

    //====================== Internal class(es) ====================================
    protected class EventListListener implements ListSelectionListener {
        /**
         * Skips events sent while the selection is still adjusting, and events that leave the list
         * empty. The other list's clearSelection() therefore does not replace the detail pane that
         * was just loaded.
         */
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) return;
            JList theList = (JList) e.getSource();
            if (!theList.isSelectionEmpty()) {
                attrList.clearSelection();
                Node node = (Node) theList.getSelectedValue();
                event.loadNode(node);
                viewPane.removeAll();
                viewPane.add(event.getPanel());
                viewPane.validate();
                viewPane.repaint();
            }
        }
    }

    //--------------------------------------------------------------------------
    protected class AttrListListener implements ListSelectionListener {
        /**
         * Same as EventListListener, with the attribute and event roles swapped.
         */
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) return;
            JList theList = (JList) e.getSource();
            if (!theList.isSelectionEmpty()) {
                eventList.clearSelection();
                Node node = (Node) theList.getSelectedValue();
                attr.loadNode(node);
                viewPane.removeAll();
                viewPane.add(attr.getPanel());
                viewPane.validate();
                viewPane.repaint();
            }
        }
    }

    /**
     * Factory handed to the panels. It creates nodes owned by this window's document so they can
     * be appended into it, and copies the current attribute model into a new array.
     */
    class NodeProvider {
        Object[] getAttrList() {
            int size = attrModel.getSize();
            Object [] list = new Object[size];
            for (int i = 0; i < size; i++) {
                list[i] = attrModel.getElementAt(i);
            }
            return list;
        }
        Attr getNewAttr(String name) {
            return m_document.createAttribute(name);
        }
        Element getNewElem(String name) {
            return m_document.createElement(name);
        }
        Text getNewText(String value) {
            return m_document.createTextNode(value);
        }
    }

    void setChangeStatus(boolean flag) {
        changed = flag;
    }

    /**
     * Standalone launcher for the file named by the first argument. Parse exceptions are ignored
     * and leave doc null, in which case the constructor throws IllegalArgumentException.
     */
    public static void main(String argv[]) {
        JFrame frame = new JFrame();
        JDesktopPane pane = new JDesktopPane();
        File file = new File(argv[0]);
        Document doc = null;
        try {
            doc = EventBundleParser.parse(file, true);
        } catch (Exception e) {}

        LogContent lg = new LogContent(doc, file, frame);
        lg.setVisible(true);
        pane.add(lg);
        frame.setContentPane(pane);
        frame.pack();
        frame.setVisible(true);
    }
}
