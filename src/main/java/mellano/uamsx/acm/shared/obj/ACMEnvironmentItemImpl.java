/*
 * ACM environment item: the name goes to the base class, and scope and type are plain fields that
 * stay null until set.
 */
package mellano.uamsx.acm.shared.obj;

import mellano.uamsimpl.shared.obj.impl.AbstractPropertiesOwnerImpl;

/**
 * Implements an ACM environment item.
 */
public class ACMEnvironmentItemImpl extends AbstractPropertiesOwnerImpl
	implements ACMEnvironmentItem
{
	static final long serialVersionUID = 2718290014587331209L;

	protected String m_scope = null;
	protected String m_type = null;

	public ACMEnvironmentItemImpl()
	{
	}

	public ACMEnvironmentItemImpl(String name)
	{
		super(name);
	}

	public String getScope()
	{
		return m_scope;
	}

	public void setScope(String scope)
	{
		m_scope = scope;
	}

	public String getType()
	{
		return m_type;
	}

	public void setType(String type)
	{
		m_type = type;
	}

	/**
	 * Only another ACMEnvironmentItemImpl or a subclass can be equal, and null never is; the rest
	 * is the base class's comparison, so scope and type take no part.
	 */
	public boolean equals(Object another)
	{
		if( !(another instanceof ACMEnvironmentItemImpl) )
			return false;
		return super.equals(another);
	}
}
