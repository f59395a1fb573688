package mellano.uamsx.acm.server.profile;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.profile.AbstractProfileCreHandlerModule;
import mellano.uamsimpl.server.profile.ProfileCreHandler;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

import java.util.Hashtable;

/**
 * This profile creator will fill the profile with actual environment name.
 * Key of environment is stored by configuration "env.key" key and actual environment
 * name is the value.
 * <p>Uses following 
 * configuration parameters:<p><code><table cellspacing=0 cellpadding=0>
 * <tr><td>serviceClass:&nbsp; </td><td>
 * mellano.uamsx.acm.server.profile.LEProfileCreHandler&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>logic.env.manager:&nbsp; </td><td>
 * local name of service which manage ACMLogicEnvironment objects&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>env.key:&nbsp; </td><td>
 * key to place profile environment name under, default is "Env"&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * </table></code>
 * <p>Current logical environment key is hold in the "Env" session property
 * and is used as UamsObjectManager key for the logical environment manager.
 * <p>As logical environment we should consider any UamsObject which support 
 * environment name by method "getEnvironment()" which inherit of interface  
 * ACMLogicEnvironment. 
 */
public class LEProfileCreHandler
    extends AbstractProfileCreHandlerModule
{
    /**
     * Configuration property name for name of service that handles
     * logical environment objects. All objects from this service has to
     * inherit from interface ACMLogicEnvironment
     */
    public final static String PN_LE_MGR = "logic.env.manager";
    /**
     * Property giving the profile key for the environment name.
     */
    public final static String PN_ENV_KEY = "env.key";
    
    /**
     * Service that handles logical environment objects.
     */
    protected UamsObjectManager leManager = null;
    protected String envKey;
    
    /**
     * Create service. Must be overrided creating required service 
     */
    protected UamsService createService() throws UamsOperationException
    {
       return new LEProfHndl();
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
        // Defaults to "Env", the same name as the session property read below. The session value
        // is the logical environment key, while the profile value is the physical environment
        // name.
        envKey = cfg.getString(PN_ENV_KEY, "Env");
        String lemgrname;
        lemgrname = cfg.getString(PN_LE_MGR, null);
        if (lemgrname == null)
            throw new UamsConfigurationException("not configured: "+PN_LE_MGR);
        leManager = (UamsObjectManager)ctx.lookup(lemgrname);
        if (leManager == null)
            throw new UamsOperationException("LEManager not found: "+lemgrname);
    }
    /**
     * Shutdown and clean all resources
     * @throws UamsOperationException - in case of failure
     */
    public void terminate() throws UamsOperationException
    {
        super.terminate();
        leManager = null;
    }
    
    // ProfileCreHandler implementation
    protected class LEProfHndl
        implements ProfileCreHandler
    {
        public void handle(Hashtable profile,
                           UamsSession session,
                           String scope) throws UamsException
        {
            //really , lets find name of actual environment
            String leKey = (String)session.getProperty("Env");
            // Unlike the other handlers here, nothing at all is written when out of scope or when
            // "Env" is missing.
            if (! isInScope(scope) || (leKey == null))
                return;
            String ticket = session.getName();	
            // The lookup passes the session ticket. A missing logical environment is not caught
            // and ends handle.
            ACMLogicEnvironment le = (ACMLogicEnvironment)leManager.getObject(ticket, leKey);
            // Hashtable rejects null values, so getEnvironment must return non-null for the put
            // below.
            String envName = le.getEnvironment();
            // put this data to profile
            profile.put(envKey, envName);
        }
    }
}
