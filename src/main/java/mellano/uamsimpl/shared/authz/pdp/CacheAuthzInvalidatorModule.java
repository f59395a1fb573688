/*
 * Exposes a cache-invalidator service whose clear and invalidate calls are forwarded unchanged to
 * another invalidator service, found by name in the module context.
 */
package mellano.uamsimpl.shared.authz.pdp;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.service.cache.UamsCacheInvalidatorService;

public class CacheAuthzInvalidatorModule extends UamsAbstractModule
{  
	public static final String PN_UAMS_AUTHZ_CLASS = "delegate.authz.service";

	protected UamsCacheInvalidatorService m_delegator = null;
	
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
    throws UamsOperationException
  {
  	super.init(ctx, props);
  	// Init fails with a configuration exception in two distinct cases: the property is missing, or
  	// no service is registered under the given name. A registered service of another type fails
  	// the cast instead.
  	String name = props.getString(PN_UAMS_AUTHZ_CLASS, null);
    if (name == null)
		throw new UamsConfigurationException("Service "+PN_UAMS_AUTHZ_CLASS+" was not configured.");
    m_delegator = (UamsCacheInvalidatorService)ctx.lookup(name);
    if (m_delegator == null)
		throw new UamsConfigurationException("Service "+name+" was not found.");
  }
  
  public void terminate() throws UamsOperationException
  {
  	super.terminate();
	m_delegator = null;
  }

  protected UamsService createService()  throws UamsOperationException
  {
    return new CacheAuthzInvalidatorImpl();
  }

  protected class CacheAuthzInvalidatorImpl implements UamsCacheInvalidatorService
  {
	public void invalidate(Object session, java.lang.String name)
	throws UamsException
	{
		m_delegator.invalidate(session, name);
	}

	public void clear(Object session)
	throws UamsException
	{
		m_delegator.clear(session);
	}
  }
}
