/*
 * Turns the in-memory hashtable object storage into a session storage by adding idle-time resets,
 * filtered bulk removal and batch session updates on top of the inherited getObject, getNames and
 * removeObject.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionUpdatableStorageService;
import mellano.uamsimpl.server.obj.storage.hashtable.HashtableStorageModule;

import java.util.List;

public class HashtableSessionStorageModule extends HashtableStorageModule {


	@Override
	protected UamsService createService() {
		return new HashtableSessionStorage(); 
	}

	protected class HashtableSessionStorage extends HashtableStorageService implements UamsSessionUpdatableStorageService {

		protected HashtableSessionStorage() {
			super();
		}

		@Override
		public void resetIdleTime(Object reserved, String sessionID) throws UamsException {
			// The reset changes the stored object in place. A stored object that is not a
			// UamsSession fails the cast.
			UamsSession sess = (UamsSession)getObject(reserved, sessionID);
			sess.resetIdleTime();
		}
		
		@Override
		public void removeObjects(Object reserved, String filter) throws UamsException {
			// A null filter empties the whole table at once instead of removing entries one by one
			// through removeObject.
			if(filter == null) {
				hash.clear();
				return;
			}
			// Long.MAX_VALUE lifts the count limit, so every matching name is removed.
			UamsEnumeration sessions = getNames(reserved, filter, Long.MAX_VALUE);
			while(sessions.hasMore())
				removeObject(reserved, (String)sessions.next());
		}

		@Override
		public void updateSessions(List<UamsSession> sessions) throws UamsException {
			for(UamsSession uamsSession: sessions) {
				resetIdleTime(uamsSession.getName(), uamsSession.getName());
			}

		}

	}
}
