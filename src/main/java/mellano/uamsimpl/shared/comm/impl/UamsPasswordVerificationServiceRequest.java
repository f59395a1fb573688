/*
 * Describes a password-verification call as a parameter array tagged with one of three method ids,
 * and hands itself to a static handler shared across instances. A handler must be registered with
 * setServerRequestHandler before invokeServerRequestHandler runs, since the field starts out null.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsPasswordVerificationServiceRequest extends UamsAbstractRequest {

	static final long serialVersionUID = 2072351446900263099L;
	
	public UamsPasswordVerificationServiceRequest()
    {
    }
	
	public UamsPasswordVerificationServiceRequest(Object [] params)
    {
		m_params = params;
    }
	
	public static final int VERIFY_OBJECT_CHARar_UAMSUSER_UAMSPASSWORDPOLICYINFO_METHOD = 0;
	
	public static final int VERIFY_OBJECT_CHARar_STRING_UAMSPASSWORDPOLICYINFO_METHOD = 1;
	
	public static final int VERIFY_OBJECT_CHARar_UAMSPASSWORDPOLICYINFO_METHOD = 2;
	
	/**
	 * Lookup by method id; all three ids return true, and an id outside 0 to 2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static boolean[] isIdempotentMap = new boolean[] {
			true, true, true};
		private static final String timeLable = "Thu Feb 09 11:44:21 IST 2006";
	
	
	static UamsRequestHandler m_serverHandler = null;
	
	/**
	 * Replaces the shared handler for every instance and returns the one it displaced.
	 */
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
