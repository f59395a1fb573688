/*
 * Forwards login, logout and ticket-validation requests to a remote UAMS login bean found through
 * JNDI. init reads the configuration into the JNDI environment. Each request in the inner service
 * first obtains the remote through getRemote, then wraps the remote call in a PrivilegedAction
 * that runUsingSubject runs as m_subject; the configured context factory name picks the WebLogic
 * or WebSphere API for this. Actions return either a result or the exception they caught as a
 * plain Object, and the ByRunAs helpers turn that Object back into a typed result or a thrown
 * exception, which the public methods map to an SPResponse or a boolean. The remote stub, naming
 * context and subject live in module fields shared across requests until terminate clears them,
 * and createService hands out the tracing subclass that logs around each call.
 */
package mellano.uamsimpl.client.login;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.cred.external.UamsTokenCredential;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.profile.ProfileCreHandler;
import mellano.uamsimpl.shared.login.AuthReason;
import mellano.uamsimpl.shared.login.CredChangeNotVerifiedAdditionalData;
import mellano.uamsimpl.shared.login.CredExpiredRespAdditionalData;
import mellano.uamsimpl.shared.login.LoginContext;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsx.login.ejb.basic.UamsEjbBasicLogin;
import mellano.uamsx.login.ejb.basic.UamsEjbBasicLoginHome;

import com.ibm.websphere.security.auth.WSSubject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.security.PrivilegedAction;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import weblogic.security.Security;

/**
 * Module implementing EJB remote login.
 * It forwards UAMS request to another UAMS which runs as EJB.
 * The remote calls are run as a shared Subject, created on first lookup.
 */
public class EjbLoginSPProxyModule extends UamsAbstractModule
{
  /**
   * Name of configuration property: url of EJB service containing UAMS.
   */
  public static final String PN_UAMS_EJB_URL = "ejb.url";
  
  /**
   * Name of configuration property: class name of InitialContextFactory.
   */
  public static final String PN_INITIAL_CONTEXT_FACTORY = "initial.context.factory";
  
  /**
   * Name of configuration property: jndi name of UAMS.
   */
  public static final String PN_JNDI_NAME = "jndi.name";
  
  /**
   * Name of configuration property: list of classes for additional profile handlers.
   */
  public static final String PN_ADDITIONAL_PROFILE_HANDLERS_CLASS = "profile.handler.list";
  
  /**
   * Name of configuration property: Is profile should be loaded from server.
   */
  public static final String PN_RETRIVE_USER_PROFILE = "retrive.user.profile";
  
  /**
   * Name of configuration property: Is to trace RMI calles.
   */
  public static final String PN_TO_TRACE = "trace";
  
  
  /**
   * Name of resource file with field name definition for profile.
   */
  public static final String PN_CLIENT_CONF = "res/gen/client/login";
  
  /**
   * Name of WebLogic Initial Context Factory
   */
  public static final String PN_WL_CTX_FACTORY = "weblogic.jndi.WLInitialContextFactory";

  /**
   * Name of Websphere Initial Context Factory
   */
    public static final String PN_WAS_CTX_FACTORY = "com.ibm.websphere.naming.WsnInitialContextFactory";

   /**
    * Old Es Is using old interface, to use old interface should be "true" otherwise "false".
	 * Default value is "false".
	*/
    public static final String PN_USE_OLD_EJB_INTERFACE = "use.old.ejb.interface";

  
  /**
   * Configuration: Remote point of UAMS.
   */
  protected UamsEjbBasicLogin m_BeanRemote = null;

  /**
   * Configuration: name of InitialContextFactory.
   */
  protected String m_initCtxFactory = null;

  /**
   * Configuration: JNDI name of UAMS.
   */
  protected String m_jndiName = null;

  /**
   * Configuration: list of names of additional profile handlers.
   */
  protected String[] m_profileHandlers = null;
  
  /**
   * Configuration: is to retrive user profile from EjbLoginSPimpl by additional call
   * via RMI.  
   */
  protected boolean m_retriveUserProfile = false;

  /**
   * Configuratio: calues required for creation of IniatilContext.
   */
  protected Hashtable m_environment = null;

  /**
  * the is used to call obsolete interface login method
  *
  */
  protected boolean useOldEjbInterface = false;

