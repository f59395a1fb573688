package mellano.uamsimpl.shared.login;

import mellano.uams.UamsIllegalArgumentException;

/**
 * A resource key of a reject reason with its description (used by ResourceLocalizer).
 */
public class LocalizedResourceEntry
{
	protected String name;
	protected String description;

	public LocalizedResourceEntry(String name, String description) throws UamsIllegalArgumentException
	{
		if (name == null)
			throw new UamsIllegalArgumentException(100001);
		this.name = name;
		this.description = description == null ? "" : description;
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
