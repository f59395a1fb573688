/*
 * Wraps a session-storage call as a serializable request, picked by one of eight method codes with
 * its arguments in an array; invokeServerRequestHandler delegates to a single handler shared by
 * every instance, so setServerRequestHandler must run before any request is handled.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsSessionStorageRequest extends UamsAbstractRequest
{

static final long serialVersionUID=-8072909608774813561L;
public static final int GETNAMES_OBJECT_STRING_LONG_METHOD=0;
public static final int REMOVEOBJECTS_OBJECT_STRING_METHOD=1;
public static final int GETOBJECT_OBJECT_STRING_METHOD=2;
public static final int REMOVEOBJECT_OBJECT_STRING_METHOD=3;
public static final int ADDOBJECT_OBJECT_UAMSOBJECT_METHOD=4;
public static final int GETOBJECTS_OBJECT_STRING_LONG_METHOD=5;
public static final int RESETIDLETIME_OBJECT_STRING_METHOD=6;
public static final int SETOBJECT_OBJECT_UAMSOBJECT_METHOD=7;

/**
 * Entries follow the method codes, so only codes 3 (remove one object) and 4 (add object) are
 * non-idempotent; for example isIdempotent(REMOVEOBJECT_OBJECT_STRING_METHOD) reads index 3 and
 * returns false.
 */
private static boolean[] isIdempotentMap = {true,true,true,false,false,true,true,true};

static UamsRequestHandler m_serverHandler = null;

public UamsSessionStorageRequest() {
    super();
  }

public UamsSessionStorageRequest(Object[] params) {
    this.m_params=params;
  }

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
