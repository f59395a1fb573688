/*
 * Builds the editor's File, Edit and Help menus and turns each action into a type-0 message to the
 * listener given to setListener. The codes are New 0, Open 1, Close 4, Save 6, Save All 7, Find 8
 * and Exit 100. The Edit submenus send code 10 to add and 3 to delete, with "Attribute" or "Event"
 * as the text. Type-2 messages coming back enable or disable an item chosen by the code. Save,
 * Save All, Close, Find and both Edit submenus start disabled, and createMenu must run before any
 * type-2 message arrives.
 */
package mellano.uamsimpl.tools.log.edit;

import mellano.uams.UamsVersion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

//---------------------------------------------------------------------------------------------
class LogMenuBar implements InternalMessanger {

    protected InternalMessanger  m_listener = null;
    protected JMenuBar           menuBar;

    /**
     * Null until createMenu() assigns them; receiveMsg dereferences them.
     */
    private JMenuItem new_mi = null;
    private JMenuItem open_mi = null;
    private JMenuItem save_mi = null;
    private JMenuItem saveAll_mi = null;
    private JMenuItem close_mi = null;
    private JMenuItem find_mi = null;
    private JMenu attr_me = null;
    private JMenu event_me = null;

    /**
     * Creates a new JMenuBar on every call and rebinds the item fields to it, so receiveMsg
     * updates only the newest bar.
     */
    JMenuBar createMenu() {
        menuBar = new JMenuBar();
        //--------------------------------------------------- "File"
        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);
        new_mi = new JMenuItem("New", KeyEvent.VK_N);
        new_mi.setEnabled(true);
        new_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 0, null);
            }
        });
        menu.add(new_mi);
        open_mi = new JMenuItem("Open", KeyEvent.VK_O);
        open_mi.setEnabled(true);
        open_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 1, null);
            }
        });
        menu.add(open_mi);
        save_mi = new JMenuItem("Save", KeyEvent.VK_S);
        save_mi.setEnabled(false);
        save_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 6, null);
            }
        });
        menu.add(save_mi);
        saveAll_mi = new JMenuItem("Save All", KeyEvent.VK_A);
        saveAll_mi.setEnabled(false);
        saveAll_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 7, null);
            }
        });
        menu.add(saveAll_mi);
        close_mi = new JMenuItem("Close", KeyEvent.VK_C);
        close_mi.setEnabled(false);
        close_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 4, null);
            }
        });
        menu.add(close_mi);
        menu.addSeparator();
        // Exit is always enabled and has no field, so receiveMsg cannot disable it.
        JMenuItem menuItem = new JMenuItem("Exit", KeyEvent.VK_X);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { 
                sendMsg(0, 100, null);
        }});
        menu.add(menuItem);
        //--------------------------------------------------- "Edit"
        menu = new JMenu("Edit");
        menu.setMnemonic(KeyEvent.VK_E);
        menuBar.add(menu);
        attr_me = new JMenu("Attribute");
        attr_me.setMnemonic(KeyEvent.VK_A);
        attr_me.setEnabled(false);
        JMenuItem add_attr = new JMenuItem("Add");
        add_attr.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 10, "Attribute");
        }});
        attr_me.add(add_attr);
        JMenuItem del_attr = new JMenuItem("Delete");
        del_attr.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 3, "Attribute");
        }});
        attr_me.add(del_attr);
        menu.add(attr_me);
        event_me = new JMenu("Event");
        event_me.setMnemonic(KeyEvent.VK_E);
        event_me.setEnabled(false);
        JMenuItem add_event = new JMenuItem("Add");
        add_event.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 10, "Event");
        }});
        event_me.add(add_event);
        JMenuItem del_event = new JMenuItem("Delete");
        del_event.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { 
                sendMsg(0, 3, "Event");
        }});
        event_me.add(del_event);
        menu.add(event_me);
        find_mi = new JMenuItem("Find", KeyEvent.VK_F);
        find_mi.setEnabled(false);
        find_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 8, null);
        }});
        menu.add(find_mi);
        //--------------------------------------------------- "Help"
        menu = new JMenu("Help");
        menu.setMnemonic(KeyEvent.VK_H);
        menuBar.add(menu);
        menuItem = new JMenuItem("About", KeyEvent.VK_A);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ImageIcon about = null;
                // Looks the icon up through the system class loader; if it is not found, the
                // dialog opens without an icon.
                URL iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/Mellano.jpg");
                if (iconURL != null) {
                    about = new ImageIcon(iconURL);
                }
                JOptionPane.showMessageDialog(menuBar.getParent(), UamsVersion.getVersionString(), 
                        "About", JOptionPane.PLAIN_MESSAGE, about);
            }
        });
        menu.add(menuItem);
        return menuBar;
    }

    //----------------------------------------------------- communication related methods ---------------------------------
    public void setListener(InternalMessanger listener) { 
        m_listener = listener;  
    }

    /**
     * Drops the message when no listener is set.
     */
    public void sendMsg(int msg_type, int msg_code, String msg) { 
        if (m_listener != null) { 
            m_listener.receiveMsg(msg_type, msg_code, msg);
        }
    }
  
    /**
     * Only type 2 is handled, and msg must then be non-null because equalsIgnoreCase is called on
     * it. The text "ENABLE" in any letter case enables the item and any other text disables it;
     * codes not listed are ignored. For example, (2, 12, "enable") enables the whole Event
     * submenu, and (2, 6, "off") disables Save.
     */
    public void receiveMsg(int msg_type, int msg_code, String msg) {
        if (msg_type != 2) return;
        boolean enable = msg.equalsIgnoreCase("ENABLE");
        switch (msg_code) {
            case 0: new_mi.setEnabled(enable); break;
            case 1: open_mi.setEnabled(enable); break;
            case 4: close_mi.setEnabled(enable); break;
            case 6: save_mi.setEnabled(enable); break;
            case 7: saveAll_mi.setEnabled(enable); break;
            case 8: find_mi.setEnabled(enable); break;
            case 11: attr_me.setEnabled(enable); break;
            case 12: event_me.setEnabled(enable); break;
        }
    }

}
