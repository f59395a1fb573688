/*
 * Runs the server side of a multi-step login, with configuration read once in init and every
 * request handled by service. init looks up the login provider and marker services named in system
 * properties, and reads whether login completion is sent as a POST form or a GET redirect. If the
 * request carries a marker ticket that the provider accepts, service sends the browser straight to
 * the login-complete servlet with that ticket. Otherwise it reads the step index from the session
 * and either starts at the pre-login servlet, skips the current step, or calls the provider with
 * the input data that UamsPostLoginServlet stored in the session. It then branches on the returned
 * status: complete, continue, failure or reject. Steps share state only through session attributes
 * (AUTHN_STEP, LOGIN_CTX, LOGIN_INPUT_DATA, SKIP_STEP, EXCEPTION), and init must succeed before
 * service can use the two services.
 */
package mellano.uamsimpl.client.login.sso.servlet.ip;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.login.servlet.UamsMarker;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.shared.login.CredChangeNotVerifiedAdditionalData;
import mellano.uamsimpl.shared.login.FailureReason;
import mellano.uamsimpl.shared.login.RejectReason;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.property.UamsSystemPropertiesReaderUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * IP implementation of UAMS authentication servlet.
 */
public final class UamsAuthnServlet implements Servlet {
	
	//-------------------- constants -------------------

	/** Name of the property whose value is the service name of the UamsLoginSP implementation. */
	private static final String PN_LOGINSP_SERVICE = "authn.servlet.loginsp.service";
	
	/** Name of the property whose value is the service name of the UamsMarker implementation. */
	private static final String PN_MARKER_SERVICE = "authn.servlet.marker.service";

	/** Name of the flag property to redirect to LoginComplete servlet using the POST method (default is GET). */
	private static final String PN_USE_LOGIN_POST_METHOD = "authn.servlet.use.login.post.method";

	//---------- instance (non-static) fields ----------
	
    /** UamsMarker implementation instance. */
    private UamsMarker marker = null;
    
    /** UamsLoginSP implementation instance. */
    private UamsLoginSP loginSP = null;
    
    /** Servlet configuration. */
    private ServletConfig servletConfig = null;

    /** Flag to redirect to LoginComplete servlet using the POST method (default is GET). */
    private boolean useLoginPostMethod = false;

	//-------------------- implementation of Servlet interface --------------------

    public void init(ServletConfig	servletConfig)
    		throws ServletException {
    	
    	// Kept only so getServletConfig can return it; nothing else in this class reads it.
    	this.servletConfig = servletConfig; 
        
    	// A null default means a missing property is detected here, and the ServletException stops
    	// the container from putting the servlet into service.
    	String loginSPName = UamsSystemPropertiesReaderUtil.getString(null, PN_LOGINSP_SERVICE, null);
    	if (loginSPName == null)
    		throw new ServletException("UAMS IP Service error: UAMS Login SP is not configured.");
    	
        try {
        	
        	// The cast assumes the configured service implements UamsLoginSP; any other type would
        	// fail with ClassCastException, which the catch below does not handle.
        	this.loginSP = (UamsLoginSP) UamsSystem.getService(null, loginSPName);
        }
        catch (UamsException e) {
        	
        	// The cause is written to the debug log only; the thrown ServletException names the
        	// service but carries no cause.
        	String msg = UamsException.getNestedMessage("failed to get service: " + loginSPName, e);
        	DebugLog.log("N/A", this, "init", msg);
        	
    		throw new ServletException("UAMS IP Service error: UAMS Login SP " + loginSPName + " is not found.");
        }  
        
    	// Same lookup pattern as for the login provider: a missing property or a failed lookup
    	// aborts init.
    	String markerName = UamsSystemPropertiesReaderUtil.getString(null, PN_MARKER_SERVICE, null);
    	if (markerName == null)
    		throw new ServletException("UAMS IP Service error: UAMS Marker Service is not configured.");
    	
    	try {
    		
	    	this.marker = (UamsMarker) UamsSystem.getService(null, markerName);
    	} 
    	catch (UamsException e) {
    		
    		String msg = UamsException.getNestedMessage("failed to get service: " + markerName, e);
    		DebugLog.log("N/A", this, "init", msg);
    		
    		throw new ServletException("UAMS IP Service error: UAMS Marker Service " + markerName + " is not found.");
    	}
    	
    	// Defaults to false, so without the property the ticket travels as a URL query parameter
    	// on a GET redirect.
    	this.useLoginPostMethod = UamsSystemPropertiesReaderUtil.getBoolean(null, PN_USE_LOGIN_POST_METHOD, false);
    }

