/*
 * Response wrapper whose object constructor stores the result in inherited m_obj, while the empty
 * constructor leaves the superclass default in place.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsAuditServiceResponse extends UamsAbstractAppResponse{

    /**
     * The serialization id is pinned so serialized responses stay readable on both ends.
     */
    static final long serialVersionUID = 3006105320176165747L;
    private static final String timeLable = 
        "Thu Apr 15 14:25:11 IDT 2004";

    public UamsAuditServiceResponse(){
    }        
    public UamsAuditServiceResponse(Object obj){
        m_obj = obj;
    }        
}
