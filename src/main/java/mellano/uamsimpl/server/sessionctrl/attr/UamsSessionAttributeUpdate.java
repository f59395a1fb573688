/*
 * Contract of an attribute trigger: init gives it the module context and configuration, and
 * updateUamsSession receives the session together with the attribute that was set.
 */
package mellano.uamsimpl.server.sessionctrl.attr;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionAttribute;

/**
 *	Trigger run when a configured session attribute is set.
**/
public interface UamsSessionAttributeUpdate
{
	/**
	 * Takes the module context and configuration properties the trigger is set up from.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException;

	public void updateUamsSession(UamsSession session, UamsSessionAttribute attribute)
		throws UamsIllegalArgumentException, UamsOperationException;
}
