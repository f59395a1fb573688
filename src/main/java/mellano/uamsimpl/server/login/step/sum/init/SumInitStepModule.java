/*
 * Runs a login step that, once the user and chosen environment are known, finds that environment's
 * market code and profile id in shared-state tables and stores them with the login name and client
 * host in the user's session. It can then call up to three Tuxedo services through a Jolt
 * connection pool to add the logical date, the work position, department and function codes, and
 * the user short name. init reads the configuration and looks up the session control service and
 * the pool. createService hands each login request a fresh SumInitStep, whose login method calls
 * the services in a fixed order and then writes the session back. Each call method borrows a Jolt
 * session, fills prefixed input fields, calls the service, fails via checkError when ERR_COUNTER
 * is positive, returns the Jolt session to the pool and copies outputs into the session.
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
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import bea.jolt.JoltMessage;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;

import java.util.Hashtable;

/**
 * The SumInitStepModule class retrieves information from SUM before authentication.
 * It retrieves the following information:
 * <ul>
 * <li>user market</li>
 * <li>user department</li>
 * <li>user position</li>
 * </ul>
 * The user entity chooses the environment and the logical date is retrieved.
 */
public class SumInitStepModule extends AbstractStepModule  {

	/** initialization parameter: the session ctrl service name */
	public static final String PN_SESSCTRL_SERVICE = "session.ctrl.service";
	/** session ctrl service reference */
	protected UamsSessionCtrlService sessCtrService = null;
	
	/** secret passed to the session ctrl service */
	protected Object m_secret=null;
	
	/** whether to pass the environment code to the Tuxedo services */
	protected boolean  includeEnvCode;
	
	/** LoginChk Tuxedo service name */
	protected String gnLoginChk=null;
	/** GtLgclDt Tuxedo service name */
	protected String gnGtLgclDt=null;
	/** GtUsrDet Tuxedo service name */
	protected String gnGtUsrDet=null;
		
	/** reference to the JOLT pool Object */
	protected JoltConnectionPool jPoolSec;

	/** prefix for the Tuxedo field names */
	protected String prefix = "";
	/** USEID value; 'Y' makes LoginChk receive the user id instead of the user short name */
	protected Byte useId = null;
		/** should we send USEID to GtUsrDet request */
	protected boolean includeUseId = true;
	/** operator id to specify to Tuxedo services */
	protected int operatorId;
	/** Tuxedo TRANSACTION_MODE field value passed to the services ('O' by default) */
	protected byte  transactionMode;

	/** whether the platform calls to the LoginChk service*/
	protected  boolean callLoginChk = false;
	/** whether the platform calls to the GtLgclDt service*/
	protected  boolean callLgcDt = false;
	/** whether the platform calls to the GtUsrDet service*/
	protected  boolean callUsrDet = false;
	
	/** whether to use the encrypted password from the shared state */
	protected boolean useEncr = false;
	
	/** Optional extension reader class names */
	protected String loginChkExtReader = null;
	/**
	 * Class name of the optional GtUsrDet extension reader; when null, only USER_SHORT_NAME is
	 * copied from that service into the session.
	 */
	protected String usrDetExtReader = null;

	/**
	 * Creates an instance of SumInitStepModule.
	 */
	public SumInitStepModule() {
		super();
	}

