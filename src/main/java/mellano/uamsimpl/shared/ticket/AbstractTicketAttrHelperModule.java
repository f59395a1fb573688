package mellano.uamsimpl.shared.ticket;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.shared.startup.UamsPrimaryStartupModule;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 *This module provides the implementation for the UamsTicketAttrHelper service.
 * 
 */
public abstract class AbstractTicketAttrHelperModule extends UamsAbstractModule {

	/** 
	 * this property indicate to the module to ignore the existence of a ticket helper service.
     * When a ticket helper is ignored the module uses a simple version for the isTicket and
     * validTicket methods.
	 */
	public static final String PN_TICKET_HELPER_IGNORE = "ticket.helper.ignore";
	
	/**
     * the ticket helper service in use
     */
	public static final String PN_TICKET_HELPER = "ticket.helper.service";
	/**
	 * Default value of the TICKET_HELPER module property 
	 */
	public static final String DEFAULT_TICKET_HELPER = null;

    /**
     * The size of the cache that holds the attributes information
     */
    public static final String PN_CACHE_SIZE = "cache.size";
    /**
     * Default cache capacity, used when cache.size is absent from the module properties.
     */
    public static final int DEFAULT_CACHE_SIZE = 1001;

    /**
     * The default value for TICKET_HELPER_IGNORE module property 
     */
    public static final boolean DEFAULT_TICKET_HELPER_IGNORE = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsAbstractModule#introduce()
	 */
    public UamsModuleDescriptor introduce() {
		// No descriptor is supplied here.
		return null;
	}

    /**
     * Set by init to the looked-up helper or to a DummyTicketHelper; null after terminate.
     */
    protected UamsTicketHelper tktHelper = null;
    /**
     * Parsed ticket data keyed by the exact ticket string; created in init with cache.size
     * entries.
     */
    protected LRUTable tktCache = null;
    /**
     * True when ticket.helper.ignore was set, meaning the dummy helper is in use.
     */
    protected boolean noTicketHelper = false;

    class DummyTicketHelper implements UamsTicketHelper {

    	public boolean isTicket(Object secret, String ticket)
		throws UamsSecurityException, UamsOperationException {
			return true;
		}
    	public boolean isValid(Object secret, String ticket)
		throws UamsSecurityException, UamsOperationException {
            return true;
		}
		public String getPrincipalName(Object secret, String ticket)
		throws UamsException {

			throw new UamsNotImplementedException(getClass().getName()+".getPrincipalName is not implemented");
		}

		public String wrap(Object secret, byte[] ticketbytes)
		throws UamsException {
			throw new UamsNotImplementedException(getClass().getName()+".wrap is not implemented");
		}
		public byte[] unwrap(Object secret, String ticket)
		throws UamsException {
			throw new UamsNotImplementedException(getClass().getName()+".unwrap is not implemented");

		}

		public void resetIdleTime(Object secret, String ticket)
		throws UamsSecurityException, UamsOperationException {
		}

