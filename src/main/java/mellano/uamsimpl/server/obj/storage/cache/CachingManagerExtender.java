package mellano.uamsimpl.server.obj.storage.cache;

import mellano.uams.UamsService;

/**
 * Clears a cache or drops one entry of it (the older form of CacheObjectInvalidator).
 */
public interface CachingManagerExtender extends UamsService {
	public void clear(Object session);

	public void invalidate(Object session, String name);
}