	/** Initializes this module
   * @param ctx the module management context
   * @param props the configuration properties of this Module.  
   * @throws UamsOperationException if operation fails.
   */
	public void init(UamsModuleManagmentContext ctx,  UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
		// The session control service name has no default, so a missing setting fails init with a
		// configuration exception, while a name the context cannot resolve fails it with an
		// operation exception.
		String sessCtrlServiceName = props.getString(PN_SESSCTRL_SERVICE, null);
		if (sessCtrlServiceName == null) {
			throw new UamsConfigurationException("not configured: "+PN_SESSCTRL_SERVICE);
		}
		sessCtrService =  (UamsSessionCtrlService)ctx.lookup(sessCtrlServiceName);
		if (sessCtrService==null) {
			throw new UamsOperationException("session_ctrl service not found: " + sessCtrlServiceName);
		}
		
		// Prepended to most input field names. With prefix "X_", for example, OPERATOR_ID is sent
		// as X_OPERATOR_ID; output fields, and USER_ID and USEID in GtUsrDet, use bare names.
		prefix = props.getString("fieldprefix", "");
		
		// Not read from configuration; callLoginChk compares it with 89, so with this value
		// LoginChk is sent USERID rather than USER_SHORT_NAME.
		useId = new Byte((byte)89);
		includeUseId = props.getBoolean("include.useid", true);
		
		includeEnvCode = props.getBoolean("include.envcode", true);
		// Parsed as a decimal byte, so a non-numeric value or one outside -128..127 throws an
		// unchecked NumberFormatException out of init instead of a configuration exception.
		transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
		operatorId = props.getInt("operatorid", 8267);
		
		gnLoginChk = props.getString("loginchk.servicename", "seLoginChk00");
		
		if (gnLoginChk == null) {
			throw new UamsOperationException("LoginChk Tuxedo Service Name not defined");
		}
		callLoginChk = props.getBoolean("call.loginchk",  true);		
		loginChkExtReader = props.getString("loginchk.extreader",null);
		
		gnGtLgclDt = props.getString("gtlgcdt.servicename", "seGtLgclDt00");
		
		
		if (gnGtLgclDt == null) {
			throw new UamsOperationException("GtLgclDt Tuxedo Service Name not defined");
		}
		callLgcDt = props.getBoolean("call.lgcdt",  true);

		// With the default true, login ignores the credential's password and uses the shared-state
		// entry cryp.pwd instead.
		useEncr = props.getBoolean("cryp.flag", true);
		
		gnGtUsrDet = props.getString("gtusrdet.servicename",  "seGtUsrDet00");
		
		if (gnGtUsrDet == null) {
			throw new UamsOperationException("GtUsrDe Tuxedo Service Name not defined");
		}
		// Unlike LoginChk and GtLgclDt, GtUsrDet is off unless call.usrdet is set to true.
		callUsrDet =  props.getBoolean("call.usrdet",  false);
		usrDetExtReader = props.getString("gtusrdet.extreader",null);

		// The pool is resolved by the name under jolt.pool.service, and every step instance
		// borrows its Jolt sessions from this one pool.
		jPoolSec = (JoltConnectionPool)ctx.lookup(props.getString("jolt.pool.service", null));
		if (jPoolSec==null) {
			throw new UamsConfigurationException("Failed to intialialize JOLT pool object");
		} 
	}

	/** 
	 * Creates the step service instance for a single particular login request   
	 * @return instance of the step service 
	 */
	protected UamsService createService() {
		// A new step per login request; the step has no fields of its own, so its state travels
		// through the shared state and the user session.
		return new SumInitStep();
	}
	
	public void terminate() throws UamsOperationException {
		super.terminate();
		// Cleared after the base class terminates so the module no longer holds the pool.
		jPoolSec = null;
	}
	
	/**
	 * SUM init step service 
	 *
	 */
	protected class SumInitStep extends AbstractStepModule.AbstractStep {

		protected SumInitStep() {
			super();
		}

