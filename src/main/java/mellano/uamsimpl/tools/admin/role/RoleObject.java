/*
 * Wraps a UamsRole for the admin tool and tracks whether it is new, changed and editable. Setting
 * the new or changed flag goes through fireChange, which sends an ItemEvent to each registered
 * listener with the caller's index as the item. toString adds " *" to changed roles, and
 * RolesList.contains also matches that suffix.
 */
package mellano.uamsimpl.tools.admin.role;

import mellano.uams.UamsObject;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;

import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

public class RoleObject
	implements ItemSelectable
{

	RoleObject(UamsRole role)
	{
		m_role = role;
		isEditable = setEditable();
	}

	/**
	 * A role created by name starts as new and changed, so it is shown with the " *" mark.
	 */
	RoleObject(String name)
	{
		m_role = new UamsRoleImpl(name);
		isNew = true;
		isChanged = true;
		isEditable = setEditable();
	}

	public UamsObject getObject()
	{
		return m_role;
	}

	public boolean getChanged()
	{
		return isChanged;
	}

	public void setChanged(boolean changed, int index)
	{
		isChanged = changed;
        fireChange(index);
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean _new, int index)
	{
		isNew = _new;
        fireChange(index);
	}

	public void clearFlags(int index)
	{
		isNew = isChanged = false;
        fireChange(index);
	}

	public String getName()
	{
		return m_role.getName();
	}

	public String toString()
	{
		String text = m_role.getName();
		if(isChanged)
			text = (new StringBuilder()).append(text).append(" *").toString();
		return text;
	}

	public boolean isEditable()
	{
		return isEditable;
	}

	/**
	 * Editability is fixed at construction. A name of five or more characters whose first four,
	 * upper-cased, are "GEN." is read-only. Example: "gen.users" gives "GEN." and is not editable,
	 * while "GEN." alone has four characters and stays editable.
	 */
	private boolean setEditable()
	{
		String prefix = m_role.getName();
		if(prefix.length() < 5)
			return true;
		prefix = prefix.substring(0, 4).toUpperCase();
		return !prefix.startsWith("GEN.");
	}

	public void addItemListener(ItemListener l)
	{
		if(myListeners == null)
			myListeners = new Vector();
		myListeners.addElement(l);
	}

	public Object[] getSelectedObjects()
	{
		return new Object[0];
	}

	public void removeItemListener(ItemListener itemListener)
	{
		for(int i = 0; i < myListeners.size(); i++)
			if(myListeners.elementAt(i).equals(itemListener))
			{
				myListeners.removeElementAt(i);
				break;
			}

	}

    protected void fireChange(int index)
    {
        // Id 701 is ITEM_STATE_CHANGED; CHANGED (3) is a state value apart from AWT's SELECTED (1)
        // and DESELECTED (2).
        ItemEvent e = new ItemEvent(this, 701, new Integer(index), CHANGED);
        for(int i = 0; i < myListeners.size(); i++)
            ((ItemListener)myListeners.elementAt(i)).itemStateChanged(e);
	}

	public Vector myListeners = null;
    public static final int CHANGED = 3;
	private UamsRole m_role;
	private boolean isChanged = false;
	private boolean isNew = false;
	private boolean isEditable = false;

}
