/*
 * Configures a session control service from module properties and serves session calls from local
 * storage, with an external session provider as a fallback. init looks up the storage, factory and
 * provider-manager services by configured name, plus an optional constraints service, and stores
 * them in fields of the module. The inner service reads those fields through the enclosing
 * instance, so init must run before any call reaches it. Opening a session builds a
 * BaseSessionSpec, has the factory create the session, runs the constraints and then stores it.
 * Reading a session tries local storage first and consults the provider manager only when the
 * session is missing locally or fails verification.
 */
package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.invocation.ISessionProviderManager;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

	public class UamsSessionCtrlModule extends UamsAbstractModule
	{
    public static final String PN_SESSION_PERMANENT_STORAGE_SERVICE = "storage.service.name";
    /**
     * Not final and null here, so init throws a configuration exception unless the property is set
     * or this static is assigned first.
     */
    public static         String DEFAULT_SESSION_PERMANENT_STORAGE_SERVICE = null;
    public static final String PN_SESSION_FACTORY_SERVICE = "session.factory.service";
    public static         String DEFAULT_SESSION_FACTORY_SERVICE = null;
    public static final String PN_SESSION_CONSTRAINTS_SERVICE = "session.constraints.service";
    public static final String PN_SESSION_PROVIDER_MANAGER_SERVICE = "session.provider.manager";
    
    protected UamsSessionFactory        sessionFactory    = null;
    protected UamsSessionStorageService storage           = null;
    protected SessionConstraintsService constrService     = null;
		protected ISessionProviderManager   sessProviderManager      = null;
    /**
     * Built by the overridable createService during field initialization, before init has filled
     * the other fields; the service reads them only when a call arrives.
     */
    protected UamsService               service           = createService();

    public UamsSessionCtrlModule()
    {}
    
 public UamsModuleDescriptor introduce()
 {
   return null;
 }

 /**
  * The storage, factory and provider-manager names are required; the constraints name is optional.
  * An absent name raises UamsConfigurationException, and a name that resolves to nothing raises
  * UamsOperationException. Each lookup result is cast, so a service of the wrong type fails with
  * ClassCastException.
  */
 public void init(UamsModuleManagmentContext  ctx, UamsConfigProperties props)throws UamsOperationException
    {
    String storServiceName = props.getString(PN_SESSION_PERMANENT_STORAGE_SERVICE,DEFAULT_SESSION_PERMANENT_STORAGE_SERVICE);
    if ( storServiceName == null) throw new UamsConfigurationException("not configured: "+PN_SESSION_PERMANENT_STORAGE_SERVICE);
    this.storage = (UamsSessionStorageService)ctx.lookup(storServiceName);
    if (storage == null) throw new UamsOperationException("session storage service not found: "+storServiceName);
    String factoryServiceName = props.getString(PN_SESSION_FACTORY_SERVICE,DEFAULT_SESSION_FACTORY_SERVICE);
    if ( factoryServiceName == null) throw new UamsConfigurationException("not configured: "+PN_SESSION_FACTORY_SERVICE);
    this.sessionFactory = (UamsSessionFactory)ctx.lookup(factoryServiceName);
    if (this.sessionFactory == null) throw new UamsOperationException("session factory service not found: "+factoryServiceName);
    // When this property is absent, constrService stays null and openSession skips the constraint
    // step.
    String sessConstrServiceName = props.getString(PN_SESSION_CONSTRAINTS_SERVICE,null);
    if ( sessConstrServiceName != null) 
    {
      this.constrService = (SessionConstraintsService)ctx.lookup(sessConstrServiceName);
      if ( this.constrService == null) throw new UamsOperationException("constraints service not found: "+sessConstrServiceName);
    }
      
    String sessionProviderManagerServiceName = props.getString(PN_SESSION_PROVIDER_MANAGER_SERVICE,null);
    if ( sessionProviderManagerServiceName == null) throw new UamsConfigurationException("not configured: "+PN_SESSION_PROVIDER_MANAGER_SERVICE);
    this.sessProviderManager = (ISessionProviderManager)ctx.lookup(sessionProviderManagerServiceName);
    if ( this.sessProviderManager == null) throw new UamsOperationException("session provider manager not found: "+sessionProviderManagerServiceName);
    }
    
    /**
     * After this, getService returns null and the cleared fields are gone for any service instance
     * still held.
     */
    public void terminate() throws UamsOperationException
    {
    this.storage = null;
    this.service = null;
    this.sessionFactory = null;
    this.constrService = null;
    }
    
    public UamsService getService() { return this.service; }

    /**
       Create a new instance of the service.
       - override if needed.
       @return an instance of the service.
       @ovveride 
    */
    protected UamsService createService()
    {
    return (UamsService)(new SessionCtrlService());
    }

    /**
       Service class
    */
    protected class SessionCtrlService implements UamsSessionCtrlService
    {
    /**
     * The session is stored only after the factory and constraints succeed. If either one throws,
     * nothing is added to storage.
     */
    public UamsSession openSession(Object reserved, String sessionName, UamsUser user, UamsPropertiesReader connectorProps) throws UamsException
      {
      UamsSessionSpec spec = new BaseSessionSpec(sessionName, user);
      UamsSession session = sessionFactory.createInstance(spec);
      // The connector properties go only to the constraints service; the factory sees just the
      // name and the user.
      if (constrService != null) constrService.runOn( session, connectorProps);
	  storage.addObject(reserved, session);
      return session;
      }

    public UamsSession getSession(Object reserved, String sessionID ) throws UamsException
      {
		  UamsSession retSession = null;
		  {
			  try
			  {
				  // Storage signals a missing session by throwing UamsNotFoundException rather
				  // than returning null, and the catch below relies on that.
				  retSession =(UamsSession)storage.getObject(reserved,sessionID);
			  }
			  catch(UamsNotFoundException unf)
			  {
				  //session does not exist in local repository, trying to retrieve it from an external source if exists
				 UamsSession externalSession = tryRetrieveExternalSession(sessionID);
				 
				  // A null result means the provider manager does not handle this ID, so the
				  // original not-found exception is logged and rethrown.
				  if(externalSession != null)
					return externalSession;
				 
				  else
				  {
					   DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TICKET_SERVICE, unf);
				       throw unf;
				  }
				 
			  }

			   //found session in local repository, need to verify if it is still valid
			   //if session is invalid may be it has already been refreshed by an external repository instance,
			   //thus we need to call getSession for the external  provider, let it unveil if the session 
			   //has been refreshed, and if so, replicate it locally with updated expiration and idle times.
			   if (!verify(retSession))
			       retSession = tryRefreshExternalSession(sessionID, retSession);
		  }
		  // This can be a session that failed verification when the provider manager does not
		  // support the ID, because tryRefreshExternalSession then hands back its input unchanged.
		  return retSession;
	  }

	/**
	 * Returns null without touching storage when the ID is not a supported security token.
	 * Otherwise it fetches the session with no local copy, which is why null is passed as the
	 * second argument.
	 */
	private UamsSession tryRetrieveExternalSession(String sessionID) throws UamsException
	{
		UamsSession retSession = null;
		if(sessProviderManager.isSecurityTokenSupported(sessionID))
				{
					retSession = sessProviderManager.getSession(sessionID, null);
					try
					{
						// The session is passed as both the caller context and the object to
						// store.
						storage.addObject(retSession, retSession);
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TICKET_SERVICE,
								"The external session for ticket: "+ sessionID+" successfully added to the local repository");
					}
					catch(UamsDuplicationException e)
					{
						// A duplicate means another path stored this ID first. The external copy
						// is still returned, not the stored one.
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TICKET_SERVICE,
								"While trying to replicated The session "+ sessionID+" , it was found in the local repository, no replication is needed");
					}
				}
		return retSession;
	}

	/**
	 * Passes the failed local copy to the provider manager and overwrites storage with what comes
	 * back. When the ID is unsupported, storage is untouched and the stale session is returned.
	 */
	private UamsSession tryRefreshExternalSession(String sessionID, UamsSession retSession) throws UamsException
	{
		if(sessProviderManager.isSecurityTokenSupported(sessionID))
		{
			retSession = sessProviderManager.getSession(sessionID, retSession);
			storage.setObject(retSession, retSession);
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TICKET_SERVICE, "The external session for the ticket : "
					+ sessionID + " was invalid locally, found in external repository and refreshed. "
					+ "New expiration and idle time updated.");
		}
		return retSession;
	}

	/**
	 * Only UamsVerificationException maps to false; any unchecked exception from session.verify
	 * propagates to getSession.
	 */
	private boolean verify(UamsSession session)
	{
		try
		{
			session.verify();
			
			return true;
		}
		catch(UamsVerificationException verificationException)
		{
			return false;
		}
	}

	/**
	 * Overwrites the stored entry; the log uses the session name as the ticket.
	 */
	public void setSession(Object reserved, UamsSession session) throws UamsException
      {
      storage.setObject(reserved,session);
		  DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TICKET_SERVICE, "The session for the ticket: " + session.getName()+ " was successfully updated");
		
	  }

    public void closeSession(Object reserved, String sessionID) throws UamsException
      {
      storage.removeObject(reserved,sessionID);
      DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TICKET_SERVICE, "The session for the ticket: " + sessionID + " was removed from the repository");
    }
    
    /**
     * Filter and max are passed through unchanged, so their meaning is whatever the storage
     * service defines.
     */
    public UamsEnumeration getSessions(Object reserved, String filter, int max) throws UamsException
    {
     return storage.getObjects(reserved, filter, max);
  	}

    public UamsEnumeration getNames(Object reserved, String filter, int max) throws UamsException
    {
      return storage.getNames(reserved, filter, max);
    }

    /**
     * Removes every session the storage matches against the filter.
     */
    public void closeSessions(Object caller, String filter) throws UamsException
    {
      storage.removeObjects(caller,filter);
      DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TICKET_SERVICE, "The next sessions " + filter + " was removed from the repository");
    }

    public void resetIdleTime(Object reserved, String sessionID) throws UamsException
      {
      storage.resetIdleTime(reserved, sessionID);
      DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TICKET_SERVICE, "The idle time for session with ticket " + sessionID + " was updated");
      }
    
    } // end of 'SessionCtrlService' class
    
}
