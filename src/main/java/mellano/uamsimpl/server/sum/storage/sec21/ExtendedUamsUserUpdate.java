/*
 * Fills a UamsUser's properties from the SUM Tuxedo services once the user has been verified.
 * updateUser reads the ids and the environment's profile from the gnVerUser reply, then calls the
 * logical-date service, and then the login-check service with that date. Every field name carries
 * the configured prefix. Each call borrows its own Jolt session from the pool held in jPoolSec and
 * releases it before returning. Properties are written only after both calls have passed
 * checkError, so a failing call leaves the user untouched.
 */
package mellano.uamsimpl.server.sum.storage.sec21;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.server.sum.storage.SumAccessInfo;
import mellano.uamsimpl.server.sum.storage.UamsUserUpdate;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;

import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;

/**
  An implementation of the UamsUserUpdate that fills the user properties
  using the SUM Tuxedo services.
*/

public class ExtendedUamsUserUpdate implements UamsUserUpdate
{
  /**
   * These are the base Tuxedo service names. Each call appends "00", which gives for example
   * gnGtLgclDt00.
   */
  protected static String gtLgcDtName = "gnGtLgclDt";
  protected static String loginChkName = "gnLoginChk";
  protected JoltConnectionPool jPoolSec = null;

  public ExtendedUamsUserUpdate() 
  {
    // Runs at construction, so jPoolSec is set before any updateUser call. A subclass that
    // overrides init must assign it.
    init();
  }
  
  protected void init()
  {
    jPoolSec = SumAccessInfo.getJoltPool();
  }
  
  public void updateUser( UamsUser user, String systemDate,
                          String environment, JoltRemoteService gnVerUser )
                          throws UamsVerificationException, UamsException
  {
      
     String preffix = SumAccessInfo.getFieldPrefix();
     // The factory's getCredentialString returns null when the credentials are not of its type,
     // and that value is still sent as PASSWORD below.
     SumCredentialFactory factory = SumCredFactoryCreator.getSumCredentialFactory();
     //Get UserId
     int userId = gnVerUser.getIntDef( preffix + "USERID", -1);
     //Get SUM UserName
     String userName = gnVerUser.getStringDef( preffix + "USERFULLNAME", "");
     //Get MarketCode
     String marketCode = (String)(user.getProperty(preffix +"ENV_MARKET_CODE", ""));
     //Get User's password
     String pwd = factory.getCredentialString(user.getCredentials());
     // Stays empty when no environment is given or when the environment is absent from the
     // gnVerUser reply. It is stored as both SecurityProfile and profileId.
     String secProfile = "";
     if ( environment != null )
     {
        // indx picks the matching row of the repeated PROFILE_ID field, which is read at the same
        // position as the environment code.
        int indx = checkEnv(environment, gnVerUser);
        if (indx != -1)
            //Get SecurityProfile
            secProfile = gnVerUser.getStringItemDef(preffix + "PROFILE_ID", indx, "");
     }
     
     //Get LogicalDate     
     JoltRemoteService gnGtLgclDt = callGnGtLgclDt( userId, marketCode, environment );
     //Check for Service Error
     checkError( gnGtLgclDt );
     // The logical date must be fetched first because callGnLoginChk sends it as RUN_DATE. An
     // absent DATE field yields an empty string.
     String logicalDate = gnGtLgclDt.getStringDef( preffix + "DATE", "" );
     //Get FUNC parameters 
     JoltRemoteService gnLoginChk = callGnLoginChk( userId, logicalDate, marketCode, environment,pwd );
     //Check for Service Error
     checkError( gnLoginChk );
     // Empty strings replace any field missing from the login-check reply, so these properties are
     // set even then.
     String workPosition = gnLoginChk.getStringDef( preffix + "WP_WORK_POSITION_CODE", "");
     String department = gnLoginChk.getStringDef(preffix + "FUNC_DEPARTMENT_CODE", "");
     String function = gnLoginChk.getStringDef(preffix + "FUNC_FUNCTION_CODE", "");
             
     // We need to add the following values as the UamsUser's properties:    
     if (user.getProperties() == null)
       user.setProperties(new UamsProperties());

     // Reached only if both services succeeded. userId is -1 here when the gnVerUser reply had no
     // USERID field.
     user.setProperty("UserId", Integer.toString(userId));  
     user.setProperty("UserName", userName);
     if ( environment != null )
         user.setProperty("EnvironmentCode", environment);
     user.setProperty("MarketCode", marketCode); 
     user.setProperty("SecurityProfile", secProfile);
     user.setProperty("WorkPosition", workPosition);
     user.setProperty("Department", department);
     user.setProperty("Function", function);    
     user.setProperty("LogicalDate", logicalDate);
     user.setProperty("TransactionMode", new Byte(SumAccessInfo.TRANSACTION_MODE));
     user.setProperty("profileId", secProfile);     
  }
  
