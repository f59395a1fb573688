/*
 * Adds data from Tuxedo services, called through a JoltAccessService, to an existing login
 * session. init reads the module properties and looks up the session control and Jolt access
 * services. createService returns an inner JoltInitStep, and its login method does the work. That
 * method takes the user, password, environment and the environment-to-market and
 * environment-to-role tables from the shared login state, and stores the resolved market and
 * profile on the session. It then calls the logical-date, login-check and user-detail services,
 * each one optional, in that order, and saves the session. The order matters because the login
 * check sends the logical date that the first call stored as its RUN_DATE.
 */
package mellano.uamsimpl.server.login.step.sum.init;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

public class JoltInitStepModule extends AbstractStepModule {

  /**
   * Module Property: session.ctrl.service<br>
   * Module's value: name of the global session service<br>
   * Default: none (error)
   */
  public final static String PN_SESSCTRL_SERVICE = "session.ctrl.service";

  /**
   * Module Property: jolt.access<br>
   * Module's value: name of <code>JoltAccessService</code><br>
   * Default: none (error)
   */
  public final static String PN_JOLT_ACCESS = "jolt.access";

  // required services
  protected JoltAccessService joltAccess;   
  /**
   * Resolved in init from the session.ctrl.service property. It is used to fetch the session by
   * ticket and to write it back.
   */
  protected UamsSessionCtrlService sessCtrService = null;
  protected Object m_secret = null;
  protected boolean includeEnvCode;

  protected String gnLoginChk = null;
  protected String gnGtLgclDt = null;
  protected String gnGtUsrDet = null;
  /**
   * Prepended to every Jolt field name sent or read by this module, so each field is sent as
   * prefix plus its base name. It is empty by default.
   */
  protected String prefix = "";
  /**
   * Set to 'Y' by init. callLoginChk checks it to decide whether to send the numeric user id or
   * the login name.
   */
  protected Byte useId = null;
  /**
   * When true, callUsrDet adds a USEID byte of 'Y' to its input.
   */
  protected boolean includeUseId = true;
  protected int operatorId;
  protected byte transactionMode;
  /**
   * These three flags choose which of the three Tuxedo calls login makes. The logical-date and
   * login-check calls default to on, and the user-detail call defaults to off.
   */
  protected boolean callLoginChk = false;
  protected boolean callLgcDt = false;
  protected boolean callUsrDet = false;
  /**
   * When true, login takes the password from the shared state key cryp.pwd instead of the user's
   * password credential.
   */
  protected boolean useEncr = false;

  /**
   * Fully qualified class names of optional JoltServiceExtReader implementations, loaded by
   * reflection after the matching call. When null, no reader is run.
   */
  protected String loginChkExtReader = null;
  protected String usrDetExtReader = null;

  /**
   * This must complete before any step is created, because the step uses the services resolved
   * here. A missing service property or a failed lookup aborts initialisation with an exception.
   */
  public void init(UamsModuleManagmentContext ctx,
                   UamsConfigProperties props) throws UamsOperationException {
    super.init(ctx, props);

    //get session control service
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
    // Because this is always 'Y' after init, callLoginChk identifies the operator by the numeric
    // user id.
    useId = new Byte((byte) 'Y');
    includeUseId = props.getBoolean("include.useid", true);
    includeEnvCode = props.getBoolean("include.envcode", true);
    // The default "79" parses to byte 79. A configured value that is not a number in the range
    // -128 to 127 makes Byte.parseByte throw NumberFormatException out of init.
    transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
    operatorId = props.getInt("operatorid", 8267);

    // prepare call to gnLoginChk

    gnLoginChk = props.getString("loginchk.servicename", "seLoginChk00");
    if (gnLoginChk == null) {
      throw new UamsOperationException("LoginChk Tuxedo Service Name not defined");
    }

    callLoginChk = props.getBoolean("call.loginchk", true);
    loginChkExtReader = props.getString("loginchk.extreader", null);

    // prepare call to gnGtLgclDt

    gnGtLgclDt = props.getString("gtlgcdt.servicename", "seGtLgclDt00");
    if (gnGtLgclDt == null) {
      throw new UamsOperationException("GtLgclDt Tuxedo Service Name not defined");
    }

    callLgcDt = props.getBoolean("call.lgcdt", true);
    useEncr = props.getBoolean("cryp.flag", true);

    // prepare call to gnGtUsrDet

    gnGtUsrDet = props.getString("gtusrdet.servicename", "seGtUsrDet00");
    if (gnGtUsrDet == null) {
      throw new UamsOperationException("GtUsrDe Tuxedo Service Name not defined");
    }

    callUsrDet = props.getBoolean("call.usrdet", false);
    usrDetExtReader = props.getString("gtusrdet.extreader", null);

    String name = props.getString(PN_JOLT_ACCESS, null);
    if (name == null) {
      throw new UamsConfigurationException("Service "
                                           + PN_JOLT_ACCESS
                                           + " was not configured.");
    }

    joltAccess = (JoltAccessService) ctx.lookup(name);
    if (joltAccess == null) {
      throw new UamsConfigurationException("JoltAccessService "
                                           + name
                                           + " was not found.");
    }

  }

