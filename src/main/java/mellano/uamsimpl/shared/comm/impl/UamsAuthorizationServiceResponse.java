/*
 * Response wrapper that puts one result object in the inherited m_obj field; the no-argument form
 * stores none.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsAuthorizationServiceResponse extends UamsAbstractAppResponse{

    /**
     * The serialization id is pinned so serialized responses deserialize without a class mismatch.
     */
    static final long serialVersionUID = -2907696171393352663L;
    private static final String timeLable = 
        "Wed Apr 14 14:45:40 IDT 2004";

    public UamsAuthorizationServiceResponse(){
    }        
    public UamsAuthorizationServiceResponse(Object obj){
        m_obj = obj;
    }        
}
