/*
 * Holds a group's name and description as given to the constructor, unchecked and possibly null,
 * and returns them unchanged.
 */
package mellano.uamsx.acm.client.admin.impl;

import mellano.uamsx.acm.client.admin.ACMConfigGroup;

/**
 * Implementation of the <code>ACMConfigGroup</code> interface.
 */
public class ACMConfigGroupImpl implements ACMConfigGroup
{
	protected String name;
	protected String description;

	public ACMConfigGroupImpl(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}
}
