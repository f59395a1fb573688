/*
 * Keeps the login ticket in a browser cookie named "ticket". init reads the cookie domain, path
 * and the HttpOnly and Secure flags from the module properties, and createService hands out a
 * TraceMarker that uses them. setTicket Base64-encodes the ticket and writes the Set-Cookie header
 * itself, getTicket decodes it back, and removeTicket sends an empty cookie that expires at once.
 * TraceMarker wraps each of these three calls with debug entry and exit logging and masks the
 * ticket.
 */
package mellano.uamsimpl.client.login.servlet;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.servlet.UamsMarker;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

public class MarkerModule extends UamsAbstractModule {

	protected class Marker implements UamsMarker, UamsService {
		public String getTicket(ServletRequest request) {

			Cookie[] cookies = ((HttpServletRequest)request).getCookies();
			String ticket = null;
			// A null cookie array gives zero passes and a null result; if several cookies are
			// named "ticket", the last one that decodes wins, and one that fails to decode leaves
			// the earlier value in place.
			for(int i = 0, len = (cookies==null?0:cookies.length); i < len; i++) {
				Cookie temp = cookies[i];
				if(temp.getName().equals("ticket")) {
					try {
						// The MIME decoder skips characters outside the Base64 alphabet instead of
						// failing on them. The bytes become a String in the platform default
						// charset, the same charset setTicket uses in getBytes.
						Base64.Decoder decoder = Base64.getMimeDecoder();
						ticket = new String(decoder.decode(temp.getValue()));
					} catch(IllegalArgumentException e) {
						DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, "Failed to decode ticket from cookie.");
					}
				}
			}
			return ticket;
		}

		public void setTicket(ServletResponse response, String ticket) {
			Base64.Encoder encoder = Base64.getEncoder();
			ticket = encoder.encodeToString(ticket.getBytes());

			// The line breaks are stripped because a cookie value cannot contain CR or LF.
			Cookie cookie = new Cookie("ticket", ticket.replaceAll("[\\r\\n]", ""));
			if(domain != null) cookie.setDomain(domain);
			if(path != null) cookie.setPath(path);
			addSessionCookie(response, cookie, setCookieHttpOnly, setCookieSecure);
	}
		
		private void addSessionCookie(ServletResponse response, Cookie cookie, boolean setCookieHttpOnly, boolean setCookieSecure) {
			// Builds the Set-Cookie header by hand: name, value, domain (if set), path (if set),
			// and the HttpOnly and/or Secure flags if needed.
			StringBuffer header = new StringBuffer();
			String cookieName =  cookie.getName();
			if(cookieName != null && !cookieName.equals("")) header.append(cookieName);
			String cookieValue = cookie.getValue();
			// Example: ticket "abc" with the default path "/" and HttpOnly on gives the header
			// "ticket=YWJj;Path=/; HttpOnly".
			if(cookieValue != null) header.append("="+cookieValue);
			String cookieDomain = cookie.getDomain();
		    if (cookieDomain != null) header.append(";Domain="+cookieDomain);
		    String cookiePath = cookie.getPath();
		    if (cookiePath != null) header.append(";Path="+cookiePath);
		    // Only this hand-built header carries the HttpOnly and Secure flags; the expiring
		    // cookie in removeTicket goes through addCookie without them.
		    if (setCookieHttpOnly) header.append("; HttpOnly");
			if (setCookieSecure) header.append("; secure");
		    ((HttpServletResponse)response).addHeader("Set-Cookie", header.toString());
		}
		
		

		public void removeTicket(ServletResponse response, String ticket) {
			Cookie cookie = new Cookie("ticket", "");
			if(domain != null) cookie.setDomain(domain);
			if(path != null) cookie.setPath(path);
			// A max age of zero asks the browser to delete the cookie. The domain and path are set
			// as in setTicket so the browser treats it as the same cookie.
			cookie.setMaxAge(0);
			((HttpServletResponse)response).addCookie(cookie);
		}
	}

	/**
	 * Adds debug logging around each Marker call and leaves the cookie handling to Marker.
	 */
	protected class TraceMarker extends Marker {

		protected TraceMarker() {
			super();
		}

		public String getTicket(ServletRequest request) {
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				// Hashtable rejects null values, so a null request is logged as the string "null".
				params.put("request", (request == null ? "null" : (Object)request));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}
			String returnObject = null;
			returnObject = super.getTicket(request);

			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				// the ticket itself is a credential and is masked in the log
				params.put("returnObject", (returnObject == null ? "null" : (Object)"***"));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}
			return returnObject;
		}

		public void setTicket(ServletResponse response, String ticket) {
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("response", (response == null ? "null" : (Object)response));
				params.put("ticket", (ticket == null ? "null" : (Object)"***"));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}
			super.setTicket(response, ticket);

			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}
		}

		public void removeTicket(ServletResponse response, String ticket) {
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("response", (response == null ? "null" : (Object)response));
				params.put("ticket", (ticket == null ? "null" : (Object)"***"));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}

			super.removeTicket(response, ticket);
			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}
		}
	}

	protected UamsTicketAttrHelper ticketAttrHelper = null;
	public static final String PN_COOKIE_DOMAIN = "cookie.domain";
	/**
	 * A null domain leaves out the Domain attribute, so the browser scopes the cookie to the host
	 * that set it.
	 */
	public static String DEFAULT_COOKIE_DOMAIN = null;
	public static final String PN_COOKIE_PATH = "cookie.path";
	/**
	 * The root path makes the cookie visible to every path on the host unless the property
	 * overrides it.
	 */
	protected static String DEFAULT_COOKIE_PATH = "/";
	public static final String PN_SET_COOKIE_HTTP_ONLY = "set.cookie.http.only";
	private boolean setCookieHttpOnly;
	public static final String PN_SET_COOKIE_SECURE = "set.cookie.secure";
	private boolean setCookieSecure;
	protected String domain = null;
	protected String path = null;

	@Override
	public UamsModuleDescriptor introduce() {
	    return null;
	  }
	
	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
		domain = props.getString(PN_COOKIE_DOMAIN, DEFAULT_COOKIE_DOMAIN);
		path = props.getString(PN_COOKIE_PATH, DEFAULT_COOKIE_PATH);
		// Both flags are off when their properties are absent.
		setCookieHttpOnly = props.getBoolean(PN_SET_COOKIE_HTTP_ONLY, false);
		setCookieSecure = props.getBoolean(PN_SET_COOKIE_SECURE, false);
	}

	/**
	 * Every service this module creates is the tracing variant, so each ticket call can be logged
	 * at debug level.
	 */
	protected UamsService createService() throws UamsOperationException {
		return new TraceMarker();
	}
}
