/*
 * Wraps a delegate session storage, looked up by name at init, and forwards every storage call to
 * it unchanged except resetIdleTime, which is dropped without error when the allow.reset.idle
 * property is false. The flag defaults to true, so an unconfigured module passes idle-time resets
 * through as well. The wrapper reads the module's delegate and flag fields at each call, so it
 * relies on init having set them and on terminate not yet having cleared the delegate.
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
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSessionStorageService;

public class RefreshBlockSessionStorageModule extends UamsAbstractModule
{
    public static final String PN_DELEGATE_STORAGE = "delegate.session.storage";
    /**
     * Boolean property read into allowRefresh; when false, idle-time resets requested through the
     * wrapper never reach the delegate.
     */
    public static final String PN_ALLOW_REFRESH = "allow.reset.idle";
    
    protected UamsSessionStorageService delegate = null;
    protected UamsService service = null;
    /**
     * Read by resetIdleTime at each call; init overwrites it from configuration, and terminate
     * leaves it as it was.
     */
    protected boolean allowRefresh = true;
    

    public UamsModuleDescriptor introduce()
    {
        return null;
    }
    
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
    {
        String storName = props.getString(PN_DELEGATE_STORAGE, null);
        if (storName == null)
            throw new UamsConfigurationException("not configured: " + PN_DELEGATE_STORAGE);
        
        // A name that resolves to a service of another type fails the cast with
        // ClassCastException; a null result is reported just below.
        delegate = (UamsSessionStorageService)ctx.lookup(storName);
        if (delegate == null)
            throw new UamsOperationException("not found delegate storage: " + storName);
        // Read after the delegate lookup, so a missing delegate aborts init before the flag
        // changes; the service is built last, once both are set.
        allowRefresh = props.getBoolean(PN_ALLOW_REFRESH, true);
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
     * Overridable factory called at the end of init, after the delegate and flag are in place.
     */
    protected UamsService createService()
    {
        return new RefreshBlockSessionStorage(delegate);
    }



    protected class RefreshBlockSessionStorage extends AbstractSessionUpdatableStorageService
    {

        public RefreshBlockSessionStorage(UamsSessionStorageService delegate)
        {
            super(delegate);
        }
    
        public void resetIdleTime(Object reserved, String sessionID) throws UamsException
        {
            // When refreshing is blocked the call returns normally, so callers cannot tell a
            // skipped reset from a performed one.
            if (allowRefresh)
                RefreshBlockSessionStorageModule.this.delegate.resetIdleTime(reserved, sessionID);
        }
    
        public void addObject(Object session, UamsObject obj) 
                throws UamsDuplicationException, UamsVerificationException, UamsNotActiveException, UamsException
        {
            RefreshBlockSessionStorageModule.this.delegate.addObject(session, obj);
        }
    
        public void removeObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException, UamsException
        {
            RefreshBlockSessionStorageModule.this.delegate.removeObject(session, name);
        }
    
        /**
         * The second argument is passed to the delegate's removeObjects as its filter.
         */
        public void removeObjects(Object session, String name) throws UamsNotFoundException, UamsNotActiveException, UamsException
        {
            RefreshBlockSessionStorageModule.this.delegate.removeObjects(session, name);
        }


        public UamsObject getObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException, UamsException
        {
            return RefreshBlockSessionStorageModule.this.delegate.getObject(session, name);
        }
    
        public void setObject(Object session, UamsObject obj) throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException
        {
            RefreshBlockSessionStorageModule.this.delegate.setObject(session, obj);
        }
    
        public UamsEnumeration getObjects(Object session, String filter, long max) throws UamsNotActiveException, UamsException
        {
            return RefreshBlockSessionStorageModule.this.delegate.getObjects(session, filter, max);
        }
    
        public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException, UamsException
        {
            return RefreshBlockSessionStorageModule.this.delegate.getNames(session, filter, max);
        }
    
        
        
    }

}
