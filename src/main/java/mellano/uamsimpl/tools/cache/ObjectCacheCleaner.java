/*
 * Command-line and static helpers that look up a cache invalidator service by its lookup name and
 * either drop one named object from it or clear it entirely. Both public helpers resolve the
 * service through the shared lookup method and pass the same session on to it.
 */
package mellano.uamsimpl.tools.cache;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.service.CacheObjectInvalidator;

public class ObjectCacheCleaner {
    public static void invalidate(Object session, String cacheInvalidatorService, String objectName) throws UamsException {
        CacheObjectInvalidator cleaner = getCacheObjectInvalidator(session, cacheInvalidatorService);
        cleaner.invalidate(session, objectName);
    }

    public static void clear(Object session, String cacheInvalidatorService) throws UamsException {
        CacheObjectInvalidator cleaner = getCacheObjectInvalidator(session, cacheInvalidatorService);
        cleaner.clear(session);
    }

    protected static CacheObjectInvalidator getCacheObjectInvalidator(Object session, String cacheInvalidatorService) throws UamsNotFoundException, UamsSecurityException {
        return (CacheObjectInvalidator) UamsSystem.getService(session, cacheInvalidatorService);
    }

    public static void main(String[] args) throws UamsException {
        if (args.length < 1) {
            System.out.println("Usage: serviceLookupName [objectName]");
            System.exit(0);
        }

        // Two or more arguments invalidate only args[1], and a single argument clears the whole
        // cache; extra arguments are ignored, and main always passes a null session.
        if (args.length > 1) {
            invalidate(null,args[0],args[1]);
        } else {
            clear(null,args[0]);
        }
        System.out.println("Cache cleaned.");
    }
}
