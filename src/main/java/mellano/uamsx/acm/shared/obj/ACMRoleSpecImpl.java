/*
 * Keeps the role type and scope given to the constructor, without any range check, and returns
 * them unchanged; it is serializable with a fixed serialVersionUID.
 */
package mellano.uamsx.acm.shared.obj;

/**
 * Type and scope of a new ACM role.
 */
public class ACMRoleSpecImpl implements ACMRoleSpec, java.io.Serializable
{
	static final long serialVersionUID = -1524477530981356021L;

	protected int m_type;
	protected String m_scope;

	public ACMRoleSpecImpl(int type, String scope)
	{
		m_type = type;
		m_scope = scope;
	}

	public int getType()
	{
		return m_type;
	}

	public String getScope()
	{
		return m_scope;
	}
}