		/** 
		 * Perform SUM init Step
		 * 
		 * @param ctx step service context
		 * @param data the login input data used by the Login processor in the current session 
		 * @return response that has status and exception if occured*/
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
			Hashtable state = getSharedState(ctx);
			// The login name is read before the try block so the catch handler can log failures
			// under it.
			String name = (String)state.get("login.username");
			UamsSession sess = null;
			try {
				// The session is fetched by ticket; the properties set below are written back only
				// by the setSession call at the end.
				sess = sessCtrService.getSession(m_secret, ctx.getTicket());
				String env =  (String)getSharedState(ctx).get("sum.login.env");
				String marketCode=null;
				String profileId=null;
				UamsUser user = (UamsUser)getSharedState(ctx).get("login.user");
				if (user==null) {
					// A missing user yields status 3 with an exception, without throwing and
					// without saving the session.
					return new SPResponse(setStatus(ctx, 3), new UamsOperationException("Failed to obtain user object"));
				}
				int userId;
				try {
					// A missing property gives parseInt a null and, like non-numeric text, throws
					// NumberFormatException, which is rethrown as an operation exception and ends
					// in status 3.
					userId = Integer.parseInt((String)user.getProperties().get("sum.operator.id"));
				} catch (NumberFormatException nfe) {
					throw new UamsOperationException(UamsException.getNestedMessage("Invalid sum.operator.id user property", nfe));
				}
				UamsPasswordCredential cred  = (UamsPasswordCredential)user.getCredentials();

				// The cast requires the user's credentials to be a password credential.
				String pwd =  cred.getPassword();
				if (useEncr)
					pwd = (String)getSharedState(ctx).get("cryp.pwd");
				
				// A null password, or one that is empty after trimming, stops the step before any
				// Tuxedo call.
				if (pwd==null || "".equals(pwd.trim())) {
					throw new UamsOperationException("Failed to obtain password string for " + getClass().getName());
				}
				
				String[][] env_market_arr=(String[][])state.get("sum.env.market.code");
				// The market table is removed from the shared state once read; the local reference
				// keeps it usable for this step.
				getSharedState(ctx).remove("sum.env.market.code");
				
				// The env step hands the array on in the shared state; it removes it from the session.
				String[][] role_arr = (String[][])state.get("login.envrole.arr");
				
				// Row 0 holds environment codes and row 1 the value at the same index, and the
				// first match wins. With {{"A","B"},{"M1","M2"}} and env "B", marketCode is "M2";
				// with no match it stays null and is stored as null.
				for (int i=0;i<env_market_arr[0].length;i++) {
					if (env_market_arr[0][i].equals(env)) {
						marketCode=env_market_arr[1][i];
						break;
					}
				}
				
				// The role array is searched the same way, so env "B" with {{"A","B"},{"P1","P2"}}
				// gives profileId "P2".
				for (int i=0;i<role_arr[0].length;i++) {
					if (role_arr[0][i].equals(env)) {
						profileId=role_arr[1][i];
						break;
					}
				}
				
				// These properties are set whether or not any service call is enabled.
				sess.setProperty("sum.user.login.name", name);
				sess.setProperty("sum.user.host", data.getClientHost());
				sess.setProperty("sum.market.code", marketCode);
				sess.setProperty("sum.profile.id", profileId);
				sess.setProperty("sum.transaction.mode", new Byte(transactionMode));
				
				// GtLgclDt must run first, because callLoginChk reads sum.logical.date from the
				// session to decide whether to send RUN_DATE.
				if (callLgcDt)
					callLgcDt(sess,env, name, pwd, marketCode);
				
				if (callLoginChk)
					callLoginChk(sess,env,name,pwd, marketCode,userId);
				
				if (callUsrDet)
					callUsrDet(sess,env,name,pwd, marketCode,userId);
				
				// Reached only when every enabled service call and its error check succeeded.
				sessCtrService.setSession(m_secret, sess);
				
			}catch (UamsException ue) {
				// Any UamsException from the steps above is logged under the login name and
				// returned with status 3; unchecked exceptions are not caught here.
				DebugLog.log(name, ue);
				return new SPResponse(setStatus(ctx, 3), ue);
			} 
			
