/*
 * Abstract servlet that finishes an SSO login and sends the browser back to where it was going.
 * init fetches the profile service, both ticket helpers and the configured marker from UamsSystem
 * and reads the attribute names from system properties; any failure stops the servlet with a
 * ServletException. Each request is checked for a hacking attempt, then passed to the subclass's
 * callbackService and then has its ticket parameter handed to the marker. Finally the browser is
 * redirected to the target URL parameter, with every parameter not prefixed uams_sso_ re-encoded
 * and appended.
 */
package mellano.uamsimpl.client.login.sso.servlet.sp;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.login.UamsProfileService;
import mellano.uams.login.servlet.UamsMarker;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.property.UamsSystemPropertiesReaderUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class UamsLoginCompleteServlet implements Servlet {

    /**
     * Filled in init from system properties. The two local host and port names carry the uams_sso_
     * prefix, the same prefix service drops from forwarded parameters.
     */
    protected String ATT_APP_ID = null;
    protected String ATT_TICKET = null;
    protected String ATT_PROFILE = null;
    protected String ATT_USERNAME = null;
    protected String ATT_APPLICATION_ID = null;
    protected String ATT_LOCAL_HOST = "uams_sso_".concat("local_host");
    protected String ATT_LOCAL_PORT = "uams_sso_".concat("local_port");
    
    /**
     * Public because other code reads the same keys; TicketRefreshSSOSessionModule uses
     * PN_ATT_TICKET to find the ticket attribute.
     */
    public static final String PN_MARKER_SERVICE = "login.complete.marker.service";
    public static final String PN_ATT_TICKET = "login.complete.att.ticket";
    public static final String PN_ATT_PROFILE = "login.complete.att.profile";
    public static final String PN_ATT_USERNAME = "login.complete.att.username";
    public static final String PN_ATT_APPLICATION_ID = "login.complete.att.applicationid";
    public static final String PN_ATT_APP_ID = "login.complete.att.appid";

    protected ServletConfig servletConfig = null;
    protected UamsProfileService profileService = null;
    protected UamsTicketAttrHelper ticketAttrHelper = null;
    protected UamsTicketHelper ticketHelper = null;
    protected UamsMarker marker = null;

    /**
     * Services are fetched one after another; the first failure is logged and rethrown as
     * ServletException, leaving the later fields unset.
     */
    public void init(ServletConfig servletConfig) throws ServletException {
        this.servletConfig = servletConfig;

        try {
            this.profileService = (UamsProfileService)UamsSystem.getService(null, "UamsProfileService");
        } catch (UamsException e){
            String msg = UamsException.getNestedMessage("failed to get service: UamsProfileService", e);
            DebugLog.log("N/A", this, "init", msg);
            throw new ServletException(msg);
        }
        try {
            this.ticketAttrHelper = (UamsTicketAttrHelper)UamsSystem.getService(null, "UamsTicketAttrHelper");
        } catch (UamsException e){
            String msg = UamsException.getNestedMessage("failed to get service: UamsTicketAttrHelper", e);
            DebugLog.log("N/A", this, "init", msg);
            throw new ServletException(msg);
        }
        try {
            this.ticketHelper = (UamsTicketHelper)UamsSystem.getService(null, "UamsTicketHelper");
        } catch (UamsException e){
            String msg = UamsException.getNestedMessage("failed to get service: UamsTicketHelper", e);
            DebugLog.log("N/A", this, "init", msg);
            throw new ServletException(msg);
        }
        
        // The marker name has no default, so a missing property aborts init.
        String markerName = UamsSystemPropertiesReaderUtil.getString(null, PN_MARKER_SERVICE, null);
        if(markerName == null){
            throw new ServletException("not configured: " + PN_MARKER_SERVICE);
        }

        try {
            this.marker = (UamsMarker)UamsSystem.getService(null, markerName);
        } catch (UamsException e){
            String msg = UamsException.getNestedMessage("failed to get service: " + markerName, e);
            DebugLog.log("N/A", this, "init", msg);
            throw new ServletException(msg);
        }
        
        ATT_TICKET = UamsSystemPropertiesReaderUtil.getString(null, PN_ATT_TICKET, UamsServletUtil.TICKET);
        ATT_PROFILE = UamsSystemPropertiesReaderUtil.getString(null, PN_ATT_PROFILE, UamsServletUtil.PROFILE);
        ATT_USERNAME = UamsSystemPropertiesReaderUtil.getString(null, PN_ATT_USERNAME, UamsServletUtil.USERNAME);
        ATT_APPLICATION_ID = UamsSystemPropertiesReaderUtil.getString(null, PN_ATT_APPLICATION_ID, UamsServletUtil.APPLICATION_ID);
        // ATT_APP_ID and ATT_APPLICATION_ID share the default UamsServletUtil.APPLICATION_ID but
        // are read from separate keys.
        ATT_APP_ID = UamsSystemPropertiesReaderUtil.getString(null, PN_ATT_APP_ID, UamsServletUtil.APPLICATION_ID);
    }

    public String getServletInfo() {
        return this.getClass().getName();
    }

    public ServletConfig getServletConfig() {
        return this.servletConfig;
    }

    /**
     * Clears the profile service, the ticket attribute helper and the config; ticketHelper and
     * marker are left set.
     */
    public void destroy() {
        profileService = null;
        ticketAttrHelper = null;
        servletConfig = null;
    }

    public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException {
        // getSession() creates a session if none exists, so the logged session ID always has a
        // value.
        HttpSession httpSession = ((HttpServletRequest)servletRequest).getSession();
        Logger logger = Logger.getLogger("uams.forms");
        logger.log(Level.FINEST, "Compliting Login");
        logger.log(Level.FINEST, "Remote address:" + servletRequest.getRemoteAddr() + ":" + servletRequest.getRemotePort());
        logger.log(Level.FINEST, "Local address:" + servletRequest.getLocalAddr() + ":" + servletRequest.getLocalPort());
        logger.log(Level.FINEST, "SessionID:" + httpSession.getId());

        // The servlet API applies this only before the first parameter is read, so it comes before
        // the hacking check, the callback and the parameter loop.
        servletRequest.setCharacterEncoding("UTF-8");
        
        // On a hacking attempt the browser goes to the error page, and the callback and ticket
        // marking are skipped.
        if (UamsServletUtil.ValidationStatus.HACKING_ATTEMPT == UamsServletUtil.validateHackingAttempt(servletRequest)){
            ((HttpServletResponse)servletResponse).sendRedirect(UamsServletUtil.getErrorPage());
            return;
        }
        
        try {
            // A failure is logged and rethrown as ServletException, so neither the ticket marking
            // nor the redirect happens.
            callbackService(servletRequest, servletResponse);            
        } catch (UamsException e){
            String msg = UamsException.getNestedMessage("failed tp perform the callbackService ", e);
            DebugLog.log("N/A", this, "service", msg);
            throw new ServletException(UamsException.getNestedMessage(e));
        }

        //only within the Marker.setTicket
        setTicket(servletRequest, servletResponse);
        
        // Starts with "?" and each kept parameter adds "&name=value"; with a=1, b=x y and
        // uams_sso_x=z the result is "?&a=1&b=x+y". getParameter returns only the first value of a
        // repeated parameter.
        String requestParameters = "?";
        
        Enumeration ens = servletRequest.getParameterNames();
        while (ens.hasMoreElements()){
            String name = (String)ens.nextElement();
            if (!name.startsWith("uams_sso_")){
                requestParameters = requestParameters.concat("&").concat(URLEncoder.encode(name, "UTF-8")).concat("=").concat(URLEncoder.encode(servletRequest.getParameter(name), "UTF-8"));
            }
        }
        
        String targetUrl = servletRequest.getParameter(UamsServletUtil.TARGET_URL);
        // When the target already has a query, the leading "?" is dropped: "/app?x=1" becomes
        // "/app?x=1&a=1", while "/app" becomes "/app?&a=1".
        String target = targetUrl.concat(targetUrl.indexOf('?') < 0 ? requestParameters : requestParameters.substring(1));
        
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "response is being redirected to: " + target);
        UamsServletUtil.debugUrl(1, target);
        
        logger.log(Level.FINEST,"Login Complete Redirecting to target: " + target);
        ((HttpServletResponse)servletResponse).sendRedirect(target);
    }



    protected void setTicket(ServletRequest servletRequest, ServletResponse servletResponse){
        Logger logger = Logger.getLogger("uams.forms");
        // Reads the ticket from the parameter named UamsServletUtil.TICKET and stores it through
        // the marker; subclasses may override this step.
        String ticket  = servletRequest.getParameter(UamsServletUtil.TICKET);
        logger.log(Level.FINEST, "Setting ticket to coockie");
        marker.setTicket(servletResponse, ticket);
    }
    
    /**
     * Subclass hook run after the hacking check and before ticket marking; throwing UamsException
     * ends the request with a ServletException and no redirect.
     */
    protected abstract void callbackService(ServletRequest servletRequest, ServletResponse servletResponse) throws UamsException;
}
