package mellano.uamsx.acm.server.profile;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.profile.AbstractProfileCreHandlerModule;
import mellano.uamsimpl.server.profile.ProfileCreHandler;
import mellano.uamsx.acm.shared.obj.ACMRole;
import mellano.uamsx.acm.shared.obj.ACMRoleNameMangler;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is ACM profile cre handler. ACM security items may be configured for
 * roles and related to current application (scope). Security items are
 * collected from the roles configured in the user session and from their
 * inner roles, skipping roles whose scope belongs to another application.
 * <p>
 * Uses following configuration parameters:<p><code><table cellspacing=0 cellpadding=0>
 * <tr><td>serviceClass:&nbsp; </td><td>
 * mellano.uamsx.acm.server.profile.SecItemsProfileCreHandler&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>profile.creator.key:&nbsp; </td><td>
 * name under profile data is placed ( default = "SECURITY_ITEMS")&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>role.manager:&nbsp; </td><td>
 * local name of service which give roles&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>rolename.mangler:&nbsp; </td><td>
 * optional local name of service which resolves type and scope from role names&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * </table></code>
 * <p>
 */
public class SecItemsProfileCreHandler extends AbstractProfileCreHandlerModule{
    /**
     * Property naming the role manager, which is required.
     */
    public static final String PN_ROLE_MGR = "role.manager";
    /**
     * Optional. When set, type and scope are read from the role name, and a role is loaded only
     * when its items or inner roles are needed.
     */
    public static final String PN_ROLENAME_MANGLER = "rolename.mangler";
    
    protected UamsObjectManager roleManager = null;
    protected ACMRoleNameMangler roleNameMangler = null;
    
    
    /**
     * Create service. Must be overrided creating required service 
     */
    protected UamsService createService() throws UamsOperationException {
        return new SIProfileHandler();
    }
    
    /**
     * Initialize module.
     * @param ctx - module managment context for peept services, get logger etc.
     * @param cfg - module configuration properties.
     * @throws UamsOperationException - in case of initialization failure
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties cfg) throws UamsOperationException {
        super.init(ctx, cfg);
        if (profileKey == null)
            profileKey = "SECURITY_ITEMS";
        String managerName = cfg.getString(PN_ROLE_MGR, null);
        if (managerName == null)
            throw new UamsConfigurationException("not configured: "+PN_ROLE_MGR);
        roleManager = (UamsObjectManager)ctx.lookup(managerName);
        if (roleManager == null)
            throw new UamsOperationException("RoleManager not found: "+managerName);
        String roleNameManglerSvc = cfg.getString(PN_ROLENAME_MANGLER, null);
        if (roleNameManglerSvc != null) {
            roleNameMangler = (ACMRoleNameMangler)ctx.lookup(roleNameManglerSvc);
            if (roleNameMangler == null)
                throw new UamsOperationException("mangler not found: "+roleNameManglerSvc);
        }
    }
    
    public void terminate() throws UamsOperationException {
        super.terminate();
        roleManager = null;
        roleNameMangler = null;
    }
    
    
    
    /**
     * This is ACM security items profile handler which extracts roles and collects
     * security items under roles while walking the role hierarchy.
     *
     */
    protected class SIProfileHandler implements ProfileCreHandler{
        
        
        /**
         * Build user profile peeping to the roles which are authorized
         * for this scope and get from them security items.
         *
         */
        public void handle(Hashtable profile, UamsSession session, String scope) throws UamsException {
            // Out of scope still writes an empty table, so the key is always present.
            if (! isInScope(scope)) {
                // Nothing to do
                profile.put(profileKey, new Hashtable());
                return;
            }
            
            // Get roles
            Set visitedRoles = new HashSet();
            // Maps each security item key to an Object[] of values gathered across roles.
            // visitedRoles is shared by all session roles, so each role contributes once.
            Hashtable roleProfile = new Hashtable();
            String ticket = session.getName();
            Enumeration roles = session.getRoles();
            while (roles.hasMoreElements())	{
                String rolename = (String)roles.nextElement();
                collectSecItems(ticket, rolename, scope, visitedRoles, roleProfile);
            }
            profile.put(profileKey, roleProfile);
        }
        
