/*
 * Holds a session name and its owning user, both set once by the constructor and returned
 * unchanged by the two getters; either may be null if passed as null.
 */
package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsUser;

/**
 *	basic session specification.
**/

public class BaseSessionSpec
		implements UamsSessionSpec
{
	///////////////////////////////////////////
	// members

	protected String name = null;
	protected UamsUser user = null;

	///////////////////////////////////////////
	// constructors

	public BaseSessionSpec(String sessionName, UamsUser owner)
	{

		this.name = sessionName;
		this.user = owner;

	}

	///////////////////////////////////////////
	// implemented functions

	public String getSessionName()
	{
		return name;
	}

	public UamsUser getOwner()
	{
		return user;
	}
}
