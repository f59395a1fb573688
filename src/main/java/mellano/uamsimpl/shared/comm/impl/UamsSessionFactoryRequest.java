/*
 * Wraps a session-factory call as a serializable request: callers choose one of three method codes
 * and pass the arguments as an array, and on the receiving side invokeServerRequestHandler passes
 * the request to the handler installed for the whole class by setServerRequestHandler, which has
 * to be set first.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsSessionFactoryRequest extends UamsAbstractRequest
{

static final long serialVersionUID=4212409451811555430L;
public static final int CREATEINSTANCE_UAMSSESSIONSPEC_METHOD=0;
public static final int GETEXPIRATIONTIMOUT_METHOD=1;
public static final int GETIDLETIMEOUT_METHOD=2;

private static boolean[] isIdempotentMap = {true,true,true};

static UamsRequestHandler m_serverHandler = null;

private static final String timeLable="Mon Jul 17 08:20:01 IDT 2006";

public UamsSessionFactoryRequest() {
    super();
  }

public UamsSessionFactoryRequest(Object[] params) {
    this.m_params=params;
  }

public static UamsRequestHandler setServerRequestHandler(UamsRequestHandler serverHandler)
  {
    UamsRequestHandler prevHandler = m_serverHandler;
    m_serverHandler = serverHandler;
    return prevHandler;
  }

public boolean isIdempotent(int method) {
  // Method codes index this array directly, so a code outside 0 to 2 throws
  // ArrayIndexOutOfBoundsException.
  return isIdempotentMap[method];
}

public UamsGenericResponse invokeServerRequestHandler()
  {
   return(m_serverHandler.handle(this));
  }

}
