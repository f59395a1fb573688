package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

/**
 * A helper object initialized with the context and properties of the module owning it.
 */
public interface UamsInitializable
{
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException;
}
