package mellano.uamsimpl.server.profile;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsProfileService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
 * Builds a profile Hashtable for a session or ticket. The user name goes in first, then each
 * configured handler runs in configured order, then the ticket is added.
 */
public class GenProfileModule extends UamsAbstractModule {
	/**
	 * The property name for the session control to be used.
	 */
	public static final String PN_SESSION_CTRL      = "session.ctrl";
	/**
	 * The property name where the the profile handlers are configured.
	 */
	public static final String PN_PROF_HANDLERS     = "profile.creation.handlers";
	/**
	 * The property name for the ticket attribute helper
	 */
	public static final String PN_TICKET_ATTR_HELPER = "ticket.attribute.helper";

	/**
	 * the session control object
	 */
	protected UamsSessionCtrlService  sessionCtrl = null;
	/**
	 * The array of handlers to the profile
	 */
	protected ProfileCreHandler[]  handlers = null;
	/**
	 * The ticket attibute helper
	 */
	protected UamsTicketAttrHelper tktAttrHelper = null;


	public void init (UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException {
        super.init (ctx, props);

        String sessionCtrlName = props.getString(PN_SESSION_CTRL, null);
	    if (sessionCtrlName == null)
	        throw new UamsConfigurationException("not configured: "
	                                   + PN_SESSION_CTRL);

	    // A null lookup means no module is registered under that name.
	    sessionCtrl = (UamsSessionCtrlService) ctx.lookup(sessionCtrlName);

	    if (sessionCtrl == null)
		    throw new UamsOperationException("sessionCtrl not found: " +
						 sessionCtrlName);

	    // Handlers are optional. With none configured, the profile holds only the user name keys
	    // and the ticket.
	    String[] hndls = props.getStringArray(PN_PROF_HANDLERS, null);
	    int len = hndls == null ? 0 : hndls.length;
	    handlers = new ProfileCreHandler[len];
	    for (int i = 0; i < len; i++) {
	        ProfileCreHandler handler = (ProfileCreHandler) ctx.lookup(hndls[i]);

	        // A single unresolved handler name fails the whole init.
	        if (handler == null)
		        throw new UamsOperationException("ProfileHandler not found: " +
						     hndls[i]);

	        handlers[i] = handler;
	    }

	    String attrHelperName = props.getString(PN_TICKET_ATTR_HELPER, null);

		if (attrHelperName == null)
			throw new UamsConfigurationException("not configured: " +
									   PN_TICKET_ATTR_HELPER);

		tktAttrHelper = (UamsTicketAttrHelper) ctx.lookup(attrHelperName);
		if (tktAttrHelper == null)
			throw new UamsOperationException("ticket attibute helper not found: "
							 + attrHelperName);
	}

	/**
      * This method can be implemented in order to introduce the configuration
      * parameters  that should be defined for the instance of the module. The
	  * method returns a <code>UamsModuleDescriptor</code> object that
	  * encapsulates this definition.
	  *
	  * @return <code>UamsModuleDescriptor</code> that describes the
	  * constraints of the configuration parameters. If &quot;null&quot; is
	  * returned it means that no definition is provided.
      */
	public UamsModuleDescriptor introduce () { return null; }

	public void terminate () {
	    sessionCtrl = null;
		handlers = null;
		tktAttrHelper = null;
	}

	/**
	 * Creates the service instance.
	 * @return UamsService the service instance
	 */
	protected UamsService createService()
		throws UamsOperationException  {
		return new GenProfileServiceImpl();
	}

	/**
	 * A non-static inner class, so each call reads the module's current handlers, session control
	 * and ticket helper.
	 */
	protected class GenProfileServiceImpl implements UamsProfileService {

		public Hashtable getProfile(UamsSession session, String appName)
			throws UamsNotFoundException, UamsNotActiveException, UamsException {

			// Handlers never receive a null scope; a missing application name becomes "".
			if (appName == null)
				appName = "";

			Hashtable profile = new Hashtable ();

			// A null session yields an empty profile rather than an exception, and no handler is
			// called.
			if (session == null) {
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_PROFILE_SERVICE,
							 "GenProfileService: the session is null");
				return profile;
			}

			String username = session.getUserName ();

			// Both keys carry the same name and are written before the handlers run, so a handler
			// can overwrite them.
			if (username != null) {
				profile.put("UamsUsername", username);
				profile.put("userId", username);
			}

			// Handlers run in configured order, and a later put replaces an earlier one's key. Any
			// exception aborts the whole profile.
			for (int j = 0; j < handlers.length; j++)
				handlers[j].handle (profile, session, appName);

			// Written after the handlers, so no handler can override UamsTicket. The value comes
			// from the session name through the ticket helper.
			String ticket = tktAttrHelper.getInitTicket ((Object) session,  session.getName());
			profile.put ("UamsTicket", ticket);

			return (profile);
		}

		public Hashtable getProfile (String ticket)
			throws UamsNotFoundException, UamsNotActiveException, UamsException {

			// If the ticket carries an appId attribute, its value becomes the scope; otherwise the
			// scope is "".
			UamsTicketAttribute attr
				= tktAttrHelper.getAttribute( (Object) ticket,  ticket, "appId");

			if (attr != null) {
				ticket = tktAttrHelper.getInitTicket ( (Object) ticket,  ticket);
				return getProfile (ticket, (String) attr.get ());
			}

			return getProfile (ticket, "");
		}

		public Hashtable getProfile (String ticket, String appName)
			throws UamsNotFoundException, UamsNotActiveException, UamsException {

			if (appName == null)
				appName = "";

			// The ticket is converted to its initial ticket before the session lookup, and that
			// converted value is what UamsTicket holds.
			ticket = tktAttrHelper.getInitTicket ((Object)ticket, ticket);

			Hashtable profile = new Hashtable ();

			UamsSession session = null;

		    // Any UamsException from the lookup yields an empty profile with no user name and no
		    // ticket. Runtime exceptions still propagate.
		    try {
				session = sessionCtrl.getSession ((Object) ticket,  ticket);
			} catch (UamsException e) {
			    // no session for this ticket: an empty profile is returned
			    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_PROFILE_SERVICE, e);
			    return profile;
			}

			String username = session.getUserName ();

			if (username != null) {
				profile.put("UamsUsername", username);
				profile.put("userId", username);
			}

			for (int j = 0; j < handlers.length; j++)
				handlers[j].handle (profile, session, appName);

			profile.put ("UamsTicket", ticket);

			return (profile);
		}
	}
}
