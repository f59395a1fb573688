package mellano.uamsimpl.server.obj.storage.cache;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.events.UamsEventListener;
import mellano.uams.events.UamsEventMessage;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uamsimpl.shared.events.ObjectChangeEventMessage;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * CacheInvalidator implementation. 
 * This service glues caches and notification mechanisms.
 * It subscribes on ObjectChanged events so when an event received it invalidates the cache.
 * It invalidates all the entries starting with the namespace-qualified name of the
 * changed object, as well as the entry with its full name.
 */
public class NotifiedNamespaceInvalidatorModule extends NotifiedCacheInvalidatorModule
{
  public static final String PN_OBJECT_NAME_HELPER = "object.name.helper";
  protected UamsObjectNameHelper name_helper = null;
  
  public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props)
          throws UamsOperationException
  {
    // The parent checks for the event service and topic run first. After that, the object name
    // helper is required and must resolve.
    super.init( ctx, props);
    String name = props.getString(PN_OBJECT_NAME_HELPER, null);
    if (name == null)
      throw new UamsConfigurationException("Service "+PN_OBJECT_NAME_HELPER+" was not configured.");
    name_helper = (UamsObjectNameHelper)ctx.lookup(name);
    if (name_helper == null)
      throw new UamsConfigurationException("Service "+name+" was not found.");
  }
  
  public void terminate()
          throws UamsOperationException
  {
    super.terminate();
    // The parent terminates first, then the helper reference is dropped.
    name_helper = null;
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
        return (msg instanceof ObjectChangeEventMessage);
      }

      public void onEvent(UamsEventMessage message) throws UamsException
      {
        if(!(message instanceof ObjectChangeEventMessage)) return;
        ObjectChangeEventMessage event = (ObjectChangeEventMessage)message;
        boolean isrelevant = isApplicable(event);
        // Unlike the parent, this logs every event without first checking the trace level.
        if (isrelevant)
          DebugLog.log("N/A", this, "onEvent()", 
                       "ObjectChanged event applied for: " + event.getObjectName());
        else
          DebugLog.log("N/A", this, "onEvent()", 
                       "ObjectChanged event ignored for: " + event.getObjectName());
        if (isrelevant)
        {
          // The helper splits the full name into namespace and object name, and these are joined
          // with a dot to build the prefix.
          String fullname = event.getObjectName();
          String ns_name = name_helper.getObjectNamespace(fullname);
          String obj_name= name_helper.getObjectName(fullname);
          // invalidate entries starting with the namespace-qualified name
          m_cache.invalidateStartingWith(null, ns_name+"."+obj_name, 0);
          // The entry under the full name as received is dropped too, because that key need not
          // begin with the rebuilt prefix.
          m_cache.invalidate(null,fullname);
        }
      }
    };  
  }
}
