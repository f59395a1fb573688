/*
 * Declares a store of UAMS objects addressed by name: add, remove, get and replace single objects,
 * and list objects or names by a filter and a long maximum. Each call takes a session object and
 * may throw UamsNotActiveException.
 */
package mellano.uams.storage;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;

/** Stores UAMS objects by name. */
public interface UamsObjectManager extends UamsService
{
	public void addObject(Object session, UamsObject obj)
		throws UamsDuplicationException, UamsVerificationException, UamsNotActiveException, UamsException;

	public void removeObject(Object session, String name)
		throws UamsNotFoundException, UamsNotActiveException, UamsException;

	public UamsObject getObject(Object session, String name)
		throws UamsNotFoundException, UamsNotActiveException, UamsException;

	public void setObject(Object session, UamsObject obj)
		throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException;

	/**
	 * The listing calls declare no UamsNotFoundException, unlike get, remove and set on single
	 * objects.
	 */
	public UamsEnumeration getObjects(Object session, String filter, long max)
		throws UamsNotActiveException, UamsException;

	public UamsEnumeration getNames(Object session, String filter, long max)
		throws UamsNotActiveException, UamsException;
}
