/*
 * Carries a session-control result back to the caller in the inherited m_obj field, which only the
 * one-argument constructor sets.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsSessionControlServiceResponse extends UamsAbstractAppResponse {

	static final long serialVersionUID = 6133093957413096674L;
	
	public UamsSessionControlServiceResponse()
    {
    }
	
	public UamsSessionControlServiceResponse(Object obj)
    {
		m_obj = obj;
    }
	
	private static final String timeLable = "Wed Apr 05 16:02:03 IDT 2006";
}
