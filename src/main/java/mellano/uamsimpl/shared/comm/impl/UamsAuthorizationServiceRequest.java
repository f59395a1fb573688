/*
 * Request message with three method ids, 0 to 2, carrying its argument array from the constructor.
 * Every instance dispatches through a single static handler installed by setServerRequestHandler,
 * which must happen before invokeServerRequestHandler. The idempotence table has one flag per id.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsAuthorizationServiceRequest extends UamsAbstractRequest 
{    

    static final long serialVersionUID = 4156375606007460286L;

    public static final
    int ISPROTECTEDRESOURCE_OBJECT_UAMSRESOURCE_METHOD  = 0;
    public static final
    int CHECKACCESS_UAMSAUTHORIZATIONCONTEXT_METHOD  = 1;
    public static final
    int NEWRESOURCEINSTANCE_OBJECT_UAMSOBJECTSPEC_METHOD  = 2;
    
    /**
     * Entry n answers isIdempotent(n) for ids 0 to 2; all three are true, and larger or negative
     * ids throw.
     */
    private    static boolean[] 
                  isIdempotentMap ={ true, true, true};

    /**
     * This is shared class-wide rather than per request, and is null until a handler is installed.
     */
    static UamsRequestHandler m_serverHandler = null;
    
    private static final String timeLable = 
        "Wed Apr 14 14:45:40 IDT 2004";
    

    public      UamsAuthorizationServiceRequest(){
    }
    public      UamsAuthorizationServiceRequest(Object[] params){
        m_params = params;
    }
    
    /**
     * The previous handler is returned, so a test or server setup can swap one in temporarily and
     * restore it afterwards.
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
     * This forwards the request object to the handler; with none installed, it throws
     * NullPointerException.
     */
    public UamsGenericResponse invokeServerRequestHandler() {
        return m_serverHandler.handle(this);
    }

}
