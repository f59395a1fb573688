/*
 * Keeps a looked-up object manager in a static field and uses it to read the "clientHost" property
 * of the session stored under a ticket. Because the field is static, the most recent init applies
 * to every caller. getClientHost returns an empty string when the manager is unset, the lookup
 * throws, no session is found or the property is absent.
 */
package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

public class UamsSessionHelper extends UamsAbstractModule
{
  private static final String          PN_OBJECT_MANAGER = "session.manager";
  private static  UamsObjectManager     m_sessManager     = null;
  
  public void init(UamsModuleManagmentContext  ctx, UamsConfigProperties props)throws UamsOperationException
  {
    String tmp = props.getString(PN_OBJECT_MANAGER,null);
    if ( tmp == null) throw new UamsConfigurationException("Session manager not configured : "+PN_OBJECT_MANAGER);
    m_sessManager =(UamsObjectManager)ctx.lookup(tmp);
    if ( m_sessManager == null) throw new UamsOperationException("Session manager not found: "+tmp);
  }
  
  public static String getClientHost(String ticket) throws UamsException
  {
    String clientHost = "";
    UamsSession uamsSession = null;
    if(m_sessManager == null) 
	{
		DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_SESSION_CONTROL, "Session Manager was not initialized");
		return clientHost;
	}
    try {
    	// Lookup failures are logged and not rethrown, which leaves uamsSession null.
    	uamsSession = (UamsSession) m_sessManager.getObject(null, ticket);
    }
    catch(UamsException e) {
      DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_SESSION_CONTROL, e);
    }
    if(uamsSession != null && uamsSession.getProperty("clientHost")!=null)
       clientHost = (String) uamsSession.getProperty("clientHost");
    return clientHost;
  }
}
