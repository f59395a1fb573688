/*
 * Handles ticket-based single sign-on for servlets, using a login, a marker and a profile service
 * that init looks up by configured name. The service object is built while the module is
 * constructed, before init runs, and its methods read the module's fields on every call, so none
 * of them works until init has succeeded or after terminate. Login takes the ticket from a request
 * parameter and checks it with the login service. An accepted ticket is handed to the marker and
 * stored with the profile and application id in the HTTP session; a rejected one gets an HTML
 * message or a redirect and a shared failure context. Logout clears the marker, asks the login
 * service to end the ticket and reports the result the same way.
 */
package mellano.uamsimpl.client.login.sso.servlet.sp;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsProfileService;
import mellano.uams.login.servlet.ServletLoginService;
import mellano.uams.login.servlet.UamsMarker;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServletTicketLoginModule extends UamsAbstractModule {
    /**
     * Property keys read by init: the att.* keys name the request parameters and session
     * attributes, and the two page keys are optional redirect targets.
     */
    protected static final String PN_LOGINSP_SERVICE = "loginsp.service";
    protected static final String PN_MARKER_SERVICE = "marker.service";
    protected static final String PN_ATT_TICKET = "att.ticket";
    protected static final String PN_ATT_PROFILE = "att.profile";
    protected static final String PN_ATT_APP_ID = "att.appid";
    protected static final String PN_PROFILE_SERVICE = "profile.service";
    protected static final String PN_LOGOUT_PAGE = "logout.page";
    protected static final String PN_REJECT_PAGE = "reject.page";
    
    /**
     * Set in init. The ATT_* names fall back to UamsServletUtil defaults when unconfigured, while
     * LOGOUT_PAGE and REJECT_PAGE stay null, which makes logout and rejected logins write inline
     * HTML instead of redirecting.
     */
    protected String ATT_TICKET = null;
    protected String ATT_PROFILE = null;
    protected String ATT_APP_ID = null;
    protected String LOGOUT_PAGE = null;
    protected String REJECT_PAGE = null;
    
    protected UamsMarker marker = null;
    protected UamsLoginSP loginSP = null;
    protected UamsProfileService profileService;
    /**
     * Created by the field initializer before init runs; createService is the hook a subclass
     * overrides to put a different service here.
     */
    protected UamsService loginSService = createService();
    
    /**
     * One shared context returned for every rejected login. Status 3 differs from the 1 of
     * SuccessUamsLoginContext, and UamsExtLoginFilter stops the chain on any status other than 1.
     */
    private static final UamsLoginContext failureCtx = new UamsLoginContext() {
        public int getStatus() { return 3; }
        public int getAuthLevel() { return 0; }
        public long getUserStatus() { return 0; }
        public String getTicket() { return null; }
        public Hashtable getProfile() { return null; }
    };
    
    protected UamsService createService(){
    	return new TicketSLoginService();
    }
    
    public UamsModuleDescriptor introduce() {
        return null;
    }


    /**
     * Resolves the login service, then the marker, then the attribute names, then the profile
     * service. A missing name or a failed lookup throws at that step, leaving fields from earlier
     * steps already assigned.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        
        String loginSPName = props.getString(PN_LOGINSP_SERVICE, null);
        if(loginSPName == null){
            throw new UamsOperationException("not configured: " + PN_LOGINSP_SERVICE);
        }
        
        loginSP = (UamsLoginSP)ctx.lookup(loginSPName);
        if(loginSP == null){
            throw new UamsOperationException("LoginSP service not found: " + loginSPName);
        }
        
        String markerName = props.getString(PN_MARKER_SERVICE, null);
        if(markerName == null){
            throw new UamsConfigurationException("not configured: servlet.login.marker.service");
        }
        
        marker = (UamsMarker)ctx.lookup(markerName);
        if(marker == null){
            throw new UamsOperationException("Marker service not found: " + markerName);
        }
        
        ATT_TICKET = props.getString(PN_ATT_TICKET, UamsServletUtil.TICKET);
        ATT_PROFILE = props.getString(PN_ATT_PROFILE, UamsServletUtil.PROFILE);
        ATT_APP_ID = props.getString(PN_ATT_APP_ID, UamsServletUtil.APPLICATION_ID);
        
        String name = props.getString(ServletTicketLoginModule.PN_PROFILE_SERVICE, null);
        if(name == null){
            throw new UamsConfigurationException("Profile service not configured : " + ServletTicketLoginModule.PN_PROFILE_SERVICE);
        }
        
        profileService = (UamsProfileService)ctx.lookup(name);
        if(profileService == null){
            throw new UamsConfigurationException("Profile service " + name + " was not found.");
        }
        
        LOGOUT_PAGE = props.getString(PN_LOGOUT_PAGE, null);
        REJECT_PAGE = props.getString(PN_REJECT_PAGE, null);
    }


    /**
     * The service reference is cleared too, so getService returns null afterwards; the attribute
     * names and page settings are left as they were.
     */
    public void terminate() throws UamsOperationException {
        loginSP = null;
        loginSService = null;
        marker = null;
        profileService = null;
    }
    
    public UamsService getService(){
        return loginSService;
    }
    
    protected class TicketSLoginService implements ServletLoginService, UamsService{

        public TicketSLoginService(){
        }

        /*
         * This method checks if the given ticket is valid
         */
        public boolean isValidTicket(ServletRequest request, ServletResponse response) throws UamsOperationException {
            
            // The ticket comes from the marker, not from a request parameter; with no ticket the
            // answer is false and the login service is not asked.
            String ticket  = marker.getTicket(request);
            if (ticket == null){
                return false; 
            }
            return loginSP.isValidTicket(ticket);
        }

        /**
         * Passes a null context; the three-argument login does not read it.
         */
        public UamsLoginContext login(ServletRequest rq, ServletResponse rs) {
            return login(null, rq, rs);
        }
        

        /*
         * This method is used to login the user and the context status is returned.
         */
        public UamsLoginContext login(UamsLoginContext ctx, ServletRequest servletRequest, ServletResponse servletResponse) {
            
            // Both values are request parameters named by the configured attribute names, so a
            // ticket counts only when the client sends it on this request.
            String ticket = servletRequest.getParameter(ATT_TICKET);
            String appId = servletRequest.getParameter(ATT_APP_ID);
            
            // The checks short-circuit, so a null or empty ticket never reaches
            // loginSP.isValidTicket.
            if (ticket == null || ticket.length() <= 0 || !loginSP.isValidTicket(ticket)){
                try {
                    // Without a reject page, a short HTML message is written and the writer
                    // closed; otherwise the response must be an HttpServletResponse for the
                    // redirect.
                    if(REJECT_PAGE == null){
                        servletResponse.setContentType("text/html");
                        PrintWriter out = servletResponse.getWriter();
                        out.println("Login Rejected. ");
                        out.println("<BR>The supplied ticket is not valid.");
                        out.flush();
                        out.close();
                        return failureCtx;
                    } else {
                        ((HttpServletResponse)servletResponse).sendRedirect(REJECT_PAGE);
                        return failureCtx;
                    }
                } catch (IOException ex){
                    // An IOException from the writer or the redirect is only logged, and control
                    // falls through to return the failure context.
                    String msg = UamsException.getNestedMessage("failed to redirect the response to the servlet response ", ex);
                    DebugLog.log("N/A", this, "login", msg);
                }
                return failureCtx;
            } else {
                // The marker receives the ticket only after validation, so a rejected ticket never
                // reaches it.
                marker.setTicket(servletResponse, ticket);
            }
            
            // getSession() creates a session when none exists, so every successful login leaves
            // the ticket in a session.
            HttpSession httpSession = ((HttpServletRequest)servletRequest).getSession();
            httpSession.setAttribute(ATT_TICKET, ticket);

            Hashtable profile = null;
            try {
                
                // With an application id the app-specific profile lookup is used. If either lookup
                // throws UamsException, the error is logged, profile stays null and the login
                // still succeeds.
                if (appId != null){
                    profile = profileService.getProfile(ticket, appId);                    
                } else {                    
                    profile = profileService.getProfile(ticket);                    
                }
                
            } catch (UamsException e){
                String msg = UamsException.getNestedMessage("failed to get profile", e);
                DebugLog.log("N/A", this, "login", msg);
            }
            
            // Both values are stored even when null, so a null overwrites a value left in the
            // session by an earlier login.
            httpSession.setAttribute(ATT_PROFILE, profile);
            httpSession.setAttribute(ATT_APP_ID, appId);

            return new SuccessUamsLoginContext(ticket, profile);
        }

        /**
         * Passes a null request; the three-argument form reads the request only when the ticket
         * argument is null.
         */
        public boolean logout(ServletResponse servletResponse, String ticket) {
            return logout(null, servletResponse, ticket);
        }
        

        /*
         * This method is used to logout the user and display the logout status message.
         */
        public boolean logout(ServletRequest servletRequest, ServletResponse servletResponse, String ticket) {
            // An explicit ticket wins over the marker's. The marker is cleared before
            // loginSP.logout runs, so the ticket is removed from it whether or not the logout
            // succeeds.
            String markerTicket = (ticket != null) ? ticket : marker.getTicket(servletRequest);
            marker.removeTicket(servletResponse, markerTicket);
            boolean logout = loginSP.logout(markerTicket);

            try {
                // Without a logout page the body reports the login service's result; with one, the
                // redirect happens whatever that result was.
                if(LOGOUT_PAGE == null){
                    servletResponse.setContentType("text/html");
                    PrintWriter out = servletResponse.getWriter();
                    if (logout)
                        out.println("Logout Successful");
                    else
                        out.println("Logout Failed");
        
                    out.flush();
                    out.close();
                } else {
                    ((HttpServletResponse)servletResponse).sendRedirect(LOGOUT_PAGE);
                }
            } catch (IOException ex){
                // A failed write or redirect is only logged; the return value is still the login
                // service's result.
                String msg = UamsException.getNestedMessage("failed to redirect the response to the servlet response ", ex);
                DebugLog.log("N/A", this, "logout", msg);
            }
            return logout;
        }
        
        public String getTicket(ServletRequest servletRequest){
            return marker.getTicket(servletRequest);
        }       
    }
    

    /**
     * Inner class to hold the LoginContext
     */
    protected class SuccessUamsLoginContext implements UamsLoginContext {
        /**
         * Holds the ticket and the profile exactly as passed in; the profile is null when the
         * profile lookup failed.
         */
        private String ticket=null;
        private Hashtable profile=null;
        
        public SuccessUamsLoginContext(String ticket, Hashtable profile){
            this.ticket = ticket;
            this.profile = profile;
        }
        
        /**
         * Fixed success status 1, the value the extended filter checks before letting a request
         * through.
         */
        public int getStatus() {
            return 1;
        }

        public int getAuthLevel() {
            return 0;
        }

        public long getUserStatus() {
            return 0;
        }

        public String getTicket() {
            return ticket;
        }

        public Hashtable getProfile() {
            return profile;
        }
    }
    
}
