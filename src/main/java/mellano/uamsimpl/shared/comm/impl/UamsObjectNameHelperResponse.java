/*
 * Returns the outcome of an object-name helper call inside the inherited m_obj field, which only
 * the one-argument constructor sets.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsObjectNameHelperResponse extends UamsAbstractAppResponse {

	static final long serialVersionUID = 868441028885045022L;
	
	public UamsObjectNameHelperResponse()
    {
    }
	
	public UamsObjectNameHelperResponse(Object obj)
    {
		m_obj = obj;
    }
	
	private static final String timeLable = "Sun Jul 11 11:25:43 IDT 2004";
}
