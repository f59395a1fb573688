/*
 * Carries a generated-password result back to the caller in the inherited m_obj field, set only by
 * the one-argument constructor.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsPasswordGenerationServiceResponse extends UamsAbstractAppResponse {

	static final long serialVersionUID = 2751421982287584816L;
	
	public UamsPasswordGenerationServiceResponse()
    {
    }
	
	public UamsPasswordGenerationServiceResponse(Object obj)
    {
		m_obj = obj;
    }
	
	private static final String timeLable = "Thu Feb 09 11:44:07 IST 2006";
}
