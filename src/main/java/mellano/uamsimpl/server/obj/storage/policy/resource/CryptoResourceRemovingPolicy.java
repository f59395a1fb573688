/*
 * When a crypto resource is removed, loads every key named in its key history from a key object
 * manager and updates that key's flags. The manager is looked up by name in init, which must run
 * before any removal. Each key failure is logged and then skipped, so one bad key does not block
 * the removal or the other keys.
 */
package mellano.uamsimpl.server.obj.storage.policy.resource;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.obj.storage.policy.AbstractObjectPolicy;
import mellano.uamsimpl.server.obj.storage.policy.InitializableObjectPolicy;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

public class CryptoResourceRemovingPolicy extends AbstractObjectPolicy implements InitializableObjectPolicy {
  // The configuration property naming the key storage control service
  public static final String PN_KEY_STORAGE_CONTROL = "key.manager";

  protected UamsObjectManager keyObjectMan = null; /** Use key storage service obj.mgr */

  /**
   * Both a missing property and a service name the context cannot resolve stop initialization with
   * a configuration exception.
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
    return 16;
  }

  protected UamsObject onRemoveObject(Object session, UamsObject oldObject)
          throws UamsVerificationException, UamsOperationException {
    // ensure oldObject is a resourceCrypto object
    if (!(oldObject instanceof UamsCryptoResource)) {
      // A non-crypto object is returned as is, without calling the base class.
      return oldObject;
    }

    UamsCryptoResource oldCryptoRes = ((UamsCryptoResource) oldObject);
    String[] sKeys = oldCryptoRes.getKeyHistory();
    UamsCryptoKey uKey = null;
    // Null history entries are skipped, so a partly filled history is processed safely.
    for (int iKey = 0; iKey < sKeys.length; iKey++) {
      if (sKeys[iKey] != null) {
        try {
          // update the key's flags and store it back
          uKey = (UamsCryptoKey) keyObjectMan.getObject(session, sKeys[iKey]);
          // The flags are cleared and set on the loaded copy, so the setObject call is what stores
          // the change.
          uKey.clearFlags(2L);
          uKey.clearFlags(4L);
          uKey.setFlags(8L);
          keyObjectMan.setObject(session, uKey);
        }
        catch (UamsNotFoundException unfe) {
          UamsOperationException uoe = new UamsOperationException(900014, new String[] {
           sKeys[iKey], oldCryptoRes.getName(), session + ""});
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
        }
        catch (UamsException ue) {
          UamsOperationException uoe = new UamsOperationException(900015, new String[] {
           sKeys[iKey], oldCryptoRes.getName(), session + ""});
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
        }
      }
    }
    return super.onRemoveObject(session, oldObject);
  }
}
