/*
 * Response wrapper that keeps one result object in the inherited m_obj field; the empty
 * constructor stores no object.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsLocalPropertiesManagerResponse extends UamsAbstractAppResponse{

    /**
     * The serialization id is pinned so serialized instances stay compatible while the class is
     * unchanged.
     */
    static final long serialVersionUID = -1012805432013995237L;
    private static final String timeLable = 
        "Mon Aug 18 17:14:44 IDT 2003";

    public UamsLocalPropertiesManagerResponse(){
    }        
    public UamsLocalPropertiesManagerResponse(Object obj){
        m_obj = obj;
    }        
}
