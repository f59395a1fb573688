package mellano.uamsimpl.server.sum.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;

import bea.jolt.JoltRemoteService;

/**
  The factory class instantiating the UamsUserUpdate.
*/

public class UamsUserUpdateFactory 
{
  /** A name of the KWLD property indicating a UamsUserUpdate implementation class */
  public static final String PN_SUM_USER_UPDATE = "sum.user.update.class";
  /**
   * Used when sum.user.update.class is unset. That class leaves users unchanged.
   */
  protected static final String DEFAULT_SUM_PROP_FILL = "mellano.uamsimpl.server.sum.storage.DefaultUamsUserUpdate";
  /** A static UamsUserUpdate object used to determine how an User object instance
    will be updated. */
  protected static volatile UamsUserUpdate m_userUpdate = null;

  /** Public static accessor to the UamsUserUpdate instance.
   */
  public static UamsUserUpdate getInstance()
  {
    // Created once under the class lock; the inner check stops concurrent first callers from
    // loading the class twice. A load or cast failure is rethrown as an Error.
    if ( m_userUpdate == null )
    {
      synchronized( UamsUserUpdateFactory.class )
      {
        if ( m_userUpdate == null)    
        {
          String name = UamsSystem.getProperty( PN_SUM_USER_UPDATE,
                                                DEFAULT_SUM_PROP_FILL );
          try
          {    
            m_userUpdate = (UamsUserUpdate) Class.forName( name ).newInstance();
          }
          catch( Exception e )
          {
            System.err.println("UamsUserUpdateFactory: error while loading the Uams user update class.");
            throw new Error( e.toString() );
          }   
        }  
      }  
    }
    return m_userUpdate;
  }        
  
  /**
    Use an UamsUserUpdate instance to update the UamsUser object.
  */
  public static void updateUser( UamsUser user, String systemDate,
                                 String environment, JoltRemoteService gnVerUser )
                            throws UamsVerificationException, UamsException
  {
    // Creates the instance if getInstance has not run yet, then delegates to it.
    if (m_userUpdate == null )
      m_userUpdate = getInstance();
    m_userUpdate.updateUser( user, systemDate, environment, gnVerUser ); 
  }
}