		public void refresh(Object secret, String ticket)
		throws UamsSecurityException, UamsOperationException {
			// Refresh does only what resetIdleTime does, which here is nothing.
			resetIdleTime(secret,ticket);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.
	 * UamsModuleManagmentContext, mellano.uams.module.UamsConfigProperties)
	 */

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
	throws UamsOperationException {

		// The base class is initialised before this module reads its own properties.
		super.init(ctx, props);
		// try to handle a ticket helper property first
		noTicketHelper = props.getBoolean(PN_TICKET_HELPER_IGNORE, DEFAULT_TICKET_HELPER_IGNORE);
		if (!noTicketHelper) 
		{
			String tiketHelperName = props.getString(PN_TICKET_HELPER, DEFAULT_TICKET_HELPER);
			// DEFAULT_TICKET_HELPER is null, so a missing ticket.helper.service property always
			// fails init unless the helper is ignored.
			if (tiketHelperName == null) {
				throw new UamsConfigurationException(
						"Ticket helper property was not specified");
			}
			// The cast throws ClassCastException if the named service is not a UamsTicketHelper.
			tktHelper = (UamsTicketHelper) ctx.lookup(tiketHelperName);
			if (tktHelper == null)
			{
				// A name that resolves to nothing is a configuration error, not a silent fallback
				// to the dummy.
				throw new UamsConfigurationException(
						"Failed to obtain a ticket helper service '"
						+ tiketHelperName + "'");
			}
		}
		else
		{
			//  sets a nop ticket helper service 
	        UamsPrimaryStartupModule.logInitMessages("AbstractTicketAttrHelperModule: the DummyTicketHelper will be used.");
			tktHelper = new DummyTicketHelper();
		}
		
		// get the size of the lru cache of the tickets objects 
		tktCache = new LRUTable(props.getInt(PN_CACHE_SIZE, DEFAULT_CACHE_SIZE));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsAbstractModule#terminate()
	 */
	public void terminate() throws UamsOperationException {
		// After this, service calls that reach the cache or helper fail until init runs again.
		tktCache = null;
		tktHelper = null;
	}

	protected UamsService createService() throws UamsOperationException {
		// The trace variant is what callers get, so isValid and isTicket go through traceOnIsValid
		// and traceOnIsTicket rather than onIsValid and onIsTicket.
		return new TraceTicketAttrHelperSrv();
	}

	/**
	 * Decodes a ticket string into attribute data; getTicketData calls it only on a cache miss.
	 */
	protected abstract TicketAttributeData ticketToData(Object session,
			String tkt) throws UamsSecurityException, UamsOperationException;

	/**
	 * Encodes data into a ticket string that ticketToData must be able to decode back.
	 */
	protected abstract String dataToTicket(Object session, TicketAttributeData data)
			throws UamsSecurityException, UamsOperationException;
	
	/**
	 * Plain ticket check, used by TicketAttrHelperSrv.isTicket.
	 */
	protected abstract boolean onIsTicket(Object session, String tkt) throws UamsSecurityException,
			UamsOperationException;
	/**
	 * Ticket check used by the trace service that createService returns.
	 */
	protected abstract boolean traceOnIsTicket(Object session, String tkt) throws UamsSecurityException,
	UamsOperationException;

	protected abstract boolean onIsValid(Object session, String tkt) throws UamsSecurityException,
			UamsOperationException;
	
	protected abstract boolean traceOnIsValid(Object session, String tkt) throws UamsSecurityException,
	UamsOperationException;

	protected abstract String onGetPrincipalName(Object session, String ticket)
			throws UamsSecurityException, UamsOperationException;

	protected abstract void onResetIdleTime(Object session, String ticket)
	throws UamsSecurityException, UamsOperationException;

	protected TicketAttributeData getTicketData(Object session, String tkt)
			throws UamsSecurityException, UamsOperationException {
		// A null ticket is logged as an error and rejected before it can reach the cache.
		if (tkt == null) {
			UamsOperationException oe = new UamsOperationException("Null ticket string.");
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TICKET_SERVICE, oe);
			throw oe;
		}
		// A hit reuses the parsed data, so ticketToData runs once per distinct ticket string while
		// it stays cached.
		CacheResult res = tktCache.get(tkt);
		TicketAttributeData data;
		if (res != null) {
			data = (TicketAttributeData) res.getObject();
		} else {
			data = ticketToData(session, tkt);
			// Stored under the string the caller passed, so later lookups with the same string
			// hit.
			tktCache.put(tkt, data);
		}
		try {
			// The copy is returned so callers can add or remove attributes without changing the
			// cached entry; a clone failure becomes a UamsOperationException.
			return (TicketAttributeData) data.clone();
		} catch (Exception e) {
			throw new UamsOperationException(UamsException
					.getNestedMessage(e));
		}
	}

	/**
	 * Caches data under a ticket string without parsing it, so the next lookup of that string
	 * skips ticketToData.
	 */
	protected void setTicketData(String tkt, TicketAttributeData data) {
		tktCache.put(tkt, data);
	}

	/*
	 * The ticket helper service for this module.
	 */
	protected class TicketAttrHelperSrv implements UamsTicketAttrHelper, UamsTicketHelper 
	{

