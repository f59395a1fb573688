/*
 * Service interface that drops one named entry, or every entry, from a service cache for a given
 * session.
 */
package mellano.uamsimpl.shared.service.cache;

import mellano.uams.UamsException;
import mellano.uams.UamsService;

/**
 * Invalidates entries of a service cache.
 */
public interface UamsCacheInvalidatorService extends UamsService {
	public void invalidate(Object session, String name) throws UamsException;

	public void clear(Object session) throws UamsException;
}
