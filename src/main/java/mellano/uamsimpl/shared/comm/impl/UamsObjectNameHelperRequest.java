/*
 * Describes a call on the object-name helper as a parameter array plus one of nine method ids, and
 * delegates processing to a single static handler common to all instances. The handler is swapped
 * through setServerRequestHandler, which must run before invokeServerRequestHandler is used;
 * isIdempotent reads a per-id table.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsObjectNameHelperRequest extends UamsAbstractRequest {

	static final long serialVersionUID = 9126146222578950694L;
	
	public UamsObjectNameHelperRequest()
    {
    }
	
	public UamsObjectNameHelperRequest(Object [] params)
    {
		// Holds the caller's array itself rather than a copy.
		m_params = params;
    }
	
	public static final int GETOBJECTNAMESPACE_STRING_METHOD = 0;
	
	public static final int FROMCANONICALFORM_STRING_METHOD = 1;
	
	public static final int TOCANONICALFORM_STRING_METHOD = 2;
	
	public static final int GETNAMESPACENAMEDELIMITER_STRING_METHOD = 3;
	
	public static final int GETDEFAULTNAMESPACENAMEDELIMITER_METHOD = 4;
	
	public static final int GETOBJECTNAME_STRING_METHOD = 5;
	
	public static final int ISRELATEDNAMESPACES_STRING_STRING_METHOD = 6;
	
	public static final int TOCANONICALFORM_STRING_STRING_METHOD = 7;
	
	public static final int GETROOTNAMESPACE_METHOD = 8;
	
	/**
	 * One entry per id 0 to 8, all true; for example isIdempotent(GETROOTNAMESPACE_METHOD) reads
	 * index 8 and returns true, while 9 throws ArrayIndexOutOfBoundsException.
	 */
	private static boolean[] isIdempotentMap = new boolean[] {
			true, true, true, true, true, true, true, true, true};
		private static final String timeLable = "Sun Jul 11 11:25:43 IDT 2004";
	
	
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
