/*
 * Puts session handling in front of the delegating data manager: before a creation, storage or
 * query call reaches the delegate, its session argument is normalised so the delegate receives
 * either a session object or null. Both a session object and a session name refresh that session's
 * idle time through the session control service, and a name is also swapped for the session object
 * that service returns. init calls the parent first, which looks up the delegate and builds this
 * module's service through the overridden createService, and then resolves the session control
 * service. The type methods are not overridden, so they are forwarded with no session work.
 */
package mellano.uamsimpl.server.obj.manager;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.storage.UamsObjectView;

/**
 * 
 * <code>SessionReplacingDataManagerModule</code> 
 */
public class SessionReplacingDataManagerModule 
  extends DelegationDataManagerModule {
    
  /**
   * Configuration key naming the session control service in the context; it is required, and init
   * throws a configuration error without it.
   */
  public static final String PN_SESSION_CTRL_SERVICE     = "sess.ctrl.service";

  /**
   * Read lazily by the inner service, which is why it can be assigned after super.init has already
   * created that service.
   */
  protected UamsSessionCtrlService m_sess_ctrl = null;    


  public SessionReplacingDataManagerModule() {
    super();
  }// end constructor

  

  /**
   * 
   * <code>init</code> 
   *
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) 
    throws UamsOperationException {
   
    // Must run first: it sets up the delegate and, through the overridden createService, the
    // session-replacing service.
    super.init(ctx, props);
    
    String temp = props.getString(PN_SESSION_CTRL_SERVICE, null);
    if (temp==null) {
      throw new UamsConfigurationException(PN_SESSION_CTRL_SERVICE+
        "is not configured.");
    }
    // The cast assumes the named service implements UamsSessionCtrlService.
    m_sess_ctrl = (UamsSessionCtrlService) ctx.lookup(temp);
    if (m_sess_ctrl==null) {
      throw new UamsOperationException("Session control service "+
        temp+" was not found.");
    }    
  }// end method init
  
  
  /**
   * Overrides the parent hook so the module's service is the session-replacing subclass instead of
   * the plain forwarder.
   */
  protected UamsService createService() {
    return new SessionReplacingDataManager();
  }// end method createService
  


  /**
   * <code>SessionReplacingDataManager</code> 
   */
  protected class SessionReplacingDataManager extends 
    DelegationDataManagerModule.DelegationDataManagerService {
    
    protected SessionReplacingDataManager() {
      super();
    }
    
    
    /**
     * Chooses by the runtime type of the argument. A UamsSession keeps its identity and only has
     * its idle time reset by its name. A String is treated as a session name: its idle time is
     * reset, then it is replaced by the session the control service returns for that name, so
     * passing a live session's name hands the delegate that session's object. Anything else, null
     * included, becomes null. Failures from the session control service are rethrown as
     * UamsOperationException carrying the nested message.
     */
    protected Object getSession(Object session) 
      throws UamsOperationException {
      
      if (session instanceof UamsSession) {
        try {
          m_sess_ctrl.resetIdleTime(null, ((UamsSession)session).getName());
          
          return session;
        }catch (UamsException e) {
          throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
      }else if (session instanceof String) {
        try {
          m_sess_ctrl.resetIdleTime(null, (String) session);

          // The idle time is reset before this lookup, so a failing reset stops the call before
          // any session is fetched.
          session = m_sess_ctrl.getSession(null, (String) session);
          return session;
        }catch (UamsException e) {
          throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
      }else {
        // session == null or other class, no session is passed on
        return null;
      }

      
    }// end method getSession
    
    
    
    /**
     * <code>newObject</code> 
     *
     *
     * @param session
     * @param name
     * @param type
     * @return
     * @exception UamsIllegalArgumentException if an error occurs
     * @exception UamsException if an error occurs
     */
    public UamsObject newObject(Object session, String name, int type)
      throws UamsIllegalArgumentException, UamsException {
  
      // The same pattern runs in every override below: normalise the session, then let the parent
      // forward the call with the replaced value.
      session = getSession(session);
      
      return super.newObject(session, name, type);
    }// end method newObject
    
    
    public UamsObject newObject(Object session, String name, UamsObjectSpec spec, int type)
      throws UamsIllegalArgumentException, UamsException {

      session = getSession(session);
      
      return super.newObject(session, name, spec, type);
    }// end method newObject    
    
    public UamsObject newObject(Object session, String name, int type, UamsObjectView view)
      throws UamsIllegalArgumentException, UamsException {
      
      session = getSession(session);
      
      return super.newObject(session, name, type, view);
    }// end method newObject
    
    
    public UamsObject newObject(Object session, String name, UamsObjectSpec spec, int type,
      UamsObjectView view)
      throws UamsIllegalArgumentException, UamsException {
      
      session = getSession(session);
      
      return super.newObject(session, name, spec, type, view);
    }// end method newObject    
  
    
    
    // storage
    public void addObject(Object session, UamsObject obj, int type)
      throws UamsDuplicationException, UamsVerificationException,
      UamsNotActiveException, UamsException {
      
      // Storage calls use the same normalisation, so any error from the session control service
      // stops the call before the delegate is reached.
      session = getSession(session);
      
      super.addObject(session, obj, type);
    }// end method addObject
    
    
    public void removeObject(Object session, String name, int type)
      throws UamsNotFoundException, UamsNotActiveException, 
      UamsException {
      
      session = getSession(session);
      
      super.removeObject(session, name, type);
    }// end method removeObject

    
    
    // get objects
    public UamsObject getObject(Object session, String name, int type, UamsObjectView view)
      throws UamsNotFoundException, UamsNotActiveException, 
      UamsException {
      
      session = getSession(session);
      
      return super.getObject(session, name, type, view);
    }// end method getObject    
    
    
    public UamsObject getObject(Object session, String name, int type)
      throws UamsNotFoundException, UamsNotActiveException, UamsException {
      
      session = getSession(session);
      
      return super.getObject(session, name, type);
    }// end method getObject    
    
    
    public void setObject(Object session, UamsObject obj, int type)
      throws UamsNotFoundException, UamsVerificationException, 
      UamsNotActiveException, UamsException {
      
      session = getSession(session);
      
      super.setObject(session, obj, type);
    }// end method setObject    
    
    
    public UamsEnumeration getObjects(Object session, String filter, long max, int type, 
      UamsObjectView view)
      throws UamsNotActiveException, UamsException{

      session = getSession(session);
      
      return super.getObjects(session, filter, max, type, view);
    }// end method getObjects    
    
    
    public UamsEnumeration getObjects(Object session, String filter, long max, int type)
      throws UamsNotActiveException, UamsException {
      
      session = getSession(session);
      
      return super.getObjects(session, filter, max, type);
    }// end method getObjects    
    
    
    public UamsEnumeration getNames(Object session, String filter, long max, int type)
      throws UamsNotActiveException, UamsException {
    
      // Name listings also reset the idle time, so a plain query counts as activity on the
      // session.
      session = getSession(session);
      
      return super.getNames(session, filter, max, type);
    }// end method getNames    
    
    

  }// end class SessionReplacingDataManager 



}// end class SessionReplacingDataManagerModule
