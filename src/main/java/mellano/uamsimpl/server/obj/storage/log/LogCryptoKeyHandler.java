/*
 * Computes a bit mask of which crypto key attributes differ between the old and new versions of a
 * key for the inherited object logging, and tags its events with the key object type.
 */
package mellano.uamsimpl.server.obj.storage.log;

import mellano.uams.UamsObject;
import mellano.uams.crypto.UamsCryptoKey;

public class LogCryptoKeyHandler extends LogObjectHandlerImpl {

  //flags to mark history
  public static final long USAGE_COUNTER_UPDATED       = 1 << 0;
  public static final long FLAGES_UPDATED              = 1 << 1;
  public static final long EXPIRATION_UPDATED          = 1 << 2;

  //object type of the handler
  public static final String KEY_OBJECT_TYPE = "KE";

  //constructor
  public LogCryptoKeyHandler() {
  }

  /**
   * Returns 0 when either version is null, as on add and remove; otherwise ORs in one bit per
   * changed attribute, so a change of flags and expiration gives 2 | 4 = 6.
   */
  public long bringHistory(UamsObject newObject, UamsObject oldObject) {
	  
	  if (oldObject == null || newObject == null) return 0; 
	  long keyHistory = 0;
	  UamsCryptoKey newKey = (UamsCryptoKey) newObject;
	  UamsCryptoKey oldKey = (UamsCryptoKey) oldObject;
	  
	  if (newKey.flagsToLong() != oldKey.flagsToLong())
		  keyHistory |= FLAGES_UPDATED;
	  if (newKey.getExpiration() != oldKey.getExpiration())
		  keyHistory |= EXPIRATION_UPDATED;
	  if (newKey.getUsageCounter() != oldKey.getUsageCounter())
		  keyHistory |= USAGE_COUNTER_UPDATED;		  
	  return keyHistory;
  }

  public void setObjectType() {
    objectType = KEY_OBJECT_TYPE;
  }
}
