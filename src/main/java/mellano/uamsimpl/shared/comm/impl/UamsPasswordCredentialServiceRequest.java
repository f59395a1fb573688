/*
 * Describes a password-credential service call, pairing a parameter array with a method id from 0
 * to 4, and forwards it to the handler stored in a static field shared by all instances.
 * Installing that handler with setServerRequestHandler has to precede invokeServerRequestHandler,
 * because the field begins as null.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsPasswordCredentialServiceRequest extends UamsAbstractRequest {

	static final long serialVersionUID = -3863704969220661595L;
	
	public UamsPasswordCredentialServiceRequest()
    {
    }
	
	public UamsPasswordCredentialServiceRequest(Object [] params)
    {
		m_params = params;
    }
	
	public static final int CHANGEPASSWORD_OBJECT_STRING_STRING_STRING_METHOD = 0;
	
	public static final int CREATEPASSWORDCREDENTIAL_OBJECT_STRING_METHOD = 1;
	
	public static final int CREATEPASSWORDCREDENTIAL_OBJECT_STRING_LONG_METHOD = 2;
	
	public static final int CHANGECREDENTIALS_OBJECT_STRING_UAMSCREDENTIAL_UAMSCREDENTIAL_METHOD = 3;
	
	public static final int VALIDATEPASSWORD_OBJECT_STRING_STRING_STRING_METHOD = 4;
	
	/**
	 * Five entries, all true, indexed by the method ids above; an id of 5 or more, or a negative
	 * one, throws ArrayIndexOutOfBoundsException.
	 */
	private static boolean[] isIdempotentMap = new boolean[] {
			true, true, true, true, true};
		private static final String timeLable = "Sun May 07 10:48:01 IDT 2006";
	
	
	static UamsRequestHandler m_serverHandler = null;
	
	/**
	 * Hands back the handler that was replaced.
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
