/*
 * Asks a Tuxedo service, over a pooled Jolt session, which applications the user may use, and
 * records the answer on the login session. init reads the module properties and looks up the
 * session control service and the JoltConnectionPool. createService returns an inner SumExtStep,
 * whose login fetches the session by ticket and calls callGtApplic. That method relies on the
 * market code, profile id and logical date that JoltInitStepModule's step stored on the session.
 * It borrows a pooled session and returns it in a finally block. Finally it writes the allowed
 * application ids, access type 'A' and access id 0 to the session.
 */
package mellano.uamsimpl.server.login.step.sum.init;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import bea.jolt.JoltMessage;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;

import java.util.Hashtable;

public class SumExtStepModule extends AbstractStepModule {

  /**
   * Module Property: session.ctrl.service<br>
   * Module's value: name of the global session service<br>
   * Default: none (error)
   */
  public final static String PN_SESSCTRL_SERVICE = "session.ctrl.service";

  /**
   * SUM specific extension. To be stored in the session.<br>
   * Value: <code>Hashtable</code> mapping each SUM application id
   * returned by the service to "allowed"<br>
   */
  public final static String KEY_SUM_APPLICATION_ACCESS
      = "sum.application.access";

  /**
   * SUM specific extension. To be stored in the session.<br>
   * Value:  <code>java.lang.Byte</code>: access type, 'A' for allowed<br>
   */
  public final static String KEY_SUM_ACCESS_TYPE = "sum.access.type";

  /**
   * SUM specific extension. To be stored in the session.<br>
   * Value:  <code>java.lang.Integer</code>: access id<br>
   */
  public final static String KEY_SUM_ACCESS_ID = "sum.access.id";

  /**
   * Module Property: gnGtApplic.servicename<br>
   * Module's value: name of the external gnGtApplic Tuxedo service<br>
   * Default: gnGtApplic00
   */
  public final static String PN_GETAPPLICATION_SERVICE_NAME
    = "gnGtApplic.servicename";

  
  // required services
  protected UamsSessionCtrlService sessCtrService = null;
  /**
   * Passed as the secret argument to getSession.
   */
  protected Object m_secret = null;  
  protected boolean includeEnvCode;

  protected String gnGtApplic = null;
  /**
   * The pool that supplies the Jolt session for each call. It is resolved in init from the
   * jolt.pool.service property and cleared by terminate.
   */
  protected JoltConnectionPool jPoolSec;
  protected String prefix = "";
  protected int operatorId;
  protected String applicationId;
  protected byte transactionMode;
  protected boolean callGtApplic = false;

  public void init(UamsModuleManagmentContext ctx,
                   UamsConfigProperties props) throws UamsOperationException {
    super.init(ctx, props);

    // Sent as APPLICATION_ID in every request. It defaults to "UAMS".
    applicationId = props.getString("appid", "UAMS");
    String sessCtrlServiceName =
        props.getString(PN_SESSCTRL_SERVICE, null);
    if (sessCtrlServiceName == null) {
      throw new UamsConfigurationException("not configured: "
          + PN_SESSCTRL_SERVICE);
    }

    sessCtrService = (UamsSessionCtrlService)ctx.lookup(
         sessCtrlServiceName);
    if (sessCtrService == null) {
      throw new UamsOperationException("session_ctrl service not found: "
          + sessCtrlServiceName);
    }

    prefix = props.getString("fieldprefix", "");
    includeEnvCode = props.getBoolean("include.envcode", true);
    transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
    operatorId = props.getInt("operatorid", 8267);

    // prepare call to gnGtApplic  
    gnGtApplic = props.getString(PN_GETAPPLICATION_SERVICE_NAME, "gnGtApplic00");
    
    jPoolSec = (JoltConnectionPool)ctx.lookup(
        props.getString("jolt.pool.service", null));
    if (jPoolSec == null) {
      throw new UamsConfigurationException("Failed to intialialize JOLT pool object");
    }

  }

  protected UamsService createService() {
    return new SumExtStep();
  }

  public void terminate() throws UamsOperationException {
    super.terminate();
    jPoolSec = null;
  }

  protected class SumExtStep extends AbstractStep {
    protected SumExtStep() {
      super();
    }

    /**
     * Returns status 1 when callGtApplic succeeds. On a UamsException it logs the exception under
     * the user name and returns status 3 with the exception attached.
     */
    public UamsLoginSPResponse login(StepLoginContext ctx,
                                     UamsLoginInputData data) {

      Hashtable state = getSharedState(ctx);
      String name = (String) state.get("login.username");
      UamsSession sess = null;


      try {
        
        sess = sessCtrService.getSession(m_secret, ctx.getTicket());

        // The environment is read from the session, not from shared state; the env step stores it
        // there as "Env".
        String env = (String) sess.getProperty("Env");
        callGtApplic(sess, env, name);

        return new SPResponse(setStatus(ctx, 1), null);

      }
      catch (UamsException ue) {
        DebugLog.log(name, ue);

        return new SPResponse(setStatus(ctx, 3), ue);
      }
    }
  }

