/*
 * Request message with three operation ids, LOGIN, IS_VALID_TICKET and LOGOUT, numbered 0 to 2,
 * and an argument array set by the constructor. A single static handler receives every instance
 * and must be installed through setServerRequestHandler before dispatch.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsLoginRequest extends UamsAbstractRequest 
{    

    static final long serialVersionUID = 8235282713126170260L;

    /**
     * These ids are 0, 1 and 2 and index isIdempotentMap directly, so their order must match the
     * table.
     */
    public static final
    int LOGIN = 0;
    public static final
    int IS_VALID_TICKET = 1;
    public static final
    int LOGOUT = 2;

    /**
     * Three entries, all true, one for each id.
     */
    private    static boolean[] 
                  isIdempotentMap ={ true, true,true };

    /**
     * This is shared by all instances, and stays null until a handler is installed.
     */
    static UamsRequestHandler m_serverHandler = null;
    

    public      UamsLoginRequest(){
    }
    public      UamsLoginRequest(Object[] params){
        m_params = params;
    }
    
    /**
     * This installs a new handler and returns the old one, which is null the first time.
     */
    public static UamsRequestHandler 
    setServerRequestHandler(UamsRequestHandler handler)
    {
        UamsRequestHandler old = m_serverHandler;
        m_serverHandler = handler;
        return old;
    }
    /**
     * An id such as 3 throws ArrayIndexOutOfBoundsException, since the value is used as an array
     * index unchecked.
     */
    public boolean isIdempotent(int methodId) {
        return isIdempotentMap[methodId];
    }

    /**
     * This hands the request to the shared handler, giving NullPointerException if none is set.
     */
    public UamsGenericResponse invokeServerRequestHandler() {
        return m_serverHandler.handle(this);
    }

}
