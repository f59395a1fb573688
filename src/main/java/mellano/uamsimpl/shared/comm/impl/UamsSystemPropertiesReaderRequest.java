/*
 * Wraps a system-property read as a serializable request, where each of the ten method codes names
 * a getter for one value type or array type and the arguments travel in the params array. On the
 * receiving side invokeServerRequestHandler hands the request to the handler stored class-wide by
 * setServerRequestHandler; with no handler installed the call throws NullPointerException.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsSystemPropertiesReaderRequest extends UamsAbstractRequest
{

static final long serialVersionUID=-1946931588578075841L;
public static final int GETBOOLEANARRAY_OBJECT_STRING_BOOLEANar_METHOD=0;
public static final int GETBOOLEAN_OBJECT_STRING_BOOLEAN_METHOD=1;
public static final int GETOBJECTARRAY_OBJECT_STRING_OBJECTar_METHOD=2;
public static final int GETSTRING_OBJECT_STRING_STRING_METHOD=3;
public static final int GETSTRINGARRAY_OBJECT_STRING_STRINGar_METHOD=4;
public static final int GETINTARRAY_OBJECT_STRING_INTar_METHOD=5;
public static final int GETINT_OBJECT_STRING_INT_METHOD=6;
public static final int GETOBJECT_OBJECT_STRING_OBJECT_METHOD=7;
public static final int GETFLOAT_OBJECT_STRING_FLOAT_METHOD=8;
public static final int GETFLOATARRAY_OBJECT_STRING_FLOATar_METHOD=9;

/**
 * All ten codes are marked idempotent; the array length must stay equal to the code count, since
 * isIdempotent indexes it directly.
 */
private static boolean[] isIdempotentMap = {true,true,true,true,true,true,true,true,true,true};

static UamsRequestHandler m_serverHandler = null;

private static final String timeLable="Thu Aug 14 18:05:52 IDT 2003";

public UamsSystemPropertiesReaderRequest() {
    super();
  }

public UamsSystemPropertiesReaderRequest(Object[] params) {
    this.m_params=params;
  }

/**
 * Returns the previous handler, letting a caller restore it.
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
