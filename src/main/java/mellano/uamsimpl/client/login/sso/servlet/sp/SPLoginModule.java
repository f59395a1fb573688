/*
 * Servlet-side single sign-on login module for the service provider side. init reads the
 * configuration, looks up the login, marker, session-storage, profile and optional log services,
 * and stores them with the identity-provider addresses in module fields. The inner
 * UamsAuthnService, created by createService, reads those fields to check tickets against session
 * storage, log users in from a ticket request parameter or redirect them to the identity
 * provider's sign-on servlet, and log them out. Logout clears the marker, notifies the login
 * service and redirects or POST-forwards to the sign-out servlet. init must complete before the
 * service is used, because every service method dereferences fields set there.
 */
package mellano.uamsimpl.client.login.sso.servlet.sp;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsProfileService;
import mellano.uams.login.servlet.ServletLoginService;
import mellano.uams.login.servlet.UamsMarker;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionExpiredException;
import mellano.uams.sessionctrl.UamsSessionIdleTimeoutException;
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SPLoginModule extends UamsAbstractModule {
    
	/**
	 * Configuration property names read by init; each value names a service to look up in the
	 * management context or holds a URL fragment.
	 */
	protected static final String PN_LOGINSP_SERVICE    = "loginsp.service";
	protected static final String PN_MARKER_SERVICE     = "marker.service";
    public static final String PN_SESSION_STORAGE       = "session.storage";
    protected static final String PN_IDNTT_PRVDR        = "idntt.prvdr";
    protected static final String PN_SIGN_ON_SERVLET    = "sign.on.servlet";
    protected static final String PN_SIGN_OUT_SERVLET   = "sign.out.servlet";
    public static final String PN_LOG_SERVICE          = "log.service";
    protected static final String PN_PROFILE_SERVICE    = "profile.service";
    protected static final String PN_LOGOUT_PAGE        = "logout.page";
    
    /**
     * Request and session attribute names for the ticket, profile and application id; init fills
     * them from configuration, falling back to the UamsServletUtil defaults.
     */
    protected  String m_attTicket   = null;
    protected  String m_attProfile  = null;
    protected  String m_attAppId    = null;
    
    
    protected UamsLoginSP  loginSP = null;
    protected UamsMarker   marker  = null;
    protected UamsSessionStorageService  sessionStorage = null;
    /**
     * Passed as the first argument to every session-storage call; when it is a UamsSession, its
     * name and user name identify the caller in audit events.
     */
    protected Object m_secret = null;
    protected UamsProfileService profileService = null;
    
    protected static final String PN_ATT_TICKET = "att.ticket";
    protected static final String PN_ATT_PROFILE = "att.profile";
    protected static final String PN_ATT_APP_ID = "att.appid";
    /**
     * Optional overrides for the protocol, host and port of the target URL that editUrl rebuilds
     * from the incoming request.
     */
    public static final String PN_TARGET_PROTOCOL = "target.protocol";
    public static final String PN_TARGET_HOST = "target.host";
    public static final String PN_TARGET_PORT = "target.port";
    
    protected UamsEvents logEvents = null;
   protected UamsLogService logService = null;
    
    protected String identityProvider = null;
    protected String signOnServlet = null;
    protected String signOutServlet = null;
    protected String targetProtocol = null;
    protected String targetHost = null;
    protected String targetPort = null;

	/**
	 * Reads settings in a fixed order, and the first missing required setting or failed lookup
	 * throws. Missing properties raise a configuration exception, while a null lookup raises an
	 * operation exception (a configuration exception for session storage). Because super.init
	 * comes last, it runs only when every required value is present.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)  throws UamsOperationException {    
		
        String serviceName = null;

        // log - OPTIONAL
        serviceName = props.getString(PN_LOG_SERVICE, null);
        if(serviceName != null) {
            this.logService = (UamsLogService)ctx.lookup(serviceName);
        }
        // The event bundle is loaded even when no log service is configured; the report methods
        // need both before they emit audit events.
        this.logEvents = (UamsEvents)UamsLogEventBundle.getBundle(UamsEvents.class.getName());

        //loginsp - REQUIRED
        serviceName = props.getString(PN_LOGINSP_SERVICE, null);
        if(serviceName == null) {
            throw new UamsConfigurationException("not configured: " + PN_LOGINSP_SERVICE);
        } 
        this.loginSP = (UamsLoginSP)ctx.lookup(serviceName);
        if (loginSP == null) {
            throw new UamsOperationException("failed to lookup service: " + serviceName);
        }

        //marker - REQUIRED
        serviceName = props.getString(PN_MARKER_SERVICE, null);
        if(serviceName == null) {
            throw new UamsConfigurationException("not configured: " + PN_MARKER_SERVICE);
        } 
        this.marker = (UamsMarker)ctx.lookup(serviceName);
        if (marker == null) {
            throw new UamsOperationException("failed to lookup service: " + serviceName);
        }

        //sessionStorage - REQUIRED
        serviceName = props.getString(PN_SESSION_STORAGE, null);
        if(serviceName == null) {
            throw new UamsConfigurationException("Service " + PN_SESSION_STORAGE + " was not configured.");
        }
        this.sessionStorage = (UamsSessionStorageService)ctx.lookup(serviceName); 
        if (sessionStorage == null) {
            throw new UamsConfigurationException("failed to lookup service:  " + serviceName);
        }
        
        //identityProvider - REQUIRED
        identityProvider = props.getString(PN_IDNTT_PRVDR,null);
        if(identityProvider == null) {
            throw new UamsConfigurationException("not configured: " + PN_IDNTT_PRVDR);
        }
        //signOnServlet - REQUIRED
        signOnServlet = props.getString(PN_SIGN_ON_SERVLET,null);
        if(signOnServlet == null) {
            throw new UamsConfigurationException("not configured: " + PN_SIGN_ON_SERVLET);
        }
        //signOutServlet - REQUIRED
        signOutServlet = props.getString(PN_SIGN_OUT_SERVLET,null);
        if(signOutServlet == null) {
            throw new UamsConfigurationException("not configured: " + PN_SIGN_OUT_SERVLET);
        }
        
        // Attribute names may be overridden per deployment; without a property the shared
        // UamsServletUtil names are used.
        m_attTicket = props.getString(PN_ATT_TICKET, UamsServletUtil.TICKET);
        m_attProfile = props.getString(PN_ATT_PROFILE, UamsServletUtil.PROFILE);
        m_attAppId  = props.getString(PN_ATT_APP_ID, UamsServletUtil.APPLICATION_ID);
        
        String name = props.getString(PN_PROFILE_SERVICE,null);
        if(name == null)
            throw new UamsConfigurationException("Profile service not configured : " + PN_PROFILE_SERVICE);
        
        profileService = (UamsProfileService)ctx.lookup(name);
        if (profileService == null) {
            throw new UamsOperationException("failed to lookup service: " + name);
        }
        
        //OPTIONAL protocol for target remote
        targetProtocol = props.getString(PN_TARGET_PROTOCOL,null);
        //OPTIONAL host for target remote
        targetHost = props.getString(PN_TARGET_HOST,null);
        //OPTIONAL port for target remote
        targetPort = props.getString(PN_TARGET_PORT,null);

		super.init(ctx, props);
	}

	/**
	 * Only the login, marker and storage references are cleared; the configured URLs and the other
	 * services stay set.
	 */
	public void terminate() throws UamsOperationException {
		super.terminate();
       
        this.loginSP = null;
        this.marker  = null;
        this.sessionStorage = null;
	}

	/**
	 * Each call returns a new inner service instance bound to this module, so it shares the
	 * module's configured fields.
	 */
	protected UamsService createService() throws UamsOperationException {
		return new UamsAuthnService();
	}	

	public class UamsAuthnService implements ServletLoginService, UamsService {
        
        /**
         * Reads the ticket from the marker, loads the session stored under it, and lets
         * session.verify() throw to signal failure. Each failure kind is mapped to its own audit
         * report, and any other exception is only debug-logged; every failure returns false. A
         * missing marker ticket returns false without touching storage.
         */
        public boolean isValidTicket(ServletRequest servletRequest, ServletResponse servletResponse)
                throws UamsOperationException {
            // get ticket
            String ticket = getTicket(servletRequest);
            if (ticket == null) {
                return false;
            }
            
            // verify ticket
            boolean valid = false;
            UamsSession session = null;
            String uid = "N/A";
            try {
                // get supposed to be existing session object identified by ticket from cashe
                session = (UamsSession)sessionStorage.getObject(m_secret, ticket);
                // The user name is captured before verify so the expiry and idle reports can name
                // the user; it stays "N/A" if the storage lookup itself fails.
                uid = session.getUserName();
                // verify ticket (just call to be verified, an exception will be thrown in case of failure)
                session.verify();
                valid = true;
            } catch(UamsSessionIdleTimeoutException e) {
                valid = false;
                reprortTicketIdled(ticket, uid);
            } catch(UamsSessionExpiredException e) {
                valid = false;
                reportTicketExpired(ticket, uid);
            } catch(UamsNotFoundException e) {
                valid = false;
                reportTicketNotFound(ticket, uid);
            } catch(Exception e) {
                valid = false;
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
            }
            
            // The idle timer is reset only for a valid ticket; a failure while resetting is logged
            // but leaves the result true.
            if (valid) {
                try {
                    sessionStorage.resetIdleTime(m_secret, ticket);
                } catch(UamsException e) {
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
                }
            }
            
            return valid;
        }
        
        /**
         * Writes a trace entry every time, and also an audit event when both the log service and
         * the event bundle are available. The caller fields default to "N/A"; the two report
         * methods below follow the same pattern with a different event.
         */
        private void reportTicketNotFound(String ticket, String uid) {
            Properties params = new Properties();
            params.put("ticket", ticket);
            params.put("username", uid);
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_TICKET_SERVICE, "Ticket not found", params);
            if (logService!=null && logEvents!=null) {
                String callerId = "N/A";
                String caller = "N/A";
                // A UamsSession secret supplies both caller name and caller id; any other object
                // supplies only its string form as caller.
                if (m_secret != null) {
                    if (m_secret instanceof UamsSession) {
                        UamsSession ss = (UamsSession)m_secret;
                        caller = ss.getName();
                        callerId = ss.getUserName();
                    } else {
                        caller = m_secret.toString();
                    }
                }
                // Audit failures are swallowed so that reporting can never change the validation
                // result.
                try {
                    logEvents.reportTICKET_SESS_NOT_FOUNDEvent(callerId, caller, "UAMS", ticket, uid, logService);
                } catch(Exception e) {
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
                }
            }
        }
        private void reportTicketExpired(String ticket, String uid) {
            Properties params = new Properties();
            params.put("ticket", ticket);
            params.put("username", uid);
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_TICKET_SERVICE, "Ticket expired", params);
            if (logService!=null && logEvents!=null) {
                String callerId = "N/A";
                String caller = "N/A";
                if (m_secret != null) {
                    if (m_secret instanceof UamsSession) {
                        UamsSession ss = (UamsSession)m_secret;
                        caller = ss.getName();
                        callerId = ss.getUserName();
                    } else {
                        caller = m_secret.toString();
                    }
                }
                try {
                    logEvents.reportTICKET_EXPIREDEvent(callerId, caller, "UAMS", ticket, uid, logService);
                } catch(Exception e) {
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
                }
            }
        }
        
        private void reprortTicketIdled(String ticket, String uid) {
            Properties params = new Properties();
            params.put("ticket", ticket);
            params.put("username", uid);
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_TICKET_SERVICE, "Ticket idled", params);
            if (logService!=null && logEvents!=null) {
                String callerId = "N/A";
                String caller = "N/A";
                if (m_secret != null) {
                    if (m_secret instanceof UamsSession) {
                        UamsSession ss = (UamsSession)m_secret;
                        caller = ss.getName();
                        callerId = ss.getUserName();
                    } else {
                        caller = m_secret.toString();
                    }
                }
                try {
                    logEvents.reportTICKET_IDLE_TIMEOUTEvent(callerId, caller, "UAMS", ticket, uid, logService);
                } catch(Exception e) {
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
                }
            }
        }
        
        
		/**
		 * Ignores its arguments and always returns the shared failure context.
		 */
		public UamsLoginContext login(UamsLoginContext loginContext,
				ServletRequest servletRequest, ServletResponse servletResponse) {
			return failureCtx;
		}

		/**
		 * There are three outcomes. A valid ticket request parameter yields a success context.
		 * Otherwise, no marker ticket sends a redirect to the sign-on servlet. A marker ticket
		 * that reaches this point is treated as expired and logged out. Both non-success paths
		 * write the response and return the failure context.
		 */
		public UamsLoginContext login(ServletRequest servletRequest, ServletResponse servletResponse) {

            Logger logger = Logger.getLogger("uams.forms");
			String ticketParam = servletRequest.getParameter(m_attTicket);
			String appId = servletRequest.getParameter(m_attAppId);
			// The empty check short-circuits, so the login service is asked only about a non-empty
			// parameter value.
			if (ticketParam!=null && ticketParam.length()>0 && loginSP.isValidTicket(ticketParam)) {
			
	            // set ticket to client's marker
	            marker.setTicket(servletResponse, ticketParam);
				
	            // store the ticket and the profile in the HTTP session
	            HttpSession httpSession = ((HttpServletRequest)servletRequest).getSession();
	            httpSession.setAttribute(m_attTicket, ticketParam);
	            // The profile is looked up per application when an app id is supplied. A lookup
	            // failure is logged and leaves the profile null, which is still stored and
	            // returned; login still succeeds.
	            Hashtable profile = null;
	            try
	            {
	                if(appId != null)
	                    profile = profileService.getProfile(ticketParam, appId);
	                else
	                    profile = profileService.getProfile(ticketParam);
	            }
	            catch(UamsException e)
	            {
	                String msg = UamsException.getNestedMessage("failed to get profile", e);
	                DebugLog.log("N/A",this, "login", msg);
	            }
	            httpSession.setAttribute(m_attProfile, profile);
	            httpSession.setAttribute(m_attAppId, appId);
	            
				logger.log(Level.FINEST, "Session found in cashe: "+ticketParam+" appId"+appId);   
				return new SuccessLoginContext(ticketParam, profile);
			}
			// try to get the ticket from request
            String ticket = getTicket(servletRequest);
			// Falls back to the marker ticket. A request carrying an invalid ticket parameter also
			// ends up here.
			if (ticket == null) {
			    //redirect signon
			    String url = identityProvider.concat(signOnServlet).concat(getTargetParameters(servletRequest));
	            try {
	                String msg = "response is being redirected to: "+url;
	                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, msg);
	                UamsServletUtil.debugUrl(1, url);
                    logger.log(Level.FINEST, "Redirecting to " + url);
	                ((HttpServletResponse)servletResponse).sendRedirect(url);
	            } catch(IOException e) {
	                String msg =
	                        UamsException.getNestedMessage("failed to redirect the response to the IDENTITY PROVIDER's gateway servlet", e);
	                DebugLog.log("N/A",this, "login", msg);
	            }
			}
			else {
			    // A marker ticket exists but no valid ticket came with the request, so the session
			    // is reported as expired.
			    logger.log(Level.FINEST, "Your session has expired.:"+ticket);  
                String errMgs = UamsLanguageResource.getString("UAMSSERVLETUTIL.session_expired", UamsServletUtil.getLocale());
                // Falls back to a fixed English message when the language resource has no entry
                // for the locale.
                if (errMgs==null) {
                    errMgs = "Your session has expired.";
                }
                servletRequest.setAttribute(UamsServletUtil.ERROR_MESSAGE, errMgs);
                DebugLog.log("N/A",this, "login", "expired ticket: " + ticket);
                // The error message attribute set just above makes logout take its POST-form path,
                // so the user lands on the sign-out page with the message.
                logout(servletRequest, servletResponse, ticket);    // do similar actions like after logout
			}

			return failureCtx;
		}
        
        /**
         * A blank ticket returns false without touching the response. Otherwise it delegates with
         * a null request, so logout skips the target parameters and the error form and simply
         * redirects.
         */
        public boolean logout(ServletResponse servletResponse, String ticket) {
            if(ticket != null && ticket.trim().length() != 0) {
                return logout(null,servletResponse,ticket);
            } else {
                return false;
            }
        }

		/**
		 * Resolves the ticket (the argument, or the marker when it is blank) and, if one is found,
		 * removes it from the marker and ends it at the login service. The response is then sent
		 * to the sign-out servlet. Every path returns false.
		 */
		public boolean logout(ServletRequest servletRequest, ServletResponse servletResponse, String ticket) {
		    if(ticket == null || ticket.trim().length()==0)
		        ticket = getTicket(servletRequest);
		    if (ticket != null) {
                marker.removeTicket(servletResponse, ticket);
                loginSP.logout(ticket);
            }
		    String url = identityProvider.concat(signOutServlet);
            String errorMessage = null; 
		    // Without a request there is neither a target to return to nor an error attribute to
		    // carry, so only the plain redirect below applies.
		    if(servletRequest != null)
		    {
		        url = url.concat(getTargetParameters(servletRequest));
		        
		        try {
		            String eS = (String)servletRequest.getAttribute(UamsServletUtil.ERROR_MESSAGE);
		            if (eS==null) {
		                String msg = "no ERROR_MESSAGE on servletRequest found";
		                DebugLog.log("N/A",this, "logout", msg);
		            } else {
		                // URL-encoding with UTF-8 turns quotes and angle brackets into percent
		                // escapes, so the message can be written directly into the hidden field's
		                // value.
		                errorMessage = URLEncoder.encode(eS, "UTF-8");
		            }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
		        
                // A pending error message is POSTed through an auto-submitting page instead of a
                // redirect, and the method returns before the redirect below.
                if (errorMessage!=null) {
    		        try {
                        String msg = "response is being forwarded to: "+url;
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, msg);
                        UamsServletUtil.debugUrl(1, url);
                        logoutForward(servletResponse, url, errorMessage);
                    } catch(IOException e) {
                        String msg =
                            UamsException.getNestedMessage(" Failed to redirect the Request to the Correct PAGE ", e);
                        DebugLog.log("N/A",this, "logout", msg);
                        e.printStackTrace();
                    }
                    return false;
                }
		    }
		    try {
                String msg = "response is being redirected to: "+url;
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, msg);
                UamsServletUtil.debugUrl(1, url);
                ((HttpServletResponse)servletResponse).sendRedirect(url);
            } catch(Exception e) {
                String msg =
                        UamsException.getNestedMessage("failed to redirect the response to the IDENTITY PROVIDER's logout page", e);
                DebugLog.log("N/A",this, "logout", msg);
            }
		    return false;
		}
		
        /**
         * Writes a small HTML page whose body onload submits the hidden form, POSTing the error
         * message to url. Closing the writer finishes the response, so nothing else may be written
         * to it afterwards.
         */
        private void logoutForward(
                ServletResponse servletResponse,
                String url,
                String errMsg 
                ) throws IOException
    {
        PrintWriter out = servletResponse.getWriter();
        servletResponse.setContentType("text/html;charset=UTF-8");
        out.print("\r\n<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">\r\n<title>LogoutForward</title>\r\n</head>\r\n<body onload=\"document.createElement('form').submit.call(document.getElementById('logoutForward'))\">\r\n");
        out.print("\r\n<form id=\"logoutForward\" METHOD=\"POST\" ACTION=\"");
        // The url can contain the request's query string, so it is escaped, while errMsg arrives
        // already URL-encoded.
        out.print(escapeHtmlAttribute(url));
        out.print("\">\r\n<input type=\"hidden\" name=\"uams_sso_error_message\" value=\""); 
        out.print(errMsg);
        out.print("\">\r\n</form>\r\n\r\n\r\n</body>\r\n</html>");
        out.close();
    }

        // the url carries the request's path and query string, so it is escaped before being written into the attribute
        private String escapeHtmlAttribute(String value) {
            // "&" must be replaced first. Otherwise the entities added by later replacements would
            // be escaped again, e.g. `"` would become `&amp;quot;` instead of `&quot;`.
            return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                    .replace("<", "&lt;").replace(">", "&gt;");
        }

        /**
         * The marker decides where the ticket is read from, matching where login stores it with
         * setTicket.
         */
        public String getTicket(ServletRequest servletRequest) {
            return marker.getTicket(servletRequest);
        }
        
        /**
         * Produces "?TARGET_URL=<rebuilt url>&TARGET_CONTEXT=<context path>", followed by
         * "&<original query>" when the request had one. The values are concatenated without
         * further encoding.
         */
        private String getTargetParameters(ServletRequest servletRequest)
        {
            //construct target url from request url (full address)
            URL url = null;
            // getRequestURL excludes the query string, which is appended separately below.
            String target = ((HttpServletRequest)servletRequest).getRequestURL().toString();
            try
            {
                url = new URL(target);
            }
            catch(MalformedURLException e)
            {
                String[] params = new String[]{target};
                UamsOperationException uoe = new UamsOperationException(100033,
                        params, 
                        e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
            }
            // If the URL cannot be parsed, the error is logged and the raw request URL is used
            // unchanged.
            if (url != null)
            {
                target = editUrl(url);
                String msg = "Target URL replaced. New URL is: " + target;
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, msg);
            }
            String requestParameters = "?".concat(UamsServletUtil.TARGET_URL).concat("=").concat(target);
            
            //construct a context path parameter
            String context = ((HttpServletRequest)servletRequest).getContextPath();
            requestParameters = requestParameters.concat("&").concat(UamsServletUtil.TARGET_CONTEXT).concat("=").concat(context);
            
            // append the query string - the parameters from the request URL
            String queryString = ((HttpServletRequest)servletRequest).getQueryString();
            // Original request parameters are passed on so the target page can be restored with
            // them after sign-on or sign-out.
            if (queryString != null)
                requestParameters = requestParameters.concat("&").concat(queryString);
            
            return requestParameters;
        }
	}
	
	private String editUrl(URL url)
	{
        String targetUrl = (targetProtocol == null) ? url.getProtocol() : targetProtocol;
        targetUrl = targetUrl.concat("://").concat((targetHost == null) ? url.getHost() : targetHost);          
        int port = url.getPort();          
        if (port != -1 || targetPort != null)              
            targetUrl = targetUrl.concat(":").concat(
                                                    (targetPort == null) ? 
                                                            String.valueOf(port) 
                                                           : targetPort);
        // Only the path is appended; the query string is added separately by getTargetParameters.
        targetUrl = targetUrl.concat(url.getPath());
        
        return targetUrl;
    }

	/**
	 * One shared, stateless context returned by both login overloads whenever no ticket is
	 * accepted; it carries status 3, no ticket and no profile.
	 */
	private static final UamsLoginContext failureCtx = new UamsLoginContext() {
		public int getStatus() {return 3;}
		public int getAuthLevel() {return 0;}
		public long getUserStatus() {return 0;}
		public String getTicket() {return null;}
		public Hashtable getProfile() {return null;}
	};

	/**
	 * Returned only after a valid ticket parameter. It holds that ticket and the profile, which is
	 * null if the profile lookup failed, and reports status 1.
	 */
	protected class SuccessLoginContext implements UamsLoginContext {
		private String ticket = null;
		private Hashtable profile = null;
		
		public SuccessLoginContext(String ticket, Hashtable profile) {
			this.ticket = ticket;
			this.profile = profile;
		}
		public int getStatus() {return 1;}
		public int getAuthLevel() {return 0;}
		public long getUserStatus() {return 0;}
		public String getTicket() {return ticket;}
		public Hashtable getProfile() {return profile;}
	};
}