  protected UamsService createService() {
    return new JoltInitStep();
  }

  public void terminate() throws UamsOperationException {
    super.terminate();
    joltAccess = null;
  }

  protected class JoltInitStep extends AbstractStep {
    protected JoltInitStep() {
      super();
    }

    /**
     * Returns status 1 when all configured calls succeed. It returns status 3, with the cause
     * attached, on any UamsException, on a missing user object or on a non-numeric operator id.
     */
    public UamsLoginSPResponse login(StepLoginContext ctx,
                                     UamsLoginInputData data) {

      Hashtable state = getSharedState(ctx);
      String name = (String) state.get("login.username");
      UamsSession sess = null;


      try {

        // Changes made to sess below stay local until setSession writes them back at the end. An
        // early return or an exception therefore leaves the stored session unchanged.
        sess = sessCtrService.getSession(m_secret, ctx.getTicket());
        String env = (String) getSharedState(ctx).get("sum.login.env");
        String marketCode = null;
        String profileId = null;
        UamsUser user =
            (UamsUser) getSharedState(ctx).get("login.user");

        if (user == null) {
          return new SPResponse(setStatus(ctx, 3),
                                new UamsOperationException(
              "Failed to obtain user object"));
        }

        // sum.operator.id must hold a decimal string. A missing or non-numeric value throws
        // NumberFormatException, which the handler below answers with status 3.
        int userId = Integer.parseInt((String) user.getProperties().
                                      get("sum.operator.id"));

        UamsPasswordCredential cred = (UamsPasswordCredential) user.
            getCredentials();
        String pwd = cred.getPassword();


        if (useEncr) {
          pwd = (String) getSharedState(ctx).get("cryp.pwd");
        }

        // An absent or whitespace-only password, including an absent cryp.pwd when encryption is
        // on, is logged as error 100014 and thrown. The UamsException handler then turns it into
        // status 3.
        if (pwd == null || "".equals(pwd.trim())) {
          String[] params = new String[] {
              this.getClass().getName()};
          UamsOperationException uoe = new UamsOperationException(
              100014, params);
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
          throw uoe;
        }
        // Each table is read into a local variable and then removed from shared state, so it is
        // consumed here and later steps no longer see it.
        String[][] env_market_arr =
                                    (String[][])state.get(
            "sum.env.market.code");
        getSharedState(ctx).remove("sum.env.market.code");

        String[][] role_arr =
                                    (String[][])state.get("login.envrole.arr");
        getSharedState(ctx).remove("login.envrole.arr");



        // Row 0 holds environment codes and row 1 holds the value at the same index, and the first
        // match wins. For example, env "B" with {{"A","B"},{"M1","M2"}} gives marketCode "M2".
        // With no match, the value stays null and null is stored on the session.
        for (int i = 0; i < env_market_arr[0].length; i++) {
          if (env_market_arr[0][i].equals(env)) {
            marketCode = env_market_arr[1][i];
            break;
          }
        }

        for (int i = 0; i < role_arr[0].length; i++) {
          if (role_arr[0][i].equals(env)) {
            profileId = role_arr[1][i];
            break;
          }
        }

        sess.setProperty("sum.user.login.name", name);
        sess.setProperty("sum.user.host", data.getClientHost());
        sess.setProperty("sum.market.code", marketCode);
        sess.setProperty("sum.profile.id", profileId);
        sess.setProperty("sum.transaction.mode", new Byte(transactionMode));

        // callLgcDt must run before callLoginChk, because callLoginChk reads the sum.logical.date
        // property that callLgcDt sets.
        if (callLgcDt)
        callLgcDt(sess, env, name, pwd, marketCode);
        if (callLoginChk)
        callLoginChk(sess, env, name, pwd, marketCode, userId);
        if (callUsrDet)
        callUsrDet(sess, env, name, pwd, marketCode, userId);
        sessCtrService.setSession(m_secret, sess);
        return new SPResponse(setStatus(ctx, 1), null);

      }
      catch (UamsException ue) {
        return new SPResponse(setStatus(ctx, 3), ue);
      }
      catch (NumberFormatException nfe) {
        return new SPResponse(setStatus(ctx, 3), new UamsOperationException(UamsException.getNestedMessage("Invalid sum.operator.id user property", nfe)));
      }
    }
  }

