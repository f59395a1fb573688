/*
 * Replaces getNames so that it lists display labels instead of object names. It fetches full
 * objects from the delegate through getObjects with the same filter and max, picks a label for
 * each, and returns the labels in a UamsArrayEnumeration ordered by string length. All other
 * operations forward unchanged.
 */
package mellano.uamsimpl.server.obj.storage;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsObject;
import mellano.uams.UamsPropertiesOwner;
import mellano.uams.UamsService;
import mellano.uamsimpl.shared.utils.UamsArrayEnumeration;

import java.util.Vector;

/**
 * This Object Manager module will return the DisplayableName property instead
 * of the Object Name.
 */
public class DisplayableNameObjectManagerModule extends DelegationObjectManagerModule {

	protected UamsService createService() {
		return new DisplayableNameObjectManager();
	}

	protected class DisplayableNameObjectManager extends DelegationObjectManagerModule.DelegationManagerService {
		protected DisplayableNameObjectManager() {
			super();
		}

		public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException, UamsException {
			UamsEnumeration objects = super.getObjects(session, filter, max);
			Vector names = new Vector();
			UamsObject obj;
			UamsPropertiesOwner po;
			String name;
			while (objects.hasMore()) {
				obj = (UamsObject) objects.next();
				// Every object returned must implement UamsPropertiesOwner, or this cast throws
				// ClassCastException.
				po = (UamsPropertiesOwner) obj;
				// The fallback chain is DisplayableName if set, else description, else the object
				// name.
				name = (String) po.getProperty("description", obj.getName());
				name = (String) po.getProperty("DisplayableName", name);
				if (names.size() <= 0) {
					names.add(name);
				} else {
					int size = names.size();
					boolean added = false;
					for (int i = 0; i < size; i++) {
						String temp = (String) names.elementAt(i);
						// Inserting before the first entry at least as long keeps lengths
						// ascending. Example: [ab, abcd] plus xyz gives [ab, xyz, abcd], and a
						// later cd goes to index 0, ahead of the equal-length ab.
						if (temp.length() >= name.length()) {
							// insert
							names.add(i, name);
							added = true;
							break;
						}
					}
					if (!added) {
						names.add(name);
					}
				}
			}
			return new UamsArrayEnumeration(names.toArray());
		}
	}
}
