/*
 * Authenticates a login step against remote Jolt services and, on request, changes the user's
 * password first. `init` reads the configuration, looks up the object factory and the
 * `JoltAccessService`, and fills the module fields that every `JoltAuthStep` reads, so it must run
 * before any login. `login` takes the user name from the shared state and verifies it through
 * `getSumUser`, which calls a system-date service and then a verify-user service. It turns the
 * returned indicator bytes into a status and user flags, then builds a `UamsUser`. It also
 * collects environment, role and market arrays, across pages if needed, and stores all results in
 * the shared state.
 */
package mellano.uamsimpl.server.login.step.sum.auth;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;
import mellano.uams.UamsVerificationException;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.server.sum.storage.SumCredential;
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsimpl.shared.login.AuthReason;
import mellano.uamsimpl.shared.login.CredChangeNotVerifiedAdditionalData;
import mellano.uamsimpl.shared.login.CredExpiredRespAdditionalData;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.login.sum.SumCngPwdReason;
import mellano.uamsimpl.shared.login.sum.SumNoMoreSessReason;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
 * Holds the configuration read in `init`; the inner step class reads these fields directly, so
 * every step created by `createService` shares them.
 */
public class JoltAuthStepModule extends AbstractStepModule
{
	/**
	 * Property names read in `init`; the other settings there use literal keys.
	 */
	public static final String PN_JOLT_ACCESS					= "jolt.access";
	public static final String PN_DEFAULT_AUTHN_LEVEL			= "authentication.level";
	public static final String PN_OBJECT_FACTORY				= "object.factory";
	public static final String PN_READONLY						= "readonly";
	public static final String PN_REJECT_DELAY					= "rejectDelay";
	public static final String PN_USE_PAGINATION				= "use.pagination";
	
	/**
	 * Fallbacks used in `init` when a property is absent. `PAGE_SIZE` is both the page size sent
	 * to the verify service and the threshold above which more pages are fetched.
	 */
	protected boolean DEFAULT_PAGINATION = true;
	protected boolean DEFAULT_READONLY = false;
	protected int DEFAULT_REJECT_DELAY = 1;
	protected int DEFAULT_AUTH_LEVEL = 0;
	protected int PAGE_SIZE = 50;
	
	protected boolean readOnly;
	protected int rejectDelay;
	/**
	 * Passed as the first argument to `factory.newObject` when the user object is built.
	 */
	protected Object m_secret;
	
	protected int authLevel;
	protected UamsObjectFactory factory = null;
	protected boolean usePagination;
	
	protected String  prefix = "";
	/**
	 * Set in `init` to 89 or 78 from the "useid" property. It is sent as USEID by `setNewCred` and
	 * is the last fallback in `getUseUserId`.
	 */
	protected Byte    useId = null;
	protected boolean includeUseId = true;
	/**
	 * Name of the result field read as the lock indicator, prefixed with `prefix`; it is read only
	 * when `checkLockind` is set.
	 */
	protected String  lockind = null;
	protected boolean checkLockind = true;
	protected boolean useEncr = false;
	
	/**
	 * When `checkMoreSess` is set, the result field named by `moreSessInd` is read, and a value of
	 * 78 blocks the login.
	 */
	protected boolean checkMoreSess = false;
	protected String  moreSessInd = null;

	
	/**
	 * Sent as OPERATOR_ID and TRANSACTION_MODE on every Jolt call made by the step.
	 */
	protected byte transactionMode;
	protected int  operatorId;
	protected String applicationId;
	
	/**
	 * Names of the three remote services called by `getSumUser` and `setNewCred`.
	 */
	protected String gnGtSystDtName = null;
	protected String gnVerUserName = null;
	protected String gnChgPassName = null;

	protected JoltAccessService joltAccess;


    /**
     * Returns no descriptor.
     */
    public UamsModuleDescriptor introduce()
    {
        return null;
    }


