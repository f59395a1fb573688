/*
 * Exposes a CacheObjectInvalidator service whose clear, invalidate and invalidateStartingWith
 * calls go to another CacheObjectInvalidator. init looks that service up by the name given in
 * "cache.storage.class" and builds the forwarding service only once the lookup has succeeded. Each
 * forwarding call runs activeCheck first. terminate drops both references, so getService returns
 * null afterwards.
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

/**
 * Caching Invalidator module which exposes a CacheObjectInvalidator service
 * delegating to the cache configured via the cache.storage.class property.
 *
 */
public class CacheObjectInvalidatorModule extends UamsAbstractModule {
	protected static final String PN_CACHE_MANAGER_CLASS = "cache.storage.class";
	protected UamsService m_service = null;
	protected CacheObjectInvalidator m_cache = null;
	
	public UamsModuleDescriptor introduce() {
		return null;
	}
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		// The service name defaults to null when the property is absent. A lookup that yields null
		// aborts init with a configuration exception before any service is created.
		m_cache = (CacheObjectInvalidator)ctx.lookup(props.getString(PN_CACHE_MANAGER_CLASS,null));
		if (m_cache == null)
			throw new UamsConfigurationException("Failed to obtain cache manager class.");
		m_service = createService();
	}
	
	/**
	 * After this, getService returns null, and a forwarding object obtained earlier would have no
	 * target cache.
	 */
	public void terminate() throws UamsOperationException {
		m_cache = null;
		m_service = null;
	}
	
	public UamsService getService() {
		return m_service;
	}
	
	protected UamsService createService() {
		return new CachingExtenderImpl();
	}
	
	protected class CachingExtenderImpl implements CacheObjectInvalidator {
		public void clear(Object session) throws UamsException {
			// activeCheck runs before each of the three forwards, so the target cache is called
			// only after that check has passed.
			activeCheck();
			m_cache.clear(session);
		}
		
		public void invalidate(Object session, String name) throws UamsException {
			activeCheck();
			m_cache.invalidate(session,name);
		}
        
        public void invalidateStartingWith(Object session, String prefix, int toffset) throws UamsException {
            activeCheck();
            m_cache.invalidateStartingWith(session,prefix,toffset);
        }
	}
}
