package mellano.uamsimpl.shared.utils;

/**
 * class LRUEntry is used as a cache entry for LRUTable
 * <p>
 */
class LRUEntry implements CacheResult
{
	LRUEntry next, prev;

	Object key;

	Object value;

	long expiredAt;

	/**
	 * Builds the sentinel: linked to itself, so an empty chain has pivot.next and pivot.prev both
	 * equal to pivot.
	 */
	LRUEntry()
	{
		this.key = "";
		this.value = "";
		prev = this;
		next = this;
		this.expiredAt = 0;
	}

	LRUEntry(Object k, Object v, LRUEntry before, LRUEntry after,
	    long i_expiredAt)
	{
		this.key = k != null ? k : "";
		this.value = v;
		insert(before, after);
		this.expiredAt = i_expiredAt;
	}

	// Removes this entry from chain
	final void remove()
	{
		// This entry keeps its own links; callers either re-insert it or drop it.
		next.prev = prev;
		prev.next = next;
	}

	// Inserts this entry into the chain
	final void insert(LRUEntry before, LRUEntry after)
	{
		before.next = this;
		prev = before;
		next = after;
		after.prev = this;
	}

	public Object getObject()
	{
		return value;
	}

	public final boolean isExpired()
	{
		// expiredAt 0 means the entry never expires.
		return expiredAt != 0 && System.currentTimeMillis() > expiredAt;
	}
}
