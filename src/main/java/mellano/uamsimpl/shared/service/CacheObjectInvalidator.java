/*
 * Service interface for invalidating cached objects per session: all of them, one by name, or
 * those whose names start with a prefix at offset toffset.
 */
package mellano.uamsimpl.shared.service;

import mellano.uams.UamsException;
import mellano.uams.UamsService;

/**
 * Invalidates entries of an object cache.
 */
public interface CacheObjectInvalidator extends UamsService {
	public void clear(Object session) throws UamsException;

	public void invalidate(Object session, String name) throws UamsException;

	public void invalidateStartingWith(Object session, String prefix, int toffset) throws UamsException;
}
