/*
 * Provides shared helpers for the login servlets: lazily read configuration for page and servlet
 * addresses, locale and login steps; session attribute names under one prefix; and checks that
 * target and referrer values point to approved places. The page getters cache their value in
 * static fields on first call, throw Error when a required property is missing, and prepend the
 * optional full URL prefix. Request parameters go into the session through setTargetParameters and
 * come back out as a query string through getTargetParameters. getReferrer, getValidatedTarget,
 * ValidateSessionParams and validateHackingAttempt all compare candidates against
 * getValidReferrers through isApprovedTarget.
 */
package mellano.uamsimpl.client.login.sso.servlet;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.property.UamsSystemPropertiesReaderUtil;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;
import mellano.uamsimpl.tools.protection.DataProtectionToolKit;
import mellano.uamsimpl.tools.protection.coder.CodingEntity;
import mellano.uamsimpl.tools.protection.coder.EncodingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Has only static members, so its cached configuration sits in static fields shared by every
 * caller of the class.
 */
public final class UamsServletUtil
{    
	 /*********************
	  * Query string tokens and parameter name prefix
	  *********************/
    public static final String QUESTION_MARK = "?";
    public static final String AMPERSAND = "&";
    public static final String EQUALS = "=";
    
	/**
	 * Session attribute names and system request parameter names start with this prefix.
	 * removeUamsAttributes removes attributes by it, and validatedParams uses it to keep such
	 * parameters out of forwarded query strings.
	 */
	public static final String HTTP_SESSION_ATTRIBUTE_PREFIX = "uams_sso_";
	
	/*********************
	  * Constants
	  *********************/
	public static final String ERROR_MESSAGE = HTTP_SESSION_ATTRIBUTE_PREFIX + "error_message";
	public static final String TICKET = HTTP_SESSION_ATTRIBUTE_PREFIX + "ticket";
	public static final String USERNAME = HTTP_SESSION_ATTRIBUTE_PREFIX + "username";
	/**
	 * setTargetParameters never copies a request parameter with this name into the session, and it
	 * masks the value in its log line.
	 */
	public static final String PASSWORD = HTTP_SESSION_ATTRIBUTE_PREFIX + "password";
	public static final String CHANGE_PASSWD_IND = HTTP_SESSION_ATTRIBUTE_PREFIX + "change_passwd_ind";
	/**
	 * Used both as a request parameter name and as a session attribute name. Its value must pass
	 * isApprovedTarget against some valid referrer in the validation methods.
	 */
	public static final String TARGET_URL = HTTP_SESSION_ATTRIBUTE_PREFIX +"target";
	public static final String TARGET_CONTEXT = HTTP_SESSION_ATTRIBUTE_PREFIX +"context";
	public static final String TARGET_PARAMETERS = HTTP_SESSION_ATTRIBUTE_PREFIX +"target_params";
	public static final String AUTHN_STEP = HTTP_SESSION_ATTRIBUTE_PREFIX + "authn_step";
    public static final String INTERACTION_DATA = HTTP_SESSION_ATTRIBUTE_PREFIX + "interact_data";
    public static final String LOGIN_CTX = HTTP_SESSION_ATTRIBUTE_PREFIX + "login_context";
    public static final String LOGIN_INPUT_DATA = HTTP_SESSION_ATTRIBUTE_PREFIX + "login_input_data";
    public static final String APPLICATION_ID = HTTP_SESSION_ATTRIBUTE_PREFIX + "app_id"; 
    public static final String PROFILE = HTTP_SESSION_ATTRIBUTE_PREFIX + "profile";
    public static final String EXCEPTION = HTTP_SESSION_ATTRIBUTE_PREFIX + "exception";
    public static final String SKIP_FORM = HTTP_SESSION_ATTRIBUTE_PREFIX +  "skip_form"; 
    public static final String SKIP_STEP = HTTP_SESSION_ATTRIBUTE_PREFIX + "skip_step";
    public static final String NAME_SPACE_LIST = HTTP_SESSION_ATTRIBUTE_PREFIX + "namespace_list";
    public static final String NAME_SPACE_TAG = HTTP_SESSION_ATTRIBUTE_PREFIX + "namespace_tag";
    public static final String FULL_USERNAME = HTTP_SESSION_ATTRIBUTE_PREFIX + "full_username";
    public static final String REFERER_PAGE_PARAMETER = HTTP_SESSION_ATTRIBUTE_PREFIX + "referer_page";
    
