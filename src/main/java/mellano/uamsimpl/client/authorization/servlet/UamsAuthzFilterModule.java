/*
 * Enforces URL access policy through a servlet filter that a module builds. The module's init
 * resolves an authorization service and a marker service by the names configured under
 * authz.service and marker.service, then reads three boolean flags. createService hands out a
 * tracing filter that logs entry and exit around the plain filter's methods. For each request the
 * filter reads the caller's ticket from the marker and turns the full URL, the request URI or the
 * path info into a resource spec. It then asks the authorization service whether that resource is
 * protected and, if so, whether access is granted; a missing ticket, a refusal or a UamsException
 * ends in a small HTML error page instead of the filter chain. The filter config is a field of the
 * module, so every filter instance the module creates reads and writes the same one.
 */
package mellano.uamsimpl.client.authorization.servlet;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.login.servlet.UamsMarker;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsResource;
import mellano.uamsimpl.client.login.sso.servlet.UamsFilter;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationContextImpl;
import mellano.uamsimpl.shared.obj.impl.resource.UamsUrlResourceSpec;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Module that creates servlet filter that enforces authorization policy on 
 * invokation of a servlet. 
 * Depends on UamsMarker for retrieving UAMS session ticket, and on
 * UamsAuthorizationService for checking access of URLs. 
 * The optional parameter:
 *      "use.full.url"  : default is "false". indicates whether to use the full
 *                        URL (including server name, port, and so on) or only 
 *                        the request URI / path info
 */
public class UamsAuthzFilterModule extends UamsAbstractModule {
    // configuration parameters:
    public static final String PN_AUTHZ_SERVICE = "authz.service"; // mandatory
    /**
     * Context name of the marker that reads the ticket from each request; init throws
     * UamsConfigurationException when it is absent or the lookup finds nothing.
     */
    public static final String PN_MARKER_SERVICE = "marker.service"; // mandatory
    /**
     * Boolean; when true the resource spec is built from the whole request URL and use.uri is
     * ignored.
     */
    public static final String PN_USE_FULL_URL = "use.full.url"; // optional

    /**
     * If true (and the full URL is not used), the request URI is used;
     * otherwise the path info.
     */
    public static final String PN_USE_URI = "use.uri"; // optional
    /**
     * Boolean, default false; when true, every request that has a ticket gets an X-FRAME-OPTIONS
     * header before the policy check runs.
     */
    public static final String PN_FIX_CLICKJACKING = "fix.clickjacking"; //optional
    /**
     * Set from fix.clickjacking in init and read by doFilter on each request.
     */
    protected boolean setClickJacking;
    public static final String CLICKJACKINGVALUE = "SAMEORIGIN";
    public static final String X_FRAME_OPTIONS = "X-FRAME-OPTIONS";

    // member variables:
    protected UamsAuthorizationService authzService = null; // the url auth service

    protected UamsMarker markerService = null; // the marker for retrieving tickets
    /**
     * Shared by every filter this module creates: filter init and setFilterConfig write it, and
     * destroy sets it to null.
     */
    protected FilterConfig config = null;

    // is the full URL used or just the relative one:
    protected boolean useFullURL = false;
    /**
     * Read only when useFullURL is false: true selects getRequestURI, false selects getPathInfo.
     */
    protected boolean useURI = true;

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.module.UamsModule#init(mellano.uams.module.UamsModuleManagmentContext,
     *      mellano.uams.module.UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        // The base init runs before the lookups. Both service names are mandatory: a missing name
        // or a failed lookup throws UamsConfigurationException, and the flags below are then left
        // unread.
        super.init(ctx, props);

        // get the service's name in the context from the properties:
        String name = props.getString(PN_AUTHZ_SERVICE, null);
        if (name == null) {
            throw new UamsConfigurationException(
                    "Service "+PN_AUTHZ_SERVICE+" was not configured.");
        }

        // lookup the service:
        authzService = (UamsAuthorizationService) ctx.lookup(name);
        // A null lookup result is treated the same as an unregistered service name.
        if (authzService == null) {
            throw new UamsConfigurationException("Service " + name + " was not found.");
        }

        // get the service's name in the context from the properties:
        name = props.getString(PN_MARKER_SERVICE, null);
        if (name == null) {
            throw new UamsConfigurationException(
                    "Service "+PN_MARKER_SERVICE+" was not configured.");
        }

        // lookup the service:
        markerService = (UamsMarker) ctx.lookup(name);
        if (markerService == null) {
            throw new UamsConfigurationException("Service " + name + " was not found.");
        }

