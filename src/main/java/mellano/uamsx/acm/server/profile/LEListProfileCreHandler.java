package mellano.uamsx.acm.server.profile;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.profile.AbstractProfileCreHandlerModule;
import mellano.uamsimpl.server.profile.ProfileCreHandler;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;
import mellano.uamsx.acm.shared.obj.ACMEnvironmentItem;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

/**
 *
 * <p>
 * This profile creator will create hashtable filled with lists of known logical environments
 * of the user.
 * <p>
 * Uses following configuration parameters:<p><code><table cellspacing=0 cellpadding=0>
 * <tr><td>serviceClass:&nbsp; </td><td>mellano.uamsx.acm.server.
 * profile.LEListProfileCreHandler&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>profile.creator.key:&nbsp; </td><td>name under profile data is placed ( default = "LE_LIST")&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>logic.env.manager:&nbsp; </td><td>local name of service which manage ACMLogicEnvironment objects&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>env.manager:&nbsp; </td><td>local name of service which manage ACMEnvironment objects&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>envitem.manager:&nbsp; </td><td>local name of service which manage ACMEnvironmentItem objects&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>user.manager:&nbsp; </td><td>local name of service which manage UamsUser objects&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * </table></code>
 */
public class LEListProfileCreHandler
    extends AbstractProfileCreHandlerModule
{
    
    /**
     * Separates the logical environment name from the role name in combined role names.
     *
     */
    public static char ENV_TO_ROLE_DELIMITER = '&';
    
    
    /**
     * Logical environments manager name property
     */
    public final static String PN_LE_MGR = "logic.env.manager";
    /**
     * Environment mananger name property
     */
    public final static String PN_ENV_MGR = "env.manager";
    /**
     * Environment itema manager name property
     */
    public final static String PN_ENVITEM_MGR = "envitem.manager";
    /**
     * Property naming the user manager. Like the three above, it is required.
     */
    public final static String PN_USER_MANAGER = "user.manager";
    
    
    /**
     * This holds the logical environments (ACMLogicEnvironments)
     *
     */
    protected UamsObjectManager leManager = null;
    /**
     * This holds the physical environments (ACMEnvironment)
     *
     */
    protected UamsObjectManager envManager = null;
    protected UamsObjectManager itemManager = null;
    
    protected UamsObjectManager userManager = null;
    
    protected Object m_session = null;
    
    
    /**
     * Initialize module.
     * @param ctx - module managment context for peept services, get logger etc.
     * @param cfg - module configuration properties.
     * @throws UamsOperationException - in case of initialization failure
     *
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties cfg) throws UamsOperationException {
        // super.init runs first so that a key it has already set is kept. LE_LIST applies only
        // while profileKey is still null.
        super.init(ctx, cfg);
        if (profileKey == null)
            profileKey = "LE_LIST";
        // initialize managers
        String lemgrname;
        String envmgrname;
        String itemmgrname;
        // All four managers must be both configured and resolvable, or init fails.
        lemgrname = cfg.getString(PN_LE_MGR, null);
        if (lemgrname == null)
            throw new UamsConfigurationException("not configured: "+PN_LE_MGR);
        leManager = (UamsObjectManager)ctx.lookup(lemgrname);
        if (leManager == null)
            throw new UamsOperationException("not found: "+lemgrname);
        
        envmgrname = cfg.getString(PN_ENV_MGR, null);
        if (envmgrname == null)
            throw new UamsConfigurationException("not configured: "+PN_ENV_MGR);
        envManager = (UamsObjectManager)ctx.lookup(envmgrname);
        if (envManager == null)
            throw new UamsOperationException("not found: "+envmgrname);
        
        itemmgrname = cfg.getString(PN_ENVITEM_MGR, null);
        if (itemmgrname == null)
            throw new UamsConfigurationException("not configured: "+PN_ENVITEM_MGR);
        itemManager = (UamsObjectManager)ctx.lookup(itemmgrname);
        if (itemManager == null)
            throw new UamsOperationException("not found: "+itemmgrname);
        
        String userManagerName = cfg.getString(PN_USER_MANAGER, null);
        if (userManagerName == null)
            throw new UamsConfigurationException("not configured : "+PN_USER_MANAGER);
        userManager=(UamsObjectManager)ctx.lookup(userManagerName);
        // Unlike the other managers, an unresolved user manager is reported as a configuration
        // error.
        if (userManager == null)
            throw new UamsConfigurationException("not found: "+userManagerName);
    }
    
    /**
     * Shutdown and clean all resources
     * @throws UamsOperationException - in case of failure
     *
     */
    public void terminate() throws UamsOperationException {
        super.terminate();
        leManager = null;
        envManager = null;
        itemManager = null;
        userManager = null;
    }
    
    /**
     * Create service. Must be overrided creating required service
     *
     */
    protected UamsService createService() throws UamsOperationException
    {
        return new Service();
    }
    
    
    protected class Service implements ProfileCreHandler{
        
        /**
         * in this profile entry we have a list (Hashtable) of Environemnt lists,
         * where each logical envirinment list represented also as hashtable
         * of its environment items keyed by item name.
         *
         */
        public void handle(Hashtable profile,UamsSession session,String scope) throws UamsException {
            
            // The ticket is used only for the environment item lookups.
            String ticket = session.getName();
            String userName = session.getUserName();
            UamsUser user = null;
            try {
                // A user unknown to the user manager leaves the profile without an entry under
                // profileKey. Other failures are logged and rethrown as UamsOperationException.
                user = (UamsUser)userManager.getObject(m_session, userName);
            } catch (UamsNotFoundException ex) {
                return;
            } catch (UamsException ex) {
                String msg = UamsException.getNestedMessage("failed to get UamsUser", ex);
                DebugLog.log("N/A", msg);
                throw new UamsOperationException(msg);
            }
            Enumeration rolesEnum = user.getRoles();
            
            
            // arranging user roles in order to break down theirs logical environment names
            TreeSet leTreeSet = new TreeSet();
            // Roles are read as "<logical env>&<role>". For example, "LE1&Admin" yields "LE1", and
            // two roles in LE1 collapse to one TreeSet entry.
            while(rolesEnum.hasMoreElements()){
                String combinedRoleName = (String)rolesEnum.nextElement();
                // The split is at the first delimiter, so "A&B&C" yields "A" and "&Admin" yields
                // "".
                int inx = combinedRoleName.indexOf(ENV_TO_ROLE_DELIMITER);
                if(inx==-1) continue;// ignore...probably this is not ACM's combined role
                String envName = combinedRoleName.substring(0, inx);
                leTreeSet.add(envName);
                // leTreeSet.iterator() returns the logical environment names sorted
            }
            
            // for each logical enviornment, introduce a list of Environmental Items ...
            // if no Env Items are exists, the list ( hashtable object would be empty).
            Hashtable logicalEnvironmentsList = new Hashtable(); 
            // The sorted order only sets lookup order; the resulting Hashtable keeps none. An
            // environment name unknown to the manager is not caught and ends handle.
            Iterator iterator = leTreeSet.iterator();
            while(iterator.hasNext()){
                String leName = (String)iterator.next();
                // Finding logical environment
                ACMLogicEnvironment logicEnvironment = (ACMLogicEnvironment)leManager.getObject(null, leName);
                // Finding physical environment
                ACMEnvironment physicalEnvironment = (ACMEnvironment)envManager.getObject(null, logicEnvironment.getEnvironment());
                // get list of environemnt item names of physical environment
                String envItems[]=physicalEnvironment.getEnvItems();
                // this is the result
                Hashtable envItemsList = new Hashtable();
                // A null item list still stores an empty table for that environment.
                int len = envItems ==  null ? 0 : envItems.length;
                for (int i = 0; i < len; i++) {
                    // An unknown item name is skipped; other item lookup failures end handle.
                    try {
                        ACMEnvironmentItem environmentItem = (ACMEnvironmentItem)itemManager.getObject(ticket, envItems[i]);
                        envItemsList.put(environmentItem.getName(), environmentItem);
                    } catch (UamsNotFoundException unf) {
                        // ignore, not found
                    } 
                }
                // Every item of the environment is listed whatever its scope, and handle never
                // consults isInScope. The result has the shape {"LE1" -> {itemName -> item}}.
                logicalEnvironmentsList.put(leName,envItemsList);
            }
            // The whole map replaces any earlier value under profileKey.
            profile.put(profileKey,logicalEnvironmentsList);
        }
    }
}
