/*
 * Provides one cache invalidation service that forwards each invalidate, invalidateStartingWith
 * and clear call to every invalidator named in the cache.invalidators setting, in configured
 * order. init resolves those names through the module context and then creates the service,
 * getService returns it, and terminate drops both references, so the service's calls need init to
 * have run and terminate not yet.
 */
package mellano.uamsimpl.server.obj.storage.cache;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.service.CacheObjectInvalidator;

public class MultiCacheObjectInvalidatorModule extends UamsAbstractModule
{
  public static final String PN_CACHE_INVALIDATORS = "cache.invalidators";
  protected CacheObjectInvalidator[] invalidators = null;
  protected UamsService  service = null;
  ////////////////////////////////////////////////////////////////
  ////
  //// UamsModule interface implementation
  ////
  ///////////////////////////////////////////////////////////////
  public UamsModuleDescriptor introduce()
  {
    return null;
  }
  
  public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props)
    throws UamsOperationException 
  {
    // With no setting an empty array is built and the service forwards nothing; names a and b give
    // a two-element array filled in that order.
    String[] names = props.getStringArray(PN_CACHE_INVALIDATORS, null);
   
    if ( names != null)
    {
      invalidators = new CacheObjectInvalidator[names.length];
      for (int i=0; i<names.length;i++)
      {
        invalidators[i] = (CacheObjectInvalidator)ctx.lookup(names[i]);
        // A name that resolves to nothing aborts init before createService runs, so this call does
        // not set the service.
        if (invalidators[i]==null)
          throw new UamsConfigurationException("Object invalidator "+ names[i] + " was not found.");
      }
    }
    else
      invalidators = new CacheObjectInvalidator[0];
    service = createService(); 
  }
    
  public void terminate()
    throws UamsOperationException 
  {
    invalidators = null;
    service = null;
  }
  
  public UamsService getService() {return service;}
  
  ////////////////////////////////////////////////////////////////
  ////
  //// Service 
  ////
  ///////////////////////////////////////////////////////////////
  protected UamsService createService() {return new MultiCacheInvalidator();}

  /**
   * Implements both the invalidator and service interfaces, so callers can use it wherever a
   * single invalidator is expected.
   */
  protected class MultiCacheInvalidator implements CacheObjectInvalidator, UamsService
  {
  	/**
  	 * The constructor.
  	 */
  	protected MultiCacheInvalidator() {}

    
    /**
     * Invalidates, in every configured invalidator, all the objects whose
     * names start with the given prefix.
     * @param session the security session.
     * @param prefix is the name prefix of the objects to be invalidated.
     * @param toffset is the offset passed on with the prefix.
     */
    public void invalidateStartingWith(Object session, String prefix, int toffset) throws UamsException
    {
      // Invalidators are called in array order; an exception from one ends the loop, so later
      // invalidators do not receive the call.
      for (int i=0; i<invalidators.length;i++)
        invalidators[i].invalidateStartingWith(session, prefix, toffset);
    }
    
    public void invalidate(Object session, String name)
    throws UamsException
    {
      for (int i=0; i<invalidators.length;i++)
        invalidators[i].invalidate(session, name);
    }
    
    public void clear(Object session)
    throws UamsException
    {
      for (int i=0; i<invalidators.length;i++)
        invalidators[i].clear(session);
    }
  } 
}
