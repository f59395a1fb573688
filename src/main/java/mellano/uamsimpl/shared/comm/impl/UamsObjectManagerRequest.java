/*
 * Describes an object-manager call as a parameter array plus an operation id from 0 to 5, and
 * passes itself to a handler held statically and shared by every instance; that handler must be
 * installed through setServerRequestHandler before invokeServerRequestHandler is called.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsObjectManagerRequest extends UamsAbstractRequest {

	static final long serialVersionUID = 5774862760872919077L;
	
	public static final int ADD_OBJECT = 0;
	
	public static final int REMOVE_OBJECT = 1;
	
	public static final int GET_OBJECT = 2;
	
	public static final int SET_OBJECT = 3;
	
	public static final int GET_OBJECTS = 4;
	
	public static final int GET_NAMES = 5;
	
	public UamsObjectManagerRequest() 
    {
    }
	
    public UamsObjectManagerRequest(Object [] params)
    {
      m_params = params;
    }
	  
	  /**
	   * Only ADD_OBJECT and REMOVE_OBJECT are non-idempotent: isIdempotent(1) returns false,
	   * isIdempotent(2) returns true, and an id of 6 or above throws
	   * ArrayIndexOutOfBoundsException.
	   */
	  protected static boolean[] isIdempotentMap = { false,
	  	false,true, true, true, true};
	  
	  
	protected static UamsRequestHandler m_serverHandler = null;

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

    public boolean isIdempotent(int methodId) 
    {
		return isIdempotentMap[methodId];
    }
}
