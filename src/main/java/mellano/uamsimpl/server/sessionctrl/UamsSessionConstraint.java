/*
 * isApplicableOn tells whether the constraint concerns a session under the given properties; apply
 * runs it and may reject the session with SessionConstraintViolationException.
 */
package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.sessionctrl.UamsSession;

/**
 *	A check run on a session being opened.
**/
public interface UamsSessionConstraint
{
	public boolean isApplicableOn(UamsSession session, UamsPropertiesReader props) throws UamsException;

	public void apply(UamsSession session, UamsPropertiesReader props)
		throws SessionConstraintViolationException, UamsException;
}