    public void service(ServletRequest servletRequest, ServletResponse servletResponse)
    		throws ServletException, IOException {
    	
    	// All messages on this logger are FINEST, so they appear only when that level is enabled
    	// for "uams.forms".
    	Logger logger = Logger.getLogger("uams.forms");
		logger.log(Level.FINEST, "New request to Authenticate:");
		logger.log(Level.FINEST, "Remote address:" + servletRequest.getRemoteAddr() + ":" + servletRequest.getRemotePort());
		logger.log(Level.FINEST, "Local address:" + servletRequest.getLocalAddr() + ":" + servletRequest.getLocalPort());


		// set char-set to UTF-8 to allow localized user inputs (included in the login request)
		servletRequest.setCharacterEncoding("UTF-8");
		
		// Set only on the two completion paths; it is used afterwards for logging and for the GET
		// redirect.
		String target = null;
		
		// getSession() creates a session when none exists, so the step attributes always have a
		// place to live.
		HttpSession httpSession = ((HttpServletRequest) servletRequest).getSession();

		logger.log(Level.FINEST, "SessionID:" + httpSession.getId());
		
		// If validation reports HACKING_ATTEMPT, the browser goes to the error page and no ticket
		// or step handling runs.
		if(UamsServletUtil.ValidationStatus.HACKING_ATTEMPT == UamsServletUtil.ValidateSessionParams(httpSession)){
			((HttpServletResponse) servletResponse).sendRedirect(UamsServletUtil.getErrorPage());
			return;		
		}
		// keep the target (and context) the service provider sent, for the login-complete redirect
		UamsServletUtil.setTargetParameters(servletRequest);
        // A ticket is accepted only when the marker finds one and the login provider validates it;
        // a missing or rejected ticket falls through to the step flow below.
        String ticket = this.marker.getTicket(servletRequest);
        String targetParameters = null;
        
        if(ticket != null && loginSP.isValidTicket(ticket)) {
        	
        	// Read once here and reused for the GET target; the POST branch reads the parameters
        	// again itself.
        	targetParameters = UamsServletUtil.getTargetParameters(servletRequest);
			logger.log(Level.FINEST, "Ticket exists and valid form cookie. TargetParameters " + targetParameters);
        	
    		// A null servlet is treated as a configuration error. The exception goes into the
    		// session under EXCEPTION for the error page, and the return prevents a second
    		// response.
    		String loginCompleteServlet = UamsServletUtil.getLoginCompleteServlet(servletRequest);
    		
    		if (loginCompleteServlet == null) {
    			
    			DebugLog.log("N/A", this, "service", "ERROR - LoginCompleteServlet is null !!!");
        		
    			httpSession.setAttribute(UamsServletUtil.EXCEPTION, 
    					new UamsOperationException("LoginCompleteServlet is null !!!"));
    	    	
    			UamsServletUtil.debugUrl(1, UamsServletUtil.getErrorPage());
    	    	
    			((HttpServletResponse) servletResponse).sendRedirect(UamsServletUtil.getErrorPage());
    	    	
    			return;
        	}
        	
        	// In POST mode the ticket is not put in the URL; loginForward writes it as a hidden
        	// form field instead.
        	if (this.useLoginPostMethod) {
        		
    			target = loginCompleteServlet.concat(UamsServletUtil.getTargetParameters(servletRequest));
        		
        		// use the POST method to redirect to LoginComplete servlet
        		loginForward(servletResponse, target, ticket);
        	}
        	else {
        		
        		// URLEncoder with UTF-8 escapes reserved characters in the ticket; for example
        		// "a+b=c" becomes "a%2Bb%3Dc", so the value cannot break the query string.
        		target = loginCompleteServlet.concat(targetParameters).concat("&").concat(UamsServletUtil.TICKET).concat("=").concat(URLEncoder.encode(ticket, "UTF-8"));
        	}
        
        	// The UAMS session attributes are cleared after the target is built, because building
        	// it reads the request's target parameters.
        	UamsServletUtil.removeUamsAttributes(httpSession);

        	DebugLog.log("N/A", this, "service", "already AUTHENTICATED - response is being redirected to target: " + target);
        	
			logger.log(Level.FINEST, "Redirecting " + target);
	    	// In POST mode the response already holds the auto-submitting page and its writer is
	    	// closed, so no redirect is sent as well.
	    	if (!this.useLoginPostMethod)
	    		((HttpServletResponse) servletResponse).sendRedirect(target);
        }
        else {
            
        	// Returns -1 when the session has no usable step; for example, a stored "2" gives 2.
        	int authnStepInd = this.getAuthnStepInd(servletRequest, servletResponse);
        	
            // -1 means this is the first visit, so the flow starts at step 0 and the browser goes
            // to the pre-login servlet.
            if (authnStepInd == -1) {
            	
            	// Pre-increment turns -1 into 0. It is stored as a String because every reader of
            	// AUTHN_STEP parses a String.
            	httpSession.setAttribute(UamsServletUtil.AUTHN_STEP, String.valueOf(++authnStepInd)); // first step
            	
            	DebugLog.log("N/A", this, "service", "initiating the login steps");
            	
            	UamsServletUtil.debugUrl(1, UamsServletUtil.getPreLoginServlet());
            	
                ((HttpServletResponse) servletResponse).sendRedirect(UamsServletUtil.getPreLoginServlet());
                
                return;
            }
		
            // Reaching this point means a step index exists, so this request returns from a step's
            // form.
            DebugLog.log("N/A", this, "service", "treating the response of authnentication step: " + authnStepInd);
            
            // a step that asked to be skipped advances directly to the next step
            String skip = (String) httpSession.getAttribute(UamsServletUtil.SKIP_STEP);
            
            // Only the exact text "true", ignoring case, skips the step. The flag is removed first
            // so it applies to one step only; for example, step 1 becomes 2.
            if ((skip != null) && (skip.equalsIgnoreCase("true"))) {
            
            	httpSession.removeAttribute(UamsServletUtil.SKIP_STEP);
            	
            	DebugLog.log("N/A", this, "service", "Skipping login for authnentication step: " + authnStepInd);
        	
            	httpSession.setAttribute(UamsServletUtil.AUTHN_STEP, String.valueOf(++authnStepInd));
            
            	((HttpServletResponse) servletResponse).sendRedirect(UamsServletUtil.getPreLoginServlet());
            
            	return;
            }
            
			// UamsPostLoginServlet puts the step's input data here before redirecting back to this
			// servlet; without it no login call is possible.
			UamsLoginInputData uamsLoginInputData = (UamsLoginInputData) httpSession.getAttribute(UamsServletUtil.LOGIN_INPUT_DATA); 
			
			// Missing input is reported like the other configuration errors: an exception under
			// EXCEPTION, then a redirect to the error page.
			if (uamsLoginInputData == null) {
	            
				DebugLog.log("N/A", this, "service", "ERROR - UamsLoginInputData is null !!! Returned by step: " + authnStepInd);
	        
				httpSession.setAttribute(UamsServletUtil.EXCEPTION,
						new UamsOperationException("UamsLoginInputData is null. Returned by step: " + authnStepInd));
			
				UamsServletUtil.debugUrl(1, UamsServletUtil.getErrorPage());
    	
				((HttpServletResponse) servletResponse).sendRedirect(UamsServletUtil.getErrorPage());
    	
				return;
			}
			
			// Null on the first login call, because LOGIN_CTX is stored only by the
			// continue-needed branch below.
			UamsLoginContext uamsLoginContext = (UamsLoginContext) httpSession.getAttribute(UamsServletUtil.LOGIN_CTX);    
			
			logger.log(Level.FINEST, "Logging in");
			// The provider returns an updated context, and that context, not the one sent in,
			// decides the branch and is stored for the next step.
			UamsLoginSPResponse uamsLoginSPResponse = this.loginSP.login(uamsLoginContext, uamsLoginInputData);
			uamsLoginContext = uamsLoginSPResponse.getLoginCtx();

			// Statuses 1 to 4 each produce a response; any other value is only logged.
			switch (uamsLoginContext.getStatus()) {

				// Success: the new ticket is written through the marker onto the response before
				// the browser leaves for the login-complete servlet.
				case 1: // complete

					ticket = uamsLoginSPResponse.getLoginCtx().getTicket();
					
					// The ticket value itself is logged at FINEST.
					logger.log(Level.FINEST, "Gut Ticket " + ticket);

					// put the ticket in the marker
					this.marker.setTicket(servletResponse, ticket);

					// The same null check as on the ticket path, since the new ticket can only be
					// delivered through this servlet.
					String loginCompleteServlet = UamsServletUtil.getLoginCompleteServlet(servletRequest);

					if (loginCompleteServlet == null) {

						DebugLog.log("N/A", this, "service", "ERROR - LoginCompleteServlet is null !!!");

						httpSession.setAttribute(UamsServletUtil.EXCEPTION,
									new UamsOperationException("LoginCompleteServlet is null !!!"));

						UamsServletUtil.debugUrl(1, UamsServletUtil.getErrorPage());

						((HttpServletResponse) servletResponse).sendRedirect(UamsServletUtil.getErrorPage());

						return;
					}
					
					// The target is built the same two ways as on the ticket path: a form field
					// for POST, or a URL-encoded query parameter for GET.
					if (this.useLoginPostMethod) {
						
						target = loginCompleteServlet.concat(UamsServletUtil.getTargetParameters(servletRequest));
						
						// use the POST method to redirect to LoginComplete servlet
						loginForward(servletResponse, target, ticket);
					}
					else {

						target = loginCompleteServlet.concat(UamsServletUtil.getTargetParameters(servletRequest))
									.concat("&").concat(UamsServletUtil.TICKET).concat("=").concat(URLEncoder.encode(ticket, "UTF-8"));
					}

					// Clearing happens after getTargetParameters has been read for the target, as
					// on the ticket path.
					UamsServletUtil.removeUamsAttributes(httpSession);

					DebugLog.log("N/A", this, "service", "COMPLETE - response is being redirected to target: " + target);

					logger.log(Level.FINEST, "Sending redirect " + target);
					if (!this.useLoginPostMethod)
						((HttpServletResponse) servletResponse).sendRedirect(target);
					break;

				// The provider needs more input, so the flow returns to the pre-login servlet with
				// the stored context.
				case 2: // continue needed

					// Its type depends on the provider's answer; it is handed on to the next step
					// without inspection, except for the check below.
					Object interactionData = uamsLoginSPResponse.getInteractionData();

					// copy the interaction data to profile so that it will be available in the login  step's service method
					Hashtable profile = uamsLoginContext.getProfile();
					// Hashtable rejects null values, so a null interaction data here would end in
					// a NullPointerException.
					profile.put(UamsServletUtil.INTERACTION_DATA, interactionData); 

					// For CredChangeNotVerifiedAdditionalData the index is not advanced, so the
					// same step is shown again; any other data moves to the next step, for example
					// 1 to 2.
					if (!(interactionData instanceof CredChangeNotVerifiedAdditionalData))
						httpSession.setAttribute(UamsServletUtil.AUTHN_STEP, String.valueOf(++authnStepInd));

					// Stored in the session so the next login call here continues this context
					// instead of passing null.
					httpSession.setAttribute(UamsServletUtil.LOGIN_CTX, uamsLoginContext);

					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "CONTINUE_NEEDED - response is being redirected to step: " + authnStepInd);

					UamsServletUtil.debugUrl(1, UamsServletUtil.getPreLoginServlet());

					((HttpServletResponse) servletResponse).sendRedirect(UamsServletUtil.getPreLoginServlet());
					break;

				case 3: // failure

					// The failure page gets the message only when presentFailureMessage allows it,
					// as ?ERROR_MESSAGE=<encoded text>.
					String url = UamsServletUtil.getFailurePage();

					if (UamsServletUtil.presentFailureMessage()) {
						// In this status the interaction data is expected to be a FailureReason;
						// any other type would throw ClassCastException.
						FailureReason failureReason = (FailureReason) uamsLoginSPResponse.getInteractionData();
						String errorMessage = URLEncoder.encode(failureReason.getMessage(UamsServletUtil.getLocale()), "UTF-8");

						// The message is URL-encoded in UTF-8 so spaces and non-ASCII letters
						// survive in the query string.
						url = url.concat("?").concat(UamsServletUtil.ERROR_MESSAGE).concat("=").concat(errorMessage);
					}

					// After a failure the login attributes are cleared; the next visit with no
					// step stored starts again at step 0.
					UamsServletUtil.removeUamsAttributes(httpSession);

					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "FAILURE - response is being redirected to: " + url);

					UamsServletUtil.debugUrl(1, url);

					logger.log(Level.FINEST, "Login Failed  redirecting " + url);
					((HttpServletResponse) servletResponse).sendRedirect(url);
					break;

				case 4: // rejected

					// Reset so it can hold either the reject page or the pre-login path, both of
					// which are logged below.
					url = null;

					// For a reject, the interaction data is expected to be a RejectReason.
					RejectReason rejectReason = (RejectReason) uamsLoginSPResponse.getInteractionData();
					
					// Logs the message without a locale, while the page below gets the localized
					// one.
					logger.log(Level.FINEST, "Login rejected " + rejectReason.getMessage());

					String errorMessage = URLEncoder.encode(rejectReason.getMessage(UamsServletUtil.getLocale()), "UTF-8");

					// This value chooses between ending the login and restarting it from the first
					// step.
					boolean isFatal = rejectReason.isFatal(); // true means results in immediate authentication failure

					if (isFatal) { // means results in immediate authentication failure

						// A fatal reject ends the login: the reject page gets the target
						// parameters in its URL and the message as a posted field.
						url = UamsServletUtil.getRejectPage().concat(UamsServletUtil.getTargetParameters(servletRequest));

						// use the POST method to redirect to the reject page
						forwardRejectPage(servletResponse, url, errorMessage);

						// Cleared after the page is written; the page content does not depend on
						// these attributes.
						UamsServletUtil.removeUamsAttributes(httpSession);
					}
					else {

						// re-initiate authentication from the start
						httpSession.setAttribute(UamsServletUtil.AUTHN_STEP, "0");
						// Removing the context and input means the next login call starts a new
						// context instead of continuing the rejected one.
						httpSession.removeAttribute(UamsServletUtil.LOGIN_CTX);
						httpSession.removeAttribute(UamsServletUtil.LOGIN_INPUT_DATA);

						url = UamsServletUtil.getPreLoginServlet();
						
						// add the error message to the request
						servletRequest.setAttribute(UamsServletUtil.ERROR_MESSAGE, errorMessage);
	
						// Keeps the part from the last "/" onward, so "/app/PreLogin" becomes
						// "/PreLogin", which the dispatcher resolves inside this web application.
						url = url.substring(url.lastIndexOf("/"));
	
						// A forward, not a redirect, is used so that the ERROR_MESSAGE request
						// attribute reaches the pre-login servlet; a redirect would start a new
						// request without it.
						RequestDispatcher reqDispatcher = servletRequest.getRequestDispatcher(url);
						reqDispatcher.forward(servletRequest, servletResponse);
					}

					// On the non-fatal path url holds the shortened forward path, not the full
					// pre-login URL.
					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "REJECTED - response is being restarted to: " + url);