  /**
   * Decodes the string with NonRFCBase64. A malformed input is logged and rethrown as error
   * 100015.
   */
  protected byte[] decodeCredString(String credStr) throws UamsOperationException {
    try{
     return NonRFCBase64.decode(credStr);
    }catch(UamsIllegalArgumentException e){
      UamsOperationException uoe = new UamsOperationException(
            100015,e);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
      throw uoe;
    }

  }
  /**
   * Sends the operator id, transaction mode, market code and, optionally, the environment code to
   * the gnGtLgclDt service. The returned DATE, or an empty string when it is absent, is stored as
   * sum.logical.date. A UamsException passes through unchanged. Any other failure is logged and
   * thrown as error 100016 naming the service.
   */
  protected void callLgcDt(UamsSession sess, String env, String name, String pwd,
                           String marketCode   
                           ) throws UamsException {
    JoltDataSet input = null;
    JoltResult result = null;
    String lgcDate = null;

    input = new JoltDataSet(gnGtLgclDt);

    try {

      input.addInt(prefix + "OPERATOR_ID", operatorId);
      input.addByte(prefix + "TRANSACTION_MODE", transactionMode);
      input.addString(prefix + "MARKET_CODE", marketCode);

      if (this.includeEnvCode) {
        input.addString(prefix + "ENV_CODE", env);
      }

      result = joltAccess.callService(gnGtLgclDt, input);


      lgcDate = result.getStringDef(prefix + "DATE", "");

    }catch(UamsException e){
      throw e;

    } catch (Exception e) {
      String[] params = new String[] {gnGtLgclDt};
      UamsOperationException uoe=new UamsOperationException(
      100016, params, e);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
      throw uoe;
    }
    // This line is reached only after a successful call, so a failure leaves any earlier logical
    // date on the session untouched.
    sess.setProperty("sum.logical.date", lgcDate);
  }

