package mellano.uamsx.acm.server.storage.policy;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uamsimpl.server.obj.storage.policy.InitializableObjectPolicy;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

/**
 * Checks that a logical environment's name matches its environment: both must be in the same
 * namespace, and its name must be "LE_" plus the environment's name.
 */
public class ACMLenvPolicyImpl
        implements InitializableObjectPolicy
{
    public static final String PN_OBJECT_NAME_HELPER = "object.name.helper";

    protected UamsObjectNameHelper helper = null;

    /**
     * Initializes the objects policy instance.
     * 
     * @param ctx UamsModuleManagmentContext
     * @param props UamsConfigProperties
     * @throws UamsOperationException if failed
     */
    public void init(UamsModuleManagmentContext ctx,
            UamsConfigProperties props) throws UamsOperationException
    {
        // There is no default, so a missing property stops init with a configuration error.
        String name = props.getString(PN_OBJECT_NAME_HELPER, null);
        if(name == null)
        {
            throw new UamsConfigurationException("Service "
                    + PN_OBJECT_NAME_HELPER + " was not configured.");
        }

        // The looked-up service must be a UamsObjectNameHelper, or this cast throws
        // ClassCastException.
        helper = (UamsObjectNameHelper) ctx.lookup(name);
        if(helper == null)
        {
            throw new UamsConfigurationException("Service " + name
                    + " was not found.");
        }

    }

    /**
     * Get the set of events supported by the policy
     * 
     * @return int
     */
    public int getPolicyEvents()
    {
        return 6;
    }

    /**
     * Policy method for verification of modified/created object and applicable
     * for object for modification/creation
     * 
     * @param session The user Session object
     * @param newObject The modified object instance or The new created object
     * @param oldObject The previous object's instance
     * @param event The given detected event
     * @return UamsObject The given object instance
     * @throws UamsVerificationException if faild to modify/create
     */
    public UamsObject verify(Object session, UamsObject newObject,
            UamsObject oldObject, int event) throws UamsVerificationException, UamsOperationException
    {
        // Only ACMLogicEnvironment objects are accepted by this policy.
        if(!(newObject instanceof ACMLogicEnvironment))
        {
            throw new UamsOperationException("Illegal object type "
                    + newObject.getClass().getName() + " for ACM LEnv Object Policy");
        }

        ACMLogicEnvironment lenv = (ACMLogicEnvironment)newObject;
        String env = lenv.getEnvironment();

        if(env == null)
        {
            throw new UamsVerificationException("Illegal environement for ACMLogicEnvironment " + lenv.getName());
        }

        // helper is set only by init, so init must run before verify.
        String env_tmp = helper.getObjectNamespace(env);
        String lenv_tmp = helper.getObjectNamespace(lenv.getName());

        // A name in a different namespace from its environment is rejected.
        if(!env_tmp.equals(lenv_tmp))
        {
            throw new UamsVerificationException("Illegal ACMLogicEnvironment name : " + lenv.getName());
        }

        env_tmp = helper.getObjectName(env);
        lenv_tmp = helper.getObjectName(lenv.getName());

        // For example, an environment whose object name is PROD requires the logical environment's
        // object name to be LE_PROD. The comparison is case-sensitive.
        String temp = "LE_".concat(env_tmp);

        if(!lenv_tmp.equals(temp))
        {
            throw new UamsVerificationException("Illegal ACMLogicEnvironment name : " + lenv.getName());
        }

        // Returns newObject unchanged once all checks pass.
        return newObject;
    }

}
