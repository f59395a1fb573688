/*
 * Places a name-keyed LRUTable in front of a delegate UamsObjectManager, found by the name in
 * "cache.storage.class". getObject reads the cache first and fills it from the delegate. Names the
 * delegate reports as missing are stored as null entries that expire after "cache.null.ttl"
 * seconds. Writes go to the delegate, and the cache is then refreshed or purged. getNames and
 * getObjects bypass the cache. The same service also implements CacheObjectInvalidator, so other
 * modules can drop entries by name or by prefix, or replace the whole table. activate can preload
 * the cache from getObjects.
 */
package mellano.uamsimpl.server.obj.storage.cache;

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
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.service.CacheObjectInvalidator;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The following module is an Object Manager wrapper which implements 
 * an LRU (least-recently-used) and timeout-expiration cache algorithm for UamsObjects.
 * This module will cache UamsObjects based on its name.
 * Every time setObject method is called, the object is replaced in the cache
 * (or removed from it when purge.on.update is set).
 * Every time some UamsObject is needed by the system, it's first looked for in the cache.
 * If it is missing, the Module proceeds to lookup the object in its delegated storage (m_storage).
 * If the object is still not found, a UamsNotFoundException is thrown and a null entry
 * with a short expiration is put in the cache.
 * 
 * The delegated storage is configured by the cache.storage.class parameter.
 * 
 */
public class CachingObjectManagerModule extends UamsAbstractModule {
	public static final String PN_CACHE_SIZE = "cache.size";
	public static final String PN_CACHE_TTL = "cache.ttl";
	public static final String PN_PURGE_ON_UPDATE = "purge.on.update";
	
	public static final String PN_UAMS_MANAGER_CLASS = "cache.storage.class";
	public static final String PN_NULL_CACHE_TTL = "cache.null.ttl";
	public static final String PN_INITIAL_FILL = "initial.fill";
	public static final String PN_INITIAL_FILL_SIZE = "initial.fill.size";
	public static final String PN_INITIAL_FILL_FILTER = "initial.fill.filter";
	public static final int DEFAULT_CACHE_SIZE = 2000;
	public static final int DEFAULT_CACHE_TTL = 900;
	public static final int DEFAULT_NULL_CACHE_TTL = 10;

    //By default crypto resources will not be cached
	public static final String PN_CRYPTO_CACHE_DISABLE = "crypto.cache.disable";
	public static final boolean DEFAULT_CRYPTO_CACHE_DISABLE = true;
	
	protected boolean DEFAULT_PURGE_ON_UPDATE = false;
	
	protected UamsObjectManager m_storage = null;
	protected boolean purgeOnUpdate;
	/**
	 * Maps object names to CacheResult entries. An entry whose object is null means the delegate
	 * reported the name as not found.
	 */
	protected LRUTable m_cache = null;
	protected int cacheSize;
	protected int TTL;
	protected boolean cryptoCacheDisable;
	protected long nullCacheTTL;
	protected boolean init_fill;
	protected int init_fill_size;
	protected String init_fill_filter;
	protected UamsService m_service;
	protected Object m_session;
	
