/*
 * Declares storage of UAMS objects across types: each method takes a session object and an int
 * type, and adds, removes, reads, replaces or lists objects. Because it extends the object
 * factory, the same int type ids serve both creation and storage.
 */
package mellano.uams.storage;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsVerificationException;

/** Stores UAMS objects of every configured type, each type in its own object manager; creates them as its factory does. */
public interface UamsDataManager extends UamsObjectFactory
{
	/**
	 * addObject declares UamsDuplicationException, while setObject declares UamsNotFoundException.
	 */
	public void addObject(Object session, UamsObject object, int type)
		throws UamsDuplicationException, UamsVerificationException, UamsNotActiveException, UamsException;

	public void removeObject(Object session, String objectName, int type)
		throws UamsNotFoundException, UamsNotActiveException, UamsException;

	/**
	 * This overload returns the object as seen through a UamsObjectView, and the next one takes no
	 * view.
	 */
	public UamsObject getObject(Object session, String objectName, int type, UamsObjectView role)
		throws UamsNotFoundException, UamsNotActiveException, UamsException;

	public UamsObject getObject(Object session, String objectName, int type)
		throws UamsNotFoundException, UamsNotActiveException, UamsException;

	public void setObject(Object session, UamsObject object, int type)
		throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException;

	/**
	 * Lists by a handle string and a paging count, not by the filter and max that
	 * UamsObjectManager takes.
	 */
	public UamsEnumeration getObjects(Object session, String handle, long pagingCount, int type, UamsObjectView role)
		throws UamsNotActiveException, UamsException;

	public UamsEnumeration getObjects(Object session, String handle, long pagingCount, int type)
		throws UamsNotActiveException, UamsException;

	public UamsEnumeration getNames(Object session, String handle, long pagingCount, int type)
		throws UamsNotActiveException, UamsException;
}
