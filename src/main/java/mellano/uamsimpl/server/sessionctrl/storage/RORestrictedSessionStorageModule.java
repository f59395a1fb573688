/*
 * Exposes a delegate session storage, looked up by name at init, through a wrapper that lets only
 * single-object reads and idle-time resets through. getObject and resetIdleTime forward to the
 * module's delegate field. Every other storage operation, including the getObjects and getNames
 * enumerations, throws UamsSecurityException without touching the delegate. init must run before
 * getService returns anything but null, and terminate clears both the delegate and the wrapper.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSessionStorageService;

public class RORestrictedSessionStorageModule extends UamsAbstractModule
{
    /**
     * Names the property holding the lookup name of the wrapped storage; init fails with
     * UamsConfigurationException when it is absent.
     */
    public static final String PN_DELEGATE_STORAGE = "delegate.session.storage";
    
    protected UamsSessionStorageService delegate = null;
    protected UamsService service = null;
    

    public UamsModuleDescriptor introduce()
    {
        return null;
    }
    
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
    {
        String storName = props.getString(PN_DELEGATE_STORAGE, null);
        if (storName == null)
            throw new UamsConfigurationException("not configured: " + PN_DELEGATE_STORAGE);
        
        // The cast throws ClassCastException if the name resolves to a service that is not a
        // session storage; a null lookup result is reported separately below.
        delegate = (UamsSessionStorageService)ctx.lookup(storName);
        if (delegate == null)
            throw new UamsOperationException("not found delegate storage: " + storName);
        
        // Built last so the wrapper is created only after delegate has been set successfully.
        service = createService();
    }
    
    public void terminate() throws UamsOperationException
    {
        delegate = null;
        service = null;
    }
    
    public UamsService getService()
    {
        return service;
    }
    
    /**
     * Overridable factory; init calls it once per initialisation, after the delegate lookup has
     * succeeded.
     */
    protected UamsService createService()
    {
        return new RestrictedSessionStorage(delegate);
    }



    protected class RestrictedSessionStorage extends AbstractSessionUpdatableStorageService
    {

        public RestrictedSessionStorage(UamsSessionStorageService delegate)
        {
            super(delegate);
        }
    
        /**
         * Reads the module's delegate field at each call rather than the one handed to the
         * superclass, so it only works between init and terminate.
         */
        public void resetIdleTime(Object reserved, String sessionID) throws UamsException
        {
            RORestrictedSessionStorageModule.this.delegate.resetIdleTime(reserved, sessionID);
        }
    
        public void addObject(Object session, UamsObject obj) 
                throws UamsDuplicationException, UamsVerificationException, UamsNotActiveException, UamsException
        {
            // Writes are refused outright; the delegate never sees the call.
            throw new UamsSecurityException();
        }
    
        public void removeObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException, UamsException
        {
            throw new UamsSecurityException();
        }
    
        public UamsObject getObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException, UamsException
        {
            return RORestrictedSessionStorageModule.this.delegate.getObject(session, name);
        }
    
        public void setObject(Object session, UamsObject obj) throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException
        {
            throw new UamsSecurityException();
        }
    
        public UamsEnumeration getObjects(Object session, String filter, long max) throws UamsNotActiveException, UamsException
        {
            // Bulk reads are refused too, so a caller can fetch an object only by an exact name
            // passed to getObject.
            throw new UamsSecurityException();
        }
    
        public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException, UamsException
        {
            throw new UamsSecurityException();
        }
    
        public void removeObjects(Object reserved, String filter) throws UamsException
        {
            throw new UamsSecurityException();
        }
        
    }

}
