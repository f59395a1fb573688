/*
 * Carries a password-credential service result back in the inherited m_obj field; the no-argument
 * constructor leaves that field at its default.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsPasswordCredentialServiceResponse extends UamsAbstractAppResponse {

	static final long serialVersionUID = -5772659892040573288L;
	
	public UamsPasswordCredentialServiceResponse()
    {
    }
	
	public UamsPasswordCredentialServiceResponse(Object obj)
    {
		m_obj = obj;
    }
	
	private static final String timeLable = "Sun May 07 10:48:01 IDT 2006";
}
