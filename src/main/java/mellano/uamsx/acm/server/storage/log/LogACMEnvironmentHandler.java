/*
 * Computes a bit mask of the tracked fields that differ between the new and old versions of an
 * environment object. It also sets the type code under which the inherited log handler records
 * these changes.
 */
package mellano.uamsx.acm.server.storage.log;

import mellano.uams.UamsObject;
import mellano.uamsimpl.server.obj.storage.log.LogObjectHandlerImpl;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;

import java.util.Arrays;

/**
 * ACMEnvironment updates LogObjectHandler
 * 
 */

public class LogACMEnvironmentHandler
        extends LogObjectHandlerImpl
{
    // The ENV items are updated
    public static final long ENV_ITEMS_UPDATED = 1;

    public static final String ACM_ENVIRONMENT_OBJECT_TYPE = "EN";

    public long bringHistory(UamsObject newObject, UamsObject oldObject)
    {
        // Either version being null yields an empty mask with no flags set.
        if(oldObject == null || newObject == null)
        {
            return 0;
        }

        long userHistory = 0;
        ACMEnvironment auNew = (ACMEnvironment) newObject;
        ACMEnvironment auOld = (ACMEnvironment) oldObject;

        // Arrays.equals treats two null arrays as equal, and a null array as different from an
        // empty one.
        if(!Arrays.equals(auNew.getEnvItems(), auOld.getEnvItems()))
        {
            userHistory |= ENV_ITEMS_UPDATED;
        }

        return userHistory;
    }

    public void setObjectType()
    {
        objectType = ACM_ENVIRONMENT_OBJECT_TYPE;
    }
}
