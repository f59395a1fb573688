/*
 * Computes a bit mask showing whether the environment, the business entity or both differ between
 * the new and old versions of a logical environment object. It also sets the type code under which
 * the inherited log handler records it. Each field is compared null-safely before equals is
 * called.
 */
package mellano.uamsx.acm.server.storage.log;

import mellano.uams.UamsObject;
import mellano.uamsimpl.server.obj.storage.log.LogObjectHandlerImpl;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

/**
 * ACMLogicEnvironment updates LogObjectHandler
 * 
 */

public class LogACMLogicEnvironmentHandler
        extends LogObjectHandlerImpl
{
    // The environment is updated
    public static final long ENVIRONMENT_UPDATED = 1;

    // The business entity is updated
    public static final long BUSINESS_ENTITY_UPDATED = 2;

    public static final String ACM_LOGIC_ENVIRONMENT_OBJECT_TYPE = "LE";

    public long bringHistory(UamsObject newObject, UamsObject oldObject)
    {
        if(oldObject == null || newObject == null)
        {
            // A missing old or new version gives zero, meaning no change flags.
            return 0;
        }

        long userHistory = 0;
        // The casts throw ClassCastException if the handler is given any other object type.
        ACMLogicEnvironment auNew = (ACMLogicEnvironment) newObject;
        ACMLogicEnvironment auOld = (ACMLogicEnvironment) oldObject;

        // Both null counts as unchanged, exactly one null counts as changed, and otherwise equals
        // decides, so equals is never called on null.
        if(auNew.getEnvironment() != null || auOld.getEnvironment() != null)
        {
            if(auNew.getEnvironment() == null || auOld.getEnvironment() == null)
            {
                userHistory |= ENVIRONMENT_UPDATED;
            }
            else
            {
                if(!auNew.getEnvironment().equals(auOld.getEnvironment()))
                {
                    userHistory |= ENVIRONMENT_UPDATED;
                }
            }
        }

        // Same rule as for the environment, but this check sets bit 2.
        if(auNew.getBusinessEntity() != null
                || auOld.getBusinessEntity() != null)
        {
            if(auNew.getBusinessEntity() == null || auOld.getBusinessEntity() == null)
            {
                userHistory |= BUSINESS_ENTITY_UPDATED;
            }
            else
            {
                if(!auNew.getBusinessEntity().equals(auOld.getBusinessEntity()))
                {
                    userHistory |= BUSINESS_ENTITY_UPDATED;
                }
            }
        }

        // The result ranges from 0 to 3; for example, a change only to the business entity gives
        // 2.
        return userHistory;
    }

    public void setObjectType()
    {
        objectType = ACM_LOGIC_ENVIRONMENT_OBJECT_TYPE;
    }
}
