package mellano.uamsimpl.tools.admin.mm.jmx;

import mellano.uams.UamsCredential;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUtils;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Module manager control server
 * 
 */
public class UamsServer implements UamsServerMBean, MBeanRegistration  {

  private UamsCredential m_cred;
  private boolean m_started = false; 
  private boolean m_activated = false;
  
  /**
   * Returns true if this Module Manager started, otherwise returns false.
   * @return true if this Module Manager started, otherwise returns false.
   */
  public boolean getIsStarted() {
    return m_started;
  }
  /**
   * Returns true if this Module Manager activated, false otherwise.
   * @return true if this Module Manager activated, false otherwise.
   */
  public boolean getIsActivated() {
    return m_activated;
  }
  /**
   * Starts Module Manager, using UamsSystem.
   * @exception UamsSecurityException - thrown when failed security check.
   * @exception UamsOperationException - thrown when some system problem occurs.
   * @see UamsSystem.start()
   */
  public void start() 
    throws UamsSecurityException, UamsOperationException {
      
    UamsSystem.start(m_cred);
    m_started = true;
  }
  /**
   * Stops the Module Manager.
   * @exception UamsSecurityException - thrown when failed security check.
   * @exception UamsOperationException - thrown when some system problem occurs.
   * @see UamsSystem.stop()
   */
  public void stop() 
    throws UamsSecurityException, UamsOperationException {
      
    UamsSystem.stop(m_cred);
    m_started = false;
  }
  /**
   * Activates the Module Manager.
   * @exception UamsSecurityException - thrown when failed security check.
   * @exception UamsOperationException - thrown when some system problem occurs.
   * @see UamsSystem.activate()
   */
  public void activate() 
    throws UamsSecurityException, UamsOperationException {
      
    UamsSystem.activate(m_cred);
    m_activated = true;
  }
  /**
   * Deactivates the Module Manager.
   * @exception UamsSecurityException - thrown when failed security check.
   * @exception UamsOperationException - thrown when some system problem occurs.
   * @see UamsSystem.deactivate()
   */
  public void deactivate() 
    throws UamsSecurityException, UamsOperationException {
      
    UamsSystem.deactivate(m_cred);
    m_activated = false;
  }
  /**
   * Activates a service in the Module Manager.
   * @exception UamsSecurityException - thrown when failed security check.
   * @exception UamsNotFoundException - thrown when the given service 
   * was not found for activating.
   * @exception UamsOperationException - thrown when some system problem occurs.
   * @see UamsSystem.activateService()
   */
  public void activateService(String name) 
    throws UamsSecurityException, UamsNotFoundException, UamsOperationException, UamsNotFoundException {
      
    UamsSystem.activateService(m_cred, name);
  }
   /**
   * Deactivates a service in the Module Manager.
   * @exception UamsSecurityException - thrown when failed security check.
   * @exception UamsNotFoundException - thrown when the given service 
   * was not found for deactivating.
   * @exception UamsOperationException - thrown when some system problem occurs.
   * @see UamsSystem.deactivateService()
   */
  public void deactivateService(String name) 
    throws UamsSecurityException, UamsNotFoundException, UamsOperationException {
      
    UamsSystem.deactivateService(m_cred, name);
  }
  /** 
   * Allows the MBean to perform any operations it needs before being registered.
   * @param mBeanServer -  The MBeanServer in which the MBean will be registered.
   * @param objectName  - The object name of the MBean.
   * @return The name of the MBean used to register the MBean. Can be null.
   * @exception Exception
   */
  public ObjectName preRegister(MBeanServer mBeanServer, ObjectName objectName) throws Exception {
    //
    // Generate a password and set a credentials using the generated password.
    //
    String pwd = UamsUtils.generatePassword(13);
    m_cred = new UamsPasswordCredential(pwd);
    //
    // Start the UAMS module manager.
    //
    UamsSystem.start(m_cred);
    m_started = true;
    //
    // Mark the UAMS module manager as activated.
    //
    m_activated = true;
    return objectName;
  }
  /**
   * Allows the MBean to perform any operations needed after having been registered.
   * @param aBoolean - true if the operation succeeded, false otherwise.
   */
  public void postRegister(Boolean aBoolean) {}
  /**
   * Allows the MBean to perform any operations it needs before being de-registered.
   * @exception Exception
   */
  public void preDeregister() throws Exception {}
  /**
   * Allows the MBean to perform any operations needed after having been de-registered.
   */
  public void postDeregister() {}
}
