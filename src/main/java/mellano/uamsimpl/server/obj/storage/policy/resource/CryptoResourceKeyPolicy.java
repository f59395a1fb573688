package mellano.uamsimpl.server.obj.storage.policy.resource;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.crypto.UamsCryptoResourceImpl;
import mellano.uamsimpl.server.obj.storage.policy.AbstractObjectPolicy;
import mellano.uamsimpl.server.obj.storage.policy.InitializableObjectPolicy;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * Marks the keys of a crypto resource with flag changes when the resource is removed, or when an
 * update shortens its key history.
 */
public class CryptoResourceKeyPolicy extends AbstractObjectPolicy implements InitializableObjectPolicy {
  // The configuration property naming the key storage control service
  public static final String PN_KEY_STORAGE_CONTROL = "key.manager";

  /**
   * Stays null until init succeeds; both handlers dereference it.
   */
  protected UamsObjectManager keyObjectMan = null; // Use key storage service obj.mgr

  /**
   * A missing property and a failed lookup both fail init, so the policy never runs without a key
   * manager.
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException{
    String temp = props.getString(PN_KEY_STORAGE_CONTROL, null);
    if(temp == null) {
        throw new UamsConfigurationException("KeyStorage control service " + PN_KEY_STORAGE_CONTROL + " not configured.");
    }
    keyObjectMan = (UamsObjectManager) ctx.lookup(temp);
    if(keyObjectMan == null) {
        throw new UamsConfigurationException("KeyStorage control service " + temp + " was not found.");
    }
  }

  public int getPolicyEvents(){
    return 20;
  }

  protected UamsObject onRemoveObject(Object session, UamsObject oldObject)
          throws UamsVerificationException, UamsOperationException {
    // ensure oldObject is a resourceCrypto object
    if (!(oldObject instanceof UamsCryptoResource)) {
      return oldObject;
    }

    UamsCryptoResource oldCryptoRes = ((UamsCryptoResource) oldObject);
    String[] sKeys = oldCryptoRes.getKeyHistory();
    UamsCryptoKey uKey = null;
    // Null slots are skipped. A key that fails to load or save is logged and the loop moves on, so
    // one bad key never blocks the removal.
    for (int iKey = 0; iKey < sKeys.length; iKey++) {
      if (sKeys[iKey] != null) {
        try {
          // update the key's flags and store it back
          uKey = (UamsCryptoKey) keyObjectMan.getObject(session, sKeys[iKey]);
          uKey.clearFlags(2L);
          uKey.clearFlags(4L);
          uKey.setFlags(8L);
          keyObjectMan.setObject(session, uKey);
        }
        catch (UamsException ue) {
          UamsOperationException uoe = new UamsOperationException(900015, new String[] {
           sKeys[iKey], oldCryptoRes.getName(), session + ""}, ue);
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
        }
      }
    }
    return super.onRemoveObject(session, oldObject);
  }


  protected UamsObject onSetObject(Object session, UamsObject newObject, UamsObject oldObject)
          throws UamsVerificationException, UamsOperationException {
    // ensure newObject is a cryptoResource object
    if (newObject instanceof UamsCryptoResource) {
      // get old and new key histories
      UamsCryptoResourceImpl newCryptoRes = ((UamsCryptoResourceImpl) newObject);
      // Despite the name, this is the current array held by the new object, compared against its
      // configured history length.
      String[] oldKeyHistory = newCryptoRes.getKeyHistory();
      int oldLength = oldKeyHistory.length;
      int newLength = (newCryptoRes.getKeyHistoryLength());
      if (newLength >= oldLength) {
          // history is not shortened, nothing to clean up
          return super.onSetObject(session, newObject, oldObject);
      }

      // redefine (truncate) history array based on new length
      String[] newKeyHistory = new String[newLength];
      // Keeps the leading entries. With 5 entries and a length of 3, indexes 0 to 2 stay and
      // indexes 4 and 3 are processed below.
      System.arraycopy(oldKeyHistory, 0, newKeyHistory, 0, newLength);
      // The shortened history is set before any key is touched, and key failures below do not
      // restore it.
      newCryptoRes.setKeyHistory(newKeyHistory);

      // go backwards thru oldKeyHistory from last, according to difference between oldLength and newLength
      /** set oldKeyHistory values from last to newLength to right status  */
      UamsCryptoKey uKey = null;
      int iOldKeysLast = oldKeyHistory.length - 1;
      for (int iKey = iOldKeysLast; iKey >= newLength; iKey--) {
        //** enable cleanup related to old key
        if (oldKeyHistory[iKey] != null) {
          try {
            // update the key's flags and store it back
            uKey = (UamsCryptoKey) keyObjectMan.getObject(session, oldKeyHistory[iKey]);
            uKey.clearFlags(2L);
            uKey.clearFlags(4L);
            uKey.setFlags(8L);
            keyObjectMan.setObject(session, uKey);
          }
          catch (UamsException ue) {
            UamsOperationException uoe = new UamsOperationException(900015, new String[] {
             oldKeyHistory[iKey], newCryptoRes.getName(),  session + ""}, ue);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
          }
        }
      }
    }
    return super.onSetObject(session, newObject, oldObject);
  }
}
