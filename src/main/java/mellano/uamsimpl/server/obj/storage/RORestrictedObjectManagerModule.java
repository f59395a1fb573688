/*
 * Makes the delegate read-only through this module. The three write operations throw
 * UamsSecurityException without contacting the delegate, while getObject, getObjects and getNames
 * are inherited and forwarded unchanged.
 */
package mellano.uamsimpl.server.obj.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;

/**
 * This Object Manager module will not allow you to do addObject(),
 * removeObject() or setObject..
 */
public class RORestrictedObjectManagerModule extends DelegationObjectManagerModule {

    protected UamsService createService() {
	return new RORestrictedObjectManager();
    }

    protected class RORestrictedObjectManager extends DelegationObjectManagerModule.DelegationManagerService {
	protected RORestrictedObjectManager() {
	    super();
	}

	/**
	 * The call is refused whatever the session or object, including null, before any argument is
	 * examined.
	 */
	public void addObject(Object session, UamsObject object) throws UamsException {
	    throw new UamsSecurityException("RORestrictedObjectManager allow only read only access.");
	}

	public void removeObject(Object session, String name) throws UamsException {
	    throw new UamsSecurityException("RORestrictedObjectManager allow only read only access.");
	}

	public void setObject(Object session, UamsObject user) throws UamsException {
	    throw new UamsSecurityException("RORestrictedObjectManager allow only read only access.");
	}
    }
}