		public boolean isTicket(Object session, String tkt)
		throws UamsSecurityException, UamsOperationException {
			return onIsTicket(session, tkt);
		}
		public boolean isValid(Object session, String tkt)
		throws UamsSecurityException, UamsOperationException {
			return onIsValid(session, tkt);
		}

		public String getPrincipalName(Object session, String ticket)
		throws UamsSecurityException, UamsOperationException {
			return onGetPrincipalName(session, ticket);
		}

		public String wrap(Object session, byte[] ticketbytes)
		throws UamsException {
			// Goes straight to the ticket helper; with the dummy helper this throws
			// UamsNotImplementedException.
			return tktHelper.wrap(session, ticketbytes);
		}

		public byte[] unwrap(Object session, String ticket)
		throws UamsException {
			return tktHelper.unwrap(session, ticket);
		}

		public String getInitTicket(Object session, String tkt)
		throws UamsSecurityException, UamsOperationException,
		UamsNotImplementedException {
			return getTicketData(session, tkt).getInitTicket();
		}

		public String setAttributes(Object session, String tkt,
				UamsTicketAttribute[] setAttr, String[] removeKeys)
		throws UamsSecurityException, UamsIllegalArgumentException,
		UamsOperationException, UamsNotImplementedException {
			
			// Works on the clone from getTicketData, so the entry cached under tkt is left
			// unchanged.
			TicketAttributeData data = getTicketData(session, tkt);
			// Removals run before additions, so a key named in both removeKeys and setAttr ends up
			// set to the new value.
			if (removeKeys != null) {
				for (int i = 0; i < removeKeys.length; i++) {
					data.remove(removeKeys[i]);							
				}
			}
			if (setAttr != null) {
				for (int i = 0; i < setAttr.length; i++) {
					UamsTicketAttribute attr = setAttr[i];
					data.set(attr);							
				}
			}
			// The edited data yields a new ticket string, which is cached under that new string so
			// an immediate lookup of it needs no decoding.
			String t = dataToTicket(session, data);
			setTicketData(t, data);
			return t;
		}

		public UamsTicketAttribute getAttribute(Object session, String tkt,
				String key) throws UamsSecurityException,
				UamsOperationException, UamsNotImplementedException {
			try {
				TicketAttributeData data = getTicketData(session, tkt);
				UamsTicketAttribute val = data.get(key);
				if (val == null) {
					return null;
				}
				// The data is already a copy, but its attribute objects may be shared with the
				// cache, so the attribute itself is cloned too.
				return (UamsTicketAttribute) val.clone();
			} catch (UamsOperationException e) {
				// Operation errors pass through unchanged; any other exception, such as a failed
				// clone, is wrapped.
				throw e;
			} catch (Exception e) {
				throw new UamsOperationException(
						UamsException.getNestedMessage(e));
			}
		}

		public UamsTicketAttribute[] getAttributes(Object session, String tkt)
				throws UamsSecurityException, UamsOperationException,
				UamsNotImplementedException {
			// Unlike getAttribute, the attributes in this array are not cloned.
			return getTicketData(session, tkt).toArray();
		}
		public void resetIdleTime(Object session, String ticket)
		throws UamsSecurityException, UamsOperationException {
			onResetIdleTime(session, ticket);
		}
		public void refresh(Object secret, String ticket)
		throws UamsSecurityException, UamsOperationException {
			// Refresh is the same as resetIdleTime here.
			resetIdleTime(secret,ticket);
		}
	}

	/**
	 * Overrides only isValid and isTicket to use the traceOn* hooks; every other method is
	 * inherited unchanged.
	 */
	protected class TraceTicketAttrHelperSrv extends TicketAttrHelperSrv {

		protected TraceTicketAttrHelperSrv() {
			super();
		}
	
		public boolean isValid(Object session, String ticket) throws UamsSecurityException,
		UamsOperationException {
			
			return traceOnIsValid(session, ticket);
		}    	
		public boolean isTicket(Object session, String ticket) throws UamsSecurityException,
		UamsOperationException {
			
			return traceOnIsTicket(session, ticket);
		}    	
	}
	
}
