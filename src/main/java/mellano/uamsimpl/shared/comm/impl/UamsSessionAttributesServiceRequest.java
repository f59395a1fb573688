/*
 * Describes a session-attributes call as a parameter array plus one of four method ids, and
 * forwards it to a single static handler that all instances share. setServerRequestHandler has to
 * install the handler before any invokeServerRequestHandler call, because the field is null until
 * then.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsSessionAttributesServiceRequest extends UamsAbstractRequest {

	static final long serialVersionUID = 820773153471336901L;
	
	public UamsSessionAttributesServiceRequest()
    {
    }
	
	public UamsSessionAttributesServiceRequest(Object [] params)
    {
		// Keeps the caller's array reference, not a copy.
		m_params = params;
    }
	
	public static final int GETATTRIBUTES_OBJECT_STRING_STRINGar_METHOD = 0;
	
	public static final int REMOVEATTRIBUTES_OBJECT_STRING_STRINGar_METHOD = 1;
	
	public static final int GETATTRIBUTES_OBJECT_STRING_METHOD = 2;
	
	public static final int SETATTRIBUTES_OBJECT_STRING_UAMSSESSIONATTRIBUTEar_METHOD = 3;
	
	/**
	 * All four ids map to true, including the removal and set operations; ids outside 0 to 3 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static boolean[] isIdempotentMap = new boolean[] {
			true, true, true, true};
		private static final String timeLable = "Mon Feb 05 17:19:39 IST 2007";
	
	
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
