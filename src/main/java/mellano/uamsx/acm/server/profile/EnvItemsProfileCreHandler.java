package mellano.uamsx.acm.server.profile;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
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

import java.util.Hashtable;

/**
 * This profile creator will create hashtable filled with environment items related 
 * to this scope. The environment is taken from the logical environment stored
 * in the "Env" session property of the current user.
 * Environment Item objects are stored under their names in a hashtable which is
 * placed under "profileKey" key in a user profile.
 * <p>Uses following 
 * configuration parameters:<p>
 * <code><table cellspacing=0 cellpadding=0>
 * <tr><td>serviceClass:&nbsp; </td><td>
 * mellano.uamsx.acm.server.profile.EnvItemsProfileCreHandler&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>profile.creator.key:&nbsp; </td><td>
 * name under profile data is placed ( default = "ENV_ITEMS")&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>logic.env.manager:&nbsp; </td><td>
 * local name of service which manage ACMLogicEnvironment objects&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>env.manager:&nbsp; </td><td>
 * local name of service which manage ACMEnvironment objects&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>envitem.manager:&nbsp; </td><td>
 * local name of service which manage ACMEnvironmentItem objects&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * </table></code>
 * <p>param "scope" - used to filter configuration - to return only Environment Items related
 * to this application.
 */
public class EnvItemsProfileCreHandler
	extends AbstractProfileCreHandlerModule
{
    /**
     * Names of the properties holding the local service names that init looks up. All three are
     * required.
     */
    public final static String PN_LE_MGR = "logic.env.manager";
    public final static String PN_ENV_MGR = "env.manager";
    public final static String PN_ENVITEM_MGR = "envitem.manager";
    
    protected UamsObjectManager leManager = null;
    protected UamsObjectManager envManager = null;
    protected UamsObjectManager itemManager = null;
    protected Object m_secret = null;
    
    /**
     * Create service. Must be overrided creating required service 
     */
    protected UamsService createService() throws UamsOperationException
    {
       return new EIProfileCreHandler();
    }
    
    /**
     * Initialize module.
     * @param ctx - module managment context for peept services, get logger etc.
     * @param cfg - module configuration properties.
     * @throws UamsOperationException - in case of initialization failure
     */
    public void init(UamsModuleManagmentContext ctx, 
                     UamsConfigProperties cfg) throws UamsOperationException
    {
        super.init(ctx, cfg);
        // super.init runs first so that a key it has already set is kept. ENV_ITEMS applies only
        // while profileKey is still null.
        if (profileKey == null)
            profileKey = "ENV_ITEMS";
        String lemgrname;
        String envmgrname;
        String itemmgrname;
        // For each manager, a missing name is a configuration error and an unresolved name is an
        // operation error. Either way init fails before handle can reach a null manager.
        lemgrname = cfg.getString(PN_LE_MGR, null);
        if (lemgrname == null)
            throw new UamsConfigurationException("not configured: "+PN_LE_MGR);
        leManager = (UamsObjectManager)ctx.lookup(lemgrname);
        if (leManager == null)
            throw new UamsOperationException("LEManager not found: "+lemgrname);
        envmgrname = cfg.getString(PN_ENV_MGR, null);
        if (envmgrname == null)
            throw new UamsConfigurationException("not configured: "+PN_ENV_MGR);
        envManager = (UamsObjectManager)ctx.lookup(envmgrname);
        if (envManager == null)
            throw new UamsOperationException("EnvManager is not found: "+envmgrname);
        itemmgrname = cfg.getString(PN_ENVITEM_MGR, null);
        if (itemmgrname == null)
            throw new UamsConfigurationException("not configured: "+PN_ENVITEM_MGR);
        itemManager = (UamsObjectManager)ctx.lookup(itemmgrname);
        if (itemManager == null)
            throw new UamsOperationException("itemsManager not found: "+itemmgrname);
    }
    /**
     * Shutdown and clean all resources
     * @throws UamsOperationException - in case of failure
     */
    public void terminate() throws UamsOperationException
    {
        super.terminate();
        // Managers are dropped only after super.terminate has run.
        leManager = null;
        envManager = null;
        itemManager = null;
    }
    
    // ProfileCreHandler implementation
    protected class EIProfileCreHandler
        implements ProfileCreHandler
    {
        public void handle(Hashtable profile,
                           UamsSession session,
                           String scope) throws UamsException
        {
            // Find configured environment name
            String leKey = (String)session.getProperty("Env");
            // Out of scope, or no "Env" session property, still writes an empty table, so the key
            // is always present after handle.
            if (! isInScope(scope) || (leKey == null))
            {
                profile.put(profileKey, new Hashtable());
                return;
            }
            String ticket = session.getName();	
            // The logical and physical environments are fetched with a null ticket; items below
            // use the session ticket. A missing environment is not caught here and ends handle.
            ACMLogicEnvironment le = (ACMLogicEnvironment)leManager.getObject(null, leKey);
            String envName = le.getEnvironment();
            // Find environment for this name
            ACMEnvironment env = (ACMEnvironment)envManager.getObject(null, envName);
            // Build hashtable which it will be the value
            Hashtable envProfile = new Hashtable();
            String[] envItems = env.getEnvItems();
            // A null item list counts as zero items, and an empty table is stored.
            int len = envItems ==  null ? 0 : envItems.length;
            DebugLog.log(session.getUserName(), this, "handle()",
                          "For environment <" + envName +
                          "> exist <" + len + "> Environment Items");
            
            for (int i = 0; i < len; i++)
            {
                String envItem = envItems[i];
                // An item name unknown to the item manager is skipped. Any other UamsException
                // ends handle with nothing stored.
                try{
                    ACMEnvironmentItem item = (ACMEnvironmentItem)itemManager.getObject(ticket, envItem);
                    // The item scope is compared exactly and must be non-null. Items of other
                    // applications are left out.
                    if (item.getScope().equals(scope)) // Current application Env item
                    {
                        // Keyed by item name, so of two items sharing a name only the later one
                        // stays.
                        envProfile.put(item.getName(), item);                 
                        DebugLog.log(session.getUserName(), getClass().getName(), "handle()",
                                      "For scope <" + scope +
                                      "> puted envItem <" + item.getName() + ">");
                    }
                } catch (UamsNotFoundException unf) {}
            }
            // put this data to profile
            profile.put(profileKey, envProfile);
        }
    }
}