  /**
   * The naming context used to look up the remote UAMS.
   */
  protected InitialContext m_context = null;
  
  /**
   * The subject used for identifying as remote client.
   */
  protected Subject m_subject = null;


  /**
   * Reads the module configuration, which must happen before any request. The provider URL and the
   * context factory are both required, and a missing one aborts with UamsConfigurationException.
   * The factory name also decides in runUsingSubject whether calls run through the WebLogic or the
   * WebSphere API, so it must match one of the two constant names exactly for any request to reach
   * the bean.
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException
  {
    super.init(ctx, props);

    String urlString = props.getString(PN_UAMS_EJB_URL, null);
    if (urlString == null)
    {
      throw new UamsConfigurationException(
          "URL for remote login was not found.");
    }

    m_initCtxFactory = props.getString(PN_INITIAL_CONTEXT_FACTORY, null);
    if (m_initCtxFactory == null)
    {
      throw new UamsConfigurationException(
          "INITIAL_CONTEXT_FACTORY for remote login was not defined.");
    }
    m_jndiName = props.getString(PN_JNDI_NAME, "UamsEjbBasicLogin");
    
    m_profileHandlers = props.getStringArray(PN_ADDITIONAL_PROFILE_HANDLERS_CLASS, null);
    
    // Boolean.valueOf yields true only for the text "true" in any letter case, so a value such as
    // "yes" or "1" leaves the flag off.
    m_retriveUserProfile = Boolean.valueOf(props.getString(PN_RETRIVE_USER_PROFILE, "false")).booleanValue();
   
	useOldEjbInterface  = Boolean.valueOf(props.getString(PN_USE_OLD_EJB_INTERFACE, "false")).booleanValue();

	// These two keys are the standard JNDI provider URL and initial factory properties.
	// createRemote builds its InitialContext from this table lazily, on first use, not here.
	m_environment = new Hashtable(2);
    m_environment.put("java.naming.provider.url", urlString);
    m_environment.put("java.naming.factory.initial", m_initCtxFactory);    
  }

  /**
   * Clears the cached remote, context and subject, so a later init starts with a fresh lookup and
   * a new Subject.
   */
  public void terminate() throws UamsOperationException
  {
    super.terminate();
    m_initCtxFactory = null;
    m_jndiName = null;
    m_profileHandlers = null;
    m_environment = null;
    m_BeanRemote = null; 
    if (m_context != null)
    {
      // A failing close is only logged, so terminate still completes and the context and subject
      // fields are still cleared.
      try
      {
        m_context.close();
      }catch (Exception e)
      {
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
      }
    }
    m_context = null;
    m_subject = null; 
  }


  /**
   * Returns the tracing subclass, so every request passes through its debug entry and exit logging
   * before it reaches the proxy logic.
   */
  protected UamsService createService() throws UamsOperationException
  {
    return new TraceEjbLoginSPProxyImpl();
  }


  /**
   * Inner service that owns the request flow. It reads the outer module's configuration and
   * caches, so it only works after init has filled them.
   */
  protected class EjbLoginSPProxyImpl implements UamsLoginSP
  {
    /**
     * Converts the login input into plain arguments for the remote call. The credential becomes
     * the old password, a requested credential change supplies the new one, and the client host
     * falls back to the local host name.
     */
    public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data)
    {
      String username = data.getName();
      UamsCredential cred = data.getCredential();
      Hashtable indata = data.getIndata();      
      long req_flags = data.getRequestedFlags();

      char[] old_pwd = null, new_pwd = null; 
      String appId = null;

      // A null credential is allowed and sends a null old password to the remote. Any credential
      // class other than password or token stops the login with a failure response built from
      // error 700001, without contacting the remote.
      if (cred != null)
      {
          // only password and token credentials are supported
          if (cred instanceof UamsPasswordCredential)
          {
              old_pwd = ((UamsPasswordCredential) cred).getPassword().toCharArray();
          }
          else if (cred != null && cred instanceof UamsTokenCredential)
          {
              old_pwd = ((UamsTokenCredential) cred).getToken().toCharArray();
          }
          else
          {
            	String []params = {cred.getClass().getName(), "other" };
            	UamsOperationException oe = new UamsOperationException(
												700001, params);
              	DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
              	return new SPResponse(LoginContext.FAILURE_CTX, oe);
          }
      }

      if(indata != null){
          // Bit value 1 of the requested flags asks for a credential change. For example, flags 3
          // have that bit set, so the new password is read from the "new_credential" entry, which
          // must hold a UamsPasswordCredential. When indata is null the bit is ignored, and both
          // the new password and appId stay null.
          if((req_flags & 1L) != 0)
          {
              new_pwd = ((UamsPasswordCredential) indata.get("new_credential")).getPassword().toCharArray();
		  }
          appId = (String) indata.get("appId");
      }

	  String clientHost = data.getClientHost();
	  // An absent or empty host is replaced by this machine's name, so the remote always receives
	  // some host value.
	  if(clientHost == null || clientHost.equals(""))
	  {
	  	clientHost = getLocalHost();	
	  }


      return callEjbLogin(username, 
                        old_pwd, 
                        new_pwd, 
                        appId,
						clientHost); 
    }
    
