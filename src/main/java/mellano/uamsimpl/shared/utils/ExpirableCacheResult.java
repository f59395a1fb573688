package mellano.uamsimpl.shared.utils;

/**
 * A cache entry that may have expired.
 */
public interface ExpirableCacheResult extends CacheResult
{
	public boolean isExpired();
}
