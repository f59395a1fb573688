/*
 * Tree node whose label is the name of the UamsObject wrapped by its WUamsObject user object, so
 * toString needs a non-null WUamsObject there.
 */
package mellano.uamsimpl.client.ejb.admin;

import javax.swing.tree.DefaultMutableTreeNode;

public class WMutableTreeNode extends DefaultMutableTreeNode
{
	public WMutableTreeNode()
	{
		this(null);
	}

	public WMutableTreeNode(Object obj)
	{
		super(obj);
	}
	public WMutableTreeNode(Object obj, boolean allowsChildren)
	{
		super(obj, allowsChildren);
	}
	public String toString()
	{
		return ((WUamsObject)userObject).getObject().getName();
	}
}
