/*
 * Request message for a larger service, with fifteen method ids numbered 0 to 14 and an argument
 * array set by the constructor. All instances dispatch through a single static handler that
 * setServerRequestHandler must install before invokeServerRequestHandler runs. isIdempotent looks
 * each id up in a fifteen-entry table. Adding a method means adding both a new constant and a
 * table entry at the same position.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsDataManagerRequest extends UamsAbstractRequest 
{    

    static final long serialVersionUID = 6833127149616888828L;

    /**
     * The ids run consecutively from 0 and double as positions in isIdempotentMap, so gaps or
     * duplicates would misalign the lookups.
     */
    public static final
    int GETTYPES_METHOD  = 0;
    public static final
    int NEWOBJECT_OBJECT_STRING_UAMSOBJECTSPEC_INT_METHOD  = 1;
    public static final
    int GETOBJECTS_OBJECT_STRING_LONG_INT_METHOD  = 2;
    public static final
    int ADDOBJECT_OBJECT_UAMSOBJECT_INT_METHOD  = 3;
    public static final
    int GETOBJECT_OBJECT_STRING_INT_METHOD  = 4;
    public static final
    int GETNAMES_OBJECT_STRING_LONG_INT_METHOD  = 5;
    public static final
    int GETTYPECOUNT_METHOD  = 6;
    public static final
    int GETOBJECTS_OBJECT_STRING_LONG_INT_UAMSOBJECTVIEW_METHOD  = 7;
    public static final
    int GETTYPEID_STRING_METHOD  = 8;
    public static final
    int REMOVEOBJECT_OBJECT_STRING_INT_METHOD  = 9;
    public static final
    int NEWOBJECT_OBJECT_STRING_INT_UAMSOBJECTVIEW_METHOD  = 10;
    public static final
    int NEWOBJECT_OBJECT_STRING_UAMSOBJECTSPEC_INT_UAMSOBJECTVIEW_METHOD  = 11;
    public static final
    int GETOBJECT_OBJECT_STRING_INT_UAMSOBJECTVIEW_METHOD  = 12;
    public static final
    int SETOBJECT_OBJECT_UAMSOBJECT_INT_METHOD  = 13;
    public static final
    int NEWOBJECT_OBJECT_STRING_INT_METHOD  = 14;
    
    /**
     * This has twelve entries on the first line and three on the next, fifteen in total, one for
     * each id 0 to 14; all are true.
     */
    private    static boolean[] 
                  isIdempotentMap ={ true, true, true, true, true, true, true, true, true, true, true, true
,true, true, true};

    /**
     * This is static and shared by every instance, and is null until installed.
     */
    static UamsRequestHandler m_serverHandler = null;
    
    private static final String timeLable = 
        "Mon Dec 08 16:09:33 IST 2003";
    

    public      UamsDataManagerRequest(){
    }
    public      UamsDataManagerRequest(Object[] params){
        m_params = params;
    }
    
    /**
     * This replaces the handler and returns the previous one so it can be restored.
     */
    public static UamsRequestHandler 
    setServerRequestHandler(UamsRequestHandler handler)
    {
        UamsRequestHandler old = m_serverHandler;
        m_serverHandler = handler;
        return old;
    }
    /**
     * Id 14 reads the last entry, while id 15 or a negative id throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean isIdempotent(int methodId) {
        return isIdempotentMap[methodId];
    }

    /**
     * This hands the request to the shared handler; an unset handler causes NullPointerException.
     */
    public UamsGenericResponse invokeServerRequestHandler() {
        return m_serverHandler.handle(this);
    }

}