	/**
	 * Calls `super.init` first, then configures the module. A missing factory name, factory, Jolt
	 * service name or Jolt service aborts with `UamsConfigurationException`.
	 */
	public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props ) throws UamsOperationException
	{
		super.init( ctx, props );
		String tmp = props.getString( PN_OBJECT_FACTORY, null );
        if( tmp == null )
			throw new UamsConfigurationException( "Object factory is not configured: " + PN_OBJECT_FACTORY );
		factory = ( UamsObjectFactory )ctx.lookup( tmp );
        if( factory == null )
			throw new UamsConfigurationException( "Object factory was not found: " + tmp );
		// The property is in seconds and is stored in milliseconds: the default 1 becomes 1000 ms.
		// `login` sleeps this long before each rejection for a bad user, bad password or bad user
		// id.
		rejectDelay = 1000 * props.getInt( PN_REJECT_DELAY, DEFAULT_REJECT_DELAY );
		readOnly = props.getBoolean( PN_READONLY, DEFAULT_READONLY );
		authLevel = props.getInt( PN_DEFAULT_AUTHN_LEVEL,DEFAULT_AUTH_LEVEL );
		usePagination = props.getBoolean(	PN_USE_PAGINATION, DEFAULT_PAGINATION );

		// Parsed with `Byte.parseByte`, so a non-numeric value or one outside -128..127 makes
		// `init` throw `NumberFormatException`.
		transactionMode   = Byte.parseByte( props.getString("transactionMode", "79"));
		operatorId        = props.getInt("operatorid", 8267);
		applicationId     = props.getString("appid", "UAMS");
		
		prefix = props.getString("fieldprefix", "");
		
		if (props.getBoolean("useid", false)) {
			useId = new Byte((byte) 89);
		} else {
			useId = new Byte((byte) 78);
		}

		includeUseId = props.getBoolean("include.useid", true);
		
		lockind = props.getString("param.lockind", "LOCKIND");
		checkLockind = props.getBoolean("check.param.lockind", true);
		
		// When on, the passwords sent to the services come from the shared-state keys cryp.pwd and
		// cryp.new.pwd rather than from the credentials.
		useEncr = props.getBoolean("cryp.flag", true);
		
		checkMoreSess = props.getBoolean("check.more.sess", false);
		moreSessInd   = props.getString("more.sess.paramname", "MORESESSIND");
		
		gnGtSystDtName = props.getString("gtsystdt.servicename", "seGtSystDt00");
		if (gnGtSystDtName == null)
			throw(new UamsOperationException("GtSystDtName Tuxedo Service Name not defined"));

		gnVerUserName = props.getString("veruser.servicename", "seVerUser00");
		if (gnVerUserName == null)
			throw(new UamsOperationException("VerUserName Tuxedo Service Name not defined"));

		gnChgPassName = props.getString("chgpass.servicename", "seChgPass00");
		if (gnChgPassName == null)
			throw(new UamsOperationException("ChgPassName Tuxedo Service Name not defined"));

		// Has no default; the name is resolved through `ctx.lookup` like the object factory.
		String name = props.getString( PN_JOLT_ACCESS, null );
        if( name == null )
			throw new UamsConfigurationException( "Service " + PN_JOLT_ACCESS + " was not configured." );
		joltAccess = ( JoltAccessService )ctx.lookup( name );
        if( joltAccess == null )
			throw new UamsConfigurationException( "JoltAccessService " + name + " was not found." );
	}


	/**
	 * Returns a new step on each call; the step keeps no configuration of its own.
	 */
	protected UamsService createService()
	{
		return new JoltAuthStep();
	}


	/**
	 * Drops the Jolt service reference after the superclass has terminated.
	 */
	public void terminate() throws UamsOperationException
	{
		super.terminate();
        joltAccess = null;
	}

	
	/**
	 * Login step that runs the authentication using the enclosing module's configuration and Jolt
	 * service.
	 */
	protected class JoltAuthStep extends AbstractStepModule.AbstractStep
	{
		/**
		 * Shared-state key under which each outcome that records it stores whether impersonation
		 * was requested.
		 */
		private String   impersonationFlag = "auth.impersonation";


		protected JoltAuthStep() {
			super();
		}

		
		/**
		 * Performs authentication and returns login status.
		 * Input data structure is responsible for all information required for login except for user name which comes from previous step.
		 * @param ctx status of current login process
		 * @param data input data
		 * @return result of the operation
		 */
	    public UamsLoginSPResponse login( StepLoginContext ctx, UamsLoginInputData data )
	    {
	    	UamsUser user = null;
		
	        // Expected to have been put in the shared state by an earlier step; the input data
	        // does not carry it.
	        String name = ( String )getSharedState( ctx ).get( "login.username" );
			String  credStr     = null;
			String  origCredStr = null;
			UamsCredential newCredential = null;
			UamsCredential cred	   = data.getCredential();
		    Hashtable	   state   = getSharedState( ctx );
			// Decides whether `name` is sent as a numeric USERID or as USER_SHORT_NAME.
			boolean useUserId = getUseUserId(state,data);
			int userId = 0;
			
			// Any credential that is not a `UamsPasswordCredential` is read as a `SumCredential`.
			if (cred instanceof UamsPasswordCredential) {
				origCredStr = ( (UamsPasswordCredential) cred).getPassword();
			} else {
				origCredStr = ((SumCredential) cred).getCredentialString();
			}
			
			// With encryption on, the service gets the value an earlier step stored under
			// cryp.pwd. `origCredStr` keeps the plain value for `encodePassword` at the end.
			if (useEncr) {
				credStr = (String) state.get("cryp.pwd");
			} else {
				credStr = origCredStr;
			}
			
			// Request flag 4 means impersonation and flag 1 means a password change. The change is
			// ignored when impersonation is also requested.
			boolean impersonation = (( data.getRequestedFlags() & 4L ) != 0);
			Object in_data = data.getIndata();
			
			if ((( data.getRequestedFlags() & 1L ) != 0) && !impersonation) { //change password
				// The new credential may be the in-data itself or sit under "new_credential" in a
				// `Hashtable` in-data. If neither is present, the step fails with status 3 and
				// code 100004.
				if (in_data instanceof UamsCredential) {
					newCredential = (UamsCredential) in_data;
				}
				if (in_data instanceof Hashtable) {
					Hashtable ht = (Hashtable) in_data;
					newCredential = (UamsCredential) ht.get("new_credential");
					
				}
				if (newCredential == null) {
					UamsVerificationException eve = new UamsVerificationException(100004);
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, eve);
	            	return( new SPResponse( setStatus( ctx, 3 ), eve) );
				}
				// The crypt step stores the encrypted new password; keep it when present.
				if (useEncr && !state.containsKey("cryp.new.pwd"))
					state.put("cryp.new.pwd", newCredential instanceof UamsPasswordCredential ? ((UamsPasswordCredential) newCredential).getPassword() : ((SumCredential) newCredential).getCredentialString());
			}
			
			// `checkImpersonationAccess` returns false here, so any impersonation request ends
			// with status 4 unless a subclass overrides it.
			if (impersonation && !checkImpersonationAccess(data)) 
			{
            	String[] params = { name };
            	UamsSecurityException e = new UamsSecurityException( 100003, params );
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
				return new SPResponse( setStatus( ctx, 4 ), e);
			}

			JoltResult gnVerUser = null;  
			
			// Password-change path: it checks the current password with `getSumUser`, calls the
			// change service, and on success falls through to the normal verification with the new
			// password.
			if (newCredential != null) {
				int pageNo =0;
				long userFlags = 0;
				try {
					gnVerUser = getSumUser(credStr,name, useUserId, pageNo, PAGE_SIZE);
				} catch (BadUserIdException e) {
					try
					{
						Thread.currentThread();
						Thread.sleep(rejectDelay);
					} catch (InterruptedException ex)
					{
					}
					ctx = setUserStatus( ctx, 0 );
					return( new SPResponse( setStatus( ctx, 4 ), new AuthReason(0)));
				} catch (UamsException ue) {
					return( new SPResponse( setStatus( ctx, 3 ), ue) );
				}

				// Absent indicator fields default to 0x20, which is neither 89 nor 78. A missing
				// user or password indicator therefore fails, and a missing lock field counts as
				// locked.
				byte userValidInd = gnVerUser.getByteDef(prefix+"USERVALIDIND", (byte)0x20);
				byte passValidInd = gnVerUser.getByteDef(prefix+"PASSVALIDIND", (byte)0x20);
				byte passExpireInd = gnVerUser.getByteDef(prefix+"PASSEXPIREIND", (byte)0x20);

				//userLockInd
				byte userLockInd = 78;
				if (checkLockind) {
					userLockInd = gnVerUser.getByteDef(prefix+lockind, (byte)0x20);
				}

				boolean isCredOK = passValidInd == 89;
				
			 	//userMoreSessInd
				byte userMoreSessInd = 89;
				if (checkMoreSess) {
					userMoreSessInd = gnVerUser.getByteDef(prefix+moreSessInd, (byte)0x20);
				}

				// On rejection, the log line ends in U for a bad user and P for a bad password.
				// The user status is `ACCOUNT_LOCKED` only when the lock indicator is neither 78
				// nor 0; a missing field gives 0x20, which counts as locked.
				if (userValidInd != 89 || !isCredOK)
				{
					try
					{
						Thread.currentThread();
						Thread.sleep(rejectDelay);
					} catch (InterruptedException ex)
					{
					}

					String tt = userValidInd != 89?"U":"P";
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, "Username/Password of user " + name + " not valid. " + tt);

					ctx = userLockInd != 78 && userLockInd != 0x0 ? setUserStatus( ctx, UamsUserInfo.ACCOUNT_LOCKED ) : setUserStatus( ctx, 0 );
					return( new SPResponse( setStatus( ctx, 4 ), new AuthReason(0)));
				}
				
				// The password is valid but the lock indicator is not 78, so the login stops with
				// status 4 and `ACCOUNT_LOCKED` before the change service is called.
				if( userLockInd != 78 ) {
					setStatus( ctx, 4 );
			    	setUserStatus( ctx, UamsUserInfo.ACCOUNT_LOCKED );
			    	getSharedState( ctx ).put( impersonationFlag, new Boolean( impersonation ) );
			    	return( new SPResponse( ctx, new AuthReason( ctx.getUserStatus() ) ) );
		    	}

			    if (checkMoreSess && userMoreSessInd == 78) {
			        setStatus( ctx, 4 );
			        setUserStatus(ctx, 0L);
			        getSharedState( ctx ).put( impersonationFlag, new Boolean( impersonation ) );
			        return( new SPResponse( ctx, new SumNoMoreSessReason(name) ) );
			    }
					  
				JoltResult gnChgPass = null;
				  
				try {
					// The id sent to the change service is parsed from `name` in numeric mode;
					// otherwise it is USERID from the verify result, or 0 if that field is absent.
					if (useUserId) {
						userId = Integer.parseInt(name);
					} else {
						userId = gnVerUser.getIntDef(prefix+"USERID", 0);
					}

					gnChgPass = setNewCred(newCredential, name, state, userId);
					// An absent PASSSUCCIND counts as success. On 78, a reason indicator equal to
					// 89 (also the default when absent) gives status 4 with the ERRMSG text. When
					// all three reason indicators are present and none is 89, the result is status
					// 3.
					byte passSuccInd = gnChgPass.getByteDef(prefix+"PASSSUCCIND", (byte) 89);
				    if (passSuccInd == 78) {
				    	String msg = gnChgPass.getStringDef(prefix+"ERRMSG","");
				    	if (gnChgPass.getByteDef(prefix+"PASSEXSTIND", (byte) 89) == 89 ||
				    		gnChgPass.getByteDef(prefix+"PASSRULEIND", (byte) 89) == 89 || 
				    		gnChgPass.getByteDef(prefix+"PASSPERIODIND", (byte) 89) == 89) {

				    		setUserStatus( ctx, userFlags );	//clean all flags
				    		return( new SPResponse( setStatus( ctx, 4 ), new SumCngPwdReason(""+msg)) );
						} else {
							return(new SPResponse( setStatus( ctx, 3), new UamsException("Uknown error from CngPass Service")));
						}
				    } else {
				    	// On success, the new password replaces the old one for the verification
				    	// below. With encryption, cryp.new.pwd moves to cryp.pwd and `origCredStr`
				    	// becomes the plain new value, so the final encoding stores the new
				    	// password.
				    	if (useEncr) {
		            		credStr = (String) state.get ("cryp.new.pwd");
		            		getSharedState( ctx).remove("cryp.new.pwd");
		            		getSharedState( ctx).put("cryp.pwd", credStr);
		            		origCredStr = newCredential instanceof UamsPasswordCredential ? ((UamsPasswordCredential) newCredential).getPassword() : ((SumCredential) newCredential).getCredentialString();
		            	} else {
		            		if (newCredential instanceof UamsPasswordCredential) {
		            			credStr =  ((UamsPasswordCredential) newCredential).getPassword(); 
		            		} else {
		            			credStr =  	((SumCredential) newCredential).getCredentialString();
		            		}
		            	}
		            }
				} catch (UamsVerificationException uve) {
					setUserStatus( ctx, userFlags );	//clean all flags
					return( new SPResponse( setStatus( ctx, 4 ), new CredChangeNotVerifiedAdditionalData()) );
				} catch (UamsException uexx) {
					return( new SPResponse( setStatus( ctx, 3 ), uexx) );
				}catch( Exception exx ) {
	            	String[] params = { "set user object" };
	            	UamsOperationException uoe = new UamsOperationException( 100002, params, exx );
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
					return( new SPResponse( setStatus( ctx, 3 ), uoe) );
				  }  
			} 
			
			// Main verification. It also runs after a successful password change, then with the
			// new password.
			int pageNo =0;
			long userFlags = 0;
			try {
				gnVerUser = getSumUser(credStr,name, useUserId, pageNo, PAGE_SIZE);			
			} catch (BadUserIdException e) {
				try
				{
					Thread.currentThread();
					Thread.sleep(rejectDelay);
				} catch (InterruptedException ex)
				{
				}
				ctx = setUserStatus( ctx, 0 );
				return( new SPResponse( setStatus( ctx, 4 ), new AuthReason(0)));
			} catch (UamsException ue) {
				return( new SPResponse( setStatus( ctx, 3 ), ue) );
			}
			
			byte userValidInd = gnVerUser.getByteDef(prefix+"USERVALIDIND", (byte)0x20);
			byte passValidInd = gnVerUser.getByteDef(prefix+"PASSVALIDIND", (byte)0x20);
			byte passExpireInd = gnVerUser.getByteDef(prefix+"PASSEXPIREIND", (byte)0x20);

			//userLockInd
			byte userLockInd = 78;
			if (checkLockind) {
				userLockInd = gnVerUser.getByteDef(prefix+lockind, (byte)0x20);
			}

			boolean isCredOK = passValidInd == 89;
			
		 	//userMoreSessInd
			byte userMoreSessInd = 89;
			if (checkMoreSess) {
				userMoreSessInd = gnVerUser.getByteDef(prefix+moreSessInd, (byte)0x20);
			}

		    // Success needs both indicators to equal 89. The flags then gain `CREDENTIAL_EXPIRED`
		    // when PASSEXPIREIND is not 78 (an absent field included) and `ACCOUNT_LOCKED` when
		    // the lock indicator is not 78.
		    if( userValidInd == 89 && isCredOK)
		    {
		    	userFlags = UamsUserInfo.ACCOUNT_ACTIVE;
		    	if (passExpireInd != 78) {
		    		userFlags |= UamsUserInfo.CREDENTIAL_EXPIRED;
		    	}
		    	if ( userLockInd != 78) {
		    		userFlags |= UamsUserInfo.ACCOUNT_LOCKED;
		    	}

		    	boolean isLocked = (( userFlags & UamsUserInfo.ACCOUNT_LOCKED ) != 0);
	 		   	boolean isExpired = (( userFlags & UamsUserInfo.CREDENTIAL_EXPIRED ) != 0);

	 		   	try
		        {
		         	// The user object comes from the configured factory, typed by the `UamsUser`
		         	// class name and keyed by `name`.
		         	int userType = factory.getTypeId( UamsUser.class.getName() );
		         	user = ( UamsUser )factory.newObject( m_secret, name, userType );

		        } catch( UamsException e )
		        {
		            return( new SPResponse( setStatus( ctx, 3 ), e ) );
		        }

		        user.setFlags(userFlags);

	            // With encryption on, the credential stored on the user is the value from
	            // cryp.pwd, not the plain password.
	            cred = new UamsPasswordCredential( credStr );
	    		user.setCredentials( cred );

	    		String userFullName = gnVerUser.getStringDef(prefix+"USERFULLNAME", "");
		        UamsProperties prop = new UamsProperties();
		    	prop.put("sum.user.full.name", userFullName);
		    		    	
		    	// Operator id: `name` itself in numeric mode, otherwise USERID from the result,
		    	// giving "0" if absent. It is stored both in the user properties and under
		    	// login.userid.
		    	String userIdStr;
		    	if (useUserId) {
		    		userIdStr = name;
		    	} else {
		    		userIdStr = Integer.toString(gnVerUser.getIntDef(prefix+"USERID", 0));
		    	}
				prop.put("sum.operator.id", userIdStr);
				getSharedState( ctx ).put("login.userid", userIdStr);
					
				user.setProperties(prop);


			    // The checks run in order: locked, then expired (status 2), then more sessions. An
			    // account that is both locked and expired is reported as locked.
			    if( isLocked )
			    {
			    	setStatus( ctx, 4 );
			    	setUserStatus( ctx, userFlags );
			    	getSharedState( ctx ).put( impersonationFlag, new Boolean( impersonation ) );
			    	return( new SPResponse( ctx, new AuthReason( ctx.getUserStatus() ) ) );
			    }

			    if( isExpired )
			    {
			    	setStatus( ctx, 2 );
			    	setUserStatus( ctx, userFlags );
			    	getSharedState( ctx ).put( impersonationFlag, new Boolean( impersonation ) );
			    	return( new SPResponse( ctx, new CredExpiredRespAdditionalData() ) );
			    }

			    if (checkMoreSess && userMoreSessInd == 78) {
			        setStatus( ctx, 4 );
			        setUserStatus(ctx, 0);
			        getSharedState( ctx ).put( impersonationFlag, new Boolean(impersonation) );
			        return( new SPResponse( ctx, new SumNoMoreSessReason(name) ) );
			    }

		        // get and save in sharedState (keys - "login.envrole.arr","sum.env.market.code")
		    	// env, role, market code arrays
			    int cnt = gnVerUser.getOccurrenceCount(prefix+"ENVARRAYENV_CODE");
			    // The arrays have two rows and one column per entry: row 0 holds environment
			    // codes, and row 1 holds profile ids or market codes. Their size is TOTALCOUNT, or
			    // the page-0 count when that field is missing or reading it throws.
			    int totalCount = cnt;
			    try {
			    	totalCount = gnVerUser.getIntDef(prefix+"TOTALCOUNT", cnt);
			    } catch (Exception e) {
			    }
			    int totalCounter = 0;
			    String[][] env_role_arr = new String[2][totalCount];
			    String[][] env_market_arr = new String[2][totalCount];
			    for (int envIndx = 0; envIndx < cnt; envIndx++) {
			    	String env = gnVerUser.getStringItemDef(prefix+"ENVARRAYENV_CODE", envIndx, "");
			    	String role = gnVerUser.getStringItemDef(prefix+"PROFILE_ID", envIndx, "");
			    	String market = gnVerUser.getStringItemDef(prefix+"ENV_MARKET_CODE", envIndx, "");
			    	
			    	env_role_arr[0][totalCounter] = env;
			    	env_role_arr[1][totalCounter] = role;
			    	
			    	env_market_arr[0][totalCounter] = env;
			    	env_market_arr[1][totalCounter] = market;
			    	totalCounter++;
			    } 
			    
			    // fetch the remaining pages
			    if (usePagination && totalCount > PAGE_SIZE) {
			    	int chunkNum = totalCount / PAGE_SIZE;
			    	
			    	for(pageNo = 1; pageNo <=chunkNum; pageNo++) {
			    		try {
							// Each page repeats the full `getSumUser` exchange, including the
							// system-date call and the password check, with the same error
							// handling as the first call.
							gnVerUser = getSumUser( credStr, name, useUserId, pageNo,  PAGE_SIZE);
						} catch (BadUserIdException e) {
							try
							{
								Thread.currentThread();
								Thread.sleep(rejectDelay);
							} catch (InterruptedException ex)
							{
							}
							ctx = setUserStatus( ctx, 0 );
							return( new SPResponse( setStatus( ctx, 4 ), new AuthReason(0)));
						} catch (UamsException ue) {
							return( new SPResponse( setStatus( ctx, 3 ), ue) );
						}    

			    		cnt = gnVerUser.getOccurrenceCount(prefix+"ENVARRAYENV_CODE");
			    			    		
					    for (int envIndx = 0; envIndx < cnt; envIndx++) {
					    	String env = gnVerUser.getStringItemDef(prefix+"ENVARRAYENV_CODE", envIndx, "");
					    	String role = gnVerUser.getStringItemDef(prefix+"PROFILE_ID", envIndx, "");
					    	String market = gnVerUser.getStringItemDef(prefix+"ENV_MARKET_CODE", envIndx, "");
					    	
					    	env_role_arr[0][totalCounter] = env;
					    	env_role_arr[1][totalCounter] = role;
					    	
					    	env_market_arr[0][totalCounter] = env;
					    	env_market_arr[1][totalCounter] = market;
					    	totalCounter++;
					    } 			    		
			    	}
			    }
			    // end of get env, role, market code arrays
		        setStatus( ctx, 1 );
		        setAuthLevel( ctx, authLevel );
		        setUserStatus( ctx, userFlags );
		        getSharedState( ctx ).put( impersonationFlag, new Boolean( impersonation ) );
		        getSharedState( ctx ).put("login.user", user);
		        getSharedState( ctx ).put("login.envrole.arr", env_role_arr);
		        getSharedState( ctx ).put("sum.env.market.code", env_market_arr);
		        
		        // With encryption on, the plain password is encoded with `NonRFCBase64` and stored
		        // under sum.user.password; an encoding failure gives status 3.
		        if (useEncr) {
		        	String tmpPwd = null;
		        	try {
				    	tmpPwd = encodePassword(origCredStr);	
		        	} catch (UamsOperationException e) {
	                    return( new SPResponse( setStatus( ctx, 3 ), e ) );
		        	}
			       	getSharedState(ctx).put("sum.user.password", tmpPwd);
		        }

		        DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "COMPLETE: " + user);
		        return( new SPResponse( ctx, null ) );
		    }
			
		    // Reached only when the user or password indicator is not 89. It applies the same
		    // delay and lock-based user status as the change path.
		    try
		    {
		        Thread.currentThread();
		    	Thread.sleep( rejectDelay );
		    } catch( InterruptedException ex )
		    {
		    }

		    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, "Username/Password of user " + name + " not valid. ");

		    ctx = userLockInd != 78 && userLockInd != 0x0 ? setUserStatus( ctx, UamsUserInfo.ACCOUNT_LOCKED ) : setUserStatus( ctx, 0 );
		    return( new SPResponse( setStatus( ctx, 4 ), new AuthReason(0)));
		}
		
		/**
		 * Hook for subclasses; this version refuses every impersonation request.
		 */
		protected boolean checkImpersonationAccess(UamsLoginInputData data){
			return false;
		}
		
		/**
		 * `getBytes()` uses the platform default charset before the encoding.
		 */
		protected String encodePassword(String pwd) throws UamsOperationException {

			return NonRFCBase64.encode(pwd.getBytes());
		}

		/**
		 * Makes two Jolt calls. The system date (empty if absent) from the first call is sent as
		 * RUN_DATE in the verify-user call. A numeric-mode name that `Integer.parseInt` rejects
		 * becomes a `BadUserIdException` with code 100018. PAGE and PAGESIZE are sent without
		 * `prefix`.
		 */
		public JoltResult getSumUser(String pwd,String name, boolean useUserId, int pageNo, int pageSize) throws UamsException{
			String sysDate = null;
			
			//GTDATE
			  JoltDataSet input = null;
			  JoltResult result = null;
			  
			  input = new JoltDataSet(gnGtSystDtName);
			  input.addInt(prefix+"OPERATOR_ID", operatorId);
			  input.addByte(prefix+"TRANSACTION_MODE", transactionMode);
			  
			  result = joltAccess.callService(gnGtSystDtName, input);
			  sysDate = result.getStringDef(prefix+"SYSTEM_DATE", "");
			  
			//VERUSR
		    try { 
				  	input = new JoltDataSet(gnVerUserName);
				  	// The verify and change calls are marked non-cacheable; the date call keeps
				  	// the data set's default.
				  	input.setCacheable(false);
			  input.addInt(prefix+"OPERATOR_ID", operatorId);
			  input.addByte(prefix+"TRANSACTION_MODE", transactionMode);
			  input.addString(prefix+"RUN_DATE", sysDate);
			  
			  // USEID is sent only when `includeUseId` is set, and here it follows the per-login
			  // `useUserId`. `setNewCred` instead sends the module-level `useId`.
			  if (includeUseId) {
				  if (useUserId) {
					  input.addByte(prefix+"USEID", (byte) 89);
				  }else {
					  input.addByte(prefix+"USEID", (byte) 78);
		
				  }
			  }
			  input.addString(prefix+"USERPASSWORD", pwd);
			  if (useUserId) {
		    	  input.addInt(prefix+"USERID", Integer.parseInt(name));
		      }else {
		    	  input.addString(prefix+"USER_SHORT_NAME", name);
		      }
			  
			if (usePagination) {
				input.addInt("PAGE", pageNo);
				input.addInt("PAGESIZE", pageSize);
			}
					  
		    	  result =joltAccess.callService(gnVerUserName, input);
		    	  return result;
	
		    } catch (NumberFormatException nfe) {
		    	String[] params = {name, gnVerUserName};
		    	BadUserIdException e = new BadUserIdException(100018, params);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
				throw e;
		    	
		    }
		}

		/**
		 * Sends the new password with the numeric user id to the change service. With encryption
		 * on, the password comes from cryp.new.pwd; otherwise the credential must be a
		 * `UamsPasswordCredential`, or code 100005 is thrown.
		 */
		public JoltResult setNewCred(UamsCredential cngPwd, String name, Hashtable state, int userId) throws  UamsVerificationException, UamsException {
		  String pwd  = null;
		  
		  if (useEncr) {
			  pwd = (String) state.get("cryp.new.pwd");
		  } else {
			  
			  UamsPasswordCredential newCred = null;
			  
			  if (!(cngPwd instanceof UamsPasswordCredential)) {
			      String[] params = {name, gnVerUserName};
			      UamsVerificationException e = new UamsVerificationException(100005, params);
			      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
			      throw e;     
			  }
			  newCred = (UamsPasswordCredential) cngPwd;
			  
			  pwd = newCred.getPassword();  	  
	    }

		  JoltDataSet input = null;
		  JoltResult result = null;
		  
		  input = new JoltDataSet(gnChgPassName);
		  input.setCacheable(false);
		  input.addInt(prefix+"OPERATOR_ID", operatorId);
		  input.addByte(prefix+"TRANSACTION_MODE", transactionMode);
		  if (includeUseId) {
		  	input.addByte(prefix+"USEID", useId);
		  }
		  input.addString(prefix+"USERPASSWORD", pwd);			  
		  input.addInt(prefix+"USERID", userId);
		  
		  result = joltAccess.callService(gnChgPassName, input);
		  return result;
		}
		
		/**
		 * Precedence is the in-data key, then the shared-state key, then the configured `useId`.
		 * The value must be a `Byte`: 89 gives true and anything else false. For example, 78 in
		 * the in-data gives false even when "useid" is true.
		 */
		private boolean getUseUserId(Hashtable state, UamsLoginInputData data){
			Object temp = null;
			Hashtable inData = data.getIndata();
			if (inData != null){
				temp = inData.get("sec.use.user.id");
				if (temp != null){
					byte secParamUseId = ((Byte)temp).byteValue();
					
					if (secParamUseId == 89){
						return true;
					}else{
						return false;
					}
				}
			}
			temp = state.get("sec.use.user.id");
			if (temp != null){
				byte secParamUseId = ((Byte)temp).byteValue();
				
				if (secParamUseId == 89){
					return true;
				}else{
					return false;
				}
			}
			if(useId.byteValue() == 89){
				return true;
			}
			return false;
		}
	}
}
