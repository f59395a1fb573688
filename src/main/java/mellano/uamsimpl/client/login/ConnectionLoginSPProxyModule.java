/*
 * Client-side module that provides a UamsLoginSP whose calls are sent to a remote login service.
 * Each proxy method builds a UamsLoginRequest with a method id (0 for login, 1 for isValidTicket,
 * 2 for logout) and the configured service name, sends it through the inherited sendRequest, and
 * unpacks the payload of the UamsLoginResponse. When a call fails, login returns a response
 * carrying a failure context with status 3, while the two ticket methods return false.
 */
package mellano.uamsimpl.client.login;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.impl.ConnectionProxyModule;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsLoginRequest;
import mellano.uamsimpl.shared.comm.impl.UamsLoginResponse;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Hashtable;

public class ConnectionLoginSPProxyModule extends ConnectionProxyModule
{

  public static final String DEFAULT_PN_SERVICE_NAME = "UamsLoginSP";
  public static final String PN_SERVICE_NAME = "servicename";

  /**
   * Read in init; the proxy reads it for every request, so init must run before any call is made.
   */
  protected String servicename = null;
  
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
  {
    super.init ( ctx, props );
    servicename  = props.getString( PN_SERVICE_NAME, DEFAULT_PN_SERVICE_NAME );
  }
  
  // login context reported when the remote login call fails
  protected static final UamsLoginContext failureCtx = new UamsLoginContext() {
                       public int getStatus() {
                         return 3;
                       }
                       public int getAuthLevel() {
                         return 0;
                       }
                       public long getUserStatus() {
                         return 0L;
                       }
                       public String getTicket() {
                         return null;
                       }
                       public Hashtable getProfile() {
                         return null;
                       }
                     };

  protected class ConnectionLoginSPProxy extends ConnectionProxy implements UamsLoginSP
  {
    public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data)
    {
      // The arguments go in the same order as the login parameters.
      UamsLoginRequest request = new UamsLoginRequest(new Object[] { ctx, data } );
      request.setMethodId(0);
      request.setServiceName( servicename );
      UamsLoginSPResponse login_response = null;
      UamsGenericResponse response = null;
      try {
        response = sendRequest(request);
        // If the server answers with a UamsErrorResponse, this cast throws, and the catch block
        // still has the response to read its message from.
        UamsLoginResponse resp = (UamsLoginResponse) response;
        login_response = (UamsLoginSPResponse) resp.getResponse();
      } catch(Exception e) {
        // When sendRequest itself throws, response is still null, so the exception's own message
        // is used and the exception is logged.
        if(response instanceof UamsErrorResponse) {
          UamsErrorResponse error = (UamsErrorResponse) response;
          // The failure is returned as a response instead of being thrown, so callers always get a
          // login context back.
          login_response = new SPResponse( failureCtx, new UamsOperationException(error.getMessage()));
        }
        else {
          DebugLog.log("N/A", e);
          login_response = new SPResponse( failureCtx, new UamsOperationException(e.getMessage()));
        }
      }
      return login_response;
    }

    public boolean isValidTicket(String ticket)
    {
      UamsLoginRequest request = new UamsLoginRequest(new Object[] { ticket });
      // Any failure, including an unexpected response type, is logged and reported as an invalid
      // ticket.
      request.setMethodId(1);
      request.setServiceName( servicename );
      Boolean login_response = null;
      UamsGenericResponse response = null;
      try {
        response = sendRequest(request);
        UamsLoginResponse resp = (UamsLoginResponse) response;
        login_response = (Boolean) resp.getResponse();
      } catch(Exception e) {
          DebugLog.log("N/A", e);
          return false;
      }
      return login_response.booleanValue();
    }

    public boolean logout(String ticket)
    {
      UamsLoginRequest request = new UamsLoginRequest(new Object[] { ticket });
      // A failed logout call is logged and reported as false.
      request.setMethodId(2);
      request.setServiceName( servicename );
      Boolean login_response = null;
      UamsGenericResponse response = null;
      try {
        response = sendRequest(request);
        UamsLoginResponse resp = (UamsLoginResponse) response;
        login_response = (Boolean) resp.getResponse();
      } catch(Exception e) {
          DebugLog.log("N/A", e);
          return false;
      }
      return login_response.booleanValue();
    }
  }

  public UamsService createService()
  {
    // The inner class needs this module instance, because each request reads its servicename
    // field.
    return new ConnectionLoginSPProxy ();
  }

}