	/*********************
	  * Messages (resource keys)
	  *********************/
	public static final String SESSION_EXPIRED = "UAMSSERVLETUTIL.session_expired";
	public static final String MANDATOTY_INPUT_IS_MISSING = "UAMSSERVLETUTIL.mandatory_input_missing";
	public static final String ENVIRONMENT_IS_MISSING = "UAMSSERVLETUTIL.env_is_missing";
	public static final String PASSWORD_EXPIRED = "UAMSSERVLETUTIL.password_expired";
	public static final String INVALID_NEW_PASSWORD = "UAMSSERVLETUTIL.invalid_new_password";
	/**
	 * getErrorMessage shows the message under this key when HTML escaping of the error text fails.
	 */
	public static final String ENCODING_FAILED =  "ENCODINGFAILEDREASON.message";
	
	
	/*********************
	  * Default Messages (English)
	  *********************/
	public static final String SESSION_EXPIRED_DEFAULT = "Your session has expired.";
	public static final String MANDATOTY_INPUT_IS_MISSING_DEFAULT = "Please fill in all the mandatory fields.";
	public static final String ENVIRONMENT_IS_MISSING_DEFAULT= "Please select an environment from the list.";
	public static final String PASSWORD_EXPIRED_DEFAULT = "Your password has expired and must be replaced.";
	public static final String INVALID_NEW_PASSWORD_DEFAULT  = "Invalid new password. Password does not apply to password validation policy.";
	public static final String RELOGIN_TOOLTIP = "start again the Login process";
	
	/*********************
	  * Properties names
	  *********************/
	public static final String PN_ADD_PARAMS = "servlet.additional.params";
	public static final String PN_BACK_PAGE = "servlet.back.page";
	public static final String PN_SINGLE_ENV = "servlet.single.env";
	private static final String PN_SERVLET_LOCALE_LANGUAGE = "servlet.locale.language";
	private static final String PN_SERVLET_LOCALE_COUNTRY = "servlet.locale.country";
	private static final String PN_LOGIN_STEPS = "servlet.login.steps";
    private static final String PN_AUTHN_SERVLET = "servlet.authn.servlet";
    private static final String PN_PRE_STEP_SERVLET = "servlet.pre.step.servlet"; 
    private static final String PN_POST_STEP_SERVLET = "servlet.post.step.servlet";
    private static final String PN_COMPLETE_STEP_SERVLET = "servlet.complete.step.servlet"; 
    private static final String PN_FULL_URL_PREFIX = "servlet.full.url.prefix";
    private static final String PN_UAMS_FAILURE_PAGE = "servlet.failure.page";
    private static final String PN_UAMS_REJECT_PAGE = "servlet.reject.page";
    private static final String PN_UAMS_ERROR_PAGE = "servlet.error.page";
    
    private static final String PN_FAILURE_REASON_FLAG  = "present.authn.failure.reason";
	
    /**
     * This is a relative path, and no full URL prefix is applied to it in this class.
     */
    public static final String PN_UAMS_GATEWAY_PAGE = "./Gateway";

	/**
	 * These are lazily filled caches. Each stays null until its getter reads the property and
	 * keeps that value afterwards. For the string getters, a thrown Error leaves the field null,
	 * so the next call reads the property again.
	 */
	private static String[] loginSteps = null;
	private static String authnServlet = null;
	private static String preLoginServlet = null;
	private static String postLoginServlet = null;
	private static String loginCompleteServlet = null;
	private static String rejectPage = null;
	private static String failurePage = null;
	private static String errorPage = null;
	private static Locale locale = null;
	/**
	 * A null value means the flag has not been read yet. Once read, it holds the parsed result.
	 */
	private static Boolean presentFailureMessage = null;
	
	/**
	 * Caches the local host name after the first successful lookup in getIdentityProviderHost.
	 */
	private static String identityProviderHost = null;
	private static String serviceProviderHost = null;
	
	private static String fullUrlPrefix= null;

	
	public static final String getFullUrlPrefix()
	{
	    // When the property is absent, the field stays null and the property is read again on
	    // every call. Callers treat null as "no prefix".
	    if(fullUrlPrefix == null)
		{
		    fullUrlPrefix = UamsSystemPropertiesReaderUtil.getString(null,
		        PN_FULL_URL_PREFIX, null);
		}
		return fullUrlPrefix;
	}
	
	
	public static final String getPreLoginServlet()
	{
	    // Reads the property once and fails hard with Error when it is absent. It then caches the
	    // value with the prefix already applied, so the prefix is added only once: prefix P and
	    // value /pre are cached as P/pre.
	    if(preLoginServlet == null)
		{
		   preLoginServlet = UamsSystemPropertiesReaderUtil.getString(null, 
		       PN_PRE_STEP_SERVLET, null);
		   if(preLoginServlet == null) {
		       throw new Error("not configured: " + PN_PRE_STEP_SERVLET);
		   }
		    String urlPrefix = getFullUrlPrefix();
            if(urlPrefix != null) {
                preLoginServlet =  urlPrefix.concat(preLoginServlet);
            }
		}
		return preLoginServlet;
	}
	
