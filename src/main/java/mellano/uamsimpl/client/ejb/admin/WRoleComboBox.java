package mellano.uamsimpl.client.ejb.admin;

import mellano.uams.UamsException;
import mellano.uams.UamsRole;
import mellano.uams.storage.UamsDataManager;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class WRoleComboBox extends JComboBox
{
	protected UamsDataManager	m_um								= null;
	protected Object			session							= null;
	protected int				roleType						= -1;

	WRoleComboBox() { }

	WRoleComboBox(Vector items) { super(items); }

	WRoleComboBox(Object []items) { super(items); }

	WRoleComboBox(ComboBoxModel aModel) { super(aModel); }

	/**
	 * Resolves the role type id. If the lookup throws, roleType keeps its previous value,
	 * which is -1 on the first call, and verifyRole resolves it again.
	 */
	void setUamsManager(Object session, UamsDataManager um)
	{
		m_um = um;
		this.session = session;
		try {
			roleType = m_um.getTypeId("mellano.uams.UamsRole");
		} catch (UamsException uamse) {
		}
	}
	/**
	 * Returns true only when the repository returns a role under that name. Any exception,
	 * including one raised before setUamsManager, counts as not found.
	 */
	boolean verifyRole(String roleName)
	{
		try {
			if (roleType == -1)
				roleType = m_um.getTypeId("mellano.uams.UamsRole");
			UamsRole obj = (UamsRole)m_um.getObject(session, roleName, roleType);
			if (obj!=null)
				return true;
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