  /**
   * Fills the service inputs from the module settings and the session properties, and calls the
   * service. It checks the reply for reported errors, then turns each non-empty SP_APP_ID
   * occurrence into an "allowed" entry. Any failure before the final session writes leaves the
   * session properties untouched.
   */
  protected void callGtApplic(UamsSession sess, String env, String name) throws UamsException {
    
    Byte accessType = new Byte((byte) 'A');
    Integer accessId = new Integer(0);
    String profileId = null;
    String marketCode = null;
    String logicDate = null;      
    
    
    JoltSession joltS = null;
    String sp_app_id = null;
    Hashtable applicationAccess = new Hashtable ();
    
    JoltRemoteService gtApplic = null;    
    
    // Tells releaseResource whether to discard the pooled session. It stays true, so the session
    // is discarded, when creating the service or making the call fails. It is cleared when input
    // setup raises NoSuchFieldError or once the call has returned.
    boolean delOnRelease = true;

    try {
      // A failure to borrow a session is wrapped in a UamsException. Nothing has been borrowed at
      // that point, so nothing needs releasing.
      joltS = (JoltSession) this.jPoolSec.getIndividualResource();
    } catch (Exception e) {
      String msg = "Failed to get Jolt session: " + e.getMessage();
      throw new UamsException(UamsException.getNestedMessage(msg, e));
    }

    try {
      try {
        gtApplic = new JoltRemoteService(gnGtApplic, joltS);
      }
      catch (Exception e) {
        String msg = "Security " + gnGtApplic + " service not avaliable : " + e.getMessage();
        throw new UamsException(UamsException.getNestedMessage(msg, e));
      }
      try {
      try {
      gtApplic.addInt(prefix + "OPERATOR_ID", operatorId);
      gtApplic.addString(prefix + "APPLICATION_ID", applicationId);
      gtApplic.addByte(prefix + "TRANSACTION_MODE", transactionMode);

      profileId = (String) sess.getProperty("sum.profile.id");
      marketCode = (String) sess.getProperty("sum.market.code");      
      logicDate = (String) sess.getProperty("sum.logical.date");

  
      if (logicDate != null) {
        gtApplic.addString(prefix + "RUN_DATE", logicDate);
      }
       
      gtApplic.addString(prefix + "MARKET_CODE", marketCode);
      gtApplic.addString(prefix + "PROFILEID", profileId);
       
      if (this.includeEnvCode) {
        gtApplic.addString(prefix + "ENV_CODE", env);
      }
      }
      catch(NoSuchFieldError e)
        {
          // A NoSuchFieldError comes from the input field definitions rather than from the
          // connection, so the pooled session is kept for reuse.
          delOnRelease = false;

          throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
      
        JoltMessage inputs = gtApplic.getInputs();
  
      DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
                            "Calling Tuxedo service: " + gtApplic.getName(),
                            (inputs == null) ? new Hashtable() : inputs.getHashTable());
      
      gtApplic.call(null);
      
      JoltMessage outputs = gtApplic.getOutputs();

      DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
                "Tuxedo service successful: " + gtApplic.getName(),
                (outputs == null) ? new Hashtable() : outputs.getHashTable());
      
        
      
      } catch(UamsException e){
      throw e;
      }
      catch (Exception e) {
        String msg = "Tuxedo service gnChkUsrHst failed : " + e.getMessage();
        throw new UamsOperationException(UamsException.getNestedMessage(msg, e));
      }
      
      // The call has returned at this point, so even if checkError then throws on a
      // service-reported error, the session goes back to the pool rather than being discarded.
      delOnRelease = false;
      
      checkError(gtApplic);
    }
    finally {
        // This runs on every path after a session was borrowed, so the pool gets the session back
        // whether the call succeeded or failed.
        this.jPoolSec.releaseResource(joltS, delOnRelease);
      }
      
      // The output values are read from gtApplic after the pooled session has been released.
      int count = gtApplic.getOccurrenceCount("SP_APP_ID");
      
      // Walks the occurrences from last to first. For example, a count of 3 reads indexes 2, 1 and
      // 0. Empty ids are skipped, and repeated ids collapse into one key of the Hashtable.
      while (count-- > 0)
      {
          sp_app_id = gtApplic.getStringItemDef("SP_APP_ID", count, "");
          if (!sp_app_id.equals(""))
          {
           applicationAccess.put(sp_app_id, "allowed");
          }
      }
      
      sess.setProperty(KEY_SUM_APPLICATION_ACCESS,applicationAccess);
      sess.setProperty(KEY_SUM_ACCESS_TYPE,accessType);
      sess.setProperty(KEY_SUM_ACCESS_ID,accessId);
  }

  /**
   * Throws when the reply's ERR_COUNTER is above zero, or leaves it at 0 when the field is absent.
   * The message joins every ERR_TEXT entry. For example, a count of 2 gives " error #0 : t0 error
   * #1 : t1" after the service name.
   */
  private void checkError(JoltRemoteService service)
      throws UamsException {
    int errCounter = service.getIntDef(
        "ERR_COUNTER", 0);
    if (errCounter > 0) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < errCounter; i++) {
        sb.append(" error #").append(i).append(" : ")
            .append(service.getStringItemDef("ERR_TEXT", i, ""));
      }
      String msg = sb.toString();

      throw new UamsOperationException("Unexpected Tuxedo error executing "
                                       + service.getName() + " service. " +
                                       msg);
    }

  }
}