    /**
     * Does a linear search of the repeated ENVARRAYENV_CODE field. With codes A and B, pEnv B
     * stops at index 1, while C runs the index up to the count 2 and yields -1.
     */
    protected int checkEnv( String pEnv, JoltRemoteService gnVerUser ) throws UamsException
    {
        if ( pEnv == null )
            return -1;
        String preffix = SumAccessInfo.getFieldPrefix();
        int cnt = gnVerUser.getOccurrenceCount( preffix + "ENVARRAYENV_CODE" );
        int envIndx = 0;
        while ( (envIndx < cnt) && (!pEnv.equals(gnVerUser.getStringItemDef( preffix + "ENVARRAYENV_CODE", envIndx, "" ))) )
            envIndx ++;
        if ( envIndx >= cnt )
            envIndx = -1;
        return envIndx;
    }
    
  /**
   * Calls the logical-date service with the user as OPERATOR_ID. Market and environment are sent
   * only when they are non-null.
   */
  protected JoltRemoteService callGnGtLgclDt( int user, String market, String env )
      throws UamsException
  {
    // Name of the Tuxedo service.
    String srvName = gtLgcDtName;
    String preffix = SumAccessInfo.getFieldPrefix();
 
    JoltSession joltS = null;
    // Stays true until call returns. The finally block therefore releases the session with true
    // whenever building or calling the service throws, and with false after success.
    boolean delOnRelease = false;
    try
    {
      joltS = (JoltSession)jPoolSec.getIndividualResource();
      delOnRelease = true;
    }
    catch( Exception e )
    {
        String msg = UamsException.getNestedMessage("Failed to get Jolt session.", e);
        throw new UamsOperationException(msg); 
    }
    
    try
    {
        // Create the Tuxedo Server instance
        JoltRemoteService gnGtLgclDt = new JoltRemoteService(srvName.concat("00"), joltS);
      
        gnGtLgclDt.addInt( preffix + "OPERATOR_ID", user );
        gnGtLgclDt.addByte( preffix + "TRANSACTION_MODE",SumAccessInfo.TRANSACTION_MODE );
 
        if ( market != null )
            gnGtLgclDt.addString( preffix + "MARKET_CODE", market );
        if ( env != null )
            gnGtLgclDt.addString( preffix + "ENV_CODE", env );
 
        gnGtLgclDt.call( null );
        delOnRelease = false;
        return gnGtLgclDt;
    } 
    catch(Exception e)
    {
        String msg = UamsException.getNestedMessage("Tuxedo service failed: " + srvName, e);
        throw new UamsOperationException(msg);
    } 
    finally 
    {
        jPoolSec.releaseResource( joltS, delOnRelease );      
    }       
  }
  
  /**
   * Handles the session the same way as callGnGtLgclDt. The operator is the fixed SUM_MANAGER_ID,
   * while the verified user goes in USERID and the password is sent as given.
   */
  protected JoltRemoteService callGnLoginChk( int userInt, String logicalDate, String market,
          String env, String passwd  ) throws UamsException
  {
      // Name of the Tuxedo service.
      String srvName = loginChkName;
      String preffix = SumAccessInfo.getFieldPrefix();
   
      JoltSession joltS = null;
      boolean delOnRelease = false;
      try
      {
        joltS = (JoltSession)jPoolSec.getIndividualResource();
        delOnRelease = true;
      }
      catch( Exception e )

      {
          String msg = UamsException.getNestedMessage("Failed to get Jolt session.", e);
          throw new UamsOperationException(msg); 
      }
      
      try
      {
          // Create the Tuxedo Server instance
          JoltRemoteService gnLoginChk = new JoltRemoteService(srvName.concat("00"), joltS);
        
          gnLoginChk.addInt( preffix + "OPERATOR_ID", SumAccessInfo.SUM_MANAGER_ID );
          // This literal equals SumAccessInfo.TRANSACTION_MODE, which callGnGtLgclDt uses instead.
          gnLoginChk.addByte( preffix + "TRANSACTION_MODE",(byte)0x0004F );
          gnLoginChk.addString(preffix + "RUN_DATE", logicalDate);
           
          if ( market != null )
              gnLoginChk.addString( preffix + "MARKET_CODE", market );
          gnLoginChk.addInt(preffix + "USERID", userInt);   
          if ( env != null )
              gnLoginChk.addString( preffix + "ENV_CODE", env );
          gnLoginChk.addString(preffix + "PASSWORD", passwd);
           
          gnLoginChk.call( null );
          delOnRelease = false;
          return gnLoginChk;
      } 
      catch(Exception e)
      {
          String msg = UamsException.getNestedMessage("Tuxedo service failed: " + srvName, e);
          throw new UamsOperationException(msg);
      } 
      finally 
      {
          jPoolSec.releaseResource( joltS, delOnRelease );      
      }       
  }  
     
  /**
   * Only the unprefixed ERR_COUNTER field is read. A missing field counts as 0 and passes.
   */
  protected void checkError( JoltRemoteService service )
      throws UamsException
  {
    // Check if the error count is great than 0.
    int errCounter = service.getIntDef("ERR_COUNTER", 0 );
    // if at least one error happened
    if ( errCounter > 0 )
      throw new UamsOperationException("SumManagerImpl: unexpected error executing " + 
                                         service.getName() + " service." );
  }
}
