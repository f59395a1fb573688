package mellano.uamsimpl.server.sum.storage;

import mellano.uams.UamsSystem;

/**
 * Gives every user the same environment, read from sum.access.env. The user argument is not used,
 * and the result is null when the property is unset.
 */
class DefaultEnvInfo implements SumEnvInfo
{
  /** A name of the KWLD property indicating an Access Environment used by Uams */
  public static final String PN_SUM_ENV = "sum.access.env";
  public static final String DEFAULT_SUM_ENV = "admin";
  /**
    Gets the environment name from the Uams Property.
  */
  public String getEnvironment( String user )
  {
    // Get the environment name from the properties of an Uams.    
    return UamsSystem.getProperty( PN_SUM_ENV, null );
  }
}
