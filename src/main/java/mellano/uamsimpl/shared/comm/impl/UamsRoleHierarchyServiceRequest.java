/*
 * Describes a role-hierarchy query as a parameter array plus one of four method ids, and delegates
 * it to a handler held in a static field for all instances. Until setServerRequestHandler installs
 * a handler, invokeServerRequestHandler calls handle on null and throws NullPointerException.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsRoleHierarchyServiceRequest extends UamsAbstractRequest {

	static final long serialVersionUID = -7427331222738477297L;
	
	public UamsRoleHierarchyServiceRequest()
    {
    }
	
	public UamsRoleHierarchyServiceRequest(Object [] params)
    {
		m_params = params;
    }
	
	public static final int ISINROLE_OBJECT_UAMSROLEPLAYER_STRING_METHOD = 0;
	
	public static final int GETROLES_OBJECT_UAMSROLEPLAYER_METHOD = 1;
	
	public static final int GETROLES_OBJECT_STRING_METHOD = 2;
	
	public static final int ISINROLE_OBJECT_STRING_STRING_METHOD = 3;
	
	/**
	 * Entries for ids 0 to 3, all true; isIdempotent(GETROLES_OBJECT_STRING_METHOD) reads index 2
	 * and returns true, while 4 throws ArrayIndexOutOfBoundsException.
	 */
	private static boolean[] isIdempotentMap = new boolean[] {
			true, true, true, true};
		private static final String timeLable = "Sun Dec 07 16:46:42 IST 2003";
	
	
	static UamsRequestHandler m_serverHandler = null;
	
	public static UamsRequestHandler setServerRequestHandler(UamsRequestHandler handler)
    {
		UamsRequestHandler oldHandler = m_serverHandler;
		m_serverHandler = handler;
		return oldHandler;
    }
    
	public boolean isIdempotent(int methodId)
    {
		return isIdempotentMap[methodId];
    }
	
	public UamsGenericResponse invokeServerRequestHandler()
    {
		return m_serverHandler.handle(this);
    	
    }
}
