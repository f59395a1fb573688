package mellano.uamsimpl.server.obj.storage.cache;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.obj.storage.DelegationObjectManagerModule;
import mellano.uamsimpl.shared.service.CacheObjectInvalidator;

/**
 * This module is functionally identical to DelegationObjectManagerModule,
 * but whenever it's Remove or Set method is executed,
 * it invokes the Invalidate method on all system CacheObjectInvalidator
 * services which were configured for it via the cache.invalidators property.
 * 
 * This module is configured using the following parameters:
 * 
 * cache.invalidators : Specifies List of CacheObjectInvalidator names as they are configured in services for this cluster.
 * 
 */
public class CacheInvalidatorNotifierModule extends DelegationObjectManagerModule {
	public static final String PN_CACHE_INVALIDATORS = "cache.invalidators";
	protected CacheObjectInvalidator[] invalidators = null;
	
	/**
	 * If cache.invalidators is absent, invalidators stays null and updates notify nobody. A name
	 * that cannot be looked up fails init with a configuration exception.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
		String names[] = props.getStringArray(PN_CACHE_INVALIDATORS, null);
		if (names != null) {
			invalidators = new CacheObjectInvalidator[names.length];
			for (int i=0;i<names.length;i++) {
				invalidators[i] = (CacheObjectInvalidator)ctx.lookup(names[i]);
				if (invalidators[i] == null)
					throw new UamsConfigurationException("Object invalidator "+names[i]+" was not found.");
			}
		}
	}
	
	protected UamsService createService() {
		return new CacheInvalidatorNotifier();
	}
	
	protected class CacheInvalidatorNotifier extends DelegationManagerService {
		/**
		 * Invalidators run only after the delegate's set succeeds. They run in configured order,
		 * and the first one that throws stops the rest and propagates.
		 */
		public void setObject(Object session,UamsObject obj) throws UamsException {
			super.setObject(session,obj);
			if (invalidators != null)
				for (int i=0;i<invalidators.length;i++)
					invalidators[i].invalidate(session,obj.getName());
		}
		
		/**
		 * As with setObject, invalidation follows a successful remove and stops at the first
		 * invalidator that throws.
		 */
		public void removeObject(Object session,String name) throws UamsException {
			super.removeObject(session,name);
			if (invalidators != null)
				for (int i=0;i<invalidators.length;i++)
					invalidators[i].invalidate(session,name);
		}
	}
}
