/*
 * Returns a profile lookup result in the inherited m_obj field, set by the one-argument
 * constructor.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsProfileResponse extends UamsAbstractAppResponse {
	
	public UamsProfileResponse()
    {
    }
	
	public UamsProfileResponse(Object obj)
    {
		m_obj = obj;
    }
	
}
