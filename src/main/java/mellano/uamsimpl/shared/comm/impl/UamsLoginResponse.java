/*
 * Wraps the result object of a login reply; the one-argument constructor stores it in the
 * inherited m_obj field.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsLoginResponse extends UamsAbstractAppResponse {

	static final long serialVersionUID = 1010161448815835911L;
	
	public UamsLoginResponse()
	{
	}
	
	public UamsLoginResponse(Object obj)
	{
		m_obj = obj;
	}
}
