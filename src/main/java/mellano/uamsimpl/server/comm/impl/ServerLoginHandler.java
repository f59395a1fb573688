/*
 * Request handler that serves remote calls to a login service. handle resolves a UamsLoginSP by
 * index or, for a negative index, by name. It then dispatches on the method id to login, ticket
 * validation or logout, and wraps the result in a UamsLoginResponse.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsLoginRequest;
import mellano.uamsimpl.shared.comm.impl.UamsLoginResponse;

public class ServerLoginHandler implements UamsRequestHandler {

  /**
   * The only method to implement.
   */
  public UamsGenericResponse handle( UamsGenericRequest req ) {
    UamsLoginRequest request = (UamsLoginRequest)req;
    int serviceIndex = -1;
    
    /**
     * First thing - get a login service object
     */
    UamsLoginSP loginSP = null;
    try {
      serviceIndex = request.getServiceIndex();
      // An index of zero or more is used directly; a negative one means the request carries a
      // service name instead.
      if ( serviceIndex>=0 ) {
        loginSP = (UamsLoginSP) UamsSystem.getService( null, serviceIndex );
      } else {
        // get by service name as System config is probably different.
        String name = request.getServiceName();
        loginSP = (UamsLoginSP) UamsSystem.getService( null, name );
      }
    }
    catch (UamsNotFoundException e)
    {
      // Only lookup failures come back as UamsErrorResponse; exceptions thrown later by the login
      // service calls are not caught in this method.
      return new UamsErrorResponse(UamsException.getNestedMessage("Handler: UamsNotFoundException while creating UamsLoginSP", e));
    }
    catch (UamsSecurityException se)
    {
      return new UamsErrorResponse(UamsException.getNestedMessage("Handler: UamsSecurityException while creating UamsLoginSP", se));
    }

    UamsLoginResponse loginResponse;

    int methodId = request.getMethodId();
    switch( methodId )
    {
      case 0: // login
          // params is declared in this case and only reassigned in the cases below, because all
          // cases of a switch share one scope.
          Object[] params = request.getParams();
          UamsLoginSPResponse uamsloginSP = loginSP.login((UamsLoginContext)params[0],(UamsLoginInputData)params[1]);
          loginResponse = new UamsLoginResponse( uamsloginSP );
          return loginResponse;
      
      case 1: // is valid ticket
          params = request.getParams();
          boolean isValid = loginSP.isValidTicket((String)params[0]);
          loginResponse = new UamsLoginResponse( isValid?Boolean.TRUE:Boolean.FALSE );
          return loginResponse;
        
      case 2: // logout
          params = request.getParams();
          boolean passed = loginSP.logout((String)params[0]);
          loginResponse = new UamsLoginResponse( passed?Boolean.TRUE:Boolean.FALSE );
          return loginResponse;
    }
    // Any method id other than 0, 1 or 2 gets a null response.
    return null;
  }


}
