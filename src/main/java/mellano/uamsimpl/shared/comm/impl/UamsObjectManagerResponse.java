/*
 * Returns an object-manager result to the caller in the inherited m_obj field; the empty
 * constructor leaves that field unset.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsObjectManagerResponse extends UamsAbstractAppResponse {
	
    static final long serialVersionUID = -6536964716698939516L;

    public UamsObjectManagerResponse(Object object)
    {
    	m_obj = object;
    }
    
    public UamsObjectManagerResponse()
    {
    }
}
