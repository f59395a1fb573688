/*
 * Pairs a UamsRole with an edited flag that starts false and is read and set through getChanged
 * and setChanged.
 */
package mellano.uamsimpl.client.ejb.admin;

import mellano.uams.UamsObject;
import mellano.uams.UamsRole;

public class WRoleObject implements WUamsObject
{
	public UamsRole m_role;
	public boolean isChanged;
	
	WRoleObject(UamsRole role)
	{
	 	m_role = role;
	 	isChanged = false;
	}
	public UamsObject getObject() { return m_role; }
	public boolean getChanged() { return isChanged; }
	public void setChanged(boolean changed) { isChanged = changed; }
}
