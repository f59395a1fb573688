/*
 * Builds and configures a servlet filter that makes requests go through UAMS login. init reads
 * content type, cache control, the login-complete servlet name and the clickjacking flag, looks up
 * the login and refresh services by their configured names, then creates the inner filter that
 * getService returns. For each request the filter sets response headers and lets login-complete
 * and form-image paths through unchanged. It sends logout URLs to the login service. Other
 * requests must carry a valid ticket cookie or complete a login, after which session details are
 * refreshed, the session ticket is copied into a request attribute and the chain continues. The
 * inner filter reads the module's fields at request time, so init must run first.
 */
package mellano.uamsimpl.client.login.sso.servlet.sp;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.servlet.ServletLoginService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.sso.servlet.UamsFilter;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsimpl.shared.utils.property.UamsSystemPropertiesReaderUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UamsLoginFilterModule extends UamsAbstractModule {

	public static final String PN_CONTENT_TYPE = "content.type";

	public static final String PN_CACHE_CONTROL = "cache.control";

	public static final String PN_SERVLET_LOGIN_SERVICE = "servlet.login.service";

	public static final String PN_SERVLET_COMPLETE_STEP_SERVLET = "servlet.complete.step.servlet";

	public static final String PN_FIX_CLICKJACKING = "fix.clickjacking";

	/**
	 * When true, every filtered response gets X-FRAME-OPTIONS: SAMEORIGIN; init defaults it to
	 * false.
	 */
	protected boolean setClickJacking;
	
	public static final String CLICKJACKINGVALUE = "SAMEORIGIN";

	public static final String X_FRAME_OPTIONS = "X-FRAME-OPTIONS";

	public static final String CACHE_CONTROL = "Cache-Control";

	public static final String UAMS_FORMS_DIR = "UamsForms";
    
    public static final String UAMS_FORMS_IMAGES = "form_images";

	public static final String UAMS_LOGOUT = "Logout";
	
	public static final String DEFAULT_CONTENT_TYPE = "text/html; charset=UTF-8";

	public static final String DEFAULT_CACHE_CONTROL = "no-cache";

	public static final String DEFAULT_SERVLET_COMPLETE_STEP_SERVLET = "UamsLoginCompleteServlet";
	
    protected static final String PN_REFRESH_SERVICE = "refresh.sso.session.service";

	
	// --------------------------------------------- Data Members
    protected ServletLoginService loginService = null;
    protected String contentType = null;
    protected String cacheControl = null;
    /**
     * Compared against the request path in isLoginResourcePath; defaults to
     * "UamsLoginCompleteServlet".
     */
    protected String loginCompleteservlet = null;
    protected FilterConfig config = null;
	protected UamsService filter = null;
    protected RefreshSessionDetailsService refreshService = null;

    // -------------------------------------------- Overridden Methods

	public UamsModuleDescriptor introduce() {
		return null;
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		
        contentType =  props.getString(PN_CONTENT_TYPE, DEFAULT_CONTENT_TYPE);
        cacheControl = props.getString(PN_CACHE_CONTROL, DEFAULT_CACHE_CONTROL);
        loginCompleteservlet = props.getString(PN_SERVLET_COMPLETE_STEP_SERVLET, DEFAULT_SERVLET_COMPLETE_STEP_SERVLET);
        // An absent property leaves the frame header off.
        setClickJacking = props.getBoolean(PN_FIX_CLICKJACKING,false);
       
       // service to sign-in the user
       String name = props.getString(PN_SERVLET_LOGIN_SERVICE, (String) null);
       // Without a login service name the module cannot start, so init fails here before any
       // lookup.
       if (name == null)
    	   throw new UamsConfigurationException("Service " + PN_SERVLET_LOGIN_SERVICE + " was not configured.");
    	   
       loginService = (ServletLoginService) ctx.lookup(name);
       if (loginService == null)
    	   throw new UamsConfigurationException("Service " + name + " was not found.");
       
       // service to refresh the SSO session details
	   name = props.getString(PN_REFRESH_SERVICE, (String) null);
	   if (name == null) {
		   throw new UamsConfigurationException(""+
				   "not configured: " + PN_REFRESH_SERVICE);
	   }
	   
	   // This lookup result is not checked, and doFilter simply skips the refresh step when it is
	   // null.
	   refreshService = (RefreshSessionDetailsService) ctx.lookup(name);
       
       // Going through the protected factory lets a subclass supply a different filter to
       // getService.
       filter = createService();
	}

	/**
	 * After this, getService returns null.
	 */
	public void terminate() throws UamsOperationException {
		loginService = null;
		filter = null;
	}

	public UamsService getService() {
		return filter;
	}
    
	/**
	 * Returns the service implementation of the module
	 */
	protected UamsService createService() {
		return new UamsLoginFilter();
	}

	/**
	 * Tells whether the request addresses the login complete servlet or the
	 * form images, judged on the decoded servlet path and path info.
	 */
	private boolean isLoginResourcePath(HttpServletRequest request) {
		// The servlet path and path info are joined before matching, so servlet path "/sso" with
		// path info "/UamsLoginCompleteServlet" gives "/sso/UamsLoginCompleteServlet", which
		// matches through endsWith.
		String path = request.getServletPath();
		if (path == null)
			path = "";
		if (request.getPathInfo() != null)
			path = path + request.getPathInfo();

		if (path.equals(loginCompleteservlet) || path.endsWith("/" + loginCompleteservlet))
			return true;

		// The loop stops before the last segment, so "form_images" counts only as a directory.
		// "/UamsForms/form_images/logo.png" matches at index 2. "/x/form_images/" does not match,
		// because split drops the trailing empty string and leaves "form_images" last.
		String[] segments = path.split("/");
		for (int i = 0; i < segments.length - 1; i++) {
			if (UAMS_FORMS_IMAGES.equals(segments[i]))
				return true;
		}
		return false;
	}
	
    protected class UamsLoginFilter implements UamsService, UamsFilter {

	/**
	 * Returns the filter configuration object used by this filter
	 * during initialization,
	 * @return filter configuration object.
	 */    
    public javax.servlet.FilterConfig getFilterConfig(){
    	// Filter configuration lives on the outer module, so init and destroy of this inner filter
    	// change module state.
    	return  UamsLoginFilterModule.this.config;
    }
        
	/**
	 * Sets the filter configuration object used by this filter during
	 * initialization.
	 */    
	public void setFilterConfig(javax.servlet.FilterConfig filterconfig){
		UamsLoginFilterModule.this.config = filterconfig;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		setFilterConfig(filterConfig);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
		setFilterConfig(null);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
		throws IOException, ServletException {
		
		// getSession() creates a session when none exists, so every filtered request ends up with
		// one.
		HttpSession session = ((HttpServletRequest) request).getSession();
		Logger log = Logger.getLogger("uams.forms");
		String target = ((HttpServletRequest) request).getRequestURL().toString();
		log.log(Level.FINEST, "New request to target:" + target);
		log.log(Level.FINEST, "Remote address:" + request.getRemoteAddr() + ":"
				+ Integer.toString(request.getRemotePort()));
		log.log(Level.FINEST, "Local address:" + request.getLocalAddr() + ":"
				+ Integer.toString(request.getLocalPort()));
		
		log.log(Level.FINEST, "SessionID:" + session.getId());
		
		// Headers are set before any branch, so pass-through, logout and login responses all carry
		// them.
		response.setContentType(contentType);
        ((HttpServletResponse) response).setHeader(CACHE_CONTROL, cacheControl);

		if (setClickJacking) { //fix Click-Jacking vulnerabilities.
			((HttpServletResponse)  response).addHeader(X_FRAME_OPTIONS, CLICKJACKINGVALUE);			
		}


        if (isLoginResourcePath((HttpServletRequest) request)) {
        
        	chain.doFilter(request, response);

        	return; // do not execute any more logic
        }
        
		// A case-sensitive substring match on the full request URL, so "Logout" anywhere in it
		// triggers logout. The chain is not continued.
		if (target.indexOf(UAMS_LOGOUT) != -1) {
			loginService.logout(request, response, ""); 

			return;

		}
		
		// Check if client submitted the ticket through a cookie ...

		boolean found = false;
		log.log(Level.FINEST, "Looking up ticket in cookie");
		
		// A validation error is only logged; found stays false, so the request falls through to a
		// login attempt.
		try {
			found = loginService.isValidTicket(request, response);

		} catch (UamsOperationException ex) {

			String error = UamsException.getNestedMessage("failed to validate the session", ex);
			DebugLog.log("N/A", this, "doFilter", error);
		}
		
		// If client does not have a (valid) Uams ticket then attempt to sign-in ..

		if (!found) {
			
			log.log(Level.FINEST, "Ticket was not found, logging in");
			
			UamsLoginContext context = loginService.login(request, response);
			
			if (context != null && context.getStatus() == 1){
				log.log(Level.FINEST, "LoginContextStatus: " + context.getStatus());				
			}
						
			// Only a context with status 1 lets the request continue. Otherwise the filter returns
			// without calling the chain, and the response is left to what login wrote.
			if (context == null || context.getStatus() != 1)
				return;
		}
		else {
			log.log(Level.FINEST, "Ticket was  found in cookie");
		}
		
		//refresh session 
		if (refreshService != null) {
           	refreshService.refreshSessionDetails(request, response);
		}
		
		//set ticket in attribute
		String attTicket = UamsSystemPropertiesReaderUtil.getString(null
				,"login.complete.att.ticket",UamsServletUtil.TICKET);

		// The session value is copied into a request attribute of the same name, so downstream
		// servlets can read the ticket from the request.
		String extTicket = (String) ((HttpServletRequest) request).getSession().getAttribute(attTicket);
		if (attTicket != null) {			
			request.setAttribute(attTicket, extTicket);
			log.log(Level.FINEST, "Setting session attribute " + attTicket);
		}
				
		chain.doFilter(request, response);
	}
	}	

    
}
