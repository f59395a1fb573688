/*
 * Answers a configuration request with the access info of every service UamsSystem publishes,
 * tracing each entry's name and index before wrapping the array in a UamsConfigurationResponse.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsSecurityException;
import mellano.uams.UamsServiceAccessInfo;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsConfigurationResponse;
import mellano.uamsimpl.shared.utils.Tracer;

public class ServerConfHandler implements UamsRequestHandler {
  /**
   * The only method to implement.
   */
  public UamsGenericResponse handle( UamsGenericRequest req ) {
    UamsConfigurationResponse confResponse = null;
    
    UamsServiceAccessInfo[] uamsAccessInfo = null;
    try {
      uamsAccessInfo = UamsSystem.publishServices( null );
    } catch (UamsSecurityException se) {
      // confResponse is still null here, so a security failure yields a null response rather than
      // an error response.
      return confResponse;
    }
    // Tracing only; the array is passed on unchanged.
    for ( int i=0; i<uamsAccessInfo.length;i++ ) {
Tracer.TRACE("Name: " + uamsAccessInfo[i].getName() + " Index: " + uamsAccessInfo[i].getId());
    }
    
    confResponse = new UamsConfigurationResponse( uamsAccessInfo );
    return confResponse;
  }
}