					UamsServletUtil.debugUrl(1, url);
					break;

				default:
	            	DebugLog.log("N/A", this, "service", "illegal login status");
				}
        }
    }
    
    /**
     * Forward (=redirect via POST) to LoginComplete servlet in case of a successful login.
     */
    private void loginForward(ServletResponse servletResponse, String target, String ticket) 
    		throws IOException {
    	
    	// The response body is an HTML page that posts its form as soon as it loads, so the
    	// browser sends a POST to target without user action.
    	PrintWriter out = servletResponse.getWriter();
        servletResponse.setContentType("text/html;charset=UTF-8");
        
        // The onload handler calls the submit method of a newly created form element on the
        // loginForward form, so the native submit runs even if the form had a field named
        // "submit".
        out.print("\r\n" + 
				"<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\r\n" + 
				"<html>\r\n" + 
				"<head>\r\n" + 
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">\r\n" + 
				"<title>LoginForward</title>\r\n" + 
				"</head>\r\n" + 
				"<body onload=\"document.createElement('form').submit.call(document.getElementById('loginForward'))\">\r\n");
        
        out.print("\r\n" + 
        		"<form id=\"loginForward\" METHOD=\"POST\" ACTION=\"");
        // target goes inside a double-quoted attribute, so quotes and angle brackets are escaped;
        // for example, a " becomes &quot;.
        out.print(escapeHtml(target));
        out.print("\">\r\n" + 
        		"<input type=\"hidden\" name=\"uams_sso_ticket\" value=\"");
        // The field name uams_sso_ticket is what the receiving servlet gets as the ticket
        // parameter.
        out.print(ticket);
        out.print("\">\r\n" + 
        		"</form>\r\n" + 
        		"\r\n" + 
        		"\r\n" + 
        		"</body>\r\n" + 
        		"</html>");
        
        // Closing the writer commits the page; service then skips sendRedirect for POST mode.
        out.close();
    }
    
    /**
     * Forward (=redirect via POST) to the reject page in case reject is fatal.
     */
    private void forwardRejectPage(ServletResponse servletResponse, String target, String errorMessage) 
    		throws IOException {
    	
    	// Writes the same auto-submitting page as loginForward, with the error message in place of
    	// the ticket.
    	PrintWriter out = servletResponse.getWriter();
        servletResponse.setContentType("text/html;charset=UTF-8");
        
        out.print("\r\n" + 
				"<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\r\n" + 
				"<html>\r\n" + 
				"<head>\r\n" + 
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">\r\n" + 
				"<title>LoginForward</title>\r\n" + 
				"</head>\r\n" + 
				"<body onload=\"document.createElement('form').submit.call(document.getElementById('loginForward'))\">\r\n");
        
        out.print("\r\n" + 
        		"<form id=\"loginForward\" METHOD=\"POST\" ACTION=\"");
        // Escaped for the same reason as in loginForward, since the reject URL includes the target
        // parameters.
        out.print(escapeHtml(target));
        out.print("\">\r\n" + 
        		"<input type=\"hidden\" name=\"uams_sso_error_message\" value=\"");
        // The message arrives already URL-encoded by service, so the field holds the encoded text.
        out.print(errorMessage);
        out.print("\">\r\n" + 
        		"</form>\r\n" + 
        		"\r\n" + 
        		"\r\n" + 
        		"</body>\r\n" + 
        		"</html>");
        
        // After closing, service only clears session attributes and logs.
        out.close();
    }

    /**
     * Escapes characters that are special in an HTML attribute value.
     */
    private static String escapeHtml(String value) {

    	// A null input gives null rather than an empty string.
    	if (value == null)
    		return null;

    	// The capacity is only a starting size; entities expand it, e.g. "a&b" becomes "a&amp;b".
    	StringBuilder sb = new StringBuilder(value.length());
    	// Each character is copied or replaced by its entity, so "<a href='x'>" becomes "&lt;a
    	// href=&#39;x&#39;&gt;".
    	for (int i = 0; i < value.length(); i++) {
    		char c = value.charAt(i);
    		switch (c) {
    			// Handling & first matters only for readability; each character is examined once,
    			// so an entity that was already written is never escaped again.
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    /**
     * Only loginSP and servletConfig are released here.
     */
    public void destroy() {
        
    	this.loginSP = null;
        this.servletConfig = null;
    }

    public ServletConfig getServletConfig() {
        
        return this.servletConfig;
    }

    public String getServletInfo() {
        
    	// This servlet returns no info string.
    	return null;
    }

	//-------------------- helper methods ---------------

    /**
     * Returns indicator number (equivalent to array index) for the login step used in current context.
     * @param servletRequest pointer to the <code>ServletRequest</code> object passed in the <code>service</code> method
     * @return indicator for the login step used in current context:
     * <ul>
     * <li> -1 means no step has been set
     * <li> <i>n</i> where <i>n</i> is the step index
     * </ul>
     */
    protected int getAuthnStepInd(ServletRequest servletRequest, ServletResponse servletResponse)
    		throws ServletException, IOException {

    	// Uses the same session that service holds, since getSession() returns the request's
    	// existing session.
    	HttpSession httpSession = ((HttpServletRequest) servletRequest).getSession();
    	
    	// Stays -1 when the attribute is missing or blank; for example, "  " gives -1.
    	int authnStepInd = -1; // no step has been set
    	
    	String authnStep = null;
    	
    	try {
    		
    		authnStep = (String) httpSession.getAttribute(UamsServletUtil.AUTHN_STEP);
    		
    		// Only the null or blank test trims; parseInt itself does not, so a value like " 2 "
    		// goes to the catch.
    		if ((authnStep != null) && (authnStep.trim().length() != 0))
				authnStepInd = Integer.parseInt(authnStep);
    	}
    	catch (NumberFormatException e) {
    		
    		// Names the attribute and its bad value in the message stored for the error page.
    		String msg = UamsException.getNestedMessage("invalid value for HttpSession attribute (" + UamsServletUtil.AUTHN_STEP + "): " + authnStep, e);
    		
    		DebugLog.log("N/A", this, "getAuthnStepInd", msg);

			// store the error in the session and redirect to the error page
			((HttpServletRequest) servletRequest).getSession().setAttribute(UamsServletUtil.EXCEPTION,
					new UamsOperationException(msg));    			
		
			// The error is recorded and the browser is redirected, but the method still returns
			// -1.
			UamsServletUtil.debugUrl(1, UamsServletUtil.getErrorPage());
    	
			((HttpServletResponse) servletResponse).sendRedirect(UamsServletUtil.getErrorPage());
    	}

    	// The result is the parsed index, or -1 when no step has been set or the stored value
    	// could not be parsed.
    	return authnStepInd;
    }
}