	/**
	 * Not cached. The property is read on each call and defaults to false when unset.
	 */
	public static final boolean getAdditionalParams()
	{
	    boolean addParams = UamsSystemPropertiesReaderUtil.getBoolean(null, 
	        PN_ADD_PARAMS, false);
	    return addParams;
	}
	
	/**
	 * Like getAdditionalParams, this reads the property on every call and defaults to false.
	 */
	public static final boolean getSingleEnv()
	{
	    boolean singleEnv = UamsSystemPropertiesReaderUtil.getBoolean(null, 
	        PN_SINGLE_ENV, false);
	    return singleEnv;
	}
	
	
	public static final String getPostLoginServlet()
	{
	    // Follows the same read-once pattern as getPreLoginServlet: an Error when unset, then the
	    // optional prefix.
	    if(postLoginServlet == null)
        {
	        postLoginServlet = UamsSystemPropertiesReaderUtil.getString(null, 
		        PN_POST_STEP_SERVLET, null);
		   if(postLoginServlet == null) {
		       throw new Error("not configured: " + PN_POST_STEP_SERVLET);
		   }
		   String urlPrefix = getFullUrlPrefix();
           if(urlPrefix != null) {
	           postLoginServlet = urlPrefix.concat(postLoginServlet);
	       }
	    }
		return postLoginServlet;
	}

	public static final String getRejectPage()
	{
	    // Uses the same lazy read, Error-on-missing and prefix pattern as the other page getters.
	    if(rejectPage == null)
        {
	        rejectPage = UamsSystemPropertiesReaderUtil.getString(null, 
		        PN_UAMS_REJECT_PAGE, null);
		    if(rejectPage == null) {
		       throw new Error("not configured: " + PN_UAMS_REJECT_PAGE);
		    }
		   String urlPrefix = getFullUrlPrefix();
           if(urlPrefix != null) {
	           rejectPage = urlPrefix.concat(rejectPage);
	       }
	    }
		return rejectPage;
	}
	
	public static final String getFailurePage()
	{
	    // Uses the same lazy read, Error-on-missing and prefix pattern as the other page getters.
	    if(failurePage == null)
        {
	        failurePage = UamsSystemPropertiesReaderUtil.getString(null, 
		        PN_UAMS_FAILURE_PAGE, null);
		    if(failurePage == null) {
		       throw new Error("not configured: " + PN_UAMS_FAILURE_PAGE);
		    }
		    String urlPrefix = getFullUrlPrefix();
            if(urlPrefix != null) {
	            failurePage = urlPrefix.concat(failurePage);
	        }
	    }
		return failurePage;
	}
	
	
	public static final String getErrorPage()
	{
	    // Uses the same lazy read, Error-on-missing and prefix pattern as the other page getters.
	    if(errorPage == null)
        {
	        errorPage = UamsSystemPropertiesReaderUtil.getString(null, 
		        PN_UAMS_ERROR_PAGE, null);
		    if(errorPage == null) {
		       throw new Error("not configured: " + PN_UAMS_ERROR_PAGE);
		    }           
		    String urlPrefix = getFullUrlPrefix();
            if(urlPrefix != null) {
	            errorPage = urlPrefix.concat(errorPage);
	        }
	    }
		return errorPage;
	}
    
    /**
     * Unlike the other page getters, this one applies no full URL prefix. The request-based
     * overload appends this value after the target's scheme, host, port and context.
     */
    public static final String getLoginCompleteServlet()
	{
	    if(loginCompleteServlet == null)
        {
	        loginCompleteServlet = UamsSystemPropertiesReaderUtil.getString(null, 
		        PN_COMPLETE_STEP_SERVLET, null);
		   if(loginCompleteServlet == null) {
		       throw new Error("not configured: " + PN_COMPLETE_STEP_SERVLET);
		   }
	    }
		return loginCompleteServlet;
	}
    
	public static final Locale getLocale()
	{
	    if(locale == null)
        {
	        String language = UamsSystemPropertiesReaderUtil.getString(null, PN_SERVLET_LOCALE_LANGUAGE, null);
	        String country = UamsSystemPropertiesReaderUtil.getString(null, PN_SERVLET_LOCALE_COUNTRY, null);
	        	    	    
	        // The warning does not stop the code below. A pair that matches no valid locale still
	        // becomes a Locale.
	        if(!UamsLanguageResource.isValidLocale(language, country))
	        {
	            DebugLog.log("N/A", "UamsServletUtil", "getLocale", "WARNING! " +  language + " and " +  country + " do not match any valid locale.");
	        }
	        
		    if(language != null && country != null)
		    {
		        locale = new Locale(language, country);
		    }
		    else if(language != null)
		    {
		        locale = new Locale(language, "");
		    }
		    else
		    {
		        locale = Locale.getDefault();
		    }
	    }
		return locale;
	}
	
