package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsService;
import mellano.uams.sessionctrl.UamsSession;

/**
 *	Runs the configured session constraints on a session being opened.
**/
public interface SessionConstraintsService extends UamsService
{
	public void runOn(UamsSession session, UamsPropertiesReader props)
		throws SessionConstraintViolationException, UamsException;
}
