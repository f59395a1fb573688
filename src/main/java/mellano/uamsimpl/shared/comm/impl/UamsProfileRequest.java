/*
 * Describes a profile lookup as a parameter array plus method id 0 or 1, and passes itself to a
 * private static handler shared by every instance. setServerRequestHandler must store that handler
 * before invokeServerRequestHandler is called.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsProfileRequest extends UamsAbstractRequest {
	
	// methods IDs
	
	public static final int GET_PROFILE_BY_TKT = 0;
	public static final int GET_PROFILE = 1;
	
	// end of methods IDs
	
	private static boolean[] isIdempotentMap = new boolean[] {
			true, true};
	
	public UamsProfileRequest() 
    {
    }
	
    public UamsProfileRequest(Object [] params)
    {
      m_params = params;
    }
	  
	private static UamsRequestHandler m_serverHandler = null;

    public static UamsRequestHandler
	setServerRequestHandler(UamsRequestHandler uamsServerRequestHandler)
    {
		UamsRequestHandler old = m_serverHandler;
		m_serverHandler = uamsServerRequestHandler;
		return old;
    }

    public UamsGenericResponse invokeServerRequestHandler()
    {
		return m_serverHandler.handle(this);
    }

    /**
     * Both ids 0 and 1 map to true in the table; any other id throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean isIdempotent(int id) 
    {
		return isIdempotentMap[id];
    }

}
