/*
 * Builds a Swing toolbar of nine object-management buttons and keeps their enabled state in step
 * with incoming messages. createToolBar must run first: it creates every button, starts each one
 * disabled, and wires each click to send message type 0 with that button's command code to the
 * inherited m_listener. receiveMsg later handles type 2 messages and turns the button with the
 * matching command code on or off. The command codes do not follow the on-screen order, so the
 * same code must be kept in both the click handler and the matching switch case.
 */
package mellano.uamsimpl.client.ejb.admin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

class WToolBar extends WMessanger {
  /**
   * Kept as a field so subclasses can reach the toolbar after createToolBar has built it.
   */
  protected JToolBar toolBar;
  /**
   * Each button stays null until createToolBar runs, so receiveMsg before then fails on the null
   * reference.
   */
  private JButton new_b = null;
  private JButton open_b = null;
  private JButton open_with_b = null;
  private JButton save_b = null;
  private JButton save_all_b = null;
  private JButton close_b = null;
  private JButton close_all_b = null;
  private JButton del_b = null;
  private JButton find_b = null;

  // Each button sends message type 0 with its own command code to the listener
  JToolBar createToolBar() {
    // Each call replaces the toolbar and every button, so earlier enable states are lost.
    toolBar = new JToolBar();
    ImageIcon icon = null;
    URL iconURL;

    // The image is looked up on the system class path; if it is missing, the button shows a text
    // label instead, so the toolbar still works without its images.
    iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/NEW.jpg");
    if (iconURL != null) {
			icon = new ImageIcon(iconURL);
      new_b = new JButton(icon);
    } else {
      new_b = new JButton("New");
    }
		new_b.setToolTipText("New local object ");
    // Buttons start disabled and only become usable once a type 2 "ENABLE" message names their
    // code.
    new_b.setEnabled(false);
    new_b.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        // Command code 0; the third argument is null because a click carries no text.
        m_listener.receiveMsg(0, 0, null);
      }
    });
    toolBar.add(new_b);

    iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/OPEN.jpg");
    if (iconURL != null) {
			icon = new ImageIcon(iconURL);
      open_b = new JButton(icon);
		} else {
      open_b = new JButton("Open");
		}
		open_b.setToolTipText("Open object from repository ");
    open_b.setEnabled(false);
    open_b.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        m_listener.receiveMsg(0, 1, null);
      }
    });
    toolBar.add(open_b);

		iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/FIND.jpg");
    if (iconURL != null) {
			icon = new ImageIcon(iconURL);
      open_with_b = new JButton(icon);
    } else {
      open_with_b = new JButton("Search");
    }
		open_with_b.setToolTipText("Search objects with specified UAMS filter ");
    open_with_b.setEnabled(false);
    open_with_b.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        m_listener.receiveMsg(0, 2, null);
      }
    });
    toolBar.add(open_with_b);
    // Separators split the buttons into open/search, save, close/delete and go-to groups.
    toolBar.addSeparator();

    iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/SAVE.jpg");
    if (iconURL != null) {
			icon = new ImageIcon(iconURL);
      save_b = new JButton(icon);
    } else {
      save_b = new JButton("Save");
    }
		save_b.setToolTipText("Save object to repository ");
    save_b.setEnabled(false);
    save_b.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        // Save uses code 6 even though it is the fourth button, which matches case 6 in
        // receiveMsg.
        m_listener.receiveMsg(0, 6, null);
      }
    });
    toolBar.add(save_b);

    iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/SAVE_ALL.jpg");
    if (iconURL != null) {
			icon = new ImageIcon(iconURL);
      save_all_b = new JButton(icon);
    } else {
      save_all_b = new JButton("Save All");
    }
		save_all_b.setToolTipText("Save all current objects ");
    save_all_b.setEnabled(false);
    save_all_b.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        m_listener.receiveMsg(0, 7, null);
      }
    });
    toolBar.add(save_all_b);
    toolBar.addSeparator();

    iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/CLOSE.jpg");
    if (iconURL != null) {
			icon = new ImageIcon(iconURL);
      close_b = new JButton(icon);
    } else {
      close_b = new JButton("Close");
    }
		close_b.setToolTipText("Close local object ");
    close_b.setEnabled(false);
    close_b.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        m_listener.receiveMsg(0, 4, null);
      }
    });
    toolBar.add(close_b);

    iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/CLOSE_ALL.jpg");
    if (iconURL != null) {
			icon = new ImageIcon(iconURL);
      close_all_b = new JButton(icon);
    } else {
      close_all_b = new JButton("Close All");
    }
		close_all_b.setToolTipText("Close all local objects ");
    close_all_b.setEnabled(false);
    close_all_b.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        m_listener.receiveMsg(0, 5, null);
      }
    });
    toolBar.add(close_all_b);

    iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/DELETE.jpg");
    if (iconURL != null) {
			icon = new ImageIcon(iconURL);
      del_b = new JButton(icon);
    } else {
      del_b = new JButton("Delete");
    }
		del_b.setToolTipText("Delete object from repository ");
    del_b.setEnabled(false);
    del_b.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        // Delete is placed after the close buttons but keeps code 3, the next code after search.
        m_listener.receiveMsg(0, 3, null);
      }
    });
    toolBar.add(del_b);
    toolBar.addSeparator();

    // These two extra separators, together with the one above, widen the gap before the go-to
    // button.
    toolBar.addSeparator();
    toolBar.addSeparator();

    iconURL = ClassLoader.getSystemResource("mellano/uamsimpl/client/ejb/admin/res/GOTO.jpg");
    if (iconURL != null) {
			icon = new ImageIcon(iconURL);
      find_b = new JButton(icon);
    } else {
      find_b = new JButton("Go To");
    }
		find_b.setToolTipText("Go to object with specified name ");
    find_b.setEnabled(false);
    find_b.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        // Code 8 is the highest code and matches the last case in receiveMsg.
        m_listener.receiveMsg(0, 8, null);
      }
    });
    toolBar.add(find_b);

    return toolBar;
  }

  // Messages of type 2 enable or disable the button with the given command code
  void receiveMsg(int obj_id, int msg_id, String msg) {
    // Messages of any other type are ignored, including the type 0 commands this class sends
    // itself.
    if (obj_id != 2)
      return;
    // The text is compared without regard to case, so "enable" also turns a button on; any other
    // text turns it off, and a null msg throws NullPointerException here. For example, (2, 6,
    // "ENABLE") enables Save.
    boolean enable = msg.equalsIgnoreCase("ENABLE");
    // A code outside 0 to 8 matches no case and changes nothing.
    switch (msg_id) {
    case 0:
      new_b.setEnabled(enable);
      break;
    case 1:
      open_b.setEnabled(enable);
      break;
    case 2:
      open_with_b.setEnabled(enable);
      break;
    case 3:
      del_b.setEnabled(enable);
      break;
    case 4:
      close_b.setEnabled(enable);
      break;
    case 5:
      close_all_b.setEnabled(enable);
      break;
    case 6:
      save_b.setEnabled(enable);
      break;
    case 7:
      save_all_b.setEnabled(enable);
      break;
    case 8:
      find_b.setEnabled(enable);
      break;
    }
  }
}
