package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.UamsInitializable;

/**
 *	A session constraint initialized with the context and properties of its module
 *	(SessionConstraintsModule tests for this type, SessionConstraintStepModule for UamsInitializable).
**/
public interface UamsInitializableSessionConstraint extends UamsSessionConstraint, UamsInitializable
{
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException;
}
