/*
 * Request message whose constructor stores an argument array, with three method ids numbered 0 to
 * 2. All instances dispatch through one static handler, so setServerRequestHandler must install it
 * before invokeServerRequestHandler runs. isIdempotent answers per id from a fixed table.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class CacheObjectInvalidatorRequest extends UamsAbstractRequest 
{    

    /**
     * A fixed serialization id keeps serialized instances compatible between sender and receiver
     * while the class shape is unchanged.
     */
    static final long serialVersionUID = -7341978830953213670L;

    public static final
    int INVALIDATESTARTINGWITH_OBJECT_STRING_INT_METHOD  = 0;
    public static final
    int INVALIDATE_OBJECT_STRING_METHOD  = 1;
    public static final
    int CLEAR_OBJECT_METHOD  = 2;
    
    
    /**
     * Position n holds the flag for method id n, so its length must match the three id constants;
     * every entry is true.
     */
    private    static boolean[] 
                  isIdempotentMap ={ true, true, true};

    /**
     * This is static, so one handler serves every instance in the JVM; it stays null until a
     * handler is set.
     */
    static UamsRequestHandler m_serverHandler = null;
    
    private static final String timeLable = 
        "Thu Mar 04 15:42:20 IST 2004";
    

    public      CacheObjectInvalidatorRequest(){
    }
    public      CacheObjectInvalidatorRequest(Object[] params){
        m_params = params;
    }
    
    /**
     * This swaps in the new handler and returns the previous one, null on the first call, so a
     * caller can restore it later.
     */
    public static UamsRequestHandler 
    setServerRequestHandler(UamsRequestHandler handler)
    {
        UamsRequestHandler old = m_serverHandler;
        m_serverHandler = handler;
        return old;
    }
    /**
     * Any id outside 0 to 2 throws ArrayIndexOutOfBoundsException, because no bounds check is
     * made.
     */
    public boolean isIdempotent(int methodId) {
        return isIdempotentMap[methodId];
    }

    public UamsGenericResponse invokeServerRequestHandler() {
        // If no handler has been set, m_serverHandler is null and this throws
        // NullPointerException.
        return m_serverHandler.handle(this);
    }

}
