/*
 * Puts a caching layer in front of another authorization service, found through the module context
 * under the delegate.authz.service property. Access decisions are cached per authorization
 * context, and protected-resource answers per resource name. Each kind has its own LRUTable built
 * with the configured size and TTL, while newResourceInstance is passed straight through. The same
 * service acts as a cache invalidator: clear rebuilds both tables, and invalidate rebuilds the
 * result table and drops one name from the resource table. createService returns the tracing
 * subclass, which logs entry and exit around each call.
 */
package mellano.uamsimpl.shared.authz.pdp;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.service.cache.UamsCacheInvalidatorService;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

public class CacheAuthorizationServiceModule extends UamsAbstractModule
{
	public static final String PN_CACHE_SIZE = "cache.size";
	public static final String PN_CACHE_TTL = "cache.ttl";
	public static final String PN_UAMS_AUTHZ_CLASS = "delegate.authz.service";
  public static final int DEFAULT_CACHE_SIZE = 2001;
  public static final int DEFAULT_CACHE_TTL = 15*60; // 15 minutes

  protected UamsAuthorizationService m_delegator = null;
	protected LRUTable m_result_cache = null;
	protected LRUTable m_resource_cache = null;
  protected int cacheSize;
  /**
   * TTL is in seconds, since checkAccess multiplies it by 1000 to compare with
   * System.currentTimeMillis(). cacheSize and TTL are kept after init so that clear and invalidate
   * can rebuild tables with the same settings.
   */
  protected int TTL;

  protected Object m_session;

  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
                  throws UamsOperationException
  {
  	super.init(ctx, props);
  	// The delegate is resolved by the configured service name after the parent's init; a null
  	// lookup result aborts init with a configuration exception, so an initialized module has a
  	// delegate.
  	m_delegator = (UamsAuthorizationService)
     ctx.lookup(props.getString(PN_UAMS_AUTHZ_CLASS, null));
    if (m_delegator == null)
		throw new UamsConfigurationException("Failed to obtain delegated authorization service.");
    TTL = props.getInt(PN_CACHE_TTL, DEFAULT_CACHE_TTL);
    cacheSize = props.getInt(PN_CACHE_SIZE, DEFAULT_CACHE_SIZE);
    m_result_cache
    = new LRUTable(cacheSize, TTL);
    m_resource_cache
    = new LRUTable(cacheSize, TTL);
  }
  
  public void terminate() throws UamsOperationException
  {
  	super.terminate();
	// Drops the tables and the delegate after the parent's terminate; only a later init creates
	// them again.
	m_result_cache = null;
	m_resource_cache = null;
	m_delegator = null;
  }

  protected UamsService createService()  throws UamsOperationException
  {
    return new TraceCacheAuthorizationServiceImpl();
  }

  protected class CacheAuthorizationServiceImpl
  implements UamsAuthorizationService, UamsCacheInvalidatorService
  {
	
  	public UamsAuthorizationResult checkAccess(UamsAuthorizationContext authzCtx)
             throws UamsSecurityException, UamsException
	{
		activeCheck();
		
		// A cached entry is used only when both the CacheResult and the object it holds are
		// non-null; otherwise the delegate decides and the result is stored, so later checks with
		// an equal context get the same result object.
		CacheResult res = m_result_cache.get(authzCtx);
		UamsAuthorizationResult authzRes =
		(res != null ? (UamsAuthorizationResult) res.getObject() : null);
		if (authzRes == null)
		{
			authzRes = m_delegator.checkAccess(authzCtx);
			// One-time results are returned without being cached, so each such check reaches the
			// delegate again.
			if (authzRes.isOnetime())
				return authzRes;
			// results expiring before the cache TTL keep their own expiration
			long expiration = authzRes.getExpiration();
			// TTL*1000L is computed as a long, so large TTL values cannot overflow an int. With
			// TTL 900 the limit is now plus 900000 ms: a result expiring 60000 ms from now is
			// stored with that expiration. A result with expiration 0, or one expiring 1000000 ms
			// from now, gets the table's own TTL.
			if (expiration != 0 && expiration < (System.currentTimeMillis()+TTL*1000L))
				m_result_cache.put(authzCtx, authzRes, expiration);
			else
				m_result_cache.put(authzCtx, authzRes);
		}
		return authzRes;
	}

	public boolean isProtectedResource(Object session, UamsResource resource)
             throws UamsSecurityException, UamsException
	{
		activeCheck();
		
		// The key is the resource name alone, so the session argument is used only on a miss, when
		// it is passed to the delegate; the answer is stored as a Boolean so that a cached false
		// can be told apart from a miss.
		CacheResult res = m_resource_cache.get(resource.getName());
		Boolean result =
		(res != null ? (Boolean) res.getObject() : null);
		if (result == null)
		{
			result = new Boolean(m_delegator.isProtectedResource(session, resource));
			m_resource_cache.put(resource.getName(), result);
		}
		return result.booleanValue();
	}

	public UamsResource newResourceInstance(Object session, UamsObjectSpec spec)
             throws UamsSecurityException, UamsException
	{
		// Not cached; every call goes to the delegate.
		return m_delegator.newResourceInstance(session, spec);
	}
	
	public void clear(Object session)
		throws UamsException
	{
		activeCheck();
		
		// New empty tables with the saved size and TTL replace the old ones; the session argument
		// is not used.
		m_result_cache = new LRUTable(cacheSize, TTL);
	    m_resource_cache = new LRUTable(cacheSize, TTL);
	}
	
	public void invalidate(Object session, java.lang.String name)
		throws UamsException
	{
		activeCheck();
		
		// Removes the key equal to name from the resource table. Results are keyed by context, so
		// the result table is rebuilt.
		m_result_cache = new LRUTable(cacheSize, TTL);
		m_resource_cache.remove(name);
	}
	
  }

