/*
 * Base panel state for editing a UAMS object: a tabbed pane to show, an owner frame, a role combo
 * box and a list of change listeners. Code that edits the object calls fireChange, which sends one
 * "Uams object changed" ActionEvent with id 1000 to every registered listener.
 */
package mellano.uamsimpl.client.ejb.admin;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public class WUamsObjPanel {

  static final int changeId = 1000;
  static final String changeCommand = "Uams object changed";
  
  protected JTabbedPane tabbedPane = null;
  protected java.awt.Frame m_frame = null;
  public WRoleComboBox roleComboBox = null;
  public Vector myListeners = null;

  public JComponent getComponent() {
    // Returns null until tabbedPane is assigned.
    return tabbedPane;
  }
  
  public void addActionListener(ActionListener al) {
    // The listener vector is created lazily on the first registration.
    if(myListeners == null) {
      myListeners = new Vector();
    }
    // Duplicates are not filtered, so a listener added twice is called twice for each change.
    myListeners.addElement(al);
  }

  void fireChange() {
    if (myListeners == null) {
      return;
    }
    ActionEvent e = new ActionEvent(this,
				changeId,
				changeCommand);
    // Listeners are called in the order they were added, on the calling thread, and all of them
    // receive the same event object.
    for (int i = 0; i< myListeners.size(); i++) {
      ( (ActionListener) myListeners.elementAt(i)).actionPerformed(e);
    }
  }

  void setRoleComboBox(WRoleComboBox list) {
    roleComboBox = list;
  }

  void setFrame(java.awt.Frame frame) {
    m_frame = frame;
  }

}
