/*
 * Holds a password-verification result in the inherited m_obj field; the one-argument constructor
 * sets it, and the empty constructor leaves it unset.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsPasswordVerificationServiceResponse extends UamsAbstractAppResponse {

	static final long serialVersionUID = 7953572590818324388L;
	
	public UamsPasswordVerificationServiceResponse()
    {
    }
	
	public UamsPasswordVerificationServiceResponse(Object obj)
    {
		m_obj = obj;
    }
	
	private static final String timeLable = "Thu Feb 09 11:44:21 IST 2006";
}