        /**
         * Recursively collects security items of the role and its inner roles
         * into arrays stored per item key in res.
         */
        protected void collectSecItems(String ticket,String rolename, String appName, Set visitedRoles, Hashtable res) throws UamsException{
            
            // Guards against both repeated roles and cycles in the role hierarchy, which would
            // otherwise recurse without end.
            if (visitedRoles.contains(rolename))
                return;
            // A role is marked before its scope and type checks, so a role skipped for scope is
            // not examined again.
            visitedRoles.add(rolename);
            
            // Both branches below overwrite this. Only 0, 1 and 2 pass the switch; any other value
            // throws and ends the whole handle.
            int type = 255;
            String scope = null;
            UamsRole role = null;
            if (roleNameMangler != null) {
                type  = roleNameMangler.getType(rolename);
                scope = roleNameMangler.getScope(rolename);
            } else {
                try {
                    role = (UamsRole)roleManager.getObject(ticket, rolename);
                } catch (UamsNotFoundException unf) {
                    // An unknown role is ignored together with its inner roles.
                    return;
                }
                // A role that is not an ACMRole is reported on stdout and skipped with its inner
                // roles.
                if ( !(role instanceof ACMRole) ) {
                    System.out.println("<< UAMS >> Warning : NON-ACM role class :" + role.getClass().getName());
                    return;
                }
                ACMRole acmRole = (ACMRole)role;
                scope = acmRole.getScope();
                type = acmRole.getType();
            }
            // zero or null length scope means the role/scope is relevant to all apps
            if (scope != null && !"".equals(scope) && !scope.equals(appName))
                return;
            
            // Type 0 adds no items but descends, type 1 adds items and descends, and type 2 does
            // neither.
            switch (type) {
                case 0:
                    break;
                    
                case 1:
                    if (role == null) {
                        try {
                            role = (UamsRole)roleManager.getObject(ticket, rolename);
                        } catch (UamsNotFoundException unf) {
                            return;
                        }
                    }
                    // Collect security items
                    Hashtable props = (Hashtable)role.getProperty("SECURITY_ITEMS");
                    // Values accumulate per key in visiting order. For example, role A {"k"->v1}
                    // followed by role B {"k"->v2} gives "k" -> [v1, v2].
                    if (props != null) {
                        Set entryset = props.entrySet();
                        for (Iterator itr = entryset.iterator(); itr.hasNext(); ) {
                            Map.Entry entry = (Map.Entry)itr.next();
                            Object key = entry.getKey();
                            Object value = entry.getValue();
                            // Every value in res is an Object[], grown by one slot per
                            // contributing role.
                            Object resarr[] = (Object[])res.get(key);
                            int len = resarr == null ? 0 : resarr.length;
                            Object newarr[] = new Object[len+1];
                            if (resarr!=null)
                                System.arraycopy(resarr, 0, newarr, 0, len);
                            newarr[len] = value;
                            res.put(key, newarr);
                        }
                    }
                    break;
                    
                case 2:
                    // don't peek down the hierarchy of this role
                    return;
                    
                default:
                    throw new UamsOperationException("Unknown role type value: "+type);
            }
            
            // walk down the role hierarchy
            if (role == null) {
                // With a mangler, a type 0 role has not been loaded yet. If it is unknown, its
                // subtree is skipped.
                try {
                    role = (UamsRole)roleManager.getObject(ticket, rolename);
                } catch (UamsNotFoundException unf) {
                    return;
                }
            }
            Enumeration rolesEnum = role.getRoles();
            while(rolesEnum.hasMoreElements()) {
                String innerRoleName = (String)rolesEnum.nextElement();
                // Depth first. Inner roles are filtered against the same application name and
                // share the visited set.
                collectSecItems(ticket, innerRoleName, appName, visitedRoles, res);
            }
        }
    }
}
