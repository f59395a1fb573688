package mellano.uamsimpl.client.ejb.admin;

import mellano.uams.UamsObject;

/**
 * A tree node's user object in the Swing admin: the object and its changed flag.
 */
public interface WUamsObject
{
	public UamsObject getObject();
	public boolean getChanged();
	public void setChanged(boolean changed);
}
