/*
 * Handles the return step of a single sign-on login by reading the application ID, ticket and
 * target URL from request parameters and storing them in the HTTP session. It also stores the user
 * name resolved from the ticket, the target host and port, and the user profile. When an
 * application ID was sent, the session ticket is then replaced by an extended ticket carrying an
 * "appId" attribute. A missing ticket or target URL, or a failure while fetching the profile or
 * extending the ticket, ends the call with UamsOperationException.
 */
package mellano.uamsimpl.client.login.sso.servlet.sp;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.shared.ticket.UamsTicketAttributeImpl;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Hashtable;

import javax.mail.URLName;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UamsLoginCompleteServletImpl extends UamsLoginCompleteServlet {

    // ---------------------------------------------- Overridden Methods

    public void callbackService(ServletRequest request, ServletResponse response) throws UamsException {
        HttpSession session = ((HttpServletRequest) request).getSession();
        String applicationID = request.getParameter(ATT_APP_ID);
		String ticket;
		String username;
		Hashtable profile;

        // save the relevant params in session
		if (applicationID != null) {
			// Stored only when the parameter is present; the same local value later picks the
			// profile lookup variant and decides whether the ticket is extended.
			session.setAttribute(ATT_APPLICATION_ID, applicationID);
			DebugLog.log("N/A", this, "callbackService", ATT_APPLICATION_ID.concat("=").concat(applicationID));
		}

		ticket = request.getParameter(UamsServletUtil.TICKET);
		if (ticket == null)
			throw new UamsOperationException("Failed to obtain UAMS ticket.");
		else {
			// Written before the later steps, so the session keeps the plain ticket even if the
			// target URL, profile or extension step throws.
			session.setAttribute(ATT_TICKET, ticket);
			username = ticketHelper.getPrincipalName(ticket, ticket);
			session.setAttribute(ATT_USERNAME, username);
			// the ticket value itself is not written to the log
			DebugLog.log("N/A", this, "callbackService", ATT_TICKET.concat("=<hidden>").concat(";")
				.concat(ATT_USERNAME).concat("=").concat(username));
		}

		String target = request.getParameter(UamsServletUtil.TARGET_URL);
		if (target == null)
			throw new UamsOperationException("Failed to obtain target URL.");
		URLName targetURLName = new URLName(target);
		session.setAttribute(ATT_LOCAL_HOST, targetURLName.getHost());

		String port = new Integer(targetURLName.getPort()).toString();
		session.setAttribute(ATT_LOCAL_PORT, port);

		try {
			// Without an application ID the profile is fetched for the ticket alone; with one, it
			// is scoped to that application.
			if (applicationID == null)
				profile = profileService.getProfile(ticket);
			else
				profile = profileService.getProfile(ticket, applicationID);
		} catch (UamsException exception) {
			String error = UamsException.getNestedMessage("failed to get profile", exception);
			DebugLog.log("N/A", this, "callbackService", error);
			// Rethrown as UamsOperationException, so callers catching UamsException see this
			// failure.
			throw new UamsOperationException(error);
		}

		session.setAttribute(ATT_PROFILE, profile);
		// Unlike the ticket, the whole profile Hashtable is written to the log through its
		// toString.
		DebugLog.log("N/A", this, "callbackService", ATT_PROFILE.concat("=").concat(profile.toString()));

		if (applicationID != null) {
			String extTicket = null;
			try {
				UamsTicketAttribute appIDAttribute = new UamsTicketAttributeImpl("appId");
				appIDAttribute.add(applicationID);
				// The single-valued "appId" attribute is attached to the current ticket, and the
				// returned string becomes the extended ticket.
				extTicket = ticketAttrHelper.setAttributes(null, ticket, new UamsTicketAttribute [] {appIDAttribute}, null);
			} catch (UamsException exception) {
				String error = UamsException.getNestedMessage("failed to create the extended ticket", exception);
				DebugLog.log("N/A", this, "callbackService", error);
				throw new UamsOperationException(error);
			}
			// Overwrites the plain ticket stored earlier under the same attribute, so later
			// readers of ATT_TICKET get the extended one.
			session.setAttribute(ATT_TICKET, extTicket);
			DebugLog.log("N/A", this, "callbackService", ATT_TICKET.concat("=<hidden>"));
		}
    }
}
