package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

/**
 *	A session constraint initialized with the context and properties of its module.
**/
public interface UamsInitializableSessionConstraint extends UamsSessionConstraint
{
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException;
}
