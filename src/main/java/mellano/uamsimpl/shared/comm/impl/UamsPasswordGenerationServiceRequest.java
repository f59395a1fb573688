/*
 * Describes a password-generation call as a parameter array plus one of three method ids, and
 * routes it to one handler kept in a static field for every instance. invokeServerRequestHandler
 * relies on setServerRequestHandler having stored a handler first.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsPasswordGenerationServiceRequest extends UamsAbstractRequest {

	static final long serialVersionUID = -4722965617365778582L;
	
	public UamsPasswordGenerationServiceRequest()
    {
    }
	
	public UamsPasswordGenerationServiceRequest(Object [] params)
    {
		// Stores the array reference as given, without copying.
		m_params = params;
    }
	
	public static final int GENERATEPASSWORD_OBJECT_METHOD = 0;
	
	public static final int GENERATEPASSWORD_OBJECT_STRING_UAMSPASSWORDPOLICYINFO_METHOD = 1;
	
	public static final int GENERATEPASSWORD_OBJECT_STRING_METHOD = 2;
	
	/**
	 * Ids 0, 1 and 2 all map to true; any other id throws ArrayIndexOutOfBoundsException.
	 */
	private static boolean[] isIdempotentMap = new boolean[] {
			true, true, true};
		private static final String timeLable = "Thu Feb 09 11:44:07 IST 2006";
	
	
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
