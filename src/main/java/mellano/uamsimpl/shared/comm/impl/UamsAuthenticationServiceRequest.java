/*
 * Request message with exactly one method id, 0, whose argument array is stored through the
 * constructor. Dispatch goes through a static handler that must be installed first with
 * setServerRequestHandler. isIdempotent reads a one-entry table that returns true.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsAuthenticationServiceRequest extends UamsAbstractRequest 
{    

    static final long serialVersionUID = 2897055503287503401L;

    public static final
    int AUTHENTICATE_UAMSAUTHENTICATIONCONTEXT_STRING_UAMSCREDENTIAL_STRING_LONG_LONG_OBJECT_METHOD  = 0;
    
    /**
     * This has a single entry matching the one id constant; ids other than 0 throw
     * ArrayIndexOutOfBoundsException.
     */
    private    static boolean[] 
                  isIdempotentMap ={ true };

    /**
     * The handler is static and therefore shared by every request of this class; it is null until
     * set.
     */
    static UamsRequestHandler m_serverHandler = null;
    
    private static final String timeLable = 
        "Tue Jan 25 19:46:07 IST 2005";
    

    public      UamsAuthenticationServiceRequest(){
    }
    public      UamsAuthenticationServiceRequest(Object[] params){
        m_params = params;
    }
    
    /**
     * This replaces the shared handler and hands back the old one, null the first time.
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
     * This delegates the whole request to the shared handler, so an unset handler gives
     * NullPointerException.
     */
    public UamsGenericResponse invokeServerRequestHandler() {
        return m_serverHandler.handle(this);
    }

}
