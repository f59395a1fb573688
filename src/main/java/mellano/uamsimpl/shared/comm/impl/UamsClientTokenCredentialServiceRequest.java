/*
 * Request message with three method ids, 0 to 2, and an argument array stored by the constructor.
 * A single static handler, set through setServerRequestHandler, receives every instance when
 * invokeServerRequestHandler runs, so it must be set first. isIdempotent reads one flag per id
 * from a fixed table.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsClientTokenCredentialServiceRequest extends UamsAbstractRequest 
{    

    static final long serialVersionUID = -4071066858717935139L;

    public static final
    int CREATECLIENTTOKENCREDENTIAL_OBJECT_STRING_LONG_METHOD  = 0;
    public static final
    int CHANGECREDENTIALS_OBJECT_STRING_UAMSCREDENTIAL_UAMSCREDENTIAL_METHOD  = 1;
    public static final
    int REMOVECLIENTTOKENCREDENTIAL_OBJECT_STRING_METHOD  = 2;
    
    /**
     * The table has three entries, matching ids 0, 1 and 2; each is true, so any valid id reports
     * idempotent.
     */
    private    static boolean[] 
                  isIdempotentMap ={ true, true, true};

    /**
     * One handler is shared by all instances of this class; null means none has been installed
     * yet.
     */
    static UamsRequestHandler m_serverHandler = null;
    
    private static final String timeLable = 
        "Sun Jun 19 15:53:03 IDT 2005";
    

    public      UamsClientTokenCredentialServiceRequest(){
    }
    public      UamsClientTokenCredentialServiceRequest(Object[] params){
        m_params = params;
    }
    
    /**
     * The swap returns the replaced handler, which is null on the first call, so the caller can
     * reinstate it.
     */
    public static UamsRequestHandler 
    setServerRequestHandler(UamsRequestHandler handler)
    {
        UamsRequestHandler old = m_serverHandler;
        m_serverHandler = handler;
        return old;
    }
    /**
     * This does no range check, so an id such as 3 throws ArrayIndexOutOfBoundsException.
     */
    public boolean isIdempotent(int methodId) {
        return isIdempotentMap[methodId];
    }

    /**
     * The handler gets the request itself and its response is returned unchanged; a null handler
     * throws NullPointerException.
     */
    public UamsGenericResponse invokeServerRequestHandler() {
        return m_serverHandler.handle(this);
    }

}
