/*
 * Request message with a single method id, 0. It carries its argument array and forwards itself to
 * a class-wide handler. That handler must be set through setServerRequestHandler before any
 * request is dispatched.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsAuditServiceRequest extends UamsAbstractRequest 
{    

    static final long serialVersionUID = -3862746527396849426L;

    public static final
    int GETAUDITEVENTS_OBJECT_STRING_LONG_METHOD  = 0;
    
    /**
     * This holds one entry for the single id 0, so isIdempotent(0) returns true and any other id
     * throws.
     */
    private    static boolean[] 
                  isIdempotentMap ={ true };

    /**
     * One handler is shared by all instances of this class, and it starts as null.
     */
    static UamsRequestHandler m_serverHandler = null;
    
    private static final String timeLable = 
        "Thu Apr 15 14:25:11 IDT 2004";
    

    public      UamsAuditServiceRequest(){
    }
    public      UamsAuditServiceRequest(Object[] params){
        m_params = params;
    }
    
    /**
     * This returns the handler it replaces, so the caller can put the previous one back.
     */
    public static UamsRequestHandler 
    setServerRequestHandler(UamsRequestHandler handler)
    {
        UamsRequestHandler old = m_serverHandler;
        m_serverHandler = handler;
        return old;
    }
    public boolean isIdempotent(int methodId) {
        return isIdempotentMap[methodId];
    }

    /**
     * This passes the request itself to the shared handler, and fails with NullPointerException if
     * none is installed.
     */
    public UamsGenericResponse invokeServerRequestHandler() {
        return m_serverHandler.handle(this);
    }

}
