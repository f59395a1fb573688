/*
 * Response wrapper placing one result object in the inherited m_obj; the empty constructor sets
 * nothing itself.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsDataManagerResponse extends UamsAbstractAppResponse{

    /**
     * The pinned serialization id keeps serialized responses compatible across both ends.
     */
    static final long serialVersionUID = 2288452639227862437L;
    private static final String timeLable = 
        "Mon Dec 08 16:09:33 IST 2003";

    public UamsDataManagerResponse(){
    }        
    public UamsDataManagerResponse(Object obj){
        m_obj = obj;
    }        
}
