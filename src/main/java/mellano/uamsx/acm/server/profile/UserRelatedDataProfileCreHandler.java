package mellano.uamsx.acm.server.profile;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.server.profile.AbstractProfileCreHandlerModule;
import mellano.uamsimpl.server.profile.ProfileCreHandler;

import java.util.Hashtable;

/**
 * This profile creator will fill the profile with user related properties.
 * Previously exist properties in profile would be overrided.
 * The profile gets following keys:
 * <p>1. "userId" key holds the name of user
 * <br>2. "OperatorID" key holds the id of Operator stored in session property "OperatorID"
 * <br>3. "appId" key holds the parameter "scope" (left out if scope is null)
 * <br>4. the configured "be.key" key holds the session property "BE"
 * <p>Uses following 
 * configuration parameters:<p>
 * <code><table cellspacing=0 cellpadding=0>
 * <tr><td>serviceClass:&nbsp; </td><td>
 * mellano.uamsx.acm.server.profile.UserRelatedDataProfileCreHandler&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * <tr><td>be.key:&nbsp; </td><td>
 * profile key for BE, default is "BE"&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
 * </table></code>
 */
public class UserRelatedDataProfileCreHandler
    extends AbstractProfileCreHandlerModule
{
    /**
     * Configuration property name for the profile key of BE
     */
    public final static String PN_BE_KEY = "be.key";
    
    /**
     * Profile key for BE
     */
    protected String beKey;
    
    
    /**
     * Create service. Must be overrided creating required service 
     */
    protected UamsService createService() throws UamsOperationException
    {
       return new UProfHndl();
    }
    
    /**
     * Initialize module.
     * @param ctx - module managment context for peept services, get logger etc.
     * @param cfg - module configuration properties.
     * @throws UamsOperationException - in case of initialization failure
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties cfg) throws UamsOperationException
    {
        super.init(ctx, cfg);
        // Only the profile key is configurable; the value always comes from the "BE" session
        // property.
        beKey = cfg.getString(PN_BE_KEY, "BE");
    }
    
    /**
     * Shutdown and clean all resources
     * @throws UamsOperationException - in case of failure
     */
    public void terminate() throws UamsOperationException
    {
        // This module holds no resources of its own to release.
        super.terminate();
    }
    
    // get(BE/OperatorID) from session, userid from session username and appid from scope
    protected class UProfHndl
        implements ProfileCreHandler
    {
        /**
         * Runs for every scope without an isInScope check. The userId put is unconditional, so the
         * user name must be non-null, since Hashtable rejects null values.
         */
        public void handle(Hashtable profile,
                           UamsSession session,
                           String scope) throws UamsException
        {
            //Now let's fill the profile with values from session/scope
            // USERID
            profile.put("userId", session.getUserName());
            
            // OPERATOR ID
            Object opID = session.getProperty("OperatorID");
            // Null checks are needed because Hashtable rejects null values. An absent value leaves
            // any existing profile entry in place rather than removing it.
            if (opID != null) {
                profile.put("OperatorID", opID);
            }
            
            // PUT APP ID
            if (scope != null){
                // appId is written only when a scope is given.
                profile.put("appId", scope);
            }
                
            // Stored under beKey, which defaults to "BE".
            Object beName = session.getProperty("BE");
            if (beName != null) {
                profile.put(beKey, beName);
            }
            
        }
    }
}