	public static final boolean presentFailureMessage()
	{
	    if(presentFailureMessage == null)
        {
	        String property = UamsSystemPropertiesReaderUtil.getString(null, PN_FAILURE_REASON_FLAG, "false");
		    // Any value other than "false", compared ignoring case, turns the flag on. "False"
		    // gives false, while "no" or "yes" give true.
		    presentFailureMessage = new Boolean(!property.equalsIgnoreCase("false"));
	    }
		return presentFailureMessage;
	}
	
	
	public static final String[] getLoginSteps()
	{
	    if(loginSteps == null)
		{
		   loginSteps = UamsSystemPropertiesReaderUtil.getStringArray(null, PN_LOGIN_STEPS, null);
		   // Both a missing property and an empty list raise Error.
		   if(loginSteps == null || loginSteps.length == 0) {
		       throw new Error("not configured: " + PN_LOGIN_STEPS);
		   }
		}
		return loginSteps;
	}
	
	public static final String getAuthnServlet()
	{
	    if(authnServlet == null)
		{
		   authnServlet = UamsSystemPropertiesReaderUtil.getString(null, 
		       PN_AUTHN_SERVLET, null);
		   if(authnServlet == null) {
		       throw new Error("not configured: "+PN_AUTHN_SERVLET);
		   }
		   String urlPrefix = getFullUrlPrefix();
           if(urlPrefix != null) {
	           authnServlet = urlPrefix.concat(authnServlet);
	       }
		}
		return authnServlet;
	}
	
