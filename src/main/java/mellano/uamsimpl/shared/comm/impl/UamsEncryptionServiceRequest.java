/*
 * Request message with three method ids, 0 to 2, whose constructor stores the argument array.
 * Dispatch goes through one class-wide static handler, which setServerRequestHandler must install
 * before invokeServerRequestHandler. isIdempotent reads a three-entry table.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsEncryptionServiceRequest extends UamsAbstractRequest 
{    

    static final long serialVersionUID = 3422131010897524992L;

    public static final
    int ISENCRYPTED_OBJECT_STRING_STRING_METHOD  = 0;
    public static final
    int DECRYPTMSG_OBJECT_STRING_STRING_METHOD  = 1;
    public static final
    int ENCRYPTMSG_OBJECT_STRING_BYTEar_METHOD  = 2;
    
    /**
     * There is one flag per id in constant order, and all three are true.
     */
    private    static boolean[] 
                  isIdempotentMap ={ true, true, true};

    /**
     * The handler is shared across every instance of this class and starts as null.
     */
    static UamsRequestHandler m_serverHandler = null;
    
    private static final String timeLable = 
        "Thu Apr 21 19:20:03 IDT 2005";
    

    public      UamsEncryptionServiceRequest(){
    }
    public      UamsEncryptionServiceRequest(Object[] params){
        m_params = params;
    }
    
    /**
     * The replaced handler is returned, null on the first install, so callers can restore it.
     */
    public static UamsRequestHandler 
    setServerRequestHandler(UamsRequestHandler handler)
    {
        UamsRequestHandler old = m_serverHandler;
        m_serverHandler = handler;
        return old;
    }
    /**
     * Ids outside 0 to 2 raise ArrayIndexOutOfBoundsException because the array is indexed
     * directly.
     */
    public boolean isIdempotent(int methodId) {
        return isIdempotentMap[methodId];
    }

    /**
     * This passes the request to the handler, and throws NullPointerException when none has been
     * set.
     */
    public UamsGenericResponse invokeServerRequestHandler() {
        return m_serverHandler.handle(this);
    }

}
