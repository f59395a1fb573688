/*
 * Wraps another data manager, found by name at initialisation, and exposes a service that passes
 * object creation, type lookup, storage and query calls to it unchanged. init must run before
 * getService returns anything. It reads the delegate name from configuration, looks the delegate
 * up in the context, and only then builds the service through createService. Subclasses change
 * behaviour by overriding createService to return a subclass of the inner forwarding service. That
 * service reads the delegate field at each call, so it uses whatever manager the module holds at
 * that moment. terminate drops both the service and the delegate reference.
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
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.storage.UamsObjectView;

/**
 * 
 * <code>DelegationDataManagerModule</code> 
 */
public abstract class DelegationDataManagerModule extends UamsAbstractModule {

  /**
   * Configuration key whose value is the context name of the data manager to forward to; init
   * fails with a configuration error when it is absent.
   */
  public static final String PN_DELEGATE_SERVICE  = "delegate.service";
  
  /**
   * Set by init from the context lookup and cleared by terminate; the forwarding service
   * dereferences it on every call.
   */
  protected UamsDataManager delegateManager = null; 
  protected Object delegateSession          = null;
  /**
   * Holds the object built by createService during init; it is null until init succeeds and again
   * after terminate.
   */
  protected UamsService service             = null;

  public DelegationDataManagerModule() {
    super();
  }

  
  /**
   * <code>introduce</code> 
   *
   *
   * @return
   */
  public UamsModuleDescriptor introduce() {
    return null;
  }
  

  /**
   * 
   * <code>init</code> 
   *
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) 
    throws UamsOperationException {    

    // A missing key is reported as a configuration problem, separately from a name that is present
    // but resolves to nothing.
    String delegateServiceName = props.getString(PN_DELEGATE_SERVICE, null);
    
    if (delegateServiceName == null) {
      
      throw new UamsConfigurationException("Delegation service not "+
        "configured: "+PN_DELEGATE_SERVICE);
    }
    
    // The cast assumes the named service implements UamsDataManager; any other type ends in a
    // ClassCastException rather than one of the module's own exceptions.
    delegateManager = (UamsDataManager) 
      ctx.lookup(delegateServiceName);
    
    if (delegateManager == null) {
      
      throw new UamsOperationException("Delegation service not found: "+
        delegateServiceName);
    }
    
    // Called last, so an overriding createService runs only after the delegate is in place; if
    // either check above throws, service keeps its earlier value.
    this.service = createService();
  }// end method init


  
  /**
   * 
   * <code>terminate</code> 
   *
   */
  public void terminate() throws UamsOperationException {
    service         = null;
    delegateManager = null;
  }

  /**
   * Returns null before a successful init and after terminate.
   */
  public UamsService getService() {
    return service;
  }// end method getService


  
  /**
   * Hook for subclasses: the returned object becomes the module's service. Returning a subclass of
   * DelegationDataManagerService lets a subclass intercept selected calls while the rest fall
   * through to the delegate.
   */
  protected UamsService createService() {
    return new DelegationDataManagerService();
  }// end method createService

  





  
    
  /**
   * Non-static inner class, so its methods reach the enclosing module's delegateManager. Every
   * method here passes its arguments, session included, straight through and returns the
   * delegate's result or exception untouched.
   */
  protected class DelegationDataManagerService implements UamsDataManager {
    
    // creation
    
    public UamsObject newObject(Object session, String name, int type)
      throws UamsIllegalArgumentException, UamsException {

      return delegateManager.newObject(session, name, type);
    }// end method newObject
    
    
    public UamsObject newObject(Object session, String name, UamsObjectSpec spec, int type)
      throws UamsIllegalArgumentException, UamsException {

      return delegateManager.newObject(session, name, spec, type);
    }// end method newObject    
    
    public UamsObject newObject(Object session, String name, int type, UamsObjectView view)
      throws UamsIllegalArgumentException, UamsException {

      return delegateManager.newObject(session, name, type, view);
    }// end method newObject
    
    
    public UamsObject newObject(Object session, String name, UamsObjectSpec spec, int type,
      UamsObjectView view)
      throws UamsIllegalArgumentException, UamsException {

      return delegateManager.newObject(session, name, spec, type, view);
    }// end method newObject    
  
    
    
    // type
    public int getTypeCount() throws UamsException {
      return delegateManager.getTypeCount();
    }// end method getTypeCount
    
    
    public int getTypeId(String className) 
      throws UamsNotFoundException, UamsException{

      return delegateManager.getTypeId(className);
    }// end method getTypeId
    
    
    public String[] getTypes() throws UamsException {
      return delegateManager.getTypes();
    }// end method getTypes
    
    
    // storage
    public void addObject(Object session, UamsObject obj, int type)
      throws UamsDuplicationException, UamsVerificationException,
      UamsNotActiveException, UamsException {

      delegateManager.addObject(session, obj, type);
    }// end method addObject
    
    
    public void removeObject(Object session, String name, int type)
      throws UamsNotFoundException, UamsNotActiveException, 
      UamsException {

      delegateManager.removeObject(session, name, type);
    }// end method removeObject

    
    
    // get objects
    public UamsObject getObject(Object session, String name, int type, UamsObjectView view)
      throws UamsNotFoundException, UamsNotActiveException, 
      UamsException {

      return delegateManager.getObject(session, name, type, view);
    }// end method getObject    
    
    
    public UamsObject getObject(Object session, String name, int type)
      throws UamsNotFoundException, UamsNotActiveException, UamsException {

      return delegateManager.getObject(session, name, type);
    }// end method getObject    
    
    
    public void setObject(Object session, UamsObject obj, int type)
      throws UamsNotFoundException, UamsVerificationException,
      UamsNotActiveException, UamsException {
      
      delegateManager.setObject(session, obj, type);
    }// end method setObject    
    
    
    public UamsEnumeration getObjects(Object session, String filter, long max, int type, 
      UamsObjectView view)
      throws UamsNotActiveException, UamsException {

      return delegateManager.getObjects(session, filter, max, type, view);
    }// end method getObjects    
    
    
    public UamsEnumeration getObjects(Object session, String filter, long max, int type)
      throws UamsNotActiveException, UamsException {

      return delegateManager.getObjects(session, filter, max, type);
    }// end method getObjects    
    
    
    public UamsEnumeration getNames(Object session, String filter, long max, int type)
      throws UamsNotActiveException, UamsException {
    
      return delegateManager.getNames(session, filter, max, type);
    }// end method getNames    
  
  }// end class DelegationDataManagerService 


}// end class DelegationDataManagerModule
