package mellano.uamsimpl.server.sum.storage;

import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.JoltConnectionPoolFactory;

/**
 * Static SUM access settings read from Uams properties. Each value is computed on first use and
 * then cached, so later property changes are not seen.
 */
public class SumAccessInfo 
{           
  /** A name of the KWLD property indicating if the user id is used. */
  public static final String PN_SUM_USEID = "sum.access.useid";
  /** A name of the KWLD property indicating a class that provides an Access Environment information. */
  public static final String PN_SUM_ENV_CLASS = "sum.access.envinfo.class";
  /**
   * Used when sum.access.envinfo.class is unset.
   */
  protected static String DEFAULT_SUM_ENV_CLASS = "mellano.uamsimpl.server.sum.storage.DefaultEnvInfo";
  /** A name of the KWLD property holding the prefix added to the field names 
      used in the calls to the SUM Tuxedo services. */      
  public static final String PN_FIELD_PREFIX = "sum.access.fieldprefix";     
  /** The transaction mode sent in the requests to the SUM Tuxedo services. */
  public static final byte TRANSACTION_MODE = (byte)0x0004F;
  /** profileId for SUM Manager */
  public static final int SUM_MANAGER_ID = 8267;
  /* Application Id parameter for SIG methods. */
  public static final String UAMS_APPLICATION_ID = "UAMS"; 
  /** The provider of the Access Environment information. */
  protected static SumEnvInfo envInfo = null;
  /** The cached 'Y' / 'N' value of the use id property. */
  protected static Byte useId = null;    
  /** A String storing a prefix to be added to the field names
    of the REMOTE_SERVICE objects transferred between a client and the SUM server. */
  protected static String prefix = null;    
  
  /** Public static accessor to the access environment.
  */
  public static String getEnvironment( String user )
  { 
    // The environment provider is created once in the
    // synchronized block and then used to get the environment name.
    if ( envInfo == null )
    {
      // The second null check inside the lock stops concurrent first callers from creating the
      // provider twice.
      synchronized( SumAccessInfo.class )
      {
        if ( envInfo == null)
        {
          // The environment provider is not created yet
          try
          {    
            // Try to create an instance of the environment access class
            String name = UamsSystem.getProperty( PN_SUM_ENV_CLASS,                                                                                
                                                  DEFAULT_SUM_ENV_CLASS );
            // The named class needs a no-argument constructor and must implement SumEnvInfo. Any
            // load, instantiation or cast failure is rethrown as an Error, not as an exception.
            envInfo = (SumEnvInfo) Class.forName( name ).newInstance();
          }
          catch( Exception e )
          {
            System.err.println("SumAccessInfo: error while loading the Environment provider class");
            throw new Error( e.toString() );
          }
        }
      }
    }
    // Get environment
    return envInfo.getEnvironment( user );
  }
       
  /** Accessor to the use id value ('Y' or 'N').
  */
  public static byte getUseId()
  {
    // Property true maps to 'Y', and false or unset maps to 'N'.
    if (useId == null )
    {
      // The value is not calculated yet.
      if ( UamsSystem.getPropertyBoolean( PN_SUM_USEID, false ) )
        useId = new Byte( (byte)'Y' );
      else
        useId = new Byte( (byte)'N' );
    }      
    return useId;
  }
        
  /** Accessor to the name prefix.
  */
  public static String getFieldPrefix()
  {
    // An unset property gives "", which is non-null and is cached, so the property is read only
    // once.
    if ( prefix == null )
      prefix = UamsSystem.getProperty( PN_FIELD_PREFIX, "" );
    return prefix;
  }  
  
  /** Get a JoltConnectionPool.
      @return the JoltConnectionPool object.
  */
  public static JoltConnectionPool getJoltPool()
  {
    // Not cached here; the factory is asked on every call.
    return JoltConnectionPoolFactory.getInstance();
  }      
}