	/**
	 * Returns this machine's host name, not the caller's, and caches it. A lookup failure is
	 * logged and rethrown as UamsOperationException with code 100027.
	 */
	public static final String getIdentityProviderHost() throws UamsOperationException
	{
		if (identityProviderHost == null)
		{
			try
			{
				identityProviderHost = InetAddress.getLocalHost().getHostName();
			}
			catch (UnknownHostException e)
			{
				UamsOperationException uoe = new UamsOperationException(100027, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
				throw uoe;
			}
		}
		
		return identityProviderHost;
	}
	
	public static final String getServiceProviderHost(ServletRequest servletRequest) throws UamsOperationException
	{
		// A non-null request returns the client's remote host every time, without reading or
		// filling the cache.
		if (servletRequest != null)
			return servletRequest.getRemoteHost();
		if (serviceProviderHost == null)
		{
			String targetUrl = (String)(((HttpServletRequest)servletRequest).getSession().getAttribute(TARGET_URL));
			try
			{
				URL url = new URL(targetUrl);
				serviceProviderHost = url.getHost();
			}
			catch (MalformedURLException e)
			{
				String [] params = {targetUrl};
				UamsOperationException uoe = new UamsOperationException(100028, params, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
				throw uoe;
			}
		}
		
		return serviceProviderHost;
	}
	
	/**
	 * Builds an absolute address for the login-complete servlet on the target's server. It takes
	 * scheme, host and port from the session's target URL, then appends the session context and
	 * the configured servlet path.
	 */
	public static final String getLoginCompleteServlet(ServletRequest servletRequest)
	{
		HttpSession httpSession = ((HttpServletRequest)servletRequest).getSession();
		URL url = null;
		String targetUrl = null;
		Logger logger = Logger.getLogger("uams.forms");

		try
		{
			
			targetUrl = (String)httpSession.getAttribute(TARGET_URL);
			if (targetUrl != null)
			{
				logger.log(Level.FINEST, "Target URL Found in sessionAttribute " + targetUrl);
			}
			// MalformedURLException is an IOException, so a malformed target lands in the catch
			// below.
			url = new URL(targetUrl);
		}
		catch (IOException e)
		{
			String [] params = {targetUrl};
			UamsOperationException uoe = new UamsOperationException(100029, params, e);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
			((HttpServletRequest)servletRequest).getSession().setAttribute(EXCEPTION, uoe);
			// The exception is stored in the session under EXCEPTION and null is returned, so
			// callers must handle a null address.
			return null;
		}

		String completeLoginSrvlt = url.getProtocol();
		completeLoginSrvlt = completeLoginSrvlt.concat("://").concat(url.getHost());
		int port = url.getPort();
		// getPort returns -1 when the URL names no port, and then no ":port" part is added.
		if (port != -1)
			completeLoginSrvlt = completeLoginSrvlt.concat(":").concat(String.valueOf(port));
		
		String targetContext = (String)httpSession.getAttribute(TARGET_CONTEXT);
		if (targetContext != null)
			completeLoginSrvlt = completeLoginSrvlt.concat(targetContext);
		
		completeLoginSrvlt = completeLoginSrvlt.concat(getLoginCompleteServlet());
		
		return completeLoginSrvlt;
	}
	
	
	/**
	 * Returns the HTML-escaped error message of the request, line breaks turned into &lt;br&gt;.
	 * 
	 * @return
	 */
	public static String getErrorMessage(ServletRequest servletRequest)
	{
	    StringBuffer errorMessage = new StringBuffer();
       
	    try {
            // Sets UTF-8 on the request. Under the Servlet API this only affects parameters that
            // have not been read yet.
            servletRequest.setCharacterEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.log("N/A", "UamsServletUtil", "getErrorMessage", UamsException.getNestedMessage("Unsupported encoding UTF-8" , e));
        }
        
        // The message is read from a request attribute, not from a parameter or the session.
        String message = (String)servletRequest.getAttribute(ERROR_MESSAGE);
        if (message != null) {
                // Passing null as the error value lets the next check detect an escaping failure.
                message = escape(message, CodingEntity.HTML, null);
                if (message == null) {
                    message = UamsLanguageResource.getString(ENCODING_FAILED, getLocale());
                }
        }
        else {
            // With no message set, the result is an empty string.
            message = "";
        }
	    
	    if(message != null) {
	        // StringTokenizer skips empty tokens, so runs of CR and LF collapse into one break.
	        // For example, "a\r\nb" gives "a<br>b", and trailing newlines add nothing.
	        StringTokenizer st = new StringTokenizer(message, "\n\r");
	        while (st.hasMoreTokens()) {
	            errorMessage.append(st.nextToken());
	            if (st.hasMoreTokens()) {
	                errorMessage.append("<br>");
	            }
	        }
	    }
	    return errorMessage.toString();
	}
	
	
	/**
	 * URL-decodes the input as UTF-8, then encodes it for the given entity through
	 * DataProtectionToolKit. It returns returnOnError for null input or when encoding fails.
	 */
	public static String escape(final String input, final CodingEntity entity, final String returnOnError) {
		if (input != null) {
		    try {
		        String decodedInput = input;
		        try {
		            // Decoding happens before encoding, so percent-escaped markup is neutralised
		            // too. For example, "%3Cb%3E" becomes "<b>" and is then HTML-encoded, and any
		            // "+" becomes a space.
		            decodedInput = URLDecoder.decode(input, "UTF-8");
		        }
		        catch (UnsupportedEncodingException e) {
		            DebugLog.log("N/A", "UamsServletUtil", "escape", "URLDecoder failed to decode input with UTF-8: " + e.getMessage());
		        }
		        
		    	return DataProtectionToolKit.encoder().encode(decodedInput, entity); 
		    }
		    catch (EncodingException e) {
		        DebugLog.log("N/A", "UamsServletUtil", "escape", "failed escaping messgae[" + input + "], cause: " + e.getMessage());
		        return returnOnError;
		    }
		}
		
		return returnOnError;
	}

	/**
	 * Get referrer page from request.
	 * First check the URL parameter as set on property file.
	 * If it is not found try the application provided parameter.
	 * If there is still nothing check the request header.
	 * The referrer is returned only if it is approved by configuration.
	 * @param servletRequest
	 * @return
	 */
	public static String getReferrer(ServletRequest servletRequest)
	{
		String referrer = null;
		try {
            servletRequest.setCharacterEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.log("N/A", "UamsServletUtil", "getReferrer", UamsException.getNestedMessage("Unsupported encoding UTF-8" , e));
        }
		
		String backPageParmeterName = UamsSystemPropertiesReaderUtil.getString(null, PN_BACK_PAGE, null);
		
		// The configured parameter name is used only when it is non-blank. Otherwise the lookup
		// goes straight to the fixed referrer parameter.
		if (backPageParmeterName != null && backPageParmeterName.trim().length() > 0) {
			referrer = servletRequest.getParameter(backPageParmeterName);
		} 
		
		if (referrer == null) {
			referrer = servletRequest.getParameter(REFERER_PAGE_PARAMETER);
		}
		
		if (referrer == null) {
			String errorMsg = "Referrer was not provided by application, using default header referrer.";
				referrer = ((HttpServletRequest)servletRequest).getHeader("Referer");
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, errorMsg);
		}
		
		// A blank referrer from any source counts as none.
		if (referrer == null || referrer.trim().length() == 0) {
			return null;
		} else {
			//check valid referrer
			String [] validreferrers = UamsServletUtil.getValidReferrers();
			boolean validReferrer = false;
			for (int i = 0 ; i < validreferrers.length ; i++) {
				// valid referrers are stored in lower case
				if (isApprovedTarget(referrer, validreferrers[i])) {
					validReferrer = true;
					break;
				}				
			}
			if (validReferrer) {
				return referrer;	
			} else {
				String errorMsg = "Referrer " + referrer + "was not approved by configuration.";
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, errorMsg);
				return null;
			}		
		}
	}