  /**
   * Wraps each service method with debug-level entry and exit logging, building parameter
   * Hashtables only when logging is enabled and logging null arguments or results as the string
   * "null", because Hashtable rejects null values; behaviour is otherwise the parent's.
   */
  protected class TraceCacheAuthorizationServiceImpl extends CacheAuthorizationServiceImpl
  {
  	protected TraceCacheAuthorizationServiceImpl()
  	{
  		super();
  	}

  	public void clear(Object session)
  	 throws UamsException
	{
		if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) 
				{
					Hashtable params = new Hashtable();
					params.put("session", (session == null)? (Object)"null" : session);
					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
				}
				super.clear(session);
				if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) 
				{
					Hashtable params = new Hashtable();
					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
				}
	}
  
  	public UamsAuthorizationResult checkAccess(UamsAuthorizationContext authzCtx)
  	 throws UamsSecurityException,UamsException
	{
		if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) 
		{
			Hashtable params = new Hashtable();
			params.put("authzCtx", (authzCtx == null)? (Object)"null" : (Object)authzCtx);
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
		}
		UamsAuthorizationResult returnObject = super.checkAccess(authzCtx);
		if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) 
		{
			Hashtable params = new Hashtable();
			params.put("returnObject", (returnObject == null)? (Object)"null" : (Object)returnObject);
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
		}
		return returnObject;
	}
  
  	public void invalidate(Object session, java.lang.String name)
  	 throws UamsException
	{
		if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) 
		{
			Hashtable params = new Hashtable();
			params.put("session", (session == null)? (Object)"null" : session);
			params.put("name", (name == null)? (Object)"null" : (Object)name);
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
		}
		super.invalidate(session, name);
		if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) 
		{
			Hashtable params = new Hashtable();
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
		}
	}
  
  	public boolean isProtectedResource(Object session, UamsResource resource)
  	 throws UamsSecurityException,UamsException
	{
		if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) 
		{
			Hashtable params = new Hashtable();
			params.put("session", (session == null)
			 ? (Object)"null" : session);
			params.put("resource", (resource == null)
			 ? (Object)"null" : (Object)resource);
			DebugLog.log(UamsLog.S_UAMS_DEBUG,
			 UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
		}
		// The primitive result is boxed for the exit log, because the parameter table holds only
		// objects.
		boolean returnObject = super.isProtectedResource(session, resource);
		if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) 
		{
			Hashtable params = new Hashtable();
			params.put("returnObject",
			 new Boolean(returnObject));
			DebugLog.log(UamsLog.S_UAMS_DEBUG,
			 UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
		}
		return returnObject;
	}
  
  	public UamsResource newResourceInstance(Object session, UamsObjectSpec spec)
  	 throws UamsSecurityException,UamsException
	{
		if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) 
		{
			Hashtable params = new Hashtable();
			params.put("session", (session == null)
			 ? (Object)"null" : session);
			params.put("spec", (spec == null)? (Object)"null" : (Object)spec);
			DebugLog.log(UamsLog.S_UAMS_DEBUG,
			 UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
		}
		UamsResource returnObject = super.newResourceInstance(session, spec);
		if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) 
		{
			Hashtable params = new Hashtable();
			params.put("returnObject",
			 (returnObject == null)? (Object)"null" : (Object)returnObject);
			DebugLog.log(UamsLog.S_UAMS_DEBUG,
			 UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
		}
		return returnObject;
	}
  
  }
}
