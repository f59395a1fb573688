package mellano.uamsimpl.client.login.servlet;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsProfileService;
import mellano.uams.login.servlet.ServletLoginService;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamsimpl.shared.ticket.UamsTicketAttributeImpl;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;
import mellano.uamsimpl.shared.utils.Tracer;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet filter that sends requests without a valid ticket through the UAMS login flow and passes
 * ticketed ones on. It cannot be put into service: init() always throws, so neither constructor
 * nor init(FilterConfig) returns normally.
 */
public class LoginFilter implements Filter {

	// This filter is deprecated: construction always fails in init()
	public LoginFilter() throws ServletException {
		init();
	}

	/**
	 * Throws Error rather than ServletException on every call, so the container gets an Error
	 * whichever init is invoked.
	 */
	public void init() throws ServletException {

		String messsage = "UamsSystem error: mellano.uamsimpl.client.login.servlet.LoginFilter is deprecated. Reference UAMS documentation for new Filter configuration";
		DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, messsage);
		System.out.println(messsage);
		throw new Error(messsage);
	}

	public void init(FilterConfig config) throws ServletException {
		this.config = config;
		init();
	}

	public void destroy() {
		config = null;
	}

	public FilterConfig getFilterConfig() {
		return config;
	}

	public void setFilterConfig(FilterConfig filterconfig) {
		config = filterconfig;
	}

	/**
	 * Headers are set before any branch, so pass-through and redirect responses alike get UTF-8
	 * HTML, no-cache and SAMEORIGIN framing. getSession() creates a session if none exists, even
	 * when security is off.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		((HttpServletResponse) response).setContentType("text/html;"
				+ " charset=UTF-8");
		((HttpServletResponse) response).addHeader("Cache-Control", "no-cache");
		((HttpServletResponse) response).addHeader("X-FRAME-OPTIONS",
				"SAMEORIGIN");
		
		// request the session object
		HttpSession httpSession = ((HttpServletRequest) request).getSession();

		// If user requested to disable the security no need in login all
		// requests approved
		if (!securityOn) {
			chain.doFilter(request, response);
			return;
		}

		String target = ((HttpServletRequest) request).getRequestURL()
				.toString();
		// Login form pages and their images pass untouched, so the forms themselves never trigger
		// a login. The match is a plain substring of the full URL, host included.
		if (target.indexOf(UAMS_FORMS_DIR) != -1
				|| target.indexOf(UAMS_FORMS_IMAGES) != -1) {
			chain.doFilter(request, response);
			return;
		}

		// If request is for user logout , handle it
		if (target.indexOf(UAMS_LOGOUT) != -1) {
			// Any URL containing "Logout" is treated as a logout, whether or not a ticket is
			// present.
			logout(request, response, target, null);
			return;
		}
		// The ctx parameter identifies a login context already in process
		String urlCtxKey = request.getParameter("ctx");

		// Else (is not logout) try the login
		String tkt = loginService.getTicket(request);
		boolean isValid = false;
		// If tkt was found then request if it is valid
		if (tkt != null) {
			try {
				isValid = loginService.isValidTicket(request, response);
			} catch (UamsOperationException e) {
				e.printStackTrace();
				// A failed validity check becomes an Error, not a ServletException.
				throw new Error(UamsException.getNestedMessage(
						"UAMS Login Filter Internal error", e));
			}
		}

		// A ticket that is present but invalid leads to logout with an expiry message, never to a
		// fresh login.
		if (tkt != null && !isValid) {
			String message = "Your user session is not valid, probably due to user session expiration";
			logout(request, response, target, message);
			return;
		}

		// With no ticket, APP_ID must come from the URL or from the session. A non-empty URL value
		// also replaces the session value.
		if (tkt == null) {
			String appId = null;
			UamsLoginContext ctx = null;

			appId = request.getParameter("APP_ID");
			// Store application Id received from url
			if (appId != null && !appId.equals("")) {
				httpSession.setAttribute(APP_ID, appId);

				// else retrieve application Id from session
			} else {
				appId = (String) httpSession.getAttribute(APP_ID);

				// If application_is is not found in session ,
				// send user to the reject page
				if (appId == null || appId.equals("")) {
					String rejectReason = "Application Id was not received in url";
					String rejectPage;
					try {
						rejectPage = infoCollector.getUamsFormsUrl(request)
								+ PN_UAMS_REJECT_PAGE_NAME;
					} catch (UamsOperationException e) {
						// Should not be here if URL is properly configured
						throw new Error(
								"Url to reject page is not configured ");
					}
					UamsServletUtil.debugUrl(1, rejectPage);
					((HttpServletResponse) response).sendRedirect(rejectPage
							+ "?error=" + UamsServletUtil.encodeParam(rejectReason));
					return;
				}
			}
			// Without ctx a new login starts. With ctx the stored context is resumed; getCtx
			// yields null for an unknown or evicted key.
			if (urlCtxKey == null) {
				ctx = loginService.login(request, response);
			} else {
				ctx = loginService.login(getCtx(urlCtxKey), request, response);
			}

			// A null context means the login service did not finish with this request. The filter
			// then writes nothing further.
			if (ctx == null) {
				// If the request was not completely processed
				return;
			}
			// Status 1 accept, 2 in process, 3 failure, 4 reject. Any other value leaves the
			// switch with no redirect and without calling the chain.
			int status = ctx.getStatus();
			switch (status) {
			// Case of accept
			case 1:
				String ctxKey = ((HttpServletRequest) request).getParameter("ctx");
				// Removing the ctx from Map after success.
				if (ctxKey != null) {
					// Locks the same monitor as the synchronized saveCtx/getCtx, so all access to
					// ctxHistoryLRU is serialized. Removing the key keeps a finished context from
					// being resumed.
					synchronized (this) {
						ctxHistoryLRU.remove(ctxKey);
					}
					Tracer.TRACE(ctxKey + " was removed from hashTable");
				}

				// extract tkt
				String myTicket = ctx.getTicket();
				// Add extended ticket as an attribute of the request
				try {
					UamsTicketAttribute appIdAttr = new UamsTicketAttributeImpl(
							"appId");
					appIdAttr.add(appId);
					request.setAttribute(TICKET_ATT, ticketAttrHelper
							.setAttributes(null, myTicket,
									new UamsTicketAttribute[] { appIdAttr },
									null));
				} catch (UamsException e) {
					e.printStackTrace();
					throw new Error(
							UamsException
									.getNestedMessage(
											"UAMS Login Filter Internal error ,couldn't get extendedTkt",
											e));
				}

				// extract profile and store in session under attribute PROFILE
				Hashtable profile = ctx.getProfile();
				// The profile's appId replaces the session APP_ID. If the profile has none,
				// setAttribute with null removes the attribute.
				String scope = (String) profile.get("appId");
				// Store profile in session
				httpSession.setAttribute(PROFILE_ATT, profile);

				// Store application Id inside session
				httpSession.setAttribute(APP_ID, scope);

				// send redirect for original URL
				UamsServletUtil.debugUrl(1, target);
				((HttpServletResponse) response).sendRedirect(target);
				break;
			// Case of IN PROCESS
			case 2:
				// The context is kept under a random key, and the redirect carries it back as ctx.
				// getParams has already dropped any old ctx and errorMessage.
				String ctxKeyStr = saveCtx(ctx);
				String parameters = getParams(request);
				UamsServletUtil.debugUrl(1, target);
				((HttpServletResponse) response).sendRedirect(target
						+ parameters + (parameters.equals("") ? "?" : "&")
						+ CTX_KEY + "=" + ctxKeyStr);
				break;
			// Case of FAILURE
			case 3:
				// send user to the failure page
				String failurePage;
				try {
					failurePage = infoCollector.getUamsFormsUrl(request)
							+ PN_UAMS_FAILURE_PAGE_NAME;
				} catch (UamsOperationException e) {
					// Should not be here if URL is properly configured
					throw new Error("Url to failure page is not configured ");
				}
				UamsServletUtil.debugUrl(1, failurePage);
				if (presentFailureMessage) {
					Hashtable hash = ctx.getProfile();
					String tempMessage = (String) hash
							.get("FailureErrorMessage");
					// The profile must hold FailureErrorMessage here, because StringTokenizer
					// throws NullPointerException on null.
					String message = convertForHtml(tempMessage);
					((HttpServletResponse) response).sendRedirect(failurePage
							+ "?failureMessage=" + UamsServletUtil.encodeParam(message));
				} else
					((HttpServletResponse) response).sendRedirect(failurePage);
				break;
			// Case of REJECT
			case 4:
				// send client to the reject page
				String rejectKey = ((HttpServletRequest) request)
						.getParameter("ctx");
				// Removing the ctx from Map after reject.
				if (rejectKey != null) {
					synchronized (this) {
						ctxHistoryLRU.remove(rejectKey);
					}
					Tracer.TRACE(rejectKey + " was removed from hashTable");
				}
				// The profile must hold IsFatal as a Boolean. A missing entry fails with
				// NullPointerException when unboxed.
				Hashtable hash = ctx.getProfile();
				String rejectReason = (String) hash.get("RejectErrorMessage");

				// Check if current wrong password / user is such condition that
				// a user can not try again
				boolean isFatal = (Boolean) hash.get("IsFatal");

				if (isFatal) {
					String rejectPage;
					try {
						rejectPage = infoCollector.getUamsFormsUrl(request)
								+ PN_UAMS_REJECT_PAGE_NAME;
					} catch (UamsOperationException e) {
						// Should not be here if URL is properly configured
						throw new Error("Url to reject page is not configured ");
					}
					UamsServletUtil.debugUrl(1, rejectPage);
					((HttpServletResponse) response).sendRedirect(rejectPage
							+ "?error=" + UamsServletUtil.encodeParam(rejectReason));
				} else {
					// redirect to the original target with the request
					// parameters, leaving out the password field
					parameters = getUserParams(request);
					// getUserParams leaves out PASSWORD, so the password is not echoed into the
					// redirect URL.
					UamsServletUtil.debugUrl(1, target);
					// Picks the separator for errorMessage. For "?USERNAME=bob" the URL ends
					// "?USERNAME=bob&errorMessage=…"; with no parameters it ends
					// "?errorMessage=…".
					String before_key = "?";
					if (!parameters.equals(""))
						before_key = "&";
					((HttpServletResponse) response).sendRedirect(target
							+ parameters + before_key + "errorMessage="
							+ UamsServletUtil.encodeParam(rejectReason));
				}
				break;
			}
		} else if (isValid) {
			// tkt from session is valid
			String myTicket = loginService.getTicket(request);
			String appId = request.getParameter("APP_ID");

			// Store application Id received from url
			if (appId != null && !appId.equals("")) {
				// invalidate session and create a new one, so the named
				// attributes from previous application
				// will be removed and request with cleaned session
				httpSession.invalidate();
				// A session cannot be used after invalidate, so a fresh one is taken. Attributes
				// left by the previous application are gone.
				httpSession = ((HttpServletRequest) request).getSession(true);

				Hashtable profile = null;
				// If getProfile fails, profile stays null and the setAttribute below leaves
				// PROFILE_ATT absent.
				try {
					profile = profileService.getProfile(myTicket, appId);
				} catch (UamsException e) {
				}

				// Store profile in session
				httpSession.setAttribute(PROFILE_ATT, profile);

				// Store application Id inside session
				httpSession.setAttribute(APP_ID, appId);
				// else retrieve application Id from session
			} else {
				appId = (String) httpSession.getAttribute(APP_ID);
			}

			// Add extended ticket as an attribute of the request
			if (appId != null && !appId.equals("")) {
				try {
					UamsTicketAttribute appIdAttr = new UamsTicketAttributeImpl(
							"appId");
					appIdAttr.add(appId);
					request.setAttribute(TICKET_ATT, ticketAttrHelper
							.setAttributes(null, myTicket,
									new UamsTicketAttribute[] { appIdAttr },
									null));
				} catch (UamsException e) {
					e.printStackTrace();
					throw new Error(
							UamsException
									.getNestedMessage(
											"UAMS Login Filter Internal error, couldn't get extendedTkt",
											e));
				}
			}
			// Only the valid-ticket branch reaches the chain. Every other path ends in a redirect
			// or leaves the response to the login service.
			chain.doFilter(request, response);
			return;
		}
		return;
	}

	/**
	 * Logs out the current ticket if there is one, drops the session and redirects to the logout
	 * page. Message and APP_ID are added when known.
	 */
	protected void logout(ServletRequest request, ServletResponse response,
			String target, String message) throws IOException {
		String tkt = loginService.getTicket(request);
		boolean isok = false;

		if (tkt != null)
			isok = loginService.logout(request, response, tkt);

		String logoutPage;
		try {
			logoutPage = infoCollector.getUamsFormsUrl(request)
					+ PN_UAMS_LOGOUT_PAGE_NAME;
		} catch (UamsOperationException e) {
			// Should not be here if URL is properly configured
			throw new Error("Url to logout page is not configured ");
		}

		// Pass application id to logout page and invalidate session
		String appId = null;
		HttpSession httpSession = ((HttpServletRequest) request).getSession();
		// A session APP_ID is preferred over the request parameter.
		String myAppId = (String) httpSession.getAttribute(APP_ID);

		if (myAppId == null) {
			myAppId = ((HttpServletRequest) request).getParameter("APP_ID");
		}

		if (myAppId != null) {
			appId = "APP_ID=" + myAppId;
		}

		httpSession.invalidate();
		// create a brand new one, in order to put appId
		httpSession = ((HttpServletRequest) request).getSession(true);
		// Retrieve appId and message from url
		int appIdLoc = target.indexOf("APP_ID");
		int delimiterLoc = target.indexOf("&");
		if (appIdLoc != -1) {
			if (delimiterLoc != -1) {
				appId = target.substring(appIdLoc, delimiterLoc);
			} else
				appId = target.substring(appIdLoc);
		}
		if (delimiterLoc != -1) {
			message = target.substring(delimiterLoc + 9);
		}

		try {
			UamsServletUtil.debugUrl(1, logoutPage);
			if (message != null && appId != null) {
				((HttpServletResponse) response).sendRedirect(logoutPage
						+ "?message=" + UamsServletUtil.encodeParam(message) + "&" + appId);
			} else if (message != null && appId == null) {
				((HttpServletResponse) response).sendRedirect(logoutPage
						+ "?message=" + UamsServletUtil.encodeParam(message));
			} else if (message == null && appId != null) {
				((HttpServletResponse) response).sendRedirect(logoutPage + "?"
						+ appId);
			} else if (message == null && appId == null) {
				((HttpServletResponse) response).sendRedirect(logoutPage);
			}
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Key is a random long in hex without leading zeros: -1 gives "ffffffffffffffff", 255 gives
	 * "ff". A repeated key replaces the older context.
	 */
	protected synchronized String saveCtx(UamsLoginContext ctx) {
		long key = random.nextLong();
		String strKey = Long.toHexString(key);
		ctxHistoryLRU.put(strKey, ctx);
		return strKey;
	}

	protected synchronized UamsLoginContext getCtx(String key) {
		// An unknown or evicted key yields null rather than an exception.
		CacheResult res = ctxHistoryLRU.get(key);
		UamsLoginContext ctx = (UamsLoginContext) ((res != null) ? res
				.getObject() : null);
		return ctx;
	}

	/**
	 * Rebuilds the query string without ctx and errorMessage, using only the first value of each
	 * name. Returns "" when nothing remains, otherwise starts with "?".
	 */
	protected String getParams(ServletRequest request) {
		StringBuffer params = new StringBuffer();
		boolean first = true;
		Enumeration ens = request.getParameterNames();
		String name = null;
		String value = null;
		while (ens.hasMoreElements()) {
			name = (String) ens.nextElement();
			value = request.getParameter(name);
			if (!name.equals(CTX_KEY) && !name.equals(errorMessage)) {
				if (first) {
					params.append("?").append(name).append("=").append(UamsServletUtil.encodeParam(value));
					first = false;
				} else
					params.append("&").append(name).append("=").append(UamsServletUtil.encodeParam(value));
			}
		}
		return params.toString();
	}

	/**
	 * Same as getParams, but also drops the parameter named exactly PASSWORD.
	 */
	protected String getUserParams(ServletRequest request) {
		StringBuffer params = new StringBuffer();
		boolean first = true;
		Enumeration ens = request.getParameterNames();
		String name = null;
		String value = null;
		while (ens.hasMoreElements()) {
			name = (String) ens.nextElement();
			value = request.getParameter(name);
			if (!name.equals(password) && !name.equals(CTX_KEY)
					&& !name.equals(errorMessage)) {
				if (first) {
					params.append("?").append(name).append("=").append(UamsServletUtil.encodeParam(value));
					first = false;
				} else
					params.append("&").append(name).append("=").append(UamsServletUtil.encodeParam(value));
			}
		}
		return params.toString();
	}

	/**
	 * Ends each non-empty line with <br> and drops blank lines, since StringTokenizer skips runs
	 * of delimiters. "a\r\n\r\nb" gives "a<br>b<br>".
	 */
	protected String convertForHtml(String message) {
		StringTokenizer st = new StringTokenizer(message, "\n\r");
		StringBuffer sb = new StringBuffer();
		while (st.hasMoreTokens()) {
			sb.append(st.nextToken()).append("<br>");
		}
		return sb.toString();
	}

	protected FilterConfig config = null;

	protected String TICKET_ATT = "UAMS_SESSION";
	protected String PROFILE_ATT = "PROFILE";
	protected String UAMS_LOGOUT = "Logout";
	protected String errorMessage = "errorMessage";
	protected String UAMS_ID = "UAMS_ID";
	protected String UAMS_FORMS_DIR = "UamsForms"; // hard code reference from
													// uamsforms
	protected String UAMS_FORMS_IMAGES = "form_images"; // hard code reference
														// from
														// uamsforms
	public static final String APP_ID = "app_id";
	public static final String PN_UAMS_FAILURE_PAGE_NAME = "/FailurePage.jsp";
	public static final String PN_UAMS_REJECT_PAGE_NAME = "/RejectPage.jsp";
	public static final String PN_UAMS_LOGOUT_PAGE_NAME = "/LogoutPage.jsp";
	protected String failurePage;
	protected String rejectPage;
	protected String logoutPage;
	protected String CTX_KEY = "ctx";

	protected ServletLoginService loginService = null;

	protected UamsProfileService profileService = null;
	protected UamsSystemPropertiesReader propsReaderService = null;
	protected UamsTicketAttrHelper ticketAttrHelper = null;

	public static final String PN_INFO_COLLECTOR = "info.collector.class";
	public static final String DEFAULT_INFO_COLLECTOR = null;
	protected LoginInfoCollector infoCollector = null;

	public static final String PN_CTX_HISTORY_SIZE = "ctx.histories.size";
	protected static int DEFAULT_CTX_HISTORY_SIZE = 10000;
	public static final String PN_CTX_HISTORY_TTL = "ctx.histories.ttl";
	protected static int DEFAULT_CTX_HISTORY_TTL = 3000;
	protected LRUTable ctxHistoryLRU = null;

	public static final String PN_SECURITURY_FLAG = "servlet.login.disable";
	public static final String DEFAULT_PN_SECURITURY_FLAG = "false";
	protected boolean securityOn;

	public static final String PN_FAILURE_REASON_FLAG = "servlet.login.presentFailureReason";
	public static final String DEFAULT_PN_FAILURE_REASON_FLAG = "false";
	public final static String PN_SERVLT_LOCALE_LANGUAGE = "servlet.locale.language";
	public final static String PN_SERVLT_LOCALE_COUNTRY = "servlet.locale.country";

	public final static String REJECT_ERROR_MESSAGE = "LOGINFILTER.wrong_username_password";
	// default rejectError
	public final static String REJECT_ERROR_MESSAGE_DEFAULT = "You have entered wrong username or password. Please try again";

	// properties file defaults to default JVM locale
	protected Locale locale = Locale.getDefault();

	protected boolean presentFailureMessage;

	public static final String PN_LOGIN_RAND_ALGORITHM = "servlet.login.random.algorithm";
	public static final String DEFAULT_LOGIN_RAND_ALGORITHM = "SHA1PRNG";

	protected String username = "USERNAME";
	protected String password = "PASSWORD";
	protected SecureRandom random;

	protected boolean first = true;
}