    /**
     * Returns "N/A" when the local address cannot be resolved, rather than failing the login.
     */
    private String getLocalHost()
    {
    	InetAddress localHost = null;
    	String host = "N/A";
    	try
    	{
    		localHost = InetAddress.getLocalHost();
    	}catch (UnknownHostException e) {}
    	if (localHost != null)
    	{
    		host = localHost.getHostName();
    	}
	
    	return host;
    } 

    /**
     * Obtains the remote first, so lookup problems yield a failure response before any credentials
     * are sent. It then maps each outcome of the remote login onto a response.
     */
    protected UamsLoginSPResponse callEjbLogin(String user, 
                                                    char[] old_password, 
                                                    char[] new_password, 
                                                    String appId,
													String clientHost)
    {
		String ticket = null;

        try 
        {          
          m_BeanRemote = getRemote();
        }catch (UamsOperationException oe)
        {
        	return new SPResponse(LoginContext.FAILURE_CTX, oe);
        }
       
        // The catch order matters. FailedLoginException and CredentialExpiredException are both
        // subclasses of LoginException, so they must be caught before it, or they would fall into
        // the generic failure branch. FailedLoginException gives REJECT_CTX.
        // CredentialExpiredException gives a context with value 512 plus
        // CredExpiredRespAdditionalData. InvalidParameterSpecException gives a context with value
        // 256 plus CredChangeNotVerifiedAdditionalData.
        try 
        {
			ticket = loginByRunAs(user, old_password, new_password, appId, clientHost);
        }catch (FailedLoginException e)
        {
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
          return new SPResponse(LoginContext.REJECT_CTX, new AuthReason(0L));
        }catch (CredentialExpiredException e)
        {
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
          LoginContext ctx = new LoginContext(2, 
                                              0, 
                                              512L, "", new Hashtable());
          return new SPResponse(ctx, new CredExpiredRespAdditionalData());
        }catch (InvalidParameterSpecException e)
        {
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
          LoginContext ctx = new LoginContext(2, 
                                              0, 
                                              256L, "", new Hashtable());
          return new SPResponse(ctx, new CredChangeNotVerifiedAdditionalData());
        }catch (LoginException e)
        {
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
          return new SPResponse(LoginContext.FAILURE_CTX, e);
        }catch (RemoteException e)
        {
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
          return new SPResponse(LoginContext.FAILURE_CTX, e);
        } 

        // Reached only when a ticket came back; building the profile can still turn the result
        // into a failure.
        return createLoginRsponse(user, appId, ticket);
    }

	/**
	 * The username goes in first and the built profile is merged over it, so a handler or remote
	 * entry keyed "UamsUsername" replaces it. A RemoteException while building the profile drops
	 * the ticket already issued and answers with a failure. Otherwise the success context carries
	 * the ticket and the merged profile.
	 */
	private SPResponse createLoginRsponse(String user, String appId,
			String ticket)
	{
		Hashtable profile = new Hashtable();
                profile.put("UamsUsername", user); 
		try
		{
			profile.putAll(buildUserProfile(ticket, appId));

		} catch (RemoteException e)
		{
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
			return new SPResponse(LoginContext.FAILURE_CTX, e);
		}

		LoginContext ctx = new LoginContext(1, 
				0,
				32L, ticket, profile);
		return new SPResponse(ctx, null);
	}
	
