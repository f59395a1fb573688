package mellano.uamsimpl.shared.utils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The class implements the LRU (least recently used) algorithm; It provides
 * associative access to table virtualized into fixed number of slots. When
 * table in full and new element need to be placed, the entry that least
 * recently used is removed from table.
 */
public class LRUTable
{
	private int max;

	private long ttl = 0;

	private HashMap t = new HashMap();

	/**
	 * Sentinel of the circular chain: pivot.next is the most recently used entry, pivot.prev the
	 * least.
	 */
	private LRUEntry pivot = new LRUEntry();

	/**
	 * LRUTable constructor.
	 * 
	 * Create table for keeping <code>max</code> elements. When <code>max</code>
	 * is reached, the LRU algorithm is used to remove elements based on least
	 * used principle.
	 */
	public LRUTable(int max)
	{
		this.max = max;
	}

	/**
	 * LRUTable constructor.
	 * 
	 * Create table for keeping <code>max</code> elements. When <code>max</code>
	 * is reached, the LRU algorithm is used to remove elements based on least
	 * used principle.
	 * 
	 * 
	 * @param max
	 *            maximum number of records to keep in table.
	 * @param ttl
	 *            the time to live of records put in table (seconds).
	 */
	public LRUTable(int max, int ttl)
	{
		this.max = max;
		// Seconds to milliseconds in long arithmetic, e.g. 30 becomes 30000; 0 means no expiry.
		this.ttl = ttl * 1000L;
	}

	/**
	 * Returns CacheResult. The positive result would mean entry is in cache,
	 * negative result is negative response (failed lookup). The recordSet is
	 * returned by CacheResult.
	 */
	public synchronized CacheResult get(Object key)
	{
		LRUEntry r = (LRUEntry) t.get(key);
		if (r == null) return null;
		// Unlinked first so it can either move to the front or be dropped.
		r.remove();
		if (r.isExpired())
		{
			// delete entry
			remove(key);
			return null;
		}
		r.insert(pivot, pivot.next);
		return r;
	}

	/**
	 * Puts CacheObject into Cache
	 * 
	 * @param key
	 *            the key associated with the entry to be put.
	 * @param obj
	 *            object to put in the cache (might be CacheResult.)
	 * @param expiredAt
	 *            expiration time in milliseconds, 0 for none.
	 * @return previous enty for the key if any.
	 */
	public synchronized CacheResult put(Object key, Object obj, long expiredAt)
	{
		// The new entry is linked at the front before the size check, so eviction takes from the
		// far end of the chain.
		LRUEntry former =
		    (LRUEntry) t.put(key, new LRUEntry(key, obj, pivot, pivot.next,
		        expiredAt));

		if (t.size() > max)
		{
			LRUEntry lru = pivot.prev;
			t.remove(lru.key);
			lru.remove();
		}
		// The replaced entry is unlinked so the chain holds one entry per key.
		if (former != null) former.remove();
		return former;
	}

	/**
	 * Puts CacheObject into Cache
	 * 
	 * @param key
	 *            the key associated with the entry to be put.
	 * @param value
	 *            the entry to put (CacheObject may be)
	 * 
	 * @return the previous entry associated with the key.
	 */

	public CacheResult put(Object key, Object value)
	{
		// Expiry is now plus ttl, e.g. a ttl of 60000 ms expires one minute ahead; a ttl of 0
		// stores 0, meaning never.
		return put(key, value, ttl == 0 ? 0 : System.currentTimeMillis() + ttl);
	}

	/**
	 * Removes entry corresponding to key from table
	 * 
	 * @param key
	 *            the key for entry to remove.
	 * @return entry associated with the key or <code>null</code> if no key in
	 *         cache.
	 */
	public synchronized CacheResult remove(Object key)
	{
		LRUEntry r = (LRUEntry) t.remove(key);
		if (r != null) r.remove();
		return r;

	}

	/**
	 * Iterates the live key set without locking; changing the table meanwhile may throw
	 * ConcurrentModificationException.
	 */
	public Iterator keys()
	{
		return t.keySet().iterator();
	}

	public synchronized void clear()
	{
		t.clear();
		// A fresh sentinel drops the whole old chain at once instead of unlinking each entry.
		pivot = new LRUEntry();
	}

	public int size()
	{
		return t.size();
	}

}
