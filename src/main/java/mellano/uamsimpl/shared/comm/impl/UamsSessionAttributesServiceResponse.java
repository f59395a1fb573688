/*
 * Returns a session-attributes result inside the inherited m_obj field; the empty constructor
 * leaves it unset and the other sets it.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsSessionAttributesServiceResponse extends UamsAbstractAppResponse {

	static final long serialVersionUID = -5590446686339502146L;
	
	public UamsSessionAttributesServiceResponse()
    {
    }
	
	public UamsSessionAttributesServiceResponse(Object obj)
    {
		m_obj = obj;
    }
	
	private static final String timeLable = "Mon Feb 05 17:19:39 IST 2007";
}
