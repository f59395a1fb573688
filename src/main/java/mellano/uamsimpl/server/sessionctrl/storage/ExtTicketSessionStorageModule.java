/*
 * Wraps a configured session storage so that lookups, removals and idle-time resets use the key
 * produced by a ticket attribute helper instead of the key the caller passed. init resolves the
 * delegate storage and the helper by name from the module context, and only then builds the
 * service. getService hands out that service until terminate clears all three fields. The inner
 * storage forwards every call to the module's delegate field, which it reads at call time.
 * addObject, setObject, getObjects, getNames and removeObjects pass their arguments through
 * unchanged.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uams.ticket.UamsTicketAttrHelper;

public class ExtTicketSessionStorageModule extends UamsAbstractModule {
	
	/**
	 * Both property values are names, not objects. init passes each one to the context lookup, and
	 * a missing property or a lookup that returns null fails init with a configuration exception.
	 */
	public static final String PN_DELEGATE_STORAGE 		= "delegate.session.storage";
	public static final String PN_TICKET_ATTR_HELPER 	= "ticket.attr.helper";
	
	protected UamsSessionStorageService delegate 	= null;
	protected UamsTicketAttrHelper 		 ticketHelper 	= null;
	protected UamsService 				service 	= null;	

	@Override
	public UamsModuleDescriptor introduce() {
		return null;
	}

	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		String name = props.getString(PN_DELEGATE_STORAGE, null);
		if(name == null)
			throw new UamsConfigurationException("Service " + PN_DELEGATE_STORAGE + " was not configured.");
		// A service that is found but is not a UamsSessionStorageService fails here with
		// ClassCastException rather than the configuration exception.
		this.delegate = (UamsSessionStorageService) ctx.lookup(name);
		if(this.delegate == null)
			throw new UamsConfigurationException("Service " + name + " was not found.");
		name = props.getString(PN_TICKET_ATTR_HELPER, null);
		if(name == null)
			throw new UamsConfigurationException("Service " + PN_TICKET_ATTR_HELPER + " was not configured.");
		this.ticketHelper = (UamsTicketAttrHelper) ctx.lookup(name);
		if(this.ticketHelper == null)
			throw new UamsConfigurationException("Service " + name + " was not found.");
		// This must stay last, because createService reads delegate; building the service before
		// the lookups would wrap a null storage.
		this.service = createService();
	}

	@Override
	public void terminate() throws UamsOperationException {
		// After this, getService returns null until init runs again.
		this.service 	= null;
		this.delegate 	= null;		
		this.ticketHelper = null;
	}

	@Override
	public UamsService getService() {
		return service;
	}

	/**
	 * The extension point. A derived class may override this method 
	 * to create another service.  
	 * 
	 * @return The new service, never null.
	 */
	@Override
	public UamsService createService() {
		return new ExtTicketSessionStorage(delegate);
	}
	
	/**
	 * Session storage that maps the given ticket to its initial ticket before delegating.
	 */
	protected class ExtTicketSessionStorage extends AbstractSessionUpdatableStorageService {

		
		public ExtTicketSessionStorage(UamsSessionStorageService delegate) {
			super(delegate);
		}
		@Override
		public void resetIdleTime(Object reserved, String sessionID) throws UamsException {
			// The session ID is translated by the helper, with the same reserved value as context.
			// The translated value, not the caller's ID, is what reaches the delegate.
			ExtTicketSessionStorageModule.this.delegate.resetIdleTime(reserved, ticketHelper.getInitTicket(reserved, sessionID));
		}
		

		@Override
		public void addObject(Object session, UamsObject obj) throws UamsDuplicationException, UamsVerificationException,
				UamsNotActiveException, UamsException {
			// Added and updated objects are stored under the name the object itself carries; only
			// the name-keyed calls in this class are translated.
			ExtTicketSessionStorageModule.this.delegate.addObject(session, obj);
		}

		@Override
		public void removeObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException,
				UamsException {
			// Removal and getObject translate the name the same way as resetIdleTime, so a call
			// made with a later ticket reaches the entry kept under its initial ticket.
			ExtTicketSessionStorageModule.this.delegate.removeObject(session, ticketHelper.getInitTicket(session, name));
		}

		@Override
		public UamsObject getObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException,
				UamsException {
			return ExtTicketSessionStorageModule.this.delegate.getObject(session, ticketHelper.getInitTicket(session, name));
		}

		@Override
		public void setObject(Object session, UamsObject obj) throws UamsNotFoundException, UamsVerificationException,
				UamsNotActiveException, UamsException {
			ExtTicketSessionStorageModule.this.delegate.setObject(session, obj);
		}

		@Override
		public UamsEnumeration getObjects(Object session, String filter, long max) throws UamsNotActiveException,
				UamsException {
			// Filters are passed untranslated, so they match against stored names exactly as those
			// names are.
			return ExtTicketSessionStorageModule.this.delegate.getObjects(session, filter, max);
		}
		
		@Override
		public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException, UamsException {
			return ExtTicketSessionStorageModule.this.delegate.getNames(session, filter, max);
		}		
		@Override
		public void removeObjects(Object reserved, String filter) throws UamsException {
			ExtTicketSessionStorageModule.this.delegate.removeObjects(reserved, filter);
		}
	}
	

}
