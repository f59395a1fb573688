/*
 * Describes one object-factory call as a parameter array tagged by an integer method id from 0 to
 * 6, and forwards itself to one handler shared by all instances. setServerRequestHandler must be
 * called before invokeServerRequestHandler, since the static handler starts as null.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsObjectFactoryRequest extends UamsAbstractRequest {

	static final long serialVersionUID = 4995576019286253541L;
	
	public UamsObjectFactoryRequest()
    {
    }
	
	public UamsObjectFactoryRequest(Object [] params)
    {
		// Keeps the given array reference without copying, so later edits to the caller's array
		// show through.
		m_params = params;
    }
	
	public static final int NEWOBJECT_OBJECT_STRING_INT_METHOD = 0;
	
	public static final int GETTYPEID_STRING_METHOD = 1;
	
	public static final int NEWOBJECT_OBJECT_STRING_UAMSOBJECTSPEC_INT_METHOD = 2;
	
	public static final int GETTYPECOUNT_METHOD = 3;
	
	public static final int NEWOBJECT_OBJECT_STRING_UAMSOBJECTSPEC_INT_UAMSOBJECTVIEW_METHOD = 4;
	
	public static final int NEWOBJECT_OBJECT_STRING_INT_UAMSOBJECTVIEW_METHOD = 5;
	
	public static final int GETTYPES_METHOD = 6;
	
	/**
	 * Indexed by method id; all seven ids map to true, and an id outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static boolean[] isIdempotentMap = new boolean[] {
			true, true, true, true, true, true, true};
		private static final String timeLable = "Mon Dec 08 16:09:24 IST 2003";
	
	
	static UamsRequestHandler m_serverHandler = null;
	
	/**
	 * Returns the handler it replaces, which is null on the first call.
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
