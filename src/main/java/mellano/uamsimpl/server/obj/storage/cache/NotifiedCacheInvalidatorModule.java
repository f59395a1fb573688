/*
 * Subscribes to a configured event topic and, for each object change event that isApplicable
 * accepts, invalidates the cache entry named by the event's object name. init resolves the event
 * service and topic name. activate creates the listener and registers it before the superclass
 * activates, and deactivate removes that same listener after the superclass deactivates.
 * Subclasses can narrow which events apply by overriding isApplicable, or replace the listener
 * through getChangeNotifocationListener.
 */
package mellano.uamsimpl.server.obj.storage.cache;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.events.UamsEventListener;
import mellano.uams.events.UamsEventMessage;
import mellano.uams.events.UamsEventService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.events.ObjectChangeEventMessage;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * CacheInvalidator implementation. 
 * This service glues caches and notification mechanisms.
 * It subscribes on ObjectChanged events so when an event received it invalidates the cache
 * entry with the changed object's name.
 */
public class NotifiedCacheInvalidatorModule extends CacheObjectInvalidatorModule 
{
  public static final String PN_EVENT_SERVICE  = "event.service";
  protected UamsEventService eventService;
  /**
   * Kept so that deactivate removes exactly the listener instance that activate registered.
   */
  protected UamsEventListener listener = null;
  public static final String PN_TOPIC_NAME = "event.topic";
  protected String           eventsTopic   = null;
  /**
   * Passed as the caller argument to both addEventListener and removeEventListener; nothing in
   * this class assigns it.
   */
  protected Object           caller        = null;
  
  public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props)
    throws UamsOperationException
  {
    super.init( ctx, props);
    String eventServiceName = props.getString(PN_EVENT_SERVICE, null);
    if ( eventServiceName==null)
      throw new UamsConfigurationException("not configured: "+PN_EVENT_SERVICE);
    eventService = (UamsEventService)ctx.lookup(eventServiceName);
    if (eventService==null)
      throw new UamsOperationException("service not found:" + eventServiceName);
    eventsTopic = props.getString(PN_TOPIC_NAME, null);
    if (eventsTopic == null)
      throw new UamsConfigurationException("not configured: "+PN_TOPIC_NAME);
  }

  public void activate()
  throws UamsOperationException
  {
    // A new listener is built on every activation and replaces the stored reference.
    listener = getChangeNotifocationListener();
    try
    {
      eventService.addEventListener(caller, eventsTopic, listener);
    }
    catch(UamsSecurityException usex)
    {
      DebugLog.log( "Add listener failed", usex);
      // Only security exceptions are translated, using their nested message; super.activate is
      // then skipped because the exception leaves the method first.
      throw new UamsOperationException(UamsException.getNestedMessage(usex));
    }
    super.activate();
  }
  
  public void  deactivate()
  throws UamsOperationException
  {
    // Superclass deactivation runs before unsubscribing, the reverse of the order used in
    // activate.
    super.deactivate();  
    try
    {
      eventService.removeEventListener(caller, eventsTopic, listener);
    }
    catch (UamsSecurityException usex)
    {
      DebugLog.log( "Remove listener failed", usex);
      throw new UamsOperationException(UamsException.getNestedMessage(usex));
    }
  }
  
  public void terminate() throws UamsOperationException {
	  super.terminate();
	  
	  eventService = null;
  }

  /////////////////////////////////////////
  ///   stuff 
  /////////////////////////////////////////
  protected UamsEventListener getChangeNotifocationListener()
  {
    //anonymous listner implementation to receive object changed messages.
    return  new UamsEventListener() {
      public boolean isSupported(UamsEventMessage msg)
      {
        // onEvent repeats this type check, so any other message type is ignored even if it is
        // delivered.
        return (msg instanceof ObjectChangeEventMessage);
      }

      public void onEvent(UamsEventMessage msg) throws UamsException
      {
        if(!(msg instanceof ObjectChangeEventMessage)) return;
        ObjectChangeEventMessage event = (ObjectChangeEventMessage)msg;
        boolean isrelevant = isApplicable(event);
        if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE))
        {
          if (isrelevant)
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
                         "ObjectChanged event applied for: " + event.getObjectName());
          else
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_NOTIFICATION_SERVICE,
                         "ObjectChanged event ignored for: " + event.getObjectName());
        }
        // The cache is invalidated with a null session and the event's object name as the entry
        // name, unchanged.
        if (isrelevant)
          m_cache.invalidate(null, event.getObjectName());
      }
    };  
  }
  
  //
  // This method can be overriden in order to apply to specific conditions.
  //
  protected boolean isApplicable(ObjectChangeEventMessage event)
  {
    // By default every change event applies.
    return true;
  }
}
