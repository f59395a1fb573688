/*
 * Response wrapper storing one result object in the inherited m_obj field; the no-argument
 * constructor leaves that field untouched.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsEncryptionServiceResponse extends UamsAbstractAppResponse{

    /**
     * The fixed serialization id keeps the serialized form compatible between the two ends.
     */
    static final long serialVersionUID = 886582511589248810L;
    private static final String timeLable = 
        "Thu Apr 21 19:20:03 IDT 2005";

    public UamsEncryptionServiceResponse(){
    }        
    public UamsEncryptionServiceResponse(Object obj){
        m_obj = obj;
    }        
}
