package mellano.uamsimpl.shared.utils;

/**
 * An entry found in a cache.
 */
public interface CacheResult
{
	public Object getObject();
}
