/*
 * Tracing wrapper for session storage: the service it creates forwards calls to the
 * delegateManager inherited from TraceManager. resetIdleTime and removeObjects trace the call, and
 * on a UamsException trace its message, print the stack trace and rethrow the same exception.
 * updateSessions uses the delegate's batch method when the delegate is updatable and otherwise
 * falls back to one resetIdleTime per session, without tracing either way.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uams.sessionctrl.UamsSessionUpdatableStorageService;
import mellano.uamsimpl.server.obj.storage.TraceManagerModule;

import java.util.List;

/**
 * 
 * The tracing manager of session storage object
 * 
 */
public class TraceSessionStorageModule extends TraceManagerModule 
{
	
	protected UamsService createService()
	{
		return new TraceSessStore();
	}
	
	/**
	 * 
	 * The dispatching manager that translates all UAMS API calls
	 * into the real delegateManager and also does all the need trace
	 * on the way.
	 * 
	 */
	protected class TraceSessStore extends TraceManagerModule.TraceManager implements UamsSessionUpdatableStorageService
	{
		public TraceSessStore(){
			super();
			// Set after super() so that every TRACE call in this class carries this label.
			ManagerLabel = "TraceSessionStorage";
		}

		public void resetIdleTime(Object reserved, String sessionID) throws UamsException {
			TRACE(ManagerLabel, "resetIdleTime", sessionID);
			try {
				((UamsSessionStorageService)delegateManager).resetIdleTime( reserved, sessionID );
			} catch (UamsException e) { 
				TRACE( ManagerLabel, "Exception", e.getMessage() );
				e.printStackTrace();
				throw e;
			}
		}

		public void removeObjects(Object reserved, String filter) throws UamsException {
			TRACE(ManagerLabel, "removeObjects", filter);
			try {
				((UamsSessionStorageService)delegateManager).removeObjects(reserved, filter);
			} catch (UamsException e) { 
				TRACE( ManagerLabel, "Exception", e.getMessage() );
				e.printStackTrace();
				throw e;
			}
		}

		@Override
		public void updateSessions(List<UamsSession> sessions) throws UamsException {
			// The delegate may be a plain storage service, which has no batch update method.
			if ( delegateManager instanceof UamsSessionUpdatableStorageService ) {
				((UamsSessionUpdatableStorageService)delegateManager).updateSessions(sessions);
			}
			else {
				// An exception in this loop stops it, leaving the later sessions in the list
				// unreset.
				for (UamsSession uamsSession : sessions) {
					((UamsSessionStorageService) delegateManager).resetIdleTime(uamsSession.getName(), uamsSession.getName());
				}
			}
		}
	}
}
