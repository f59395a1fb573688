package mellano.uamsx.acm.server.login.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.log.UamsLog;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Hashtable;

/**
 * This step is used to set session properties.
 */
public class SessionAttributeStepModule extends AbstractStepModule {

  /**
   * Property name of the UamsSessionCtrlService implementation.
   */
  public static final String PN_SESSION_CONTROLE_SERVICE = "session_control.service";

  /**
   * The control session service.
   */
  protected UamsSessionCtrlService m_sessionService = null;
  
  /**
   * Flag that if "true", forces this module to take user object from login context
   *  and not to retriev it from the database (usnig user.manager).
   */
  public static final String PN_MAYUSE_CONTEXT_USER = "mayuse.context.user";

  /**
   * With false, the user is fetched through the user manager unless "mayuse.context.user" is
   * configured.
   */
  public static final boolean DEFAULT_MAYUSE_CONTEXT_USER = false;
  
  /**
   * Property name of the UamsObjectManager implementation used to
   * retrieve the user object. It must always be configured.
   */
  public static final String PN_USER_MANAGER = "user.manager";  
  
  /**
   * The user's manager, if not null, can be used as a service to retrieve
   * a user object, instead of getting context's user object.
   * See {@link #PN_MAYUSE_CONTEXT_USER} property.
   */
  protected UamsObjectManager userManager = null;  
  
  /**
   * Property name for the UamsObjectNameHelper implementation used
   * to derive the Business Entity of the user.
   */
  public static String PN_OBJECT_NAME_HELPER = "object.name.helper";
  
  /**
   * The UamsObjectNameHelper implementation.
   */
  protected UamsObjectNameHelper object_name_helper = null;

  /*(non-Javadoc)
   * @see mellano.uamsimpl.shared.login.step.AbstractStepModule#init(mellano.uams.module.UamsModuleManagmentContext, mellano.uams.module.UamsConfigProperties)
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {
    super.init(ctx, props);
    
    // All three services (session control, user manager, name helper) are required. A missing
    // property or a failed lookup aborts init. The user manager is required even when the context
    // user is allowed.
    String sessCtrlSrvName = props.getString(PN_SESSION_CONTROLE_SERVICE, null);
    if (sessCtrlSrvName == null) {
      throw new UamsConfigurationException("not configured: " + PN_SESSION_CONTROLE_SERVICE);
    }
    m_sessionService = (UamsSessionCtrlService) ctx.lookup(sessCtrlSrvName);
    if (m_sessionService == null) {
      throw new UamsOperationException("Session Control service not found: " + sessCtrlSrvName);
    }
    
    String name = props.getString(PN_USER_MANAGER, null);
    if (name == null) {
      throw new UamsConfigurationException("User manager service not configured : " + PN_USER_MANAGER);
    }
    
    userManager = (UamsObjectManager)ctx.lookup(name);
    
    if (userManager == null) {
      throw new UamsConfigurationException("User manager service " +name+ " was not found.");
    }
    
    String nameHelperName = props.getString(PN_OBJECT_NAME_HELPER, null);
    if (nameHelperName == null) {
      throw new UamsConfigurationException("Service "+ PN_OBJECT_NAME_HELPER + " was not configured.");
    }
    
    object_name_helper = (UamsObjectNameHelper)ctx.lookup(nameHelperName);
    if (object_name_helper == null) {
      throw new UamsConfigurationException("Service " + nameHelperName + " was not found.");
    }
    
    m_mayuseCtxUser = props.getBoolean(PN_MAYUSE_CONTEXT_USER, DEFAULT_MAYUSE_CONTEXT_USER);
  }

  /*(non-Javadoc)
   * @see mellano.uamsimpl.shared.login.step.AbstractStepModule#terminate()
   */
  public void terminate() throws UamsOperationException {
    super.terminate();
    // Drops the service references. init must run again before login can use this step.
    userManager = null;
    m_sessionService = null;
    object_name_helper = null;
  }
  
  /**
   * Flag that if "true", forces this module to take user object from login context
   *  and not to retriev it from the database (usnig user.manager).
   */
  protected boolean m_mayuseCtxUser;

  /**
   * Creates the tracing implementation of the step.
   */
  protected UamsService createService() throws UamsOperationException {
    // The module always hands out the tracing variant of the step.
    return new TraceSessAttrStep();
  }

