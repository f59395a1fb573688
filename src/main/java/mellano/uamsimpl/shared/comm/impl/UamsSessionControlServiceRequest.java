/*
 * Describes a session-control call as a parameter array plus one of five method ids, and hands
 * itself to the handler in a static field common to all instances. setServerRequestHandler must
 * supply that handler before invokeServerRequestHandler is called; isIdempotent answers from a
 * fixed per-id table.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsSessionControlServiceRequest extends UamsAbstractRequest {

	static final long serialVersionUID = -6453099406732605386L;
	
	public UamsSessionControlServiceRequest()
    {
    }
	
	public UamsSessionControlServiceRequest(Object [] params)
    {
		m_params = params;
    }
	
	public static final int GETNAMES_OBJECT_STRING_INT_METHOD = 0;
	
	public static final int CLOSESESSIONS_OBJECT_STRING_METHOD = 1;
	
	public static final int GETSESSION_OBJECT_STRING_METHOD = 2;
	
	public static final int GETSESSIONS_OBJECT_STRING_INT_METHOD = 3;
	
	public static final int CLOSESESSION_OBJECT_STRING_METHOD = 4;
	
	/**
	 * Five entries, all true, so the close operations are reported idempotent as well; an id
	 * outside 0 to 4 throws ArrayIndexOutOfBoundsException.
	 */
	private static boolean[] isIdempotentMap = new boolean[] {
			true, true, true, true, true};
		private static final String timeLable = "Wed Apr 05 16:02:03 IDT 2006";
	
	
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
