/*
 * Holds one cached key, value and expiry time in milliseconds, where zero means it never expires.
 */
package mellano.uamsimpl.shared.utils.collection;

import mellano.uamsimpl.shared.utils.ExpirableCacheResult;

class OrderedMapEntry implements ExpirableCacheResult
{
  Object key;
  Object value;
  long     expiredAt;

  OrderedMapEntry()
  {
    key   = "";
    value = "";
    expiredAt = 0;
  }

  OrderedMapEntry(Object k, Object v, long i_expiredAt)
  {
    // A null key becomes an empty string, while the value is kept as given, null included.
    key   = (k != null) ? k : "";
    value = v;
    expiredAt = i_expiredAt;
  }

  public Object getKey()
  {
    return key;
  }

  public Object getObject()
  {
    return value;
  }

  public final boolean isExpired()
  {
    return (expiredAt == 0) ? false : (System.currentTimeMillis() > expiredAt);
  }
}