  /**
   * This class is used to set the session properties for ACM
   */
  protected class SessAttrStep extends AbstractStep {
    
    protected SessAttrStep() {
      super();
    }

    /*(non-Javadoc)
     * @see mellano.uamsimpl.shared.login.step.StepLogin#login(mellano.uamsimpl.shared.login.step.StepLoginContext, mellano.uams.login.UamsLoginInputData)
     */
    public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
      
      try {
        // Subclasses decide where the session comes from: storage here, shared state in
        // MemorySessionAttributeStepModule. The caller is always null.
        UamsSession s = getSession(null, ctx);
        // The login name is used both for the user lookup and for deriving the business entity
        // below.
        String name = (String)getSharedState(ctx).get("login.username");
        
        //get user object
        UamsUser user = null;
        // When enabled, the user must already be in shared state under "login.user". If it is
        // missing, the exception is caught below and the step ends with status 3.
        if (m_mayuseCtxUser){
          /*
           * use context's user object.
           */
          user = (UamsUser)getSharedState(ctx).get("login.user");
          if (user==null){
            UamsOperationException uoe = 
              new UamsOperationException("User object was not found in login context.");
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
            throw uoe;
          }
        } else {
          /*
           * user object should be retrieved from database.
           */
          if (userManager != null) {
            
            user = (UamsUser) userManager.getObject(null, name);
                      
          } else {
            UamsConfigurationException uce = 
              new UamsConfigurationException("User manager is not configured and no context user is allowed.");
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uce);
            return new SPResponse(
                setStatus(ctx, 3), 
                uce);
          }
        }
        
        // FullName is copied only when present; otherwise the session keeps any FullName it
        // already has.
        String fullname = (String)user.getProperty("FullName");
        if (fullname!=null) s.setProperty("FullName", fullname);
        
        
        String nameSpace = object_name_helper.getObjectNamespace(name);
        if (nameSpace != null) {
          // Keeps only the last dot-separated segment, e.g. "a.b.Tenant" becomes "Tenant". A value
          // without a dot is used unchanged.
          int lastDotInx = nameSpace.lastIndexOf(".");
          if (lastDotInx != -1) {
            nameSpace = nameSpace.substring(lastDotInx + 1);
          }
          // origBE and BE start equal. If the namespace is null, neither property is set.
          s.setProperty("origBE", nameSpace);
          s.setProperty("BE", nameSpace);
        }
        
        // force storage update
        putSession(null, ctx, s);
        
      } catch (UamsException e) {
        // Every UamsException from lookups, property setting or putSession ends the step with
        // status 3. Changes already made to the session object are not undone.
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
        return new SPResponse(
            setStatus(ctx, 3),
            e);
      }
      
      // Status 1 signals success, with no exception attached.
      return new SPResponse(
          setStatus(ctx, 1), 
          null);
    }

    /*
     * The default implementation obtains the session from database.
     */
    protected UamsSession getSession(Object session, StepLoginContext ctx)
        throws UamsException {
      // Default source is the session control service keyed by the login ticket.
      return m_sessionService.getSession(session, ctx.getTicket());
    }

    /*
     * The default implementation saves the session on the database.
     */
    protected void putSession(Object session, StepLoginContext ctx, UamsSession s)
        throws UamsException {
      // Default persistence writes the session back through the session control service.
      m_sessionService.setSession(session, s);
    }
  }
  

  /**
   * Logs the parameters on entry to "login" and the returned value on exit.
   */
  protected class TraceSessAttrStep extends SessAttrStep {
    
    protected TraceSessAttrStep() {
      super();
    }    

    /**
     * Builds the log tables only when level 32 is loggable. Null values become "null" because
     * Hashtable rejects null.
     */
    public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)){
        Hashtable params = new Hashtable();
        params.put("ctx", (ctx==null)? "null": ctx);
        params.put("data", (data==null)? "null": data);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);   
      }
      UamsLoginSPResponse returnObject = super.login( ctx,  data);
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)){
        Hashtable params = new Hashtable();
        params.put("returnObject", (returnObject==null)? "null": returnObject);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
      }  
      return returnObject;
    }
    
  }  
  
}
