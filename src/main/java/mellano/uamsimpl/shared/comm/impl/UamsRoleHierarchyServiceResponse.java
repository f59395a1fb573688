/*
 * Carries a role-hierarchy query result back in the inherited m_obj field; only the one-argument
 * constructor fills that field.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsRoleHierarchyServiceResponse extends UamsAbstractAppResponse {

	static final long serialVersionUID = 6796646436761140606L;
	
	public UamsRoleHierarchyServiceResponse()
    {
    }
	
	public UamsRoleHierarchyServiceResponse(Object obj)
    {
		m_obj = obj;
    }
	
	private static final String timeLable = "Sun Dec 07 16:46:42 IST 2003";
}
