/*
 * Computes a bit mask showing whether the scope, the type or both differ between the new and old
 * versions of an environment item. It also sets the type code under which the inherited log
 * handler records it.
 */
package mellano.uamsx.acm.server.storage.log;

import mellano.uams.UamsObject;
import mellano.uamsimpl.server.obj.storage.log.LogObjectHandlerImpl;
import mellano.uamsx.acm.shared.obj.ACMEnvironmentItem;

/**
 * ACMEnvironmentItem updates LogObjectHandler
 * 
 */

public class LogACMEnvironmentItemHandler
        extends LogObjectHandlerImpl
{
    // The ENV item scope name is updated
    public static final long SCOPE_UPDATED = 1;

    // The ENV item type is updated
    public static final long TYPE_UPDATED = 2;

    /**
     * Type code assigned to the inherited objectType field by setObjectType.
     */
    public static final String ACM_ENVIRONMENT_ITEM_OBJECT_TYPE = "EI";

    public long bringHistory(UamsObject newObject, UamsObject oldObject)
    {
        // Either version being null means there is nothing to compare, so the result is zero.
        if(oldObject == null || newObject == null)
        {
            return 0;
        }

        long userHistory = 0;
        ACMEnvironmentItem auNew = (ACMEnvironmentItem) newObject;
        ACMEnvironmentItem auOld = (ACMEnvironmentItem) oldObject;

        // Null-safe comparison: both null counts as unchanged, exactly one null counts as a
        // change, and otherwise equals decides. For example, an old scope of null with a new scope
        // set raises SCOPE_UPDATED.
        if(auNew.getScope() != null || auOld.getScope() != null)
        {
            if(auNew.getScope() == null || auOld.getScope() == null)
            {
                userHistory |= SCOPE_UPDATED;
            }
            else
            {
                if(!auNew.getScope().equals(auOld.getScope()))
                {
                    userHistory |= SCOPE_UPDATED;
                }
            }
        }

        // The type is checked under the same rule, and the flags are ORed, so a change to both
        // scope and type gives 1 | 2 = 3.
        if(auNew.getType() != null || auOld.getType() != null)
        {
            if(auNew.getType() == null || auOld.getType() == null)
            {
                userHistory |= TYPE_UPDATED;
            }
            else
            {
                if(!auNew.getType().equals(auOld.getType()))
                {
                    userHistory |= TYPE_UPDATED;
                }
            }
        }

        return userHistory;
    }

    public void setObjectType()
    {
        objectType = ACM_ENVIRONMENT_ITEM_OBJECT_TYPE;
    }
}