        // Defaults when the properties are absent: full URL off, request URI on, clickjacking
        // header off.
        useFullURL = props.getBoolean(PN_USE_FULL_URL, false);
        useURI = props.getBoolean(PN_USE_URI, true);
        setClickJacking = props.getBoolean(PN_FIX_CLICKJACKING, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.module.UamsModule#terminate()
     */
    public void terminate() throws UamsOperationException {
        // Drops the two looked-up services; the flags and the shared filter config keep their
        // values.
        super.terminate();
        authzService = null;
        markerService = null;
    }

    // protected methods:
    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.module.UamsAbstractModule#createService()
     */
    protected UamsService createService() throws UamsOperationException {
        // The tracing subclass is returned, so entry and exit logging happens whenever debug
        // logging for the authorization facility is enabled.
        return new TraceUamsAuthzFilter();
    }

    /**
     * Escapes the HTML special characters of a text written to the error page.
     */
    private static String escapeHtml(String text) {
        // Null passes through unchanged. Each of < > & " ' becomes its entity and every other
        // character is copied, so a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Serlvet filter implementation that enforces access policy on url.
     */
    protected class UamsAuthzFilter implements UamsService, UamsFilter {

        /**
         * Returns the module-level config field, not a value held by this filter instance.
         */
        public FilterConfig getFilterConfig() {
            return config;
        }

        public void setFilterConfig(FilterConfig filterconfig) {
            config = filterconfig;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
         */
        public void init(FilterConfig filterConfig) throws ServletException {
            // Writes the module field, which replaces any config stored by another filter from the
            // same module.
            config = filterConfig;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.servlet.Filter#destroy()
         */
        public void destroy() {
            config = null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
         *      javax.servlet.ServletResponse,
         *      javax.servlet.FilterChain)
         */
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
                throws IOException, ServletException {
            // check the URL policies...
            // get the user's ticket:
            String ticket = markerService.getTicket(servletRequest);
            // Without a ticket there is nothing to authorize, so an error page is written and the
            // chain is not called. This happens before the clickjacking header is added, so that
            // page never carries the header.
            if (ticket == null) {
                // ticket not found! can't do authorization without ticket:
                setErrorResponse(servletRequest, servletResponse, "Failed to obtain UAMS ticket", null);                
                return;
            }
            // The cast expects an HTTP request; any other ServletRequest throws ClassCastException
            // here.
            HttpServletRequest request = (HttpServletRequest)servletRequest;
            // Set X-FRAME-OPTIONS header to fix clickjacking vulnerability if 
            // defined to do so:
            if(setClickJacking){
                // addHeader appends a value, so an X-FRAME-OPTIONS value set earlier in the chain
                // stays next to this one.
                HttpServletResponse response = (HttpServletResponse)servletResponse;
                response.addHeader(X_FRAME_OPTIONS, CLICKJACKINGVALUE);                
            }
            // got ticket. see if resource is protected:
            UamsUrlResourceSpec spec = null;
            // getRequestURL holds the scheme, server, port and path but not the query string. If
            // new URL rejects it, the MalformedURLException leaves doFilter as an IOException.
            if (useFullURL) {
                URL url = new URL(request.getRequestURL().toString());
                spec = new UamsUrlResourceSpec(url);
            }
            else {
                // use either the request URI or the path info:
            	String path = null;
            	if(useURI){
            		path = request.getRequestURI();
            	}
            	else{
                	path = request.getPathInfo();
            	}
            	// Only the path is supplied; the spec's other arguments are left as null, null and
            	// -1.
            	spec = new UamsUrlResourceSpec(null, null, -1, path);
            }
            try {
                // The resource is built per request from the ticket and the spec; any
                // UamsException from here through checkAccess is caught below.
                UamsResource res = authzService.newResourceInstance(ticket, spec);
                // Unprotected resources skip the access check and go straight down the chain; the
                // return stops the chain from running a second time at the end of the method.
                if (!authzService.isProtectedResource(ticket, res)) {
                    // not a protected resource, perform the servlet:
                    filterChain.doFilter(servletRequest, servletResponse);
                    return;
                }

                // create an authz context:
                UamsAuthorizationContext context = new UamsAuthorizationContextImpl("UamsSystem",
                        res, request.getMethod(), ticket);

                // authorize the context:
                UamsAuthorizationResult result = authzService.checkAccess(context);
                // Only decision value 2 is treated as a refusal; any other value falls through to
                // the chain call after the try block.
                if (result.getDecision() == 2) {
                    setErrorResponse(servletRequest,servletResponse,"Insufficient permissions to access URL: "
                        +request.getRequestURL().toString(),
                        null);
                    return;
                }
            }
            catch (UamsException e) {
                // The page shows the fixed message and, below it, the exception's nested message.
                setErrorResponse(servletRequest,servletResponse,"UAMS Authorization failure",e);                
                return;
            }

            // resource protected but authorized; perform the servlet:
            filterChain.doFilter(servletRequest, servletResponse);
        }
        
        /**
         * Writes a fixed HTML page through getOutputStream and flushes it, which commits the
         * response. Under the servlet API, getOutputStream throws IllegalStateException if
         * getWriter was already used on this response.
         */
        private void setErrorResponse(ServletRequest servletRequest, 
                ServletResponse servletResponse, String message, Exception e) 
            throws IOException{
            ServletOutputStream out = servletResponse.getOutputStream();
            out.println("<html>");
            out.println("<head>");
            out.println("<TITLE>UAMS Authorization Error</TITLE>");
            out.println("<META http-equiv="
                + "\"Content-Type\" content=\"text/html; charset=UTF-8\">");
            out.println("</head>");
            out.println("<body>"); 
            out.println("<h2>Error:</h2>");
            out.println("<p>");                                
            // The message and the exception text are escaped, so characters such as < in a
            // requested URL or an exception message show as text rather than markup.
            out.println(escapeHtml(message));
            out.println("</p>");
            if(e!=null){
                out.println("<p>");                                
                out.println(escapeHtml(UamsException.getNestedMessage(e)));
                out.println("</p>");
            }
            out.println("</body>"); 
            out.flush();            
        }
    }

    /**
     * Filter with traces.
     */
    protected class TraceUamsAuthzFilter extends UamsAuthzFilter {
        protected TraceUamsAuthzFilter() {
            super();
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
         */
        public void init(FilterConfig filterConfig) throws ServletException {
            // Each trace wrapper follows one pattern: if the debug level is loggable, log entry
            // with the arguments, delegate to the plain filter, then log exit. The level check
            // keeps the Hashtable from being built when debug logging is off.
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                // Hashtable rejects null values, so a null argument is recorded as the string
                // "null".
                params.put("filterConfig", (filterConfig == null) ? "null" : filterConfig);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);

            }

            super.init(filterConfig);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);

            }

        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.servlet.Filter#destroy()
         */
        public void destroy() {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);

            }

            super.destroy();

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);

            }

        }

        /*
         * (non-Javadoc)
         * 
         * @see mellano.uamsimpl.client.authorization.servlet.UamsAuthzFilterModule.UamsAuthzFilter#getFilterConfig()
         */
        public FilterConfig getFilterConfig() {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);

            }

            FilterConfig returnObject = super.getFilterConfig();

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", (returnObject == null) ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);

            }

            return returnObject;
        }

        /*
         * (non-Javadoc)
         * 
         * @see mellano.uamsimpl.client.authorization.servlet.UamsAuthzFilterModule.UamsAuthzFilter#setFilterConfig(javax.servlet.FilterConfig)
         */
        public void setFilterConfig(FilterConfig filterconfig) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("filterconfig", (filterconfig == null) ? "null" : filterconfig);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);

            }

            super.setFilterConfig(filterconfig);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);

            }

        }

        /*
         * (non-Javadoc)
         * 
         * @see mellano.uamsimpl.client.authorization.servlet.UamsAuthzFilterModule.UamsAuthzFilter#doFilter(javax.servlet.ServletRequest,
         *      javax.servlet.ServletResponse,
         *      javax.servlet.FilterChain)
         */
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
                throws IOException, ServletException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("servletRequest", (servletRequest == null) ? "null" : servletRequest);
                params.put("servletResponse", (servletResponse == null) ? "null" : servletResponse);
                params.put("filterChain", (filterChain == null) ? "null" : filterChain);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);

            }

            // Entry and exit are logged around the whole filter pass; an exception from the policy
            // check or from the chain skips the exit log.
            super.doFilter(servletRequest, servletResponse, filterChain);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);

            }

        }

        /*
         * (non-Javadoc)
         * 
         * @see mellano.uamsimpl.client.authorization.servlet.UamsAuthzFilterModule.UamsAuthzFilter#setErrorResponse(javax.servlet.ServletRequest,
         *      javax.servlet.ServletResponse, java.lang.String,
         *      java.lang.Exception)
         */
        private void setErrorResponse(ServletRequest servletRequest, 
                ServletResponse servletResponse, String s, 
                Exception e) 
            throws IOException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("servletRequest", (servletRequest == null) ? "null" : servletRequest);
                params.put("servletResponse", (servletResponse == null) ? "null" : servletResponse);
                params.put("s", (s == null) ? "null" : s);
                params.put("e", (e == null) ? "null" : e);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);

            }

            super.setErrorResponse(servletRequest, servletResponse, s, e);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);

            }

        }

    }

}
