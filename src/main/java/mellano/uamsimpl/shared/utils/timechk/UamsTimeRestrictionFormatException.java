/*
 * Signals malformed time-restriction text, such as a bad day list or a bad H:M-H:M part.
 */
package mellano.uamsimpl.shared.utils.timechk;

import mellano.uams.UamsException;

import java.io.Serializable;

public class UamsTimeRestrictionFormatException
	extends UamsException implements Serializable
{
	public UamsTimeRestrictionFormatException()
	{
		super();
	}

	public UamsTimeRestrictionFormatException(String msg)
	{
		super(msg);
	}
}
