package mellano.uams.sessionctrl;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;

/**
 * Session control utility class. Provide the session control service.
 *
 */
public final class UamsSessionCtrl
{
  //
  //  properties
  
  /** property name: session service class name (String). */
  public static String PN_SESSION_CONTROL_SERVICE = "session.service.class";
  
  /** Default class name for session control service */
  static String DEFAULT_SESSION_CONTROL_SERVICE =
      "mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlServiceImpl" ;
  
  //
  //
  
  /** The singleton session control service */
  private static volatile UamsSessionCtrlService m_sessionCtrlSrv = null ;
  
  
  //
  // api
  
  /**
   * Gets singleton session ctrl service.
   * @return the session control service
   */
  public final static UamsSessionCtrlService getSessionCtrlService()
  {
    // lazy init
    
    if (m_sessionCtrlSrv == null)
    {
      // Double checked block: check again after synchronize, as another 
      // thread may have changed the value in the meantime:
      synchronized (UamsSessionCtrl.class)
      {
        // The second check under the lock ensures only one thread creates the service.
        if (m_sessionCtrlSrv == null)
        {  // first create the session control service using the Modular implementation
           try
           {
             // The modular lookup is tried first. Any exception from it falls back to
             // instantiating a class by name.
             m_sessionCtrlSrv = (UamsSessionCtrlService ) UamsSystem.getService(null,"UamsSessionControl") ;
           }
           catch (Exception x1)
           {
             // Declared outside the try so the error message can name the class tried. It stays
             // null if the property lookup itself fails.
             String srvname = null ;
             try
             {
               // load class name from property
               srvname = UamsSystem.getProperty(PN_SESSION_CONTROL_SERVICE, DEFAULT_SESSION_CONTROL_SERVICE);
               // invoke default constructor (no initialization params)
               m_sessionCtrlSrv = (UamsSessionCtrlService ) Class.forName(srvname).newInstance() ;
             }
             catch (Exception x2)
             {
               String msg = UamsException.getNestedMessage("Failed get session service :: "+srvname, x2) ;
               System.out.println (msg) ;
               // The failure is printed to stdout and thrown as an Error, so callers receive it
               // unchecked.
               throw new Error(msg) ;
             }
           }
        }
      }//end if null
    }//end if null
    
    return m_sessionCtrlSrv ;
  }

}
