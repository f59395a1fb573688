package mellano.uams.module;

import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Map;

/**
 * This class provides base implementation for UAMS module. 
 */
public abstract class UamsAbstractModule implements UamsModule {
  //
  //
  // common module properties keys and values
  
  /** property name: active module debuging on/off (boolean. default: false) */
  public static final String PN_TRACE = "trace" ;
  /**
   * Each default serves twice: as the field's initial value and as the fallback in init when the
   * property is absent.
   */
  public static final boolean DEFAULT_TRACE = false ;
  
  /** property name: active debug log stack on/off (boolean. default: false) */
  public static final String PN_TRACE_STACK = "trace.stack" ;
  public static final boolean DEFAULT_TRACE_STACK = false ;
  

  //
  // members
  
  /** Module active debugging ? */
  protected boolean toTrace = DEFAULT_TRACE ;
  
  /** Module debug log should record stack ? */
  protected boolean toTraceStack = DEFAULT_TRACE_STACK ;

  /** module name */
  protected String m_name ;
  
  /** Module active flag */
  protected boolean m_active = false ;
  
  /** implementing module service API */
  protected UamsService m_service = null ;
  
  

  //
  // methods
  
  /** 
   * {@inheritDoc}
   * <br>
   * This implementation returns <b>m_name</b>
   */
  public String getName()
  {
    return m_name ;
  }
  
  /** 
   * {@inheritDoc}
   * <br>
   * This implementation performs simple assignement: <b>m_name = name </b>
   */
  public void setName(String name)
  {
    m_name = name ;
  }
  
  /** 
   * {@inheritDoc}
   * <br>
   * This implementation always returns <b>null</b>
   */
  public UamsModuleDescriptor introduce()
  {
    return null ;
  }
  
  /**
   * Initializes module:
   * <ol>
   * <li>init common properties (like active debug param etc.)
   * </ol>
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
  {
    // init common properties
    toTrace = props.getBoolean(PN_TRACE, DEFAULT_TRACE) ;
    // Trace flags are read before createService runs, so an overriding factory already sees the
    // configured values.
    toTraceStack = props.getBoolean(PN_TRACE_STACK, DEFAULT_TRACE_STACK) ;

    // create module service (call factory method)
    m_service = createService() ;
  }


  /**
   * Terminates module:
   * <ol>
   * <li>clear active flag</li>
   * <li>clear reference to module's service</li>
   * </ol>
   */
  public void terminate() throws UamsOperationException
  {
    // After terminate, activeCheck throws and getService returns null until init and activate run
    // again.
    m_active = false ;
    m_service = null ;
  }

  
  /**
   * Factory: creates service instance.
   * <br>
   * Default implementation - return null (override default implementation to create relevant service)
   * 
   * @return the module service, or null
   * @throws UamsOperationException
   */
  protected UamsService createService() throws UamsOperationException
  {
    return null ;
  }

  
  /** 
   * {@inheritDoc}
   * <br>
   * This implementation always returns local <b>m_service</b> reference.
   */
  public UamsService getService()
  {
    return m_service ;
  }
  

  /**
   * Activates module. The activation implementation sets <b>m_active</b> flag.
   */
  public void activate() throws UamsOperationException
  {
    // setting active flag
    m_active = true ;
  }

  /**
   * Deactivates module. The deactivation implementation clears <b>m_active</b> flag
   */
  public void deactivate() throws UamsOperationException
  {
    // clearing active flag
    m_active = false ;
  }
  
  /** 
   * {@inheritDoc}
   * <br>
   * Implemented by returning <b>m_active</b> module's active flag
   */
  public boolean isActive()
  {
    return m_active ;
  } 
  
  
  /**
   * Utility: to be called in the begining of each service's operation to be sure service is active.<br>
   * The call results in throwing a {@link UamsNotActiveException} if not active.
   * 
   * @throws UamsNotActiveException if module not active
   */
  protected void activeCheck() throws UamsNotActiveException
  {
    // Every service operation is expected to call this first, so an inactive module rejects the
    // call before doing any work.
    if (!isActive())
    {
      throw new UamsNotActiveException() ;
    }
  }
  

  /**
   * Write a string to debug log.
   * <br>
   * The operation calls DebugLog.log(severity, facility, message) only if actually should log this severity.
   *
   * @param severity the log severity
   * @param facility the log facility
   * @param message the log message
   */
  protected void toDebugLog(int severity, int facility, String message)
  {
    if (isLoggable(severity))
    {
      DebugLog.log(severity, facility, message);
    }
  }
  
  /**
   * Write an exception to debug log.
   * <br>
   * The operation calls DebugLog.log(severity, facility, exception) only if actually should log this severity.
   *
   * @param severity the log severity
   * @param facility the log facility
   * @param exception the exception to log. the exception should contain message string
   */
  protected void toDebugLog(int severity, int facility, Throwable exception)
  {
    if (isLoggable(severity))
      DebugLog.log(severity, facility, exception);
  }
  
  
  /**
   * Write a string and a map to debug log.
   * <br>
   * The operation calls DebugLog.log(severity, facility, message, params) only if actually should log this severity.
   *
   * @param severity the log severity
   * @param facility the log facility
   * @param message the log message
   * @param params the parameters to log included in map
   */
  protected void toDebugLog(int severity, int facility, String message, Map params)
  {
    if (isLoggable(severity))
      DebugLog.log(severity, facility, message, params);
  }
  
  
  /**
   * This always returns true, so every toDebugLog call reaches DebugLog whatever the severity.
   */
  private boolean isLoggable(int severity)
  {
    return true;
  }

}
