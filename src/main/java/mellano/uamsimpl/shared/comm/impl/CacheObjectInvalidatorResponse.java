/*
 * Response wrapper that keeps one result object in the inherited m_obj field; the no-argument
 * constructor leaves that field as the superclass initialises it.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class CacheObjectInvalidatorResponse extends UamsAbstractAppResponse{

    /**
     * The explicit serialization id keeps the wire form compatible while the class is unchanged.
     */
    static final long serialVersionUID = 5272226302205301875L;
    private static final String timeLable = 
        "Thu Mar 04 15:42:20 IST 2004";

    public CacheObjectInvalidatorResponse(){
    }        
    public CacheObjectInvalidatorResponse(Object obj){
        m_obj = obj;
    }        
}
