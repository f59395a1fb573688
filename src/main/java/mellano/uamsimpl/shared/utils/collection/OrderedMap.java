package mellano.uamsimpl.shared.utils.collection;

import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Sorted map whose values expire: put wraps each value in an OrderedMapEntry that expires ttl
 * milliseconds later (0 = never), and get returns that entry (an ExpirableCacheResult).
 */
public class OrderedMap extends TreeMap
{
  protected long ttl;

  public OrderedMap(long ttl)
  {
    this.ttl = ttl;
  }

  public Object put(Object key, Object value)
  {
    return super.put(key, new OrderedMapEntry(key, value, (ttl == 0) ? 0 : System.currentTimeMillis() + ttl));
  }

  // A copy, so that callers may remove entries while they walk the keys.
  public Set keySet()
  {
    return new TreeSet(super.keySet());
  }
}
