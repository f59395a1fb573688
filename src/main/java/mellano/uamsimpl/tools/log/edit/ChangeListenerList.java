package mellano.uamsimpl.tools.log.edit;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the change listeners of an editor panel and tells them of each edit.
 */
public class ChangeListenerList {

	private Vector listeners = new Vector();

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	protected void fireStateChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < listeners.size(); i++)
			((ChangeListener) listeners.elementAt(i)).stateChanged(e);
	}
}
