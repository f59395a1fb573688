/*
 * A base module that hands out a refresh service which does nothing. The constructor builds the
 * service through createService, and getService returns that one instance. Subclasses override
 * createService, init and terminate to add behaviour.
 */
package mellano.uamsimpl.client.login.sso.servlet.sp;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RefreshSSOSessionModule extends UamsAbstractModule
{
    
    /**
     * Holds the single instance returned by getService.
     */
    protected UamsService refreshService;
    
    public RefreshSSOSessionModule()
    {
        // The service is created during construction, before init, and the overriding
        // createService runs before the subclass's own field initialisers.
        refreshService = createService();
    }

    /**
     * A null descriptor is returned.
     */
    public UamsModuleDescriptor introduce()
    {
        // intentionaly ignored - should be overridden
        return null;
    }


    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext, mellano.uams.module.UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ms_context, UamsConfigProperties properties) throws UamsOperationException
    {
        // intentionaly ignored - should be overridden
    }

    public void terminate() throws UamsOperationException
    {
        // intentionaly ignored - should be overridden
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#getService()
     */
    public UamsService getService()
    {
        // The same instance is returned on every call.
        return refreshService;
    }
    
    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#createService()
     */
    protected UamsService createService()
    {
        return new BasicRefreshSSOSessionService();
    }


    protected class BasicRefreshSSOSessionService implements RefreshSessionDetailsService , UamsService
    {
        public BasicRefreshSSOSessionService()
        {
        }

    /**
     * Returns no login context and leaves the request, response and session untouched.
     */
    public UamsLoginContext refreshSessionDetails(ServletRequest servletRequest, ServletResponse servletResponse)
    {
        // default implementation does nothing
           return null;
       }
       
   }

}
