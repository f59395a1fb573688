/*
 * Declares reading, writing and removing the attributes of the session a ticket names. Each call
 * takes a secret object first and the ticket second.
 */
package mellano.uams.sessionctrl;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;

/** Reads and writes the attributes of a session named by its ticket. */
public interface UamsSessionAttributesService extends UamsService
{
public UamsSessionAttribute[] getAttributes(Object secret, String ticket)
  throws UamsSecurityException, UamsIllegalArgumentException, UamsNotFoundException, UamsOperationException;
/**
 * This overload adds the names of the attributes to read, which the first overload does not take.
 */
public UamsSessionAttribute[] getAttributes(Object secret, String ticket, String[] attrNames)
  throws UamsSecurityException, UamsIllegalArgumentException, UamsNotFoundException, UamsOperationException;
public void setAttributes(Object secret, String ticket, UamsSessionAttribute[] setAttr)
  throws UamsSecurityException, UamsIllegalArgumentException, UamsNotFoundException, UamsOperationException;
/**
 * All four methods declare the same exceptions: security, illegal argument, not found and
 * operation.
 */
public void removeAttributes(Object secret, String ticket, String[] attrNames)
  throws UamsSecurityException, UamsIllegalArgumentException, UamsNotFoundException, UamsOperationException;
}
