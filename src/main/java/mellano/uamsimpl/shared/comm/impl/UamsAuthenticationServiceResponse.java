/*
 * Response wrapper storing one result object in the inherited m_obj; the empty constructor
 * supplies no object of its own.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsAuthenticationServiceResponse extends UamsAbstractAppResponse{

    /**
     * The fixed serialization id lets both ends deserialize this class consistently.
     */
    static final long serialVersionUID = 792564929292374483L;
    private static final String timeLable = 
        "Tue Jan 25 19:46:07 IST 2005";

    public UamsAuthenticationServiceResponse(){
    }        
    public UamsAuthenticationServiceResponse(Object obj){
        m_obj = obj;
    }        
}
