/*
 * Extends the policy authorization service so that lookups of a resource's protected resource and
 * access policy remember, per resource name, only the name of what was found. The names are kept
 * in two LRUTables sized and timed from cache.size and cache.ttl. On each lookup the cached name
 * is resolved again through res_manager or policy_manager, and a hit avoids the parent's search. A
 * stale name that now raises UamsNotFoundException is dropped, and the parent's search runs
 * instead.
 */
package mellano.uamsimpl.shared.authz.pdp;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsResource;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;

public class PolicyCachingAuthzServiceModule
        extends PolicyAuthorizationServiceModule
{
  public static final String PN_CACHE_SIZE = "cache.size";
  public static final String PN_CACHE_TTL = "cache.ttl";
  public static final int DEFAULT_CACHE_SIZE = 2001;
  public static final int DEFAULT_CACHE_TTL = 15*60; // 15 minutes

  protected LRUTable m_ResourceNameCache = null;
  protected LRUTable m_PolicyNameCache = null;

  protected int cacheSize;
  protected int TTL;

  public PolicyCachingAuthzServiceModule()
  {
    super();
  }

  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
  throws UamsOperationException
  {
    super.init(ctx, props);
    TTL = props.getInt(PN_CACHE_TTL, DEFAULT_CACHE_TTL);
    cacheSize = props.getInt(PN_CACHE_SIZE, DEFAULT_CACHE_SIZE);
    m_ResourceNameCache = new LRUTable(cacheSize, TTL);
    m_PolicyNameCache = new LRUTable(cacheSize, TTL);
  }

  public void terminate() throws UamsOperationException
  {
    super.terminate();
    m_PolicyNameCache = null;
    m_ResourceNameCache = null;
  }

  protected UamsService createService() throws UamsOperationException
  {
    return new TracePolicyCachingAuthzServiceImpl();
  }

  protected class PolicyCachingAuthzServiceImpl
          extends PolicyAuthorizationServiceImpl
  {
    protected PolicyCachingAuthzServiceImpl()
    {
      super();
    }
    
	/**
	 * @see mellano.uamsimpl.shared.authz.pdp.PolicyAuthorizationServiceModule.PolicyAuthorizationServiceImpl#getProtectedResource(Object, UamsResource)
	 */
	protected UamsResource getProtectedResource(Object session, UamsResource resource)
		throws UamsException
	{
		// Storing the name instead of the object means every hit still fetches the current object;
		// if getObject returns null without throwing, the entry stays and this call falls back to
		// the parent's search.
		CacheResult entry = m_ResourceNameCache.get(resource.getName());
    UamsResource res = null;
    if (entry != null)
    {
      try
      {
        res = (UamsResource)res_manager.getObject(session,
                (String)entry.getObject());
      } 
      catch(UamsNotFoundException nfe)
      {
        m_ResourceNameCache.remove(resource.getName());
      }
    }

    if (res != null)
      return res;

    res = super.getProtectedResource(session, resource);
    // A null answer from the parent is not cached, so resources with no protected resource are
    // searched again on every call.
    if (res != null)
      m_ResourceNameCache.put(resource.getName(), res.getName());

    return res;
	}

	/**
	 * @see mellano.uamsimpl.shared.authz.pdp.PolicyAuthorizationServiceModule.PolicyAuthorizationServiceImpl#getAccessPolicy(Object, UamsResource)
	 */
	protected UamsPolicy getAccessPolicy(Object session, UamsResource resource)
		throws UamsException
	{
		// Same scheme as getProtectedResource, keyed by the same resource name but in its own
		// table, with the cached policy name resolved through policy_manager.
		CacheResult entry = m_PolicyNameCache.get(resource.getName());
    UamsPolicy res = null;
    if (entry != null)
    {
      try
      {
        res = (UamsPolicy)policy_manager.getObject(session,
                (String)entry.getObject());
      } 
      catch(UamsNotFoundException nfe)
      {
        m_PolicyNameCache.remove(resource.getName());
      }
    }

    if (res != null)
      return res;

    res = super.getAccessPolicy(session, resource);
    if (res != null)
      m_PolicyNameCache.put(resource.getName(), res.getName());

    return res;
	}
  }

  protected class TracePolicyCachingAuthzServiceImpl
          extends PolicyCachingAuthzServiceImpl
  {
    protected TracePolicyCachingAuthzServiceImpl()
    {
      super();
    }
  }
}
