/*
 * Request message with six method ids, 0 to 5, plus an argument array stored by the constructor. A
 * static handler shared by all instances receives the request in invokeServerRequestHandler, so
 * setServerRequestHandler must be called first. isIdempotent maps each id to a flag in a six-entry
 * table whose order must follow the constants.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsLocalPropertiesManagerRequest extends UamsAbstractRequest 
{    

    static final long serialVersionUID = -7293164140781661615L;

    /**
     * The ids are consecutive from 0 to 5 and each one is also the index of its flag in
     * isIdempotentMap.
     */
    public static final
    int GET_OBJECT_STRING_STRING_METHOD  = 0;
    public static final
    int SET_OBJECT_STRING_STRING_METHOD  = 1;
    public static final
    int PUTALL_OBJECT_HASHTABLE_METHOD  = 2;
    public static final
    int GETENTRIES_OBJECT_METHOD  = 3;
    public static final
    int REMOVEALL_OBJECT_METHOD  = 4;
    public static final
    int REMOVE_OBJECT_STRING_METHOD  = 5;
    
    /**
     * This has six entries, one per id; every one is true.
     */
    private    static boolean[] 
                  isIdempotentMap ={ true, true, true, true, true, true};

    /**
     * One handler serves every instance, and it is null until set.
     */
    static UamsRequestHandler m_serverHandler = null;
    
    private static final String timeLable = 
        "Mon Aug 18 17:14:44 IDT 2003";
    

    public      UamsLocalPropertiesManagerRequest(){
    }
    public      UamsLocalPropertiesManagerRequest(Object[] params){
        m_params = params;
    }
    
    /**
     * The handler is swapped and the old one returned, for example null on the first call, so the
     * caller can restore it.
     */
    public static UamsRequestHandler 
    setServerRequestHandler(UamsRequestHandler handler)
    {
        UamsRequestHandler old = m_serverHandler;
        m_serverHandler = handler;
        return old;
    }
    /**
     * Id 5 is the highest valid value; 6 or a negative id throws ArrayIndexOutOfBoundsException.
     */
    public boolean isIdempotent(int methodId) {
        return isIdempotentMap[methodId];
    }

    /**
     * This delegates to the shared handler and fails with NullPointerException if none has been
     * installed.
     */
    public UamsGenericResponse invokeServerRequestHandler() {
        return m_serverHandler.handle(this);
    }

}
