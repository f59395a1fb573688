/*
 * Stops an update from silently overwriting a newer stored copy, using a millisecond
 * "UpdateTimestamp" property kept on objects that are property owners. For event 4, verify
 * compares the incoming object's timestamp with the stored object's and throws an optimistic lock
 * exception when they differ. After a passing check, or for event 2, it writes the current time
 * onto the incoming object, so the next update must carry that new value.
 */
package mellano.uamsimpl.server.obj.storage.policy.optlock;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsObjectPolicy;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsOptimisticLockException;
import mellano.uams.UamsPropertiesOwner;
import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

public class OptimisticLockPolicy implements UamsObjectPolicy {
  protected static final String UPDATE_TIMESTAMP = "UpdateTimestamp";

  public OptimisticLockPolicy() {
  }

  public int getPolicyEvents() {
    return 6;
  }

  public UamsObject verify(Object session, UamsObject newObject,
                           UamsObject oldObject, int event)
                            throws UamsVerificationException,
                            UamsOperationException {

    if (newObject == null) {
      throw new UamsVerificationException("The object for verification cannot be null");
    }
    // Objects that are not both property owners are returned unchanged and unstamped; since null
    // fails instanceof, a call without an old object also returns here.
    if (!(newObject instanceof UamsPropertiesOwner) ||
      (!(oldObject instanceof UamsPropertiesOwner))) {
      return newObject;
    }

    try {
      UamsPropertiesOwner newPropOwner = (UamsPropertiesOwner) newObject;
      long oldTimestamp;
      Long defaultTimestamp = new Long(0);
      // A missing property reads as 0; a value that is not a Long throws ClassCastException, which
      // the last catch turns into an operation exception.
      long newTimestamp = ((Long)newPropOwner.getProperty(UPDATE_TIMESTAMP,
                                                          defaultTimestamp)).
                                                          longValue();
      Long updateTimestamp = new Long(System.currentTimeMillis());
      switch (event) {
        case 2:
          // No time stamp check when creating.
          break;

        case 4:
          // Make sure that the new object carries the same time stamp as the stored one.
          UamsPropertiesOwner oldPropOwner = (UamsPropertiesOwner) oldObject;
          oldTimestamp = 0;
          if (oldPropOwner != null) {
            oldTimestamp = ((Long)oldPropOwner.getProperty(UPDATE_TIMESTAMP,
                                                           defaultTimestamp)).
                                                           longValue();
          }
          // For example, a stored stamp of 1000 and an incoming 900 means this copy was read
          // before the stored one was last written, so the update is refused and logged at info
          // level.
          if(oldTimestamp != newTimestamp) {
            UamsOptimisticLockException lockEx = new UamsOptimisticLockException(
                                                            900006,
                                                            new String[] {
                                                    newObject.getName(),
                                                    newObject.getClass().getName()
                                                            });
            DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_OBJECT_STORAGE, lockEx);
            throw lockEx;
          }
          break;

        default:
          // Only events 2 and 4 are handled; any other event fails before a stamp is written.
          throw new UamsOperationException("Unexpected policy event");
      }
      // Reached only when nothing was thrown, so a refused object keeps its old stamp.
      newPropOwner.setProperty(UPDATE_TIMESTAMP, updateTimestamp);
    } catch (UamsVerificationException e) {
      throw e;
    } catch (UamsOperationException e) {
      throw e;
    } catch (Exception e) {
      String msg = UamsException.getNestedMessage(e);
      throw new UamsOperationException(msg);
    }

    return newObject;
  }
}
