/*
 * Request message with a single method id, 0, carrying an argument array from its constructor. It
 * forwards itself to a static handler shared by all instances, which setServerRequestHandler must
 * install beforehand.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsLogServiceRequest extends UamsAbstractRequest 
{    

    static final long serialVersionUID = -246793134563253600L;

    public static final
    int REPORTEVENT_UAMSLOGEVENT_METHOD  = 0;
    
    /**
     * This has one entry for id 0, so only isIdempotent(0) succeeds, returning true.
     */
    private    static boolean[] 
                  isIdempotentMap ={ true };

    /**
     * This is static, so the handler is shared by every instance; it is null until set.
     */
    static UamsRequestHandler m_serverHandler = null;
    
    private static final String timeLable = 
        "Wed May 18 10:25:08 IDT 2005";
    

    public      UamsLogServiceRequest(){
    }
    public      UamsLogServiceRequest(Object[] params){
        m_params = params;
    }
    
    /**
     * This returns the handler being replaced so it can be put back.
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
     * A missing handler makes this throw NullPointerException.
     */
    public UamsGenericResponse invokeServerRequestHandler() {
        return m_serverHandler.handle(this);
    }

}
