/*
 * Exposes a CachingManagerExtender service that forwards clear and invalidate to another
 * CachingManagerExtender. init looks that service up by the name given in "cache.manager.class"
 * and accepts a null result. The forwarding methods call no activeCheck.
 */
package mellano.uamsimpl.server.obj.storage.cache;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

public class CachingExtenderModule extends UamsAbstractModule {
	protected static final String PN_CACHE_MANAGER_CLASS = "cache.manager.class";
	private UamsService m_service = null;
	private CachingManagerExtender m_cache = null;
	
	public UamsModuleDescriptor introduce() {
		return null;
	}
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		m_cache = (CachingManagerExtender)ctx.lookup(props.getString(PN_CACHE_MANAGER_CLASS,null));
		m_service = new CachingExtenderImpl();
	}
	
	/**
	 * After this, getService returns null and the looked-up cache is no longer referenced.
	 */
	public void terminate() throws UamsOperationException {
		m_cache = null;
		m_service = null;
	}
	
	public UamsService getService() {
		return m_service;
	}
	
	private class CachingExtenderImpl implements CachingManagerExtender {
		public void clear(Object session) {
			m_cache.clear(session);
		}
		
		public void invalidate(Object session, String name) {
			m_cache.invalidate(session,name);
		}
	}
}
