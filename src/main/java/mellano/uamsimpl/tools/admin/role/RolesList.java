/*
 * An AWT List whose rows are the toString texts of role objects, with the objects held in the
 * Vector roles at matching indexes. add(Object) inserts in sorted text order, and find and
 * contains search the shown text.
 */
package mellano.uamsimpl.tools.admin.role;

import java.awt.List;
import java.awt.event.ItemEvent;
import java.util.Vector;

public class RolesList extends List
{

	public RolesList()
	{
	}

	public RolesList(int rows)
	{
		super(rows);
	}

	/**
	 * Returns the first row that starts with c or sorts after it, or the item count if none does.
	 * With rows "apple" and "cherry", find('b') stops at 1.
	 */
	public int find(char c)
	{
		char ch[] = {
			c
		};
		String target = new String(ch);
		int i;
		for(i = 0; i < getItemCount() && target.compareTo(getItem(i)) > 0 && !getItem(i).startsWith(target); i++);
		return i;
	}

	public int find(String target)
	{
		for(int i = 0; i < getItemCount(); i++)
			if(getItem(i).startsWith(target))
				return i;

		return -1;
	}

	public int contains(String target)
	{
		int i;
		// Matches the name alone or with the " *" mark of a changed role; -1 if neither appears.
		for(i = 0; i < getItemCount() && getItem(i).compareTo(target) != 0 && getItem(i).compareTo((new StringBuilder()).append(target).append(" *").toString()) != 0; i++);
		if(i == getItemCount())
			i = -1;
		return i;
	}

	public void removeObject(int i)
	{
		super.remove(i);
		roles.removeElementAt(i);
	}

	protected int add(Object o, int i)
	{
		super.add(o.toString(), i);
		roles.setElementAt(o, i);
		return i;
	}

	public int add(Object o)
	{
		String text = o.toString();
		int i = 0;
		// Inserts after any rows with equal text: with "a" and "c", adding "b" stops at index 1.
		for(i = 0; i < roles.size() && roles.elementAt(i).toString().compareTo(text) <= 0; i++);
		super.add(text, i);
		roles.insertElementAt(o, i);
		return i;
	}

	public Object getObject(int i)
	{
		return roles.elementAt(i);
	}

	public Object getSelectedObject()
	{
		int i = getSelectedIndex();
		if(i < 0)
			return null;
		else
			return roles.elementAt(i);
	}

	public void updateItem(Object o, int i)
	{
		super.replaceItem(o.toString(), i);
	}

	public void select(int i)
	{
		super.select(i);
		// processItemEvent hands a SELECTED event, with the index as item, to the list's item
		// listeners for a selection made from code.
		ItemEvent event = new ItemEvent(this, 701, new Integer(i), 1);
		processItemEvent(event);
	}

	Vector roles = new Vector();
}
