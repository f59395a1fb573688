/*
 * Puts copies in place of the objects that pass between callers and the delegate object manager.
 * getObject clones what the delegate returns, while setObject and addObject clone the argument
 * before handing it on. removeObject, getObjects and getNames pass through unchanged. A
 * CloneNotSupportedException is printed to standard output and rethrown as UamsOperationException
 * with code -1.
 */
package mellano.uamsimpl.server.obj.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;

/**
 * This Object Manager clones the object upon get, set or add.
 * 
 */
public class CloneObjectManagerModule extends DelegationObjectManagerModule {

	/**
	 * Each call builds a new CloneImpl instance.
	 */
	public UamsService getService() {
		return new CloneImpl();
	}

	private class CloneImpl extends DelegationObjectManagerModule.DelegationManagerService {

		public UamsObject getObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException, UamsException {
			activeCheck();
			// The caller receives the clone rather than the instance the delegate returned.
			UamsObject obj = super.getObject(session, name);
			try {
				obj = (UamsObject) obj.clone();
			} catch (CloneNotSupportedException e) {
				String msg = UamsException.getNestedMessage(e);
				System.out.println(msg);
				throw new UamsOperationException(-1, msg);
			}
			return obj;
		}

		public void setObject(Object session, UamsObject obj) throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException {
			activeCheck();
			try {
				// The delegate stores the clone, so it holds a separate instance from the one the
				// caller keeps.
				obj = (UamsObject) obj.clone();
			} catch (CloneNotSupportedException e) {
				String msg = UamsException.getNestedMessage(e);
				System.out.println(msg);
				throw new UamsOperationException(-1, msg);
			}
			super.setObject(session, obj);
		}

		public void addObject(Object session, UamsObject object) throws UamsException {
			activeCheck();

			try {
				// As in setObject, the delegate receives a clone, not the caller's instance.
				object = (UamsObject) object.clone();
			} catch (CloneNotSupportedException e) {
				String msg = UamsException.getNestedMessage(e);
				System.out.println(msg);
				throw new UamsOperationException(-1, msg);
			}
			super.addObject(session, object);
		}

	}
}