    public static final String PN_VALID_REFERRERS = "servlet.valid.referrers";
    public static final String PN_THIS_SERVER_VALID_REFERRER = "servlet.this.server.valid.referrer";

    public static final String getThisServerReferrer() {
        return UamsSystemPropertiesReaderUtil.getString(null, PN_THIS_SERVER_VALID_REFERRER, null);
    }
    
    /**
     * The first entry is this server's referrer, lowered, when it is set; configured referrers follow in
     * property order. The list is rebuilt from properties on every call.
     */
    public static final String[] getValidReferrers() {
        ArrayList<String> validReferrers = new ArrayList<String>();
        
        String thisServer = getThisServerReferrer();
        if (thisServer != null) validReferrers.add(thisServer.toLowerCase());
        
        String[] validReferrersProp = UamsSystemPropertiesReaderUtil.getStringArray(null, PN_VALID_REFERRERS, null);
        if (validReferrersProp != null) {
            for(String referrer : validReferrersProp) {
                // Entries are lower-cased here because isApprovedTarget lower-cases the target
                // before comparing.
                validReferrers.add(referrer.toLowerCase());
            }
        }
        return (validReferrers.toArray(new String[0]));
    }

    /*
     * checks that the host of the target (and its path, when the referrer names one)
     * matches the given lower case referrer.
     */
    private static boolean isApprovedTarget(String target, String referrer) {
        // The whole target is lower-cased, path included, so matching ignores case everywhere.
        // Only the raw path takes part; query and fragment are ignored.
        String lowerTarget = target.trim().toLowerCase();
        URI uri;
        try {
            uri = new URI(lowerTarget);
        } catch (URISyntaxException e) {
            // A target that does not parse as a URI is rejected.
            return false;
        }
        String host = uri.getHost();
        // A target with no host is approved only as a relative path that starts with the referrer.
        // For example, /app/page is approved under referrer /app, while anything with a scheme or
        // starting with "//" is rejected.
        if (host == null) {
            return uri.getRawAuthority() == null && !lowerTarget.startsWith("//")
                && uri.getScheme() == null && lowerTarget.startsWith(referrer);
        }
        // A referrer equal to the bare host approves the target whatever its scheme, port or path.
        if (referrer.equals(host)) {
            return true;
        }
        String hostPort = uri.getPort() == -1 ? host : host + ":" + uri.getPort();
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String[] bases = {hostPort, uri.getScheme() + "://" + hostPort};
        for (String base : bases) {
            // The first clause requires the referrer to be exactly the base or the base plus a
            // path. The second requires the target's base plus path to begin with the referrer.
            if ((referrer.equals(base) || referrer.startsWith(base + "/"))
                && (base + path).startsWith(referrer)) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Store all parameters in the session.
	 * 
	 * @param servletRequest
	 */
	public static void setTargetParameters(ServletRequest servletRequest)
	{
		Hashtable<String, String> params = null;
		Logger logger = Logger.getLogger("uams.forms");
		String target = ((HttpServletRequest)servletRequest).getRequestURL().toString();
		logger.log(Level.FINEST,"Gateway request:" + target);
		logger.log(Level.FINEST,"Remote address:" + servletRequest.getRemoteAddr() + ":" + servletRequest.getRemotePort());
		logger.log(Level.FINEST,"Local address:" + servletRequest.getLocalAddr() + ":" + servletRequest.getLocalPort());
		HttpSession httpSession = ((HttpServletRequest)servletRequest).getSession();
		logger.log(Level.FINEST,"SessionID:" + httpSession.getId());
		
		// An existing table is reused, so parameters from earlier requests stay, and same-named
		// ones are overwritten.
		Object sessionAttrObject = httpSession.getAttribute(TARGET_PARAMETERS);
		
		if ((sessionAttrObject != null) && (sessionAttrObject instanceof Hashtable))
		{
			params = (Hashtable)sessionAttrObject;
		}
		else 
		{
			params = new Hashtable<String,String>();
		}
			
		Enumeration<String> ens = servletRequest.getParameterNames();
		while (ens.hasMoreElements())
		{
			String name = ens.nextElement();
			// getParameter gives only the first value of a multi-valued parameter.
			String value = servletRequest.getParameter(name);
			logger.log(Level.FINEST,"Setting Session Attribute: " + name + " Value: " + (name.equals(PASSWORD) ? "****" : value));
			
			// target and context are also kept as session attributes of their own
			
			if (name.equals(TARGET_URL))
			{
				// The target and the context become session attributes of their own, and they
				// still fall through to the put below, so they also appear in the parameter table.
				httpSession.setAttribute(TARGET_URL, value);
			}	
			else if (name.equals(TARGET_CONTEXT))
			{
				httpSession.setAttribute(TARGET_CONTEXT, value);
			}
			/**
			 * the password is never stored
			 */
			else if (name.equals(PASSWORD))
			{
				continue;
			}
			params.put(name, value);
		}
		
		// reset the parameter map in the session
		httpSession.setAttribute(TARGET_PARAMETERS, params);
		// The log text is built even when FINEST is off, so this line throws Error if the
		// authentication servlet is not configured.
		logger.log(Level.FINEST,"Gateway.jsp Posting To AuthnServlet: " + getAuthnServlet());
	}
	
	/**
	 * Checks the session's target and referrer attributes the same way validatedParams checks
	 * request parameters. The query string it builds is discarded, and only SUCCEED or
	 * HACKING_ATTEMPT is returned.
	 */
	public static ValidationStatus ValidateSessionParams(HttpSession httpSession) {
	    Map<String, String[]> params = getAttribuesMap(httpSession);
        StringBuilder validatedParams = new StringBuilder();
        if (UamsServletUtil.validatedParams(params, validatedParams) == ValidationStatus.HACKING_ATTEMPT) {
            return ValidationStatus.HACKING_ATTEMPT;
        }
        return ValidationStatus.SUCCEED;
	}
	
	private static Map<String, String[]> getAttribuesMap(HttpSession httpSession) {
	    Map<String, String[]> attributesMap = new HashMap<String, String[]>();
        Enumeration ens = httpSession.getAttributeNames();
        while (ens.hasMoreElements())
        {
            String name = ens.nextElement().toString();
            // Each attribute is flattened to a one-element array of its toString, which fits
            // validatedParams reading element 0.
            String[] value = {httpSession.getAttribute(name).toString()};
            
            attributesMap.put(name, value);
        }
        
        return attributesMap;
	}
	
	/** URL-encodes a query parameter name or value (UTF-8); null stays null. */
	public static String encodeParam(String s) {
		if (s == null)
			return null;
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Error replaces the checked exception, since every Java platform must support UTF-8.
			throw new Error(e.getMessage());
		}
	}

	/**
	 * Returns the target parameters stored in the HttpSession as a query string
	 * 
	 * @param servletRequest
	 * @return
	 */
	public static String getTargetParameters(ServletRequest servletRequest)
	{
		// The result always starts with "?" followed by "&name=value" pairs, e.g. "?&a=1&b=2", or
		// just "?" when nothing is stored. Names and values are URL-encoded and order follows Hashtable
		// enumeration, not the request.
		String requestParameters = QUESTION_MARK;
		Hashtable params = (Hashtable)((HttpServletRequest)servletRequest).getSession().getAttribute(TARGET_PARAMETERS);
		if (params != null)
		{
			Enumeration ens = params.keys();
			while (ens.hasMoreElements())
			{
				String name = (String) ens.nextElement();
				// Values stored by setTargetParameters are strings, so the casts hold for tables
				// it wrote.
				String value = (String) params.get(name);
				requestParameters = requestParameters.concat(AMPERSAND).concat(encodeParam(name)).concat(EQUALS).concat(encodeParam(value));
			}
		}
		return requestParameters;
	}
	
	/**
	 * These are the outcomes returned by the validation methods in this class.
	 */
	public enum ValidationStatus {
	    SUCCEED,
	    FAILED,
	    HACKING_ATTEMPT
	}
	
	/* prepare strings for redirect
	 * return values:
	 * ValidationStatus.SUCCEED - request parameters were validated successfully
	 * ValidationStatus.HACKING_ATTEMPT - UAMS target was not approved 
	 */
	public static ValidationStatus getValidatedTarget(final ServletRequest request, StringBuilder output) {
        Map<String, String[]> params = request.getParameterMap();
        StringBuilder validatedParams = new StringBuilder();
        if(validatedParams(params, validatedParams) == ValidationStatus.HACKING_ATTEMPT ) {
            return ValidationStatus.HACKING_ATTEMPT;
        }
        
        // After validation, the output becomes target + "?" + plain parameters. For example, a=1,
        // b=2 and a target T give "T?a=1&b=2"; with no plain parameters it ends in "?". Parameter
        // order follows the map's iteration.
        String target = request.getParameter(TARGET_URL);

        // concat target+url parameters
        output.append(target).append(QUESTION_MARK).append(validatedParams.toString()).toString();
        return ValidationStatus.SUCCEED;
    }
	
	/*
	 * checks that the target and referrer parameters point to an approved referrer.
	 */
	private static ValidationStatus validatedParams(Map<String, String[]> params, StringBuilder output) {
        int paramCnt = 0;
        for(Map.Entry<String,String[]> entry : params.entrySet()) {
            String param = entry.getKey();
            // indexOf matches the prefix anywhere in the name, so "x_uams_sso_y" also counts as a
            // system parameter. System parameters other than target and referrer are dropped
            // without any check.
            if (param.indexOf(HTTP_SESSION_ATTRIBUTE_PREFIX) != -1) {
                // system parameters
                if(TARGET_URL.equals(param) || REFERER_PAGE_PARAMETER.equals(param)) {
                    // Only the first value is checked.
                    String target = entry.getValue()[0];
                    ValidationStatus validationStatus = ValidationStatus.HACKING_ATTEMPT;
                    for (String referrer : UamsServletUtil.getValidReferrers()) {
                        if(isApprovedTarget(target, referrer)) {
                            validationStatus = ValidationStatus.SUCCEED;
                            break;
                        }
                    }
                    
                    // The first unapproved target stops the scan at once, so the output may be
                    // partly built.
                    if(validationStatus == ValidationStatus.HACKING_ATTEMPT) {
                        return ValidationStatus.HACKING_ATTEMPT;
                    }
                }
            } else {
                // Every value of a plain parameter is emitted. For example, a=[1,2] gives
                // "a=1&a=2".
                for (String value : entry.getValue()) {
                    if (output.length() > 0) output.append(AMPERSAND);
                    output.append(encodeParam(param)).append(EQUALS).append(encodeParam(value));
                }
            }
        }
        
        return ValidationStatus.SUCCEED;
        
    }
	
	public static void removeUamsAttributes(HttpSession httpSession) {
	    
	    Enumeration ens = httpSession.getAttributeNames();
        while (ens.hasMoreElements()) {
            String name = (String)ens.nextElement();
            // Here the prefix must start the name, unlike the anywhere-in-name match in
            // validatedParams.
            if (name.startsWith(HTTP_SESSION_ATTRIBUTE_PREFIX))
            {
                DebugLog.log("N/A", "N/A", "removeUamsAttributes", "removing HttpSession attribute: " + name);
                httpSession.removeAttribute(name);
            }
        }
	}
	
	/**
	 * Probes a URL over HTTP and logs the outcome under the given facility with a map of details.
	 * It returns true only for a 200 response.
	 */
	public static boolean debugUrl(int facility, String sUrl) {
	    boolean success = false;
	    HashMap<String, Comparable> map = new HashMap<String, Comparable>();
	    map.put("URL", sUrl);
	    try {
            URI uri = new URI(sUrl);
            // Relative URLs are logged and return false without any connection attempt.
            if (uri.isAbsolute()) {
                URL url = new URL(sUrl);
                // The cast holds only for http and https. Any other protocol throws, and the catch
                // below logs it and returns false.
                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                int respCode = con.getResponseCode();
                map.put("Response code", new Integer(respCode));
                map.put("Response message", con.getResponseMessage());
                if (respCode == HttpURLConnection.HTTP_OK) {
                    success = true;
                    DebugLog.log(32, facility, "The URL is accessible", map);
                }
                else {
                    success = false;
                    DebugLog.log(4, facility, "Failed to access the URL", map);
                }
                // The connection is closed only when no exception occurred before this point.
                con.disconnect();
            }
            else {
                DebugLog.log(4, facility, "The URL is relative and cannot be checked", map);
            }
        } catch (Exception e) {
            success = false;
            map.put("Exception", e.getClass().getName());
            map.put("Error message", e.getMessage());
            DebugLog.log(4, facility, "Failed to check connection to the URL", map);
        }
	    
	    return success;
	}
	
	/**
	 * This function checks if hacking attempt is done against route url or not.
	 *
	 * @param servletRequest Request passing UI server
	 * @return
	 */
	public static ValidationStatus validateHackingAttempt(ServletRequest servletRequest) throws ServletException, IOException {
		
		Enumeration<?> paramNames = servletRequest.getParameterNames();
		// The status starts as HACKING_ATTEMPT, so a request carrying neither a target nor a
		// referrer parameter is reported as a hacking attempt.
		ValidationStatus validationStatus = ValidationStatus.HACKING_ATTEMPT;
		
		while(paramNames.hasMoreElements()) {
			String paramName = (String)paramNames.nextElement();
			if(TARGET_URL.equals(paramName) || REFERER_PAGE_PARAMETER.equals(paramName)){
				String[] parameterValues = servletRequest.getParameterValues(paramName);
				// Only the first value of the parameter is checked.
				String target = parameterValues[0];
				  for (String referrer : UamsServletUtil.getValidReferrers()) {
	                    if(isApprovedTarget(target, referrer)) {
	                        validationStatus = ValidationStatus.SUCCEED ;
	                        break;
	                    }
				  }
				// The scan stops at the first target or referrer parameter found, so when both are
				// present only one of them is checked.
				break;
			}
		}
		return validationStatus;
	}
	
}
