/*
 * Response wrapper keeping one result object in the inherited m_obj field; the empty constructor
 * leaves it as the superclass sets it.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsClientTokenCredentialServiceResponse extends UamsAbstractAppResponse{

    /**
     * The explicit serialization id keeps sender and receiver agreeing on the class version.
     */
    static final long serialVersionUID = 9087554593260271408L;
    private static final String timeLable = 
        "Sun Jun 19 15:53:03 IDT 2005";

    public UamsClientTokenCredentialServiceResponse(){
    }        
    public UamsClientTokenCredentialServiceResponse(Object obj){
        m_obj = obj;
    }        
}