			// Status 1 and no exception once the session has been written back.
			return new SPResponse(setStatus(ctx, 1),null);
		}
		
	}
	
    /** 
     * Decodes Base64 encoded credential string
     * @param credStr credential string to decode
     * @return byte array of decoded credential
     * @throws UamsOperationException on error of decoding
     */
	protected byte[] decodeCredString(String credStr) throws UamsOperationException {
		try {
			// Decoding failures are rethrown as an operation exception carrying the nested
			// message.
			return NonRFCBase64.decode(credStr);
		} catch (UamsIllegalArgumentException iae) {
			throw new UamsOperationException(UamsException.getNestedMessage("Failed to decode credential string", iae));
		}
	}
	
	protected void callLgcDt(UamsSession sess,String env, String name,String pwd, String marketCode) throws UamsException {
		
	        JoltSession joltS = null;
	        JoltRemoteService gtLgcDt=null;
	        String lgcDate = null;
	        
	        
	        boolean delOnRelease;
	        try {
	            // A failure to borrow a Jolt session is wrapped in a UamsException; nothing is
	            // released because nothing was taken.
	            joltS = (JoltSession)jPoolSec.getIndividualResource();
	            // The release flag starts true and stays true if building the remote service or
	            // the call itself fails; it is set false after a missing field or after a
	            // completed call.
	            delOnRelease = true;
	        }catch (Exception e) {
	            String msg = "Failed to get Jolt session: " + e.getMessage();		
	            throw new UamsException(UamsException.getNestedMessage(msg, e));
	        }
	        
	        try {
	        	
	            try {
	                gtLgcDt = new JoltRemoteService(gnGtLgclDt, joltS);
	            }
	            catch (Exception e) {
	                String msg = "Security " + gnGtLgclDt + " service not avaliable : " + e.getMessage();		
	                throw new UamsException(UamsException.getNestedMessage(msg, e));
	            }			
				
	            try {
					
	                try {
	                    // Each input field name is prefixed; ENV_CODE is sent only when
	                    // includeEnvCode is on.
	                    gtLgcDt.addInt(prefix+"OPERATOR_ID", operatorId);
	                    gtLgcDt.addByte(prefix+"TRANSACTION_MODE", transactionMode);
	                    gtLgcDt.addString(prefix+"MARKET_CODE", marketCode);
	                    if (includeEnvCode)
	                    	gtLgcDt.addString(prefix+"ENV_CODE", env);
	                }
	                catch(NoSuchFieldError e) {
	                    // NoSuchFieldError is raised for an unknown field name; the flag is
	                    // cleared before the error is rethrown as an operation exception.
	                    delOnRelease = false;
	                    throw new  UamsOperationException(UamsException.getNestedMessage(e));
	                }					
	                
					
	                JoltMessage inputs = gtLgcDt.getInputs();
	                DebugLog.log(UamsLog.S_UAMS_DEBUG,
							UamsLog.F_UAMS_LOGIN_SERVICE, "Calling Tuxedo service: "+gtLgcDt.getName(),
	                                                           (inputs  == null)?new Hashtable() : inputs.getHashTable());
					
	                gtLgcDt.call(null);
					
	                JoltMessage outputs = gtLgcDt.getOutputs();
	                DebugLog.log(UamsLog.S_UAMS_DEBUG,
							UamsLog.F_UAMS_LOGIN_SERVICE, "Tuxedo service successful: "+ gtLgcDt.getName(), 
	                                                           (outputs  == null)?new Hashtable() : outputs.getHashTable());
							
	                // The date is read under its bare name and becomes "" when the service returns
	                // none.
	                lgcDate = gtLgcDt.getStringDef("DATE","");

	            }catch(UamsException ue) {
	                throw ue;
	            }catch (Exception e) {
	                String msg = "Tuxedo service gnChkUsrHst failed : " + e.getMessage(); 		
	                throw new UamsException(UamsException.getNestedMessage(msg, e));	
	            }
				
	            // The flag is cleared before checkError, so a Tuxedo-reported error still releases
	            // with false.
	            delOnRelease = false;
	            checkError(gtLgcDt);
				
	        }finally {
	            jPoolSec.releaseResource(joltS, delOnRelease);
	        }
	        

			// Written only after checkError passes; a missing DATE stores "", which LoginChk then
			// still sends as RUN_DATE because it is not null.
			sess.setProperty("sum.logical.date",lgcDate);
			
	}
	
	
	protected void callLoginChk(UamsSession sess,String env, String name,String pwd, String marketCode, int userId) throws UamsException {
		
        JoltSession joltS = null;
        JoltRemoteService loginChk=null;
        boolean delOnRelease;
        try {
            joltS = (JoltSession)jPoolSec.getIndividualResource();
            delOnRelease = true;
        }catch (Exception e) {
            String msg = "Failed to get Jolt session: " + e.getMessage();		
            throw new UamsException(UamsException.getNestedMessage(msg, e));
        }
        
        try {
        	
            try {
                loginChk = new JoltRemoteService(gnLoginChk,  joltS);
            }
            catch (Exception e) {
                String msg = "Security " + gnLoginChk+ " service not avaliable : " + e.getMessage();		
                throw new UamsException(UamsException.getNestedMessage(msg, e));
            }			
			
            try {
				
                try {
                    loginChk.addInt(prefix+"OPERATOR_ID", operatorId);
                    loginChk.addByte(prefix+"TRANSACTION_MODE", transactionMode);
                    String logicDate = (String)sess.getProperty("sum.logical.date");
                    // RUN_DATE is omitted only when no logical date is in the session, for example
                    // when the GtLgclDt call is disabled.
                    if (logicDate != null) {
                    	loginChk.addString(prefix+ "RUN_DATE", logicDate);
                    }
					
                    // With useId at 89 the numeric user id is sent; any other value would send the
                    // login name as USER_SHORT_NAME.
                    if (useId.byteValue() == 89) 
                    	loginChk.addInt(prefix+ "USERID", userId);
                    else
                    	loginChk.addString(prefix+ "USER_SHORT_NAME", name);
                    
                    loginChk.addString(prefix+	"PASSWORD", pwd);
                    
                    loginChk.addString(prefix+	"MARKET_CODE", marketCode);
                    
                   if (includeEnvCode)
                	   loginChk.addString(prefix+ "ENV_CODE", env);
                   	
					
                }
                catch(NoSuchFieldError e) {
                    delOnRelease = false;
                    throw new  UamsOperationException(UamsException.getNestedMessage(e));
                }					
                
				
                JoltMessage inputs = loginChk.getInputs();
                // the password is masked before the inputs are logged
                Hashtable logInputs = (inputs  == null)?new Hashtable() : new Hashtable(inputs.getHashTable());
                // The masking is done on a copy of the inputs, so the request keeps the real
                // password while the debug log gets "****".
                if (logInputs.containsKey(prefix+"PASSWORD"))
                	logInputs.put(prefix+"PASSWORD", "****");
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
						UamsLog.F_UAMS_LOGIN_SERVICE, "Calling Tuxedo service: "+loginChk.getName(),
                                                           logInputs);
				
                loginChk.call(null);
				
                JoltMessage outputs = loginChk.getOutputs();
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
						UamsLog.F_UAMS_LOGIN_SERVICE, "Tuxedo service successful: "+ loginChk.getName(), 
                                                           (outputs  == null)?new Hashtable() : outputs.getHashTable());
						

            }catch(UamsException ue) {
                throw ue;
            }catch (Exception e) {
                String msg = "Tuxedo service gnLoginChk failed : " + e.getMessage(); 		
                // Unlike in callLgcDt, failures here are wrapped as an operation exception.
                throw new UamsOperationException(UamsException.getNestedMessage(msg, e));	
            }
				
            delOnRelease = false;
            checkError(loginChk);
			
        }finally {
            jPoolSec.releaseResource(joltS, delOnRelease);
        }
        
		// The outputs are read from the service object after its Jolt session has been released,
		// and missing fields are stored as "".
		sess.setProperty("sum.work.position.code",loginChk.getStringDef("WP_WORK_POSITION_CODE",""));
        sess.setProperty("sum.department.code",loginChk.getStringDef("FUNC_DEPARTMENT_CODE",""));
		sess.setProperty("sum.function.code",loginChk.getStringDef("FUNC_FUNCTION_CODE",""));
		
		
		if (loginChkExtReader != null) { //optional extension reader
			try {
      	 		
				// The reader is loaded by class name and created anew with its no-argument
				// constructor on every call.
				SumJoltServiceExtReader reader=(SumJoltServiceExtReader)Class.forName(loginChkExtReader).newInstance();
				UamsProperties props = new UamsProperties();
				reader.fillProperties(props,loginChk, name,pwd,env,marketCode);
		    	// The reader's properties are merged into the session's property map and replace
		    	// any entries with the same keys.
		    	sess.getProperties().putAll(props);
			
			}catch(UamsException  ce)  {
				// A UamsException from the reader fails the login, while load, cast or
				// instantiation failures are only logged and the step continues.
				throw (ce);
			}  catch(Exception e) {
				DebugLog.log(name,
				"Failed to create the LoginChk extention reader: "  +UamsException.getNestedMessage(e));
				
			}
 	    }
	}
	

	protected void callUsrDet(UamsSession sess,String env, String name,String pwd, String marketCode, int userId) throws UamsException {
			
        JoltSession joltS = null;
        JoltRemoteService gtUsrDet=null;
       
        
        
        boolean delOnRelease;
        try {
            joltS = (JoltSession)jPoolSec.getIndividualResource();
            delOnRelease = true;
        }catch (Exception e) {
            String msg = "Failed to get Jolt session: " + e.getMessage();		
            throw new UamsException(UamsException.getNestedMessage(msg, e));
        }
        
        try {
        	
            try {
                // A failure to create the remote service leaves the release flag true and is
                // wrapped in a UamsException.
                gtUsrDet = new JoltRemoteService(gnGtUsrDet, joltS);
            }
            catch (Exception e) {
                String msg = "Security " + gnGtUsrDet + " service not avaliable : " + e.getMessage();		
                throw new UamsException(UamsException.getNestedMessage(msg, e));
            }			
			
            try {
				
                try {
                    gtUsrDet.addInt(prefix+"OPERATOR_ID", operatorId);
                    gtUsrDet.addByte(prefix+"TRANSACTION_MODE", transactionMode);
                    
                    gtUsrDet.addString(prefix+"MARKET_CODE", marketCode);
                    if (includeEnvCode)
                    	gtUsrDet.addString(prefix+"ENV_CODE", env);
                    
                    // USER_ID and USEID are added without the prefix, unlike the other inputs.
                    gtUsrDet.addInt("USER_ID", userId);
                    
                      // USEID is sent as the byte 89 only while include.useid is true, its
                      // default.
                      if (includeUseId) {
                     	gtUsrDet.addByte("USEID", (byte)89);
                    }
                    
                   
                }
                catch(NoSuchFieldError e) {
                    delOnRelease = false;
                    throw new  UamsOperationException(UamsException.getNestedMessage(e));
                }					
                
				
                JoltMessage inputs = gtUsrDet.getInputs();
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
						UamsLog.F_UAMS_LOGIN_SERVICE, "Calling Tuxedo service: "+gtUsrDet.getName(),
                                                           (inputs  == null)?new Hashtable() : inputs.getHashTable());
				
                gtUsrDet.call(null);
				
                JoltMessage outputs = gtUsrDet.getOutputs();
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
						UamsLog.F_UAMS_LOGIN_SERVICE, "Tuxedo service successful: "+ gtUsrDet.getName(), 
                                                           (outputs  == null)?new Hashtable() : outputs.getHashTable());
							

            }catch(UamsException ue) {
                throw ue;
            }catch (Exception e) {
                String msg = "Tuxedo service gnChkUsrHst failed : " + e.getMessage(); 		
                throw new UamsOperationException(UamsException.getNestedMessage(msg, e));	
            }
				
            delOnRelease = false;
            // Any Tuxedo-reported error here fails the step before the short name is stored.
            checkError(gtUsrDet);
            
        }finally {
            jPoolSec.releaseResource(joltS, delOnRelease);
        }
        

		// Missing USER_SHORT_NAME output is stored as "".
		sess.setProperty("sum.user.short.name",gtUsrDet.getStringDef("USER_SHORT_NAME",""));


		// Works like the LoginChk reader, but reads from the GtUsrDet response.
		if (usrDetExtReader != null) { //Optional Extensions
			try {
      	 		
				SumJoltServiceExtReader reader=(SumJoltServiceExtReader)Class.forName(usrDetExtReader).newInstance();
				UamsProperties props = new UamsProperties();
				reader.fillProperties(props,gtUsrDet, name,pwd,env,marketCode);
		    	sess.getProperties().putAll(props);
			
			}catch(UamsException  ce)  {
				throw (ce);
			}  catch(Exception e) {
				DebugLog.log(name,
				"Failed to create theUsrDet extention reader: "  +UamsException.getNestedMessage(e));
				
			}
 	    }
		
	}
	
    private void checkError(JoltRemoteService service) throws UamsException {
    	// A missing ERR_COUNTER counts as 0, and zero or negative counts pass without error.
    	int errCounter = service.getIntDef("ERR_COUNTER",0);
		if (errCounter > 0) {
			StringBuffer sb = new StringBuffer();
			// Each ERR_TEXT occurrence is appended in order, with "" for a missing one. With
			// ERR_COUNTER 2 and texts "X" and "Y", the message ends " error #0 : X error #1 : Y".
			for (int i=0; i<errCounter; i++) {
				sb.append(" error #")
					.append(i)
					.append(" : ")
					.append(service.getStringItemDef("ERR_TEXT", i,""));
			}
			String msg = sb.toString();
			throw new  UamsOperationException("Unexpected Tuxedo error executing " + service.getName() + " service. " + msg);			
		}		
    }
    

}
