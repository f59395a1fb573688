/*
 * Extends the caching object manager so that user lookups accept either a principal name or a
 * ticket, with tickets resolved to principal names by a ticket helper service found during init.
 * init must run before the service is used, since getObject calls m_ticketHelper, and terminate
 * clears it again. createService hands out a tracing subclass whose overrides log each call's
 * arguments and result at debug level and then delegate. A getObject call therefore passes through
 * trace logging, then ticket translation, then the inherited cache lookup.
 */
package mellano.uamsimpl.server.obj.storage.cache;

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
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

public class CachingUserManagerModule extends CachingObjectManagerModule 
{
  /**
   * Configuration key whose value is the service name under which the ticket helper is looked up
   * in the module context; it has no default, so leaving it out makes init throw a configuration
   * exception.
   */
  protected static final String PN_TICKET_HELPER = "ticket.helper";
  /**
   * Set by init and cleared by terminate; getObject consults it on every lookup to decide whether
   * the given name is a ticket.
   */
  protected UamsTicketHelper m_ticketHelper = null;
  /**
   * Passed as the first argument to both ticket helper calls in getObject; nothing in this class
   * assigns it.
   */
  protected Object           m_secret       = null;
  ///////////////////////////////////////////////////
  // Module inteface methods
  ///////////////////////////////////////////////////
  public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props)
    throws UamsOperationException
  {
    // The superclass is initialised first, so a failure there aborts init before the ticket helper
    // setting is even read.
    super.init(ctx, props);
    String temp = props.getString(PN_TICKET_HELPER, null);
    if (temp==null)
      throw new UamsConfigurationException("Not configured: ticket.helper");
    // The configured value is a service name resolved through the context; the result is cast, so
    // a non-null service of another type fails here with ClassCastException.
    m_ticketHelper = (UamsTicketHelper)ctx.lookup(temp);
    if (m_ticketHelper==null)
      throw new UamsConfigurationException("Service not found: "+ temp);
  }
  
  public void terminate()
    throws UamsOperationException
  {
    // Superclass shutdown runs while m_ticketHelper is still set; the helper reference is dropped
    // only afterwards.
    super.terminate();
    m_ticketHelper = null;
  }
  
  ///////////////////////////////////////////////////////////////////
  /////                                                         /////
  ////                      Service                                ///
  /////                                                         /////
  ///////////////////////////////////////////////////////////////////
  protected UamsService createService() throws UamsOperationException
  {
    // The tracing variant is always returned; when debug logging for user storage is off, each of
    // its overrides adds only two isLoggable checks around the delegated call.
    return new TraceUserCachingService();
  }

  /**
   * Service whose only change to the inherited caching service is that getObject maps ticket names
   * to principal names before the inherited lookup runs.
   */
  protected class UserCachingService extends ObjectCachingService
  {
    /**
     * The constructor.
     */
    protected UserCachingService()
    {
        super();
        //no ops
    }

    /**
     * Returns object by principal name or ticket.
     * If the given name is a ticket, the principal name is extracted from it.
     */
    public UamsObject getObject(Object session, String name)
    throws UamsNotFoundException, UamsNotActiveException, UamsException
    {
    	String nameStr;
    	// The helper alone decides what counts as a ticket: if isTicket reports true, the
    	// principal name it extracts becomes the lookup key, otherwise the given name is used
    	// unchanged.
    	if (m_ticketHelper.isTicket(m_secret, name))
    		nameStr = m_ticketHelper.getPrincipalName(m_secret, name);
    	else
    		nameStr = name;
      // Only the resolved name reaches the inherited lookup, so a ticket and its principal's plain
      // name are looked up under the same key.
      return super.getObject(session, nameStr);
    }   
  }
 /////////////////////////////////////////////////////////////////////////////
 //  Debug
 ////////////////////////////////////////////////////////////////////////////
  protected class TraceUserCachingService extends UserCachingService
  {
    /**
     * Every override below follows one pattern: log the entry parameters if debug logging for user
     * storage is enabled, delegate to the superclass, then log the exit; an exception from the
     * delegated call propagates and no exit record is written.
     */
    protected TraceUserCachingService()
    {
      super();
      //no ops
    }
    
    public UamsObject getObject(Object session, String name)
    throws UamsNotFoundException, UamsNotActiveException, UamsException
    {
      // Null arguments are replaced by the string "null" because Hashtable rejects null values
      // with NullPointerException.
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE))
      {
        Hashtable params = new Hashtable();
        params.put("session", session == null ? "null" : session);
        params.put("name", name == null ? "null" : name);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method entry",
        params);
      }
      // The name logged on entry is the raw argument, so a ticket appears in the log before
      // UserCachingService.getObject translates it.
      UamsObject returnObject = super.getObject(session, name);
      
      // Loggability is checked again instead of reusing the entry result, so a level change during
      // the call decides on its own whether the exit is recorded.
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE))
      {
        Hashtable params = new Hashtable();
        params.put("returnObject", returnObject==null ? "null" : returnObject);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method exit",
        params);
      }
      
      return returnObject;
      
    }
    
    protected void putObject(Object session, UamsObject obj) {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        params.put("session", session == null ? "null" : session);
        params.put("obj", obj == null ? "null" : obj);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method entry",
        params);
      }
      super.putObject(session, obj);
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        
        // Void methods log their exit with an empty parameter table, recording only that the
        // delegated call returned normally.
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method exit",
        params);
      }
    }
    public void clear(Object session) throws UamsException {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        params.put("session", session == null ? "null" : session);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method entry",
        params);
      }
      super.clear(session);
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method exit",
        params);
      }
    }
    public void invalidate(Object session,String name)
      throws UamsException {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        params.put("session", session == null ? "null" : session);
        params.put("name", name == null ? "null" : name);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method entry",
        params);
      }
      // The name reaches super.invalidate as given: only getObject converts tickets to principal
      // names, so a ticket passed here is not converted.
      super.invalidate(session, name);
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method exit",
        params);
      }
    }
    public UamsEnumeration getNames(Object session, String filter, long max)
      throws UamsNotActiveException, UamsException 
    {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        params.put("session", session == null ? "null" : session);
        params.put("filter", filter == null ? "null" : filter);
        // The primitive max is boxed because a Hashtable stores only objects.
        params.put("max", new Long(max));
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method entry",
        params);
      }
      UamsEnumeration returnObject = super.getNames(session, filter, max);
      
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        params.put("returnObject", returnObject == null ? "null" : returnObject);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method exit",
        params);
      }
      
      return returnObject;
    }
    
    public void setObject(Object session,UamsObject obj)
    throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException
    {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        params.put("session", session == null ? "null" : session);
        params.put("obj", obj == null ? "null" : obj);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method entry",
        params);
      }
      super.setObject(session, obj);
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method exit",
        params);
      }
    }
    public UamsEnumeration getObjects(Object session, String filter, long max)
      throws UamsNotActiveException, UamsException 
    {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        params.put("session", session == null ? "null" : session);
        params.put("filter", filter == null ? "null" : filter);
        // As in getNames, max is boxed so it can be stored alongside the other parameters.
        params.put("max", new Long(max));
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method entry",
        params);
      }
      UamsEnumeration returnObject = super.getObjects(session, filter, max);
      
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        params.put("returnObject", returnObject == null ? "null" : returnObject);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method exit",
        params);
      }
      
      return returnObject;
    }
    
    public void addObject(Object session,UamsObject obj)
    throws UamsDuplicationException, UamsVerificationException, UamsNotActiveException,
    UamsException {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        params.put("session", session == null ? "null" : session);
        params.put("obj", obj == null ? "null" : obj);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method entry",
        params);
      }
      super.addObject(session, obj);
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
        Hashtable params = new Hashtable();
        
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
        "method exit",
        params);
      }
    }
        public void invalidateStartingWith(Object session, String prefix, int toffset)
            throws UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("session", session == null ? "null" : session);
                params.put("prefix", prefix == null ? "null" : prefix);
                // The int offset is boxed as an Integer for the same reason as max above; prefix
                // and offset are passed on to the superclass untouched.
                params.put("toffset", new Integer(toffset));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            super.invalidateStartingWith(session, prefix, toffset);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();

                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
        }
        public void removeObject(Object session,String name)
            throws UamsNotFoundException, UamsNotActiveException, UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("session", session == null ? "null" : session);
                params.put("name", name == null ? "null" : name);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            // The name is passed on as given, with no ticket translation, as in invalidate.
            super.removeObject(session, name);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();

                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
        }
    }  
} // CachingUserManagerModule
