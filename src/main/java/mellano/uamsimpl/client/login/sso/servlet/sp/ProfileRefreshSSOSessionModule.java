/*
 * A refresh module that also loads the user's profile into the HTTP session. init reads the
 * profile-service module name from configuration and looks that module up. The service's
 * refreshSessionDetails first runs the inherited refresh, then fetches the profile by the
 * session's ticket if the session has none yet. refreshSessionDetails depends on init having set
 * profileService first.
 */
package mellano.uamsimpl.client.login.sso.servlet.sp;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsProfileService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsimpl.shared.utils.property.UamsSystemPropertiesReaderUtil;

import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ProfileRefreshSSOSessionModule extends TicketRefreshSSOSessionModule
{
    
    /**
     * Configuration key whose value names the module that supplies profiles; init fails without
     * it.
     */
    protected static final String PN_PROFILE_SERVICE = "profile.service";

    /**
     * Set by init; the inner service reads this outer field each time a refresh runs.
     */
    protected UamsProfileService profileService = null;
    
    public ProfileRefreshSSOSessionModule()
    {
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext, mellano.uams.module.UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ms_context, UamsConfigProperties properties) throws UamsOperationException
    {
        // The parent is initialised before the profile lookup, so a parent configuration error is
        // raised first.
        super.init(ms_context, properties);
        
        String profileServiceModuleName = properties.getString(PN_PROFILE_SERVICE,null);
        if (profileServiceModuleName==null)
        {
            throw new UamsConfigurationException("Profile service not configured : " + PN_PROFILE_SERVICE);
        }
        
        // The looked-up module is cast to UamsProfileService, so a module of another type fails
        // here with a ClassCastException instead of the not-found error below.
        profileService = (UamsProfileService) ms_context.lookup(profileServiceModuleName);
        if (profileService==null)
        {
            throw new UamsConfigurationException("Profile service " + profileServiceModuleName + " was not found.");
        }
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#createService()
     */
    protected UamsService createService()
    {
        return new ProfileRefreshSSOSessionService();
    }

    
    protected class ProfileRefreshSSOSessionService extends TicketRefreshSSOSessionService implements RefreshSessionDetailsService , UamsService
    {
        public ProfileRefreshSSOSessionService()
        {
        }

    public UamsLoginContext refreshSessionDetails(ServletRequest servletRequest, ServletResponse servletResponse)
    {
        // The inherited result is discarded; this method's work is only its side effect on the
        // session.
        super.refreshSessionDetails(servletRequest, servletResponse);
       // load the profile into the session if it is not there yet:
       
           Hashtable profile = null;
           // Session and request attribute names come from system properties, with UamsServletUtil
           // constants as defaults.
           String attProfile = UamsSystemPropertiesReaderUtil.getString( null, "login.complete.att.profile", UamsServletUtil.PROFILE );
           String attAppId = UamsSystemPropertiesReaderUtil.getString( null, "login.complete.att.appid", UamsServletUtil.APPLICATION_ID );
           
           HttpServletRequest req = (HttpServletRequest)servletRequest;
           
           String attTicket = UamsSystemPropertiesReaderUtil.getString( null, "login.complete.att.ticket" , UamsServletUtil.TICKET );
           String ticket = (String)req.getSession().getAttribute(attTicket);
           
           // The application id is read from the request, not the session, so it can change per
           // request.
           String appId = (String)req.getAttribute(attAppId);
           profile = (Hashtable)req.getSession().getAttribute(attProfile);
              
           // The profile is fetched only once per session: for example, a second request that
           // already finds a profile under attProfile skips the service call, and a request whose
           // session has no ticket does nothing.
           if ((ticket!=null) && (profile==null))
           {
               try {
                   if (appId!=null){
                       profile = profileService.getProfile(ticket,appId);
                   }else {
                       profile = profileService.getProfile(ticket);
                   }
                   
                   // Under the servlet API, storing null removes the attribute, so an empty result
                   // leaves the next request to try again.
                   req.getSession().setAttribute(attProfile,profile);
               } catch (UamsException e) {
                   // Failures are logged and swallowed, so the request carries on without a
                   // profile and a later refresh retries.
                   String msg = UamsException.getNestedMessage("failed to retrieve the profile", e);
                   DebugLog.log("N/A",this,"refreshSessionDetails",msg);
               }
           }

        // no login context is returned
           return null;
       }
       
   }


}
