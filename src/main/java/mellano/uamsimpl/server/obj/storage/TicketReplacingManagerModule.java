/*
 * Rewrites the name passed to getObject when that name is a ticket. The ticket helper, looked up
 * by the ticket_helper.service property in init, decides whether the name is a ticket for the
 * session and, if so, supplies the principal name used for the delegate lookup. All other
 * operations forward unchanged.
 */
package mellano.uamsimpl.server.obj.storage;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

public class TicketReplacingManagerModule extends DelegationObjectManagerModule {

	// PROPERTIES {
	public static final String PN_TICKET_HELPER_SERVICE = "ticket_helper.service";
	// PROPERTIES }

	protected UamsTicketHelper ticketHelper = null;

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		// Base init runs first; a missing property aborts with UamsConfigurationException and a
		// failed lookup with UamsOperationException.
		super.init(ctx, props);
		// initialize ticket helper
		String tHelperName = props.getString(PN_TICKET_HELPER_SERVICE, null);
		if (tHelperName == null) {
			throw new UamsConfigurationException("not configured: " + PN_TICKET_HELPER_SERVICE);
		}
		ticketHelper = (UamsTicketHelper) ctx.lookup(tHelperName);
		if (ticketHelper == null) {
			throw new UamsOperationException("ticket helper service not found: " + tHelperName);
		}
	}

	protected UamsService createService() {
		return new TicketReplaceService();
	}

	protected class TicketReplaceService extends DelegationObjectManagerModule.DelegationManagerService {
		protected TicketReplaceService() {
			super();
		}

		public UamsObject getObject(Object session, String name) throws UamsException {
			// isTicket and getPrincipalName both receive the caller's session and the original
			// name; a plain name goes to the delegate untouched.
			String userName = ticketHelper.isTicket(session, name) ? ticketHelper.getPrincipalName(session, name) : name;
			return super.getObject(session, userName);
		}
	}
}
