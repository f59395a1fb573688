/*
 * Builds the console's menu bar and keeps its action items switchable. Each File and Tools item
 * sends a message of type 0 with its own code through the inherited sendMsg: New 0, Open 1, Search
 * 2, Delete 3, Close 4, Close All 5, Save 6, Save All 7, Go To 8 and Exit 10. All of these start
 * disabled except Exit. receiveMsg accepts only type 2 messages and enables or disables the item
 * with the matching code, while About is handled locally by an image dialog.
 */
package mellano.uamsimpl.client.ejb.admin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

class WMenuBar extends WMessanger {

    /**
     * Kept as a field so the About handler can use the component the bar is attached to as the
     * dialog parent.
     */
    protected JMenuBar menuBar;

    private JMenuItem new_mi = null;

    private JMenuItem open_mi = null;

    private JMenuItem open_with_mi = null;

    private JMenuItem save_mi = null;

    private JMenuItem save_all_mi = null;

    private JMenuItem close_mi = null;

    private JMenuItem close_all_mi = null;

    private JMenuItem del_mi = null;

    private JMenuItem find_mi = null;

    JMenuBar createMenu() {
        menuBar = new JMenuBar();

        //Build the File menu.
        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);

        // Stays disabled until a type 2 message with code 0 and text "ENABLE" arrives through
        // receiveMsg.
        new_mi = new JMenuItem("New", KeyEvent.VK_N);
        new_mi.setEnabled(false);
        new_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 0, null);
            }
        });
        menu.add(new_mi);

        open_mi = new JMenuItem("Open", KeyEvent.VK_O);
        open_mi.setEnabled(false);
        open_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 1, null);
            }
        });
        menu.add(open_mi);

        // Labelled Search but stored as open_with_mi; it sends code 2, and receiveMsg uses the
        // same code to switch it.
        open_with_mi = new JMenuItem("Search", KeyEvent.VK_R);
        open_with_mi.setEnabled(false);
        open_with_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 2, null);
            }
        });
        menu.add(open_with_mi);

        save_mi = new JMenuItem("Save", KeyEvent.VK_S);
        save_mi.setEnabled(false);
        save_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 6, null);
            }
        });
        menu.add(save_mi);

        save_all_mi = new JMenuItem("Save All", KeyEvent.VK_A);
        save_all_mi.setEnabled(false);
        save_all_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 7, null);
            }
        });
        menu.add(save_all_mi);

        close_mi = new JMenuItem("Close", KeyEvent.VK_C);
        close_mi.setEnabled(false);
        close_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 4, null);
            }
        });
        menu.add(close_mi);

        close_all_mi = new JMenuItem("Close All", KeyEvent.VK_L);
        close_all_mi.setEnabled(false);
        close_all_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 5, null);
            }
        });
        menu.add(close_all_mi);

        del_mi = new JMenuItem("Delete", KeyEvent.VK_D);
        del_mi.setEnabled(false);
        del_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 3, null);
            }
        });
        menu.add(del_mi);
        menu.addSeparator();

        // Exit is always enabled and kept in no field, so receiveMsg cannot disable it; its code
        // 10 is the one WAdmin.receiveMsg treats as exit.
        JMenuItem menuItem = new JMenuItem("Exit", KeyEvent.VK_X);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 10, null);
            }
        });
        menu.add(menuItem);

        menu = new JMenu("Tools");
        menu.setMnemonic(KeyEvent.VK_T);
        menuBar.add(menu);
        
        find_mi = new JMenuItem("Go To", KeyEvent.VK_G);
        find_mi.setEnabled(false);
        find_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendMsg(0, 8, null);
            }
        });
        menu.add(find_mi);

        menu = new JMenu("Help");
        menu.setMnemonic(KeyEvent.VK_H);
        menuBar.add(menu);
        menuItem = new JMenuItem("About", KeyEvent.VK_A);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ImageIcon about = null;
                // getSystemResource searches the system class path; a missing image leaves the
                // icon null, and the dialog then shows no picture.
                URL iconURL = getClass().getClassLoader()
                        .getSystemResource(
                                "mellano/uamsimpl/client/ejb/admin/res/Mellano.jpg");
                if (iconURL != null) {
                    about = new ImageIcon(iconURL);
                }
                JOptionPane
                        .showMessageDialog(menuBar.getParent(), "", "About",
                                JOptionPane.PLAIN_MESSAGE, about);
            }
        });
        menu.add(menuItem);

        return menuBar;
    }

    /**
     * Only type 2 is handled; every other type returns at once, before msg is read.
     */
    void receiveMsg(int msg_type, int msg_code, String msg) {
        // only enable state messages are processed
        switch (msg_type) {
        case 2:
            break;
        default:
            return;
        }

        // For type 2, msg must not be null; "ENABLE" in any letter case enables, and any other
        // text disables.
        boolean enable = (msg.equalsIgnoreCase("ENABLE"));

        // Codes with no item here, such as 10, fall through without effect, so Exit and About
        // always stay enabled.
        switch (msg_code) {
        case 0:
            new_mi.setEnabled(enable);
            break;
        case 1:
            open_mi.setEnabled(enable);
            break;
        case 2:
            open_with_mi.setEnabled(enable);
            break;
        case 6:
            save_mi.setEnabled(enable);
            break;
        case 7:
            save_all_mi.setEnabled(enable);
            break;
        case 4:
            close_mi.setEnabled(enable);
            break;
        case 5:
            close_all_mi.setEnabled(enable);
            break;
        case 3:
            del_mi.setEnabled(enable);
            break;
        case 8:
            find_mi.setEnabled(enable);
            break;
        }
    }
}
