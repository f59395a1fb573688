/*
 * Declares creation of UAMS objects by int type id, plus type lookup: the type count, the id of a
 * class name and the list of type names. The four newObject overloads add an optional spec and an
 * optional view to the session, name and type.
 */
package mellano.uams.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsService;

/** Creates UAMS objects of the configured types. */
public interface UamsObjectFactory extends UamsService
{
	public int getTypeCount() throws UamsException;

	/**
	 * Declares UamsNotFoundException for a class name it cannot map.
	 */
	public int getTypeId(String className) throws UamsNotFoundException, UamsException;

	public String[] getTypes() throws UamsException;

	public UamsObject newObject(Object session, String name, int type)
		throws UamsIllegalArgumentException, UamsException;

	public UamsObject newObject(Object session, String name, int type, UamsObjectView view)
		throws UamsIllegalArgumentException, UamsException;

	public UamsObject newObject(Object session, String name, UamsObjectSpec spec, int type)
		throws UamsIllegalArgumentException, UamsException;

	public UamsObject newObject(Object session, String name, UamsObjectSpec spec, int type, UamsObjectView view)
		throws UamsIllegalArgumentException, UamsException;
}
