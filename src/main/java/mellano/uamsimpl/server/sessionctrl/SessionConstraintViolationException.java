/*
 * An operation exception that records which constraint fired and an array of related data. The
 * constraint name doubles as the exception message, and the array is stored and returned as the
 * same reference, with no copy.
 */
package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsOperationException;

/**
 *	session constraint violation exception.
**/

public class SessionConstraintViolationException
	extends UamsOperationException
{
	///////////////////////////////////////////////
	// constants/members
	protected String constraint = null;
	protected Object[] relevantData = null;

	///////////////////////////////////////////////
	// constructors/API

	public SessionConstraintViolationException(String firedConstraint, Object[] relevantData)
	{

		super(firedConstraint);

		this.constraint = firedConstraint;
		this.relevantData = relevantData;

	}

	public String getFiredConstraint()
	{
		return constraint;
	}

	public Object[] getRelevantData()
	{
		return relevantData;
	}
}
