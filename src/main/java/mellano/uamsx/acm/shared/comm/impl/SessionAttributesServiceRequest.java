/*
 * Request object for the session attributes service, with one constant for each remote method. It
 * holds call parameters in the inherited params field and is dispatched through one static server
 * handler shared by all instances.
 */
package mellano.uamsx.acm.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class SessionAttributesServiceRequest
    extends
        UamsAbstractRequest
{
    public SessionAttributesServiceRequest()
    {
        super();
    }

    public SessionAttributesServiceRequest(Object[]  params)
    {
        // Stores the caller's array itself, without copying it.
        this.m_params = params;
    }

    public static final int SETPROPERTY_STRING_STRING_OBJECT_METHOD = 0;

    public static final int GETPROPERTY_STRING_STRING_OBJECT_METHOD = 1;

    public static final int GETPROPERTY_STRING_STRING_METHOD = 2;

    /**
     * Indexed by the method IDs above; all three methods are marked idempotent.
     */
    private static boolean[] isIdempotentMap = {
      true ,
      true ,
      true
    };

    public boolean isIdempotent(int methodId)
    {
        // A methodId outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return isIdempotentMap[methodId];
    }

    public UamsGenericResponse invokeServerRequestHandler()
    {
        // Requires setServerRequestHandler to have been called first; otherwise m_serverHandler is
        // null and this throws NullPointerException.
        return m_serverHandler.handle(this);
    }

    static UamsRequestHandler m_serverHandler = null;

    public static UamsRequestHandler setServerRequestHandler(UamsRequestHandler handler) 
    {
       // Returns the previous handler so that the caller can restore it later.
       UamsRequestHandler old = m_serverHandler;
       m_serverHandler = handler;
       return old;
    }
}
