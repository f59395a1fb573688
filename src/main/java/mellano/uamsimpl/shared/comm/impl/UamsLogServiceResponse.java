/*
 * Response wrapper holding one result object in the inherited m_obj field; the no-argument
 * constructor leaves it unset here.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsLogServiceResponse extends UamsAbstractAppResponse{

    /**
     * The explicit serialization id keeps both sides agreeing on the class version.
     */
    static final long serialVersionUID = 6766604364787583182L;
    private static final String timeLable = 
        "Wed May 18 10:25:08 IDT 2005";

    public UamsLogServiceResponse(){
    }        
    public UamsLogServiceResponse(Object obj){
        m_obj = obj;
    }        
}
