/*
 * Carries the result of an object-factory call back in the inherited m_obj field, set by the
 * one-argument constructor and left unset by the empty one.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsObjectFactoryResponse extends UamsAbstractAppResponse {

	static final long serialVersionUID = 1698014482937115052L;
	
	public UamsObjectFactoryResponse()
    {
    }
	
	public UamsObjectFactoryResponse(Object obj)
    {
		m_obj = obj;
    }
	
	private static final String timeLable = "Mon Dec 08 16:09:24 IST 2003";
	
}
