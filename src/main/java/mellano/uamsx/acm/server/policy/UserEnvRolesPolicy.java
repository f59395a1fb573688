package mellano.uamsx.acm.server.policy;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.obj.storage.policy.AbstractObjectPolicy;
import mellano.uamsimpl.server.obj.storage.policy.InitializableObjectPolicy;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Rejects a user holding two roles whose names share the text before '&', e.g. "PROD&admin" and
 * "PROD&view". The check applies unless multiple.roles.enabled is true, and it is off by default.
 */
public class UserEnvRolesPolicy extends AbstractObjectPolicy
    implements InitializableObjectPolicy {

    public final static String PN_MULTIPLE_ROLES_ENABLED = "multiple.roles.enabled";
    public final static boolean DEFAULT_MULTIPLE_ROLES_ENABLED = false;

    protected boolean m_multipleRolesEnabled;

    /**
     * Initialize policy.
     *
     * @param ctx is Context containing services.
     * @param props is initialization properties for the policy.
     * @exception UamsOperationException when something gets wrong.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
        throws UamsOperationException {
        m_multipleRolesEnabled = props.getBoolean(PN_MULTIPLE_ROLES_ENABLED, DEFAULT_MULTIPLE_ROLES_ENABLED);
    }

    /**
     * Called before call {@link
     * mellano.uams.storage.UamsDataManager#addObject(java.lang.Object, mellano.uams.UamsObject, int)}.
     *
     * @param session is authentication session.
     * @param newObject is new object to be added
     * @exception UamsVerificationException when verification fails.
     * @exception UamsOperationException when operation internal error
     *            occurs.
     * @return new object if it has been generated for the caller.
     */
    protected UamsObject onAddObject(Object session, UamsObject newObject)
        throws UamsVerificationException, UamsOperationException {

        if (m_multipleRolesEnabled)  //if multiple roles enabled it always true
            return null;

        UamsUser newUser = (UamsUser) newObject;
        Enumeration newRoles = newUser.getRoles();
        HashSet newRoleHs = new HashSet();

        // Duplicate role names collapse in the set, so a repeated role is never reported as a
        // conflict with itself.
        while (newRoles.hasMoreElements())
            newRoleHs.add((String)newRoles.nextElement());

        //we need to find one's which one starts with the same env.+ '&'
        String env = isSameEnvRole(newRoleHs);

        if (env != null)
            throw new UamsVerificationException("User has more than one role related to the same environment " + env);

        return null;
    }

    /**
     * Called before call {@link
     * mellano.uams.storage.UamsDataManager#setObject(java.lang.Object, mellano.uams.UamsObject, int)}.
     *
     * @param session is authentication session.
     * @param newObject is new object to be set
     * @param oldObject is old object to be set
     * @exception UamsVerificationException when verification fails.
     * @exception UamsOperationException when operation internal error
     *            occurs.
     * @return new object if it has been generated for the caller.
     */
    protected UamsObject onSetObject(Object session, UamsObject newObject, UamsObject oldObject)
        throws UamsVerificationException, UamsOperationException {

        if (m_multipleRolesEnabled)  //if multiple roles enabled it always true
            return null;

        UamsUser newUser = (UamsUser) newObject;
        UamsUser oldUser = (UamsUser) oldObject;
        HashSet newRoleHs = new HashSet();
        HashSet oldRoleHs = new HashSet();

        Enumeration newRoles = newUser.getRoles();
        while (newRoles.hasMoreElements())
            newRoleHs.add((String)newRoles.nextElement());

        Enumeration oldRoles = oldUser.getRoles();
        while (oldRoles.hasMoreElements())
            oldRoleHs.add((String)oldRoles.nextElement());

        // An unchanged role set skips the check, so a user who already holds conflicting roles can
        // still be saved when only other attributes change.
        if (oldRoleHs.equals(newRoleHs)){  //the roles set are equal we dont have to verify
            return null;
        }

        //we need to find one's which one starts with the same env.+ '&'
        String env = isSameEnvRole(newRoleHs);

        if (env != null)
            throw new UamsVerificationException("User has more than one role related to the same environment " + env);

        return null;
    }

    /**
     * Return bitmask of object operations
     * needed to be verified before.
     *
     * @return bitmask of object operations
     * needed to be verified before or 0, if no verification needed.
     */
    public int getPolicyEvents() {
        return 6;
    }

    /**
     * Returns the first environment prefix found on two roles, or null. Roles without '&' never
     * conflict.
     */
    private String isSameEnvRole(HashSet newRoleHs){

        if (newRoleHs.size() == 0)
            return null;

        int rolesNum = newRoleHs.size();
        // toArray and the iterator below walk the same unmodified HashSet in the same order. So
        // index tracks the current role's position in roles, and the inner loop checks only later
        // roles, covering each pair once.
        String[] roles = (String[]) newRoleHs.toArray(new String[rolesNum]);
        int index = 1; //we will start iterating the roles after the first one
        int inx;

        for (Iterator iter = newRoleHs.iterator(); iter.hasNext();) {
            String role = (String) iter.next();
            inx = role.indexOf('&');
            if (inx == -1){
                index++;
                continue;
            }
            String envName = role.substring(0,inx);
            //we have env. stored in envName, we need to search it in the rest roles
            for (int i=index; i < rolesNum; i++) {
                // Appending '&' keeps "PROD&a" from clashing with "PRODUCTION&b". A role starting
                // with '&' has an empty prefix and clashes with any other role that starts with
                // '&'.
                if (roles[i].startsWith(envName + '&'))
                    return envName;
            }
            index++;
        }

        return null;
    }
}