  /**
   * Calls gnLoginChk and copies the work position, department and function codes from the result
   * onto the session. Each code defaults to an empty string. Errors from the call are handled as
   * in callLgcDt.
   */
  protected void callLoginChk(UamsSession sess, String env, String name, String pwd,
                              String marketCode,
                              int userId) throws UamsException {
    JoltDataSet input = null;
    JoltResult result = null;

    try {
      input = new JoltDataSet(name);

      input.addInt(prefix + "OPERATOR_ID", operatorId);
      input.addByte(prefix + "TRANSACTION_MODE", transactionMode);

      String logicDate = (String) sess.getProperty("sum.logical.date");

      // When callLgcDt is switched off, no logical date is on the session, so RUN_DATE is left out
      // of the request.
      if (logicDate != null) {
        input.addString(prefix + "RUN_DATE", logicDate);
      }

      if (this.useId.byteValue() == (byte)'Y') {
        input.addInt(prefix + "USERID", userId);
      }
      else {
        input.addString(prefix + "USER_SHORT_NAME", name);
      }
      input.addString(prefix + "PASSWORD", pwd);
      input.addString(prefix + "MARKET_CODE", marketCode);

      if (this.includeEnvCode) {
        input.addString(prefix + "ENV_CODE", env);
      }

      result = joltAccess.callService(gnLoginChk, input);

    } catch(UamsException e){
      throw e;
    }catch (Exception e) {
      String[] params = new String[] {gnLoginChk};
      UamsOperationException uoe=
      new UamsOperationException(
      100016, params, e);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
      throw uoe;
    }
    sess.setProperty("sum.work.position.code", result.getStringDef(prefix + "WP_WORK_POSITION_CODE",
        ""));
    sess.setProperty("sum.department.code", result.getStringDef(prefix + "FUNC_DEPARTMENT_CODE", ""));
    sess.setProperty("sum.function.code", result.getStringDef(prefix + "FUNC_FUNCTION_CODE", ""));

    // The reader class needs a no-argument constructor and must implement JoltServiceExtReader.
    // Its properties are merged into the session with putAll, so they overwrite existing keys of
    // the same name.
    if (loginChkExtReader != null) {
      try {
        JoltServiceExtReader reader = (JoltServiceExtReader)
            Class.forName(loginChkExtReader).
            newInstance();
        UamsProperties props = new UamsProperties();
        reader.fillProperties(props, result, name, pwd, env, marketCode
                               );

        sess.getProperties().putAll(props);
      }catch(UamsException e){
        // Only a UamsException from the reader stops the login. Any other failure to load or run
        // the reader is logged as error 100017, and the login carries on.
        throw e;
      } catch (Exception e) {
        String[] params = new String[] {"LoginChk"};
        UamsOperationException uoe=
        new UamsOperationException(
        100017, params, e);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
      }
    }

  }

  /**
   * Calls gnGtUsrDet with the operator, market, user id and optional environment and USEID fields.
   * It stores USER_SHORT_NAME, defaulting to an empty string, as sum.user.short.name. An optional
   * extension reader runs on the result, with the same error handling as in callLoginChk.
   */
  protected void callUsrDet(UamsSession sess, String env, String name, String pwd,
                            String marketCode,
                            int userId) throws UamsException {
    JoltDataSet input = null;
    JoltResult result = null;

    try {
      input = new JoltDataSet(name);

      input.addInt(prefix + "OPERATOR_ID", operatorId);
      input.addByte(prefix + "TRANSACTION_MODE", transactionMode);
      input.addString(prefix + "MARKET_CODE", marketCode);

      if (this.includeEnvCode) {
        input.addString(prefix + "ENV_CODE", env);
      }
      input.addInt(prefix + "USER_ID", userId);

      if (this.includeUseId) {
        input.addByte(prefix + "USEID", (byte) 'Y');
      }

      result = joltAccess.callService(gnGtUsrDet, input);
    } catch(UamsException e){
      throw e;
    }catch (Exception e) {
      String[] params = new String[] {gnGtUsrDet};
      UamsOperationException uoe=
      new UamsOperationException(
      100016, params, e);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
      throw uoe;
    }
    sess.setProperty("sum.user.short.name", result.getStringDef(prefix + "USER_SHORT_NAME", ""));

    if (usrDetExtReader != null) {
      try {
        JoltServiceExtReader reader = (JoltServiceExtReader)
            Class.forName(usrDetExtReader).
            newInstance();
        UamsProperties props = new UamsProperties();
        reader.fillProperties(props, result, name, pwd, env, marketCode
                              );
        sess.getProperties().putAll(props);
      }catch(UamsException e){
        throw e;
      } catch (Exception e) {
        String[] params = new String[] {gnGtUsrDet};
        UamsOperationException uoe=
        new UamsOperationException(
        100017, params, e);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
      }

    }

  }
}
