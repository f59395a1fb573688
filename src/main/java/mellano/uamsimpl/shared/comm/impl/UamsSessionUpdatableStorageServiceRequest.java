/*
 * Wraps an updatable session-storage call as a serializable request, chosen by one of nine method
 * codes with arguments passed in an array. Its codes reuse the storage names but swap SETOBJECT
 * (6) and RESETIDLETIME (7), so a code is meaningful only with this class.
 * invokeServerRequestHandler delegates to the class-wide handler set through
 * setServerRequestHandler.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsSessionUpdatableStorageServiceRequest extends UamsAbstractRequest
{

static final long serialVersionUID=-7636667522741970016L;
public static final int GETNAMES_OBJECT_STRING_LONG_METHOD=0;
public static final int REMOVEOBJECTS_OBJECT_STRING_METHOD=1;
public static final int GETOBJECT_OBJECT_STRING_METHOD=2;
public static final int REMOVEOBJECT_OBJECT_STRING_METHOD=3;
public static final int ADDOBJECT_OBJECT_UAMSOBJECT_METHOD=4;
public static final int GETOBJECTS_OBJECT_STRING_LONG_METHOD=5;
public static final int SETOBJECT_OBJECT_UAMSOBJECT_METHOD=6;
public static final int RESETIDLETIME_OBJECT_STRING_METHOD=7;
public static final int UPDATESESSIONS_LIST_METHOD=8;

/**
 * Indexed by method code: only REMOVEOBJECT (3) and ADDOBJECT (4) map to false, and a code past 8
 * throws ArrayIndexOutOfBoundsException.
 */
private static boolean[] isIdempotentMap = {true,true,true,false,false,true,true,true,true};

static UamsRequestHandler m_serverHandler = null;

private static final String timeLable="Wed Nov 10 10:29:24 IST 2010";

public UamsSessionUpdatableStorageServiceRequest() {
    super();
  }

public UamsSessionUpdatableStorageServiceRequest(Object[] params) {
    this.m_params=params;
  }

/**
 * Returns the handler it replaces so a caller can put it back later.
 */
public static UamsRequestHandler setServerRequestHandler(UamsRequestHandler serverHandler)
  {
    UamsRequestHandler prevHandler = m_serverHandler;
    m_serverHandler = serverHandler;
    return prevHandler;
  }

public boolean isIdempotent(int method) {
  return isIdempotentMap[method];
}

public UamsGenericResponse invokeServerRequestHandler()
  {
   return(m_serverHandler.handle(this));
  }

}
