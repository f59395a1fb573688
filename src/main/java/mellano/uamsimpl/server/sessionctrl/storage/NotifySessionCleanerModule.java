package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.events.UamsEventListener;
import mellano.uams.events.UamsEventMessage;
import mellano.uams.events.UamsEventService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.events.SessionCleanerEventMessage;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Date;

/**
 * This class extends {@link SessionCleanerModule}
 * by sending out the notification on each cleaning event.
 * If it receives the notification from other in-memory storage,
 * it waits until other storage deletes expired sessions prior
 * to trying to do this from this storage.
 */
public class NotifySessionCleanerModule extends SessionCleanerModule {
	
	/**
	 * The property name for the name of the {@link UamsEventService event service}. 
	 * The value can be resolved using module context {@link UamsModuleManagmentContext#lookup(String)} method.
	 * <p> This property is mandatory, must be configured and no default value exists.
	 * <p>Property name: event.service
	 */
	public static final String PN_EVENT_SERVICE= "event.service";
	protected UamsEventService eventService = null;

	/**
	 * The property name for the name of the cleaning group.
	 * The all events sent to this group
	 * are reached all listeners of this group.
	 * <p> This property is mandatory, must be configured and no default value exists.
	 * <p>Property name: event.topic
	 */
	public static final String PN_EVENT_GROUP	= "event.topic";
	protected String eventsTopic = null;
	

	protected UamsEventListener listener = null;
	
	
	/**
	 * Time in milliseconds of the last applied cleaning event from another storage. Zero means
	 * none was received, so the first round is never skipped.
	 */
	protected volatile long lastCleanerEvent = 0;
	@Override
	public UamsModuleDescriptor introduce() {
		return null;
	}

	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
		String eventServiceName = props.getString(PN_EVENT_SERVICE, null); 
		if(eventServiceName == null)
			throw new UamsConfigurationException("not configured: " + PN_EVENT_SERVICE);
		eventService = (UamsEventService)ctx.lookup(eventServiceName);
		if(eventService == null)
			throw new UamsOperationException("service not found: " + eventServiceName);
		eventsTopic = props.getString(PN_EVENT_GROUP,null); 
		if(eventsTopic == null)
			throw new UamsConfigurationException("not configured: " + PN_EVENT_GROUP);
		// The flag is reset so that a module initialised again after terminate() runs its cleaner
		// again.
		this.isTerminated = false;
	}

	@Override
	public void activate() throws UamsOperationException {
		// The listener is registered before super.activate(). If registration fails, the
		// superclass is never activated.
		listener = getChangeNotifocationListener();
		try {
			eventService.addEventListener(m_secret, eventsTopic, listener);
		} catch (UamsSecurityException usex) {
			DebugLog.log("Add listener failed", usex);
			throw new UamsOperationException(UamsException.getNestedMessage(usex));
		}
		super.activate();
	}

	@Override
	public void deactivate() throws UamsOperationException {
		// This runs in the reverse order of activate(): the superclass is deactivated first, then
		// the listener is removed.
		super.deactivate();
		try {
			eventService.removeEventListener(m_secret, eventsTopic, listener);
		} catch (UamsSecurityException usex) {
			DebugLog.log("Remove listener failed", usex);
			throw new UamsOperationException(UamsException.getNestedMessage(usex));
		}
	}

	@Override
	public void terminate() throws UamsOperationException {
		eventService	= null;

		// The cleaner loop sees this flag at its next check and exits.
		isTerminated = true;
	}

	@Override
	public UamsService getService() {
		// This module exposes no service of its own.
		return null;
	}

	@Override
	protected Cleaner createCleaner() {
		return new NotifyCleaner();
	}
	
	
	/**
	 * The Daemon for cleaning. Executes the cleaning in the period. 
	 */
	protected class NotifyCleaner extends Cleaner {
				
		protected NotifyCleaner() {
			
		}

		
		public void run() {
			
			while (m_active && !isTerminated && generation == cleanerGeneration) {
				
				try {
					// An interrupted or failed sleep is ignored. The flags below are still checked
					// before any work is done.
					Thread.sleep(sleepTime);
				} catch (Exception e) {
				}
				
				if (!m_active || isTerminated || generation != cleanerGeneration)
					break;
				
				// skip this round if another storage has cleaned within the last period
				if ((System.currentTimeMillis()-lastCleanerEvent)<sleepTime)
					continue;
	   
				// Calculate the expiration time
				long expiredTime = System.currentTimeMillis() - postExpirationTimeout;
				// Calculate the filter
				StringBuffer filter = new StringBuffer();
				filter.append('(').append("expiration")
					  .append(" <= ").append(expiredTime).append(')');            
				if(!runQuiet)
				System.out.println("<< UAMS >> Session storage cleaner: "
					  + "cleaning for: " + new Date(expiredTime));
            
				// first of all, send out the notification to other listeners
				try {
					// The event is fired before the local cleaning so that other storages can skip
					// their own round. A failure is only logged, and local cleaning still runs.
					eventService.fireEvent(null,new SessionCleanerEventMessage(eventsTopic));
				}catch (Exception uex) {
					DebugLog.log("N/A", uex);
				}
				
				// do local cleaning itself
				try {
					// Errors are logged and the loop carries on with the next period.
					sessCtrService.closeSessions(m_secret, filter.toString());
				}catch (Exception uex) {
					DebugLog.log("N/A", uex);
				}

			}
		}
		
	}
	
	@SuppressWarnings("serial")
	protected UamsEventListener  getChangeNotifocationListener() {

		return new UamsEventListener() {

			@Override
			public boolean isSupported(UamsEventMessage event) {
				return event instanceof SessionCleanerEventMessage;
			}

			@Override
			public void onEvent(UamsEventMessage event) throws UamsException {
				// check the event.
				if(!(event instanceof SessionCleanerEventMessage))
					return;
				SessionCleanerEventMessage changeEvent = (SessionCleanerEventMessage)event;
				
				boolean isrelevant = isApplicable(changeEvent);
				if (isrelevant)
					DebugLog.log("N/A", this, "onEvent()", "SessionCleaner event applied for: " +changeEvent.getCleanTime());
				else
					DebugLog.log("N/A", this, "onEvent()", "SessionCleaner event ignored for: " +changeEvent.getCleanTime());
				if (isrelevant)
					lastCleanerEvent = changeEvent.getCleanTime();
			}			   
			
		};
	}
	
	/**
	 * Hook for subclasses to ignore some cleaning events. The default applies every event.
	 */
	protected boolean isApplicable(SessionCleanerEventMessage changeEvent) {
		return true;
	}
}
