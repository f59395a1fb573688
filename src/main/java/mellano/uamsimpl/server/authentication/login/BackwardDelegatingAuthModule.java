/*
 * Provides an authentication module whose service passes every authenticate call to another
 * authentication service implementation loaded by class name. init reads the class name from
 * auth.delegate.class and falls back to the credential-based default. activate instantiates it
 * once, and terminate drops both the service and the delegate. The forwarding service is created
 * during construction, so it exists before the delegate is loaded.
 */
package mellano.uamsimpl.server.authentication.login;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

/**
 * BackwardDelegatingAuthModule tries to load a class (specified by <code>auth.delegate.class</code>,
 * which must implement <code>UamsAuthenticationService</code> interface. This class is used as a delegate
 * for authentication service functionality.
 */

public class BackwardDelegatingAuthModule extends UamsAbstractModule {


  //properties names
   public static final String PN_AUTH_SERVICE_DELEGATE_CLASS = "auth.delegate.class";

  protected String DEFAULT_DELEGATE_CLASS         = "mellano.uamsimpl.server.authentication.cred.CredAuthImpl";

  protected String delegateClassName = null;
  protected UamsAuthenticationService delegateAuthService = null;
  /**
   * Initialised during construction through createService, before init runs, so a subclass can
   * substitute its own service by overriding that method.
   */
  protected UamsService service = createService();

  public UamsModuleDescriptor introduce() {
    return null;
  }

  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {
    delegateClassName = props.getString(PN_AUTH_SERVICE_DELEGATE_CLASS,
        DEFAULT_DELEGATE_CLASS);
    if (delegateClassName == null)
      throw new UamsConfigurationException("not configured: "+PN_AUTH_SERVICE_DELEGATE_CLASS);
  }

  public void activate() throws UamsOperationException {
    super.activate();
    // A delegate that is already loaded is kept, so repeated activate calls create only one
    // instance.
    if (delegateAuthService != null)
      return;
    try {
      // The class needs a public no-argument constructor and must implement
      // UamsAuthenticationService. A missing class, a failed construction or a wrong type all land
      // in the catch, are printed and are rethrown as UamsOperationException.
      Class delegateAuthClass = Class.forName(delegateClassName);
      delegateAuthService =
          (UamsAuthenticationService)delegateAuthClass.newInstance();
    } catch (Exception e) {
      String msg = UamsException.getNestedMessage("failed: ", e);
      System.out.println(msg);
      throw new UamsOperationException(msg);
    }
  }

  public void terminate() throws UamsOperationException {
    service = null;
    delegateAuthService = null;
  }

  public UamsService getService() {
    return service;
  }

  protected  UamsService createService() {
    return new DelegatingAuth();
  }


  protected class DelegatingAuth implements UamsAuthenticationService {

    public UamsAuthenticationContext authenticate(UamsAuthenticationContext ctx,
      String name, UamsCredential cred, String target_name, long req_flags,
      long req_time, Object in_data) {
      // Relies on activate having set the delegate; before activate or after terminate the field
      // is null.
      return delegateAuthService.authenticate(ctx, name, cred,
                        target_name, req_flags, req_time, in_data);
    }

  }

}
