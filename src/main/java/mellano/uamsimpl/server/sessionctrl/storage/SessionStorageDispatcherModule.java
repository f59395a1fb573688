/*
 * Picks one session storage service at init and exposes a service that forwards every call to it.
 * init reads the boolean mode property, takes the service name from the key that matches the mode,
 * looks that name up in the management context and stores the result in m_delegateManager. Each
 * SessionStorageManager built by createService reads that shared field on every call, so init must
 * complete first. Before init and after terminate the field is null, and any forwarded call throws
 * NullPointerException.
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
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionUpdatableStorageService;

import java.util.List;

/**

Backward pointing proxy for the user chosed session storage organ.
Supports distribution between regular and interoperability behaviour.
*/
public class SessionStorageDispatcherModule extends UamsAbstractModule {
	/**
	 * Names the delegate service that is looked up when the mode property is false or absent.
	 */
	public final static String PN_REGULAR_MANAGER = 
		 "regular.sess.backend.stor"; 
	
	/**
	 * Names the delegate service that is looked up when the mode property is true.
	 */
	public final static String PN_INTROPBLTY_MANAGER = 
				"interoperability.sess.backend.stor";

	public final static String PN_INTROPBLTY_MODE = 
		"interoperability.mode"; 

	
	/**
	 * Shared by every SessionStorageManager instance; it is set only in init and cleared only in
	 * terminate.
	 */
	protected UamsSessionUpdatableStorageService m_delegateManager = null;
	protected boolean m_intropbltyMode = false;
	
	public SessionStorageDispatcherModule() {
		super();
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props ) throws UamsOperationException {
		super.init( ctx, props );
				
		// An absent mode property counts as false, so the regular key then becomes the required
		// one.
		m_intropbltyMode = props.getBoolean( PN_INTROPBLTY_MODE, false );
		String name = null;
		
		if( m_intropbltyMode )
		{
			// interoperability setup order looked upon
			name = props.getString( PN_INTROPBLTY_MANAGER, null );
			// Only the key for the chosen mode is read, so init fails here even when the other
			// mode's key is set.
			if (name == null)
				throw new UamsConfigurationException(PN_INTROPBLTY_MANAGER + " is not configured.");
		}
		else
		{
			name = props.getString( PN_REGULAR_MANAGER, null );
			if (name == null)
				throw new UamsConfigurationException(PN_REGULAR_MANAGER + " is not configured.");
		}
		
		
		// The cast throws ClassCastException if the named service does not implement the updatable
		// storage interface; a null lookup result passes the cast and is rejected just below.
		m_delegateManager =  ( UamsSessionUpdatableStorageService ) ctx.lookup( name );
		
		if (m_delegateManager == null) {
			throw new UamsOperationException("Session control service " + name + " was not found.");
		}
	}

	/* (non-Javadoc)
	 * @see mellano.uams.module.UamsAbstractModule#createService()
	 */
	public UamsService createService() {
		// Each call returns a new forwarder, but all of them read the module's current delegate
		// field, so a later init changes their target as well.
		return 	new SessionStorageManager();
	}
	
	public void terminate() throws UamsOperationException 
	{
		super.terminate();
		// Cleared after the superclass terminates; forwarders still held by callers then throw
		// NullPointerException on their next call.
		m_delegateManager = null;
	}
	

	
	/* ================================================================================
				   delegating class 
	   ================================================================================  
	 */
	protected class SessionStorageManager implements UamsSessionUpdatableStorageService
	{
		/**
		 * Arguments, results and exceptions pass through unchanged, and no method of this class
		 * adds checks, retries or logging.
		 */
		public void removeObjects(Object reserved, String filter) throws UamsException {
			m_delegateManager.removeObjects( reserved, filter );
		}

		public void resetIdleTime(Object reserved, String sessionID) throws UamsException {
			m_delegateManager.resetIdleTime(reserved, sessionID);
		}

		public void addObject(Object session, UamsObject obj) throws UamsDuplicationException,
				UamsVerificationException, UamsNotActiveException, UamsException {
			m_delegateManager.addObject(session, obj);
		}

		public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException,
				UamsException {
			return m_delegateManager.getNames(session, filter, max);
		}

		public UamsObject getObject(Object session, String name) throws UamsNotFoundException,
				UamsNotActiveException, UamsException {
			return m_delegateManager.getObject(session, name);
		}

		public UamsEnumeration getObjects(Object session, String filter, long max) throws UamsNotActiveException,
				UamsException {
			return m_delegateManager.getObjects(session, filter, max);
		}

		public void removeObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException,
				UamsException {
			m_delegateManager.removeObject(session, name);
		}

		public void setObject(Object session, UamsObject obj) throws UamsNotFoundException, UamsVerificationException,
				UamsNotActiveException, UamsException {
			m_delegateManager.setObject(session, obj);
		}

		public void updateSessions(List<UamsSession> sessions) throws UamsException {
			m_delegateManager.updateSessions(sessions);
		}
	}//end of delegating class
	
}