	public UamsModuleDescriptor introduce() {
		return null;
	}
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		//fetch a handle of the delegated UamsObjectManager
        String name = props.getString(PN_UAMS_MANAGER_CLASS,null);
        if (name == null)
            throw new UamsConfigurationException("Service "+PN_UAMS_MANAGER_CLASS+" was not configured.");
		// Both a missing property and a failed lookup stop init, so every service method can rely
		// on m_storage being set.
		m_storage = (UamsObjectManager)ctx.lookup(name);
		if (m_storage == null)
			throw new UamsConfigurationException("Failed to obtain delegated manager: "+name);
		TTL = props.getInt(PN_CACHE_TTL,DEFAULT_CACHE_TTL);
        cacheSize = props.getInt(PN_CACHE_SIZE,DEFAULT_CACHE_SIZE);
		cryptoCacheDisable = props.getBoolean(PN_CRYPTO_CACHE_DISABLE, DEFAULT_CRYPTO_CACHE_DISABLE);		
		m_cache = new LRUTable(cacheSize,TTL);
		// Converts the configured seconds to milliseconds, so the default of 10 gives 10000 ms,
		// added to the current time when a null entry is stored.
		nullCacheTTL = 1000L*props.getInt(PN_NULL_CACHE_TTL,DEFAULT_NULL_CACHE_TTL);
		init_fill = props.getBoolean(PN_INITIAL_FILL,false);
		init_fill_size = props.getInt(PN_INITIAL_FILL_SIZE,Integer.MAX_VALUE);
		init_fill_filter = props.getString(PN_INITIAL_FILL_FILTER,null);
		m_service = createService();
		// Read after createService, which is fine because the service reads purgeOnUpdate on each
		// setObject call, not at construction.
		purgeOnUpdate = props.getBoolean(PN_PURGE_ON_UPDATE,DEFAULT_PURGE_ON_UPDATE);
	}
	
	public void terminate() throws UamsOperationException {
		m_cache = null;
		m_storage = null;
		m_service = null;
	}
	
	public void activate() throws UamsOperationException {
		super.activate();
		if (init_fill) {
			// The preload is capped at the smaller of the two sizes. With the defaults, 2000 and
			// Integer.MAX_VALUE, it asks for at most 2000 objects.
			int size = (cacheSize < init_fill_size)?cacheSize:init_fill_size;
			try {
				// The cast relies on createService having returned an ObjectCachingService.
				// Otherwise the ClassCastException is logged by the second catch, and activation
				// still succeeds.
				ObjectCachingService cs = (ObjectCachingService)m_service;
				UamsEnumeration objects = cs.getObjects(m_session,init_fill_filter,size);
				while (objects.hasMore())
					cs.putObject(m_session,(UamsObject)objects.next());
			}catch (UamsException ure) {
			}catch (Exception e) {
				UamsOperationException uoe = new UamsOperationException(800013, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE,uoe);
			}
		}
	}
	
	public UamsService getService() {
		return m_service;
	}
	
	protected UamsService createService() throws UamsOperationException {
		return new ObjectCachingService();
	}
	
	protected class ObjectCachingService implements UamsObjectManager, CacheObjectInvalidator {
		
		/**
		 * Names are always read from the delegate and never cached.
		 */
		public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException, UamsException {
			activeCheck();
			return m_storage.getNames(session,filter,max);
		}
		
		public void addObject(Object session, UamsObject obj) throws UamsDuplicationException,UamsVerificationException, UamsNotActiveException, UamsException {
			activeCheck();
			CacheResult cr;
			String name = obj.getName();
			// Only a cached real object counts as a duplicate. A null entry for a name previously
			// not found does not block the add, and the delegate decides about uncached names.
			if (((cr = m_cache.get(name)) != null) && (cr.getObject() != null))
				throw new UamsDuplicationException("Object "+obj.getName()+" alredy exists.");
			m_storage.addObject(session,obj);
			// putObject skips crypto resources when their caching is disabled. Without this
			// removal, a stale null entry could survive and make getObject report a newly added
			// object as missing.
			m_cache.remove(name);
			putObject(session,obj);
		}
		
		public void removeObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException, UamsException {
			activeCheck();
			// The entry is dropped before the delegate is called, so the cache no longer holds the
			// name even if the delegate's remove fails.
			m_cache.remove(name);
			m_storage.removeObject(session,name);
		}
		
        /**
         * Gets a UamsObject, looking in the cache first and then in the delegated storage.
         *
         * @param name UamsObject name.
         *
         * @return the UamsObject.
         */
		public UamsObject getObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException, UamsException {
			activeCheck();
			CacheResult res = m_cache.get(name);
			UamsObject obj = (UamsObject)((res != null)?res.getObject():null);
			// A cached null is a negative hit. It throws immediately without asking the delegate,
			// until that entry expires.
			if ((res != null) &&  (obj == null))
				throw new UamsNotFoundException("Object "+name+" was not found in the repository.");
			if (obj == null) {
				try {
					obj = m_storage.getObject(session,name);
					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE,"Checking obj for null object");
					// A null returned by the delegate, as opposed to a thrown not-found, is passed
					// back to the caller uncached, so the next call asks the delegate again.
					if (obj != null)
					{
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE,"Putting obj in cache");
						putObject(session,obj);
					}
				}catch (UamsNotFoundException nfe) {
					// Example: a miss for "x" stores a null entry expiring at now plus 10000 ms.
					// Another getObject for "x" within that time throws from the cache without
					// calling the delegate.
					m_cache.put(name,null,(System.currentTimeMillis()+nullCacheTTL));
					throw nfe;
				}
			}
			return obj;
		}
		
		public void setObject(Object session, UamsObject obj) throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException {
			activeCheck();
			// The delegate is updated first, so if it throws, the cache keeps its previous entry.
			m_storage.setObject(session,obj);
			if (purgeOnUpdate)
				m_cache.remove(obj.getName());
			else
				putObject(session,obj);
		}
		
		protected void putObject(Object session,UamsObject obj)
		{
			// With "crypto.cache.disable" true, which is the default, UamsCryptoResource objects
			// are never stored in the cache and are fetched from the delegate on each getObject.
			if ( ! (cryptoCacheDisable && obj instanceof UamsCryptoResource))
            {
                String name = obj.getName();
				m_cache.put(name,obj);
            }
		}
		
        /**
    	 * Gets UamsObjects.
    	 * @param session Session
         * @param filter Filter
         * @param max Max objects to return
    	 * 
    	 * @return UamsObjects Enumeration
    	 * 
    	 */
		public UamsEnumeration getObjects(Object session, String filter, long max) throws UamsNotActiveException, UamsException {
			activeCheck();
			// The results are not added to the cache here. The preload in activate stores them
			// through putObject.
			return m_storage.getObjects(session,filter,max);
		}
		
		public void clear(Object session) throws UamsException {
			activeCheck();
			// Replaces the whole table with an empty one of the same size and TTL instead of
			// removing entries one by one.
			m_cache = new LRUTable(cacheSize,TTL);
		}
		
		public void invalidate(Object session, String name) throws UamsException {
			activeCheck();
			m_cache.remove(name);
		}
        
        public void invalidateStartingWith(Object session, String prefix, int toffset) throws UamsException {
            activeCheck();
            // Matching keys are gathered first and removed in a second pass, so the table is not
            // changed while its keys are being iterated.
            Iterator iter, keys = m_cache.keys();
            String key;
            ArrayList toRemove = new ArrayList();
            while (keys.hasNext()) {
                key = (String)keys.next();
                // The prefix is tested at offset toffset. For example, key "abc:user1" matches
                // prefix "user" with toffset 4. Null keys are skipped.
                if ((key != null) && key.startsWith(prefix,toffset)) {
                    toRemove.add(key);
                }
            }
            iter = toRemove.iterator(); 
            while (iter.hasNext()) {
                m_cache.remove(iter.next());
            }
        }
	}
}
