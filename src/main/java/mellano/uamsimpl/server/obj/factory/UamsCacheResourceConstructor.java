/*
 * Builds resource objects through a delegate constructor and keeps EJB resources in an LRU table
 * keyed by their numeric id, so repeated requests for the same id reuse one object. init must run
 * before newObject: it reads the size and TTL settings, creates the table, loads the delegate
 * class by name and, if the delegate is itself initializable, passes it the same context and
 * properties. newObject checks the table only for EJB specs and hands every other spec straight to
 * the delegate.
 */
package mellano.uamsimpl.server.obj.factory;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsEjbResourceSpec;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;
import mellano.uamsimpl.shared.utils.UamsInitializable;

/**
 * Resource constructor that caches EJB resources by id and delegates
 * the actual construction to a configured constructor.
 */
public class UamsCacheResourceConstructor implements UamsObjectConstructor,
        UamsInitializable {

    /**
     * Configuration keys read by init; the size and TTL values go directly into the LRU table, and
     * the delegate key must name a class with a public no-argument constructor.
     */
    public final static String PN_CACHE_SIZE = "res.cache.size";

    public final static String PN_CACHE_TTL = "res.cache.ttl";

    public final static String PN_DELEGATE_CONSTRUCTOR = "res.delegate.constructor";

    public final static int DEFAULT_CACHE_SIZE = 2000;

    public final static int DEFAULT_CACHE_TTL = 900;

    protected LRUTable m_cache = null;

    protected int cacheSize;

    protected int TTL;

    protected UamsObjectConstructor delegator;

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException {
        TTL = props.getInt(PN_CACHE_TTL, DEFAULT_CACHE_TTL);
        cacheSize = props.getInt(PN_CACHE_SIZE, DEFAULT_CACHE_SIZE);
        m_cache = new LRUTable(cacheSize, TTL);
        String name = props.getString(PN_DELEGATE_CONSTRUCTOR, null);
        if (name == null) {
            throw new UamsConfigurationException(
                    PN_DELEGATE_CONSTRUCTOR + " was not configured.");
        }
        try {
            // Any failure while loading, instantiating, casting or initializing the delegate is
            // caught below and rethrown as an operation exception carrying the nested message.
            delegator = (UamsObjectConstructor) Class.forName(name)
                    .newInstance();
            if (delegator instanceof UamsInitializable) {
                UamsInitializable ui = (UamsInitializable) delegator;
                ui.init(ctx, props);
            }
        }
        catch (Exception e) {
            throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
    }

    public UamsCacheResourceConstructor() {

    }

    public UamsObject newObject(String name, UamsObjectSpec spec)
            throws UamsIllegalArgumentException, UamsException {
        if (spec instanceof UamsEjbResourceSpec) {
            Long key = new Long(((UamsEjbResourceSpec) spec).getId());
            // A hit returns the stored object without calling the delegate, so on a hit the name
            // argument and the rest of the spec have no effect.
            CacheResult res = m_cache.get(key);
            if (res == null) {
                UamsObject resource = delegator.newObject(name, spec);
                if (key.longValue() != -1) { // resources without an id are not cached
                    m_cache.put(key, resource);
                }
                return resource;
            }
            else {
                return (UamsObject) res.getObject();
            }
        }
        else {
            return delegator.newObject(name, spec);
        }

    }
}
