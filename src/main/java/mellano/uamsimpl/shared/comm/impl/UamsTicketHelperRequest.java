/*
 * Wraps a ticket-helper call as a serializable request selected by one of seven method codes,
 * arguments in the params array; invokeServerRequestHandler forwards it to the handler that
 * setServerRequestHandler installs for all instances of this class.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;

public class UamsTicketHelperRequest extends UamsAbstractRequest
{

/**
 * Fixed so both ends deserialize the same class; changing it makes peers holding the old value
 * reject these requests.
 */
static final long serialVersionUID=-3602052228575464766L;
public static final int ISVALID_OBJECT_STRING_METHOD=0;
public static final int UNWRAP_OBJECT_STRING_METHOD=1;
public static final int ISTICKET_OBJECT_STRING_METHOD=2;
public static final int RESETIDLETIME_OBJECT_STRING_METHOD=3;
public static final int GETPRINCIPALNAME_OBJECT_STRING_METHOD=4;
public static final int WRAP_OBJECT_BYTEar_METHOD=5;
public static final int REFRESH_OBJECT_STRING_METHOD=6;

/**
 * All seven codes are idempotent; a new code needs a new entry here, or isIdempotent throws
 * ArrayIndexOutOfBoundsException for it.
 */
private static boolean[] isIdempotentMap = {true,true,true,true,true,true,true};

static UamsRequestHandler m_serverHandler = null;

private static final String timeLable="Mon Jun 19 15:15:00 IDT 2006";

public UamsTicketHelperRequest() {
    super();
  }

public UamsTicketHelperRequest(Object[] params) {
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