    /**
     * Returns user profile if retriv user profile from EJB in on, merges it with local user profile. 
     *
     * @param ticket the ticket of user for which profile should be returned 
     * @return Hashtable    the profile
     */
     
    protected Hashtable buildUserProfile(String ticket, String scope) throws RemoteException 
    {
            // Handler classes are loaded and instantiated by name on every call, so each needs an
            // accessible no-argument constructor. A handler that fails to load or throws is logged
            // by message and skipped, and the later handlers still run. The appId from login
            // arrives here as scope. Entries written later overwrite earlier ones with the same
            // key, and the remote profile, merged last, wins over all handler entries.
            Hashtable profile = new Hashtable();
            //fill profile from all registered ProfileHandler
           if(m_profileHandlers != null)
           {
                for(int i = 0; i < m_profileHandlers.length; i++)
                {
                   try
                   {
                      ProfileCreHandler handler = (ProfileCreHandler) (Class.forName(m_profileHandlers[i]).newInstance());
                      //null passed as FunctionDescriptor since it urelevant in this case 
                      handler.handle(profile, null, scope);
                      DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Custom profile handler called: " + handler.getClass().getName());
                   }catch (Exception e)
                   {
                      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e.getMessage());
                   }
                }
            }
         
            // retrive profile from server.
            if (m_retriveUserProfile)
            {
                profile.putAll(retriveRemoteUserProfile(ticket));
            }
            return profile;
    }

    
	/**
	 * If the remote cannot be obtained, the profile is silently empty and login still succeeds
	 * with handler data only. An UnmarshalException is logged with a classpath hint and rethrown,
	 * so createLoginRsponse turns it into a failure.
	 */
	private Hashtable retriveRemoteUserProfile(String ticket)
			throws RemoteException
	{
		Hashtable userProfile = new Hashtable();
            
		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Retrieving user profile from server");

		try
		{
			m_BeanRemote = getRemote();

		} catch (Exception e)
		{
			return userProfile;
		}
		try
		{
			userProfile = getUserProfileByRunAs(ticket);

		} 
		
		catch (UnmarshalException e)
		{
			String message = "Failed to deserialize userProfile." + "Make sure " +
                             "that all objects that are applied on user profile on server side," + 
                             "are part of the classpath on client side";
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, new Exception(
					message, e));

			throw e;
		}		
		return userProfile;
	}

	/**
	 * Runs the profile call as the shared subject and expects a Hashtable back. Anything else,
	 * including null or a returned exception, becomes a RemoteException, and an unsupported server
	 * type is reported the same way.
	 */
	private Hashtable getUserProfileByRunAs(String ticket)
			throws RemoteException
	{
		Object obj;
		try
		{
			obj = runUsingSubject(new GetUserProfileAction(ticket));
		} catch (UamsIllegalArgumentException e)
		{
			obj = new RemoteException(e.getMessage());
		} 
		if ( obj instanceof Hashtable)
        {
    		return (Hashtable) obj;
        }
        else
        {
            throw toRemoteException(obj);
        }
	}

	/**
	 * A RemoteException is returned unchanged, and any other Throwable becomes the cause of a new
	 * one. A value that is not a Throwable only supplies the message; for example, a null result
	 * from the remote gives a RemoteException with message "null" and no cause.
	 */
	private RemoteException toRemoteException(Object obj)
	{
		if (obj instanceof RemoteException)
		{
			return (RemoteException) obj;
		}
		return new RemoteException(String.valueOf(obj), obj instanceof Throwable ? (Throwable) obj : null);
	}


    
   /**
    * Sorts the Object returned by LoginAction by type. A String is the ticket. The LoginException
    * subtypes are tested before LoginException itself, so each keeps its own response in
    * callEjbLogin. Anything else, such as a null ticket, becomes a RemoteException. An unsupported
    * server type is turned into FailedLoginException, so callEjbLogin answers with a rejection
    * rather than a failure.
    */
   private String loginByRunAs(String user, char[] old_password,
										 char[] new_password, String appId, String clientHost)
		throws FailedLoginException, CredentialExpiredException,
		InvalidParameterSpecException, LoginException, RemoteException
	{
       Object obj;
       try
       {
    	   obj = runUsingSubject(new LoginAction(user, old_password,
        				new_password, appId, clientHost));
       } catch (UamsIllegalArgumentException e)
       {
          obj = new FailedLoginException(e.getMessage());
       }
        

       if (obj instanceof String)
       {
           return (String)obj;

       } else if (obj instanceof FailedLoginException)
       {
    	   throw (FailedLoginException) obj;

       } else if (obj instanceof CredentialExpiredException)
       {
           throw (CredentialExpiredException) obj;

       } else if (obj instanceof InvalidParameterSpecException)
       {
    	   throw (InvalidParameterSpecException) obj;

       } else if (obj instanceof LoginException)
       {
    	   throw (LoginException) obj;

       } else
       {
    	   throw toRemoteException(obj);
       }
    }
   
   
	/**
	 * Carries the login arguments into run, which executes under the shared subject.
	 * PrivilegedAction.run cannot throw checked exceptions, so any exception is returned as the
	 * result for loginByRunAs to rethrow.
	 */
	class LoginAction implements PrivilegedAction
	{
		String user = null;
		char[] old_password = null;
		char[] new_password = null;
		String appId = null;
		String clientHost = null;
		
		LoginAction(String user, char[] old_password,
				char[] new_password, String appId, String clientHost)
		{
			this.user = user;
			this.old_password = old_password;
			this.new_password = new_password;
			this.appId = appId;
			this.clientHost = clientHost;
		}
	
	    public Object run()
	    {
	        String ticket = null;
			try
			{
				// The old interface takes no client host, so with use.old.ejb.interface set to
				// true the host gathered in login is not sent.
				if(useOldEjbInterface)
				{
					// createRemote does its own lookup and creates a new bean here; it does not
					// use the m_BeanRemote stored by callEjbLogin.
					ticket = createRemote().login(user, old_password,
							new_password, appId);
				}
				else
				{
					ticket = createRemote().login(user, old_password,
							new_password, appId, clientHost);
				}
					
			} catch (Exception e)
			{
				return e;
			}
			return ticket;
		}
	
	}

	
	/**
	 * Follows the same pattern as LoginAction for the profile call: the fetched table or the
	 * caught exception becomes the result.
	 */
	class GetUserProfileAction implements PrivilegedAction
	{
		private String m_ticket;

		GetUserProfileAction(String ticket)
		{
			m_ticket = ticket;
		}

		public Object run()
		{
			Hashtable userProfile =null;
			try
			{
			  userProfile =  createRemote().getUserProfile(m_ticket);    
			} catch (Exception e)
			{
				return e;
			}
			return userProfile;
		}
	}
	
      
    /**
     * Logout and close session.
     * @param ticket The user session ticket.
     * @return True if user logged out successfully.
     */
    public boolean logout(String ticket)
    {
      // Returns false without contacting the remote when the lookup fails, which getRemote has
      // already logged. A RemoteException during logout is logged as a warning with error 100035
      // and the ticket, and false is returned.
      boolean logout = false;    
      try
      {
        m_BeanRemote = getRemote();
      }catch (Exception e)
      {
        return logout;
      }
      
      try
      {
    	logout =  logoutByRunAs(ticket);
      }catch (RemoteException e)
      {
        String[] params = {ticket};
        UamsOperationException oe = new UamsOperationException(100035, params, e);
        DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
      } 
     
      return logout;
    }

    /**
     * Unwraps a Boolean result. Any other value, including a returned exception or null, is thrown
     * as a RemoteException for logout to log.
     */
    private boolean logoutByRunAs(String ticket) throws RemoteException
	{
		Object obj;
		try
		{
			obj = runUsingSubject(new LogoutAction(ticket));
		} catch (UamsIllegalArgumentException e)
		{
			obj = new RemoteException(e.getMessage());
		} 
		
		
		if (obj instanceof Boolean)
        {
    		return ((Boolean) obj).booleanValue();

    	} else
    	{
    		throw toRemoteException(obj);
        }
    }
  
    /**
     * Verifies if giver ticket is valid.
     * @param ticket The user ticket to be checked.
     * @return True if inpur ticket is valid.
     */
    public boolean isValidTicket(String ticket)
    {
        
        // Looks up the remote only when none is cached, and a failed lookup reports the ticket as
        // invalid. A remote error is logged with error 300001 and also yields false, so callers
        // cannot tell an invalid ticket from an unreachable server.
        boolean isValid = false;
        if (m_BeanRemote == null)
        {
          try
          {
            m_BeanRemote = getRemote();
          }catch (Exception e)
          {
            return false;
          }
        }
        try
		{
			isValid = isValidByRunAs(ticket);
		}catch (RemoteException e)
		{
			String[] params = {ticket};
			UamsOperationException oe = new UamsOperationException(300001, params, e);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
		} 

		return isValid;
       }

	/**
	 * Unwraps the result the same way as logoutByRunAs, for the validity action.
	 */
	private boolean isValidByRunAs(String ticket) throws RemoteException
	{
		Object obj;
		try
		{
			obj = runUsingSubject(new IsValidAction(ticket));
		} catch (UamsIllegalArgumentException e)
		{
			obj = new RemoteException(e.getMessage());
		} 
		
		if (obj instanceof Boolean)
        {
    		return ((Boolean) obj).booleanValue();
    		

    	} else
    	{
    		throw toRemoteException(obj);
        }
	}
  
    /**
     * Returns the stub when a caller has already stored one in m_BeanRemote; getRemote itself
     * never assigns that field, so each caller does. Otherwise it performs the lookup as the
     * shared subject, which is created empty on the first lookup and kept until terminate.
     */
    protected UamsEjbBasicLogin getRemote() throws UamsOperationException
    {
      if (m_BeanRemote != null)
      {
          return m_BeanRemote;
      }
      else 
      {              
          UamsEjbBasicLogin remote = null;
          
          //the Subject is created once and reused for later lookups
          if (m_subject == null)
          {
            m_subject = new Subject();
          }
          
          try
          {
			// The lookup action returns either the stub or the exception it caught, and that
			// exception is thrown here. Like an unsupported server type, it is then caught below
			// and wrapped in error 100037 with the JNDI name.
			Object obj = runUsingSubject(new BeanLookupAction());
 
			if (obj instanceof UamsEjbBasicLogin)
              {
				remote = (UamsEjbBasicLogin) obj;
              }
              else
              {
                  throw (Exception) obj;
              }
			 return remote;
          } catch (Throwable e)
          {
            String[] params = { m_jndiName };
            UamsOperationException oe = new UamsOperationException(100037, params, e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
            throw oe;
          }


      }
    }
    
 	/**
 	 * Runs createRemote under the subject and hands back its exception instead of throwing it, for
 	 * getRemote to rethrow.
 	 */
 	class BeanLookupAction implements PrivilegedAction
 	{
 		public Object run()
 		{
 			UamsEjbBasicLogin remote = null;
 			try
 			{
 				remote = createRemote();
 			} catch (Exception e)
 			{
 				return e;
 			}
 			return remote;
 		}
 	}

    /**
     * Runs logout as the shared subject; the remote's answer or the caught exception becomes the
     * result.
     */
    class LogoutAction implements PrivilegedAction
    {
		String ticket = null;

		LogoutAction(String ticket)
		{
			this.ticket = ticket;
		}

		public Object run()
        {
            Boolean result = Boolean.FALSE;
            try
            {
            	result = createRemote().logout(ticket);
            } catch (Exception e)
            {
          		return e;
            }
            
            return result;
        }
       
 	}

	/**
	 * Runs the validity check as the shared subject, returning the remote's answer or the caught
	 * exception.
	 */
	class IsValidAction implements PrivilegedAction
    {
		String ticket = null;

		IsValidAction(String ticket)
		{
			this.ticket = ticket;
		}

		public Object run()
        {
            Boolean result = Boolean.FALSE;
            try
            {
            	result = createRemote().isValid(ticket);
            } catch (Exception e)
            {
            	return e;
            }
            
            return result;
        }
       
 	}
	
    /**
     * Builds the naming context from m_environment on first use and reuses it afterwards; if that
     * fails, error 100036 carries the URL and factory name. Each call then looks up the home under
     * m_jndiName, narrows it and creates a new bean, so every action works with a freshly created
     * remote.
     */
    private UamsEjbBasicLogin createRemote() throws UamsOperationException
    {
        UamsEjbBasicLogin remote = null;
        if (m_context == null)
        {
          try
          {
            m_context = new InitialContext(m_environment); 
          }catch (Exception e)
          {
            String[] params = new String[2];
            params[0] = (String) m_environment.get("java.naming.provider.url");
            params[1] = (String) m_environment.get("java.naming.factory.initial");
            UamsOperationException oe = new UamsOperationException(100036, params, e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
            throw oe;
          }
        }
        
        try
        {
          Object obj = m_context.lookup(m_jndiName);
          // PortableRemoteObject.narrow is used instead of a plain cast because an RMI-IIOP stub
          // returned by a lookup may not be directly castable to the interface.
          UamsEjbBasicLoginHome home = (UamsEjbBasicLoginHome) PortableRemoteObject.narrow(obj, UamsEjbBasicLoginHome.class);
          remote = (UamsEjbBasicLogin) PortableRemoteObject.narrow(home.create(), UamsEjbBasicLogin.class);
          
        }catch (Exception e)
        {
          String[] params = { m_jndiName };
          UamsOperationException oe = new UamsOperationException(100037, params, e);
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
          throw oe;
        }
        return remote;
    }
 
  }


  /**
   * Adds debug entry and exit logging around the three public operations and otherwise delegates
   * to the proxy logic unchanged.
   */
  protected class TraceEjbLoginSPProxyImpl extends EjbLoginSPProxyImpl
  {
    protected TraceEjbLoginSPProxyImpl()
    {
      super();
    }


    public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data)
    {
      // Parameters are collected only when debug logging is enabled, and nulls are replaced by the
      // string "null" because Hashtable rejects null values.
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
      {
        Hashtable params = new Hashtable();
        params.put("ctx", (ctx == null ? "null" : ctx));
        params.put("data", (data == null ? "null" : data));
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
      }

      UamsLoginSPResponse returnObject = super.login(ctx, data);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
      {
        Hashtable params = new Hashtable();
        params.put("returnObject", (returnObject == null ? "null" : returnObject));
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
      }

      return returnObject;
    }


    public boolean logout(java.lang.String ticket)
    {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
      {
        Hashtable params = new Hashtable();
        params.put("ticket", (ticket == null ? "null" : ticket));
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
      }

      boolean returnObject = super.logout(ticket);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
      {
        Hashtable params = new Hashtable();
        // The boolean result is boxed because the parameter table holds only objects.
        params.put("returnObject", new Boolean(returnObject));
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
      }

      return returnObject;
    }


    public boolean isValidTicket(java.lang.String ticket)
    {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
      {
        Hashtable params = new Hashtable();
        params.put("ticket", (ticket == null ? "null" : ticket));
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
      }

      boolean returnObject = super.isValidTicket(ticket);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
      {
        Hashtable params = new Hashtable();
        // Logs the result the same way as logout.
        params.put("returnObject", new Boolean(returnObject));
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
      }

      return returnObject;
    }

  } //TraceEjbLoginSPProxyImpl
  
    /**
     * Runs the action as m_subject through the API of the server that matches the configured
     * factory: WebLogic's Security.runAs or WebSphere's WSSubject.doAs. Any other factory name
     * raises UamsIllegalArgumentException, which each caller turns into its own failure type.
     */
    private Object runUsingSubject (PrivilegedAction action) throws UamsIllegalArgumentException 
    {
    	if( isWebLogic()) return Security.runAs(m_subject, action);
    	else  if ( isWAS()) return WSSubject.doAs(m_subject, action);
    	
    	throw new UamsIllegalArgumentException("Initial factory '"+ m_initCtxFactory +"' is not supported");
    } 
	    
    /**
     * Uses an exact, case-sensitive string comparison. m_initCtxFactory is set by init and cleared
     * by terminate, so these checks only work between those two calls.
     */
    private boolean isWebLogic()
    {
    	return m_initCtxFactory.equals(PN_WL_CTX_FACTORY);
    }
    
    private boolean isWAS()
    {
    	return m_initCtxFactory.equals(PN_WAS_CTX_FACTORY);
    }
  

}
