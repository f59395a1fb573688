package mellano.uamsimpl.shared.service;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

/**
 * Class <code>AbstractServiceModule</code> is base class for creation of
 * modules providing single service that id implemented by instance of 
 * <code>mellano.uams.UamsService</code> interface.
 * <code>AbstractServiceModule</code> handles creation and closure of the service.
 * It is only to be overridden for creation of the service, by 
 * overriding <code>createService()</code> method.
 */
public class AbstractServiceModule extends UamsAbstractModule {
    /**
     * Service instance that is provided by a module.
     */
    protected UamsService service = null;

    /**
     * @return null
     */
    public UamsModuleDescriptor introduce() {
        return null;
    }

    /**
     * Creates service.
     */
    public void init(UamsModuleManagmentContext ctx,
            UamsConfigProperties props
    ) throws UamsOperationException {
        // The context and properties are not used here; the service is whatever createService()
        // returns, so subclasses supply the instance by overriding it.
        service = createService();
    }

    /**
     * Destroy the service.
     */
    public void terminate() throws UamsOperationException {
        // After this, getService() returns null until init() runs again.
        service = null;
    }

    /**
     * Returns null before init() and after terminate().
     */
    public UamsService getService() {
        return service;
    }

    /**
     * Creates service instance.
     * @return newly created service instance
     */
    protected UamsService createService() {
        return service;
    }
}
