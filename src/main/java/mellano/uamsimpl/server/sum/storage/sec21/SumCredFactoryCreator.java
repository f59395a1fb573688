/*
 * Supplies the SumCredentialFactory named by the sum.credential.factory property, loading
 * PswdSumCredFactory when the property is unset. The instance is cached in a static field.
 */
package mellano.uamsimpl.server.sum.storage.sec21;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;

public class SumCredFactoryCreator 
{

  /** A name of the KWLD property indicating implementation class for SumCredentialFactory*/
  public static final String PN_SUM_CRED_FACTORY = "sum.credential.factory";
  public static final String DEFAULT_SUM_CRED_FACTROY = "mellano.uamsimpl.server.sum.storage.sec21.PswdSumCredFactory";
  private static SumCredentialFactory factory = null;
  
  /**
   * Returns an instance of a preconfigured SumCredentialFactory.
   */
  public static SumCredentialFactory getSumCredentialFactory() throws UamsException
  {
    // After a failed load, factory stays null, so the next call reads the property and tries
    // again. A successful load is reused for every later call.
    if (factory == null)
    { 
      String name = UamsSystem.getProperty(PN_SUM_CRED_FACTORY ,
                                           DEFAULT_SUM_CRED_FACTROY);
      try
      {
        // The named class needs a public no-argument constructor for newInstance.
        factory = (SumCredentialFactory)Class.forName(name).newInstance();
      }catch(Exception e)
        {
          String msg = UamsException.getNestedMessage("Failed to initilaze SUM credential factory class " + name,
                                                      e);
          throw new UamsOperationException(msg);
        }

    }
    return factory;
  }
}
