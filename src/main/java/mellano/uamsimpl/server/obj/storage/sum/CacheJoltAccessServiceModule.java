package mellano.uamsimpl.server.obj.storage.sum;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;

/**
 * <p/>
 * CacheJoltAccessServiceModule factories CacheJoltAccessServiceImpl UamsService.
 * CacheJoltAccessServiceImpl provide access to JOLT without creation of connection to server.
 * CacheJoltAccessServiceImpl perform access through specific instance of Jolt service defined for UamsModuleDescriptor
 * as "jolt.access" property. CacheJoltAccessServiceImpl store JOLT call results in LRUTable according to service name and JoltDataSet
 */

public class CacheJoltAccessServiceModule extends UamsAbstractModule {
    /**
     * Defines property name for JoltAccess service to work with.
     */
    public static final String PN_JOLT_ACCESS = "jolt.access";

    /**
     * Pointer to Jolt Access service
     */
    protected JoltAccessService joltAccess;


    /**
     * Defines property name for cache size (max number of obects in cache)
     */
    public static final String PN_CACHE_SIZE = "cache.size";
    /**
     * Defines property name for Time To Live for objects in cache (in seconds).
     */
    public static final String PN_CACHE_TTL = "cache.ttl";
    /**
     * Defines default value for cache size (max number of obects in cache)
     */
    public static final int DEFAULT_CACHE_SIZE = 2000;
    /**
     * Defines default value for cache Time to Live (in seconds).
     */
    public static final int DEFAULT_CACHE_TTL = 15 * 60;

    /**
     * Defines property name for a list of services, that should not be cached.
     */
    public static final String PN_NOTCACHEABLE_SERVICES_LIST = "notcacheble.services.list";

    /**
     * Caches JOLT call results
     */
    protected LRUTable m_cache = null;
    /**
     * Cache max size
     */
    protected int cacheSize;
    /**
     * Cache TTL
     */
    protected int TTL;

    /**
     * List of services, that should not be cached.
     */
    protected String[] notCacheableServices = null;


    /**
     * @see UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext, mellano.uams.module.UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        super.init(ctx, props);
        TTL = props.getInt(PN_CACHE_TTL, DEFAULT_CACHE_TTL);
        cacheSize = props.getInt(PN_CACHE_SIZE, DEFAULT_CACHE_SIZE);
        // The cache is built from the two settings read just above, each with a default when
        // unset: 2000 entries and 15 * 60 = 900 seconds.
        m_cache = new LRUTable(cacheSize, TTL);

        String name = props.getString(PN_JOLT_ACCESS, null);
        if (name == null) {
            // jolt.access is mandatory, so a missing value fails init instead of failing on the
            // first call.
            throw new UamsConfigurationException("Service " + PN_JOLT_ACCESS + " was not configured.");
        }
        joltAccess = (JoltAccessService) ctx.lookup(name);
        if (joltAccess == null) {
            throw new UamsConfigurationException("Service " + name + " was not found.");
        }

        // This stays null when the property is absent, and callService then treats every service
        // as cacheable.
        notCacheableServices = props.getStringArray(PN_NOTCACHEABLE_SERVICES_LIST, null);
    }

    /**
     * @see UamsAbstractModule#terminate()
     */
    public void terminate() throws UamsOperationException {
        // This drops all cached results and the delegate, so init has to run again before the
        // service is used.
        m_cache.clear();
        m_cache = null;
        joltAccess = null;
    }

    /**
     * @see UamsAbstractModule#createService()
     */
    protected UamsService createService() throws UamsOperationException {
        return new CacheJoltAccessServiceImpl();
    }

    /**
     * Wraps the configured JoltAccessService. Cacheable calls are served from m_cache by service
     * name and data set id; all other calls go straight to the delegate.
     */
    protected class CacheJoltAccessServiceImpl implements JoltAccessService {

        /**
         * @see mellano.uamsimpl.shared.jolt.JoltAccessService#callService(String,mellano.uamsimpl.shared.jolt.JoltDataSet)
         */
        public JoltResult callService(String service_name, JoltDataSet data) throws UamsOperationException {
            activeCheck();

            // A listed service switches the caller's own data set to non-cacheable, and the flag
            // stays false if that data set is reused. Matching is exact and case-sensitive, and
            // service_name must not be null.
            if (notCacheableServices != null) {
                for (int i = 0; i < notCacheableServices.length; i++) {
                    if (service_name.equals(notCacheableServices[i])) {
                        data.setCacheable(false);
                    }
                }
            }

            JoltResult result = null;
            if (data.isCacheable()) {
                Object key = createKey(service_name, data);
                CacheResult res = m_cache.get(key);
                // A missing entry, or one that holds null, counts as a miss.
                result = (JoltResult) ((res != null) ? res.getObject() : null);
                // On a miss the delegate is called and its result is stored under the same key. If
                // the call throws, nothing is put in the cache.
                if (result == null) {
                    // Object was not found in cache.
                    result = joltAccess.callService(service_name, data);
                    // Put it in cache
                    m_cache.put(key, result);
                }
            } else {
                result = joltAccess.callService(service_name, data);
            }

            return result;
        }

        /**
         * Creates unique identifier string for specified JOLT service and JOLT input DataSet.
         *
         * @param service_name string, identifying Tuxedo service name
         * @param data         JOLT DataSet, with Tuxedo service input parameters. JoltDataSet should contain ID to make unique identifier for cache
         * @return object, that identifies specified Tuxedo service and JOLT DataSet
         */
        protected Object createKey(String service_name, JoltDataSet data) {
            // For example, "seVerUser00" with id "42" gives "seVerUser00/42". Data sets that share
            // an id share one entry, whatever their other fields hold.
            String key = service_name + "/" + data.getId();
            return key;
        }
    }
}
