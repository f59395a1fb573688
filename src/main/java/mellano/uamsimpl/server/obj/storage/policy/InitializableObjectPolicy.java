package mellano.uamsimpl.server.obj.storage.policy;

import mellano.uams.UamsObjectPolicy;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

/**
 * A policy plug-in that PolicyObjectManagerModule initialises with its own module properties.
 */
public interface InitializableObjectPolicy extends UamsObjectPolicy {
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
        throws UamsOperationException;
}
