/*
 * Authenticates a login step against remote Tuxedo services reached through a pooled Jolt session,
 * and can change the user's password during the same login. init reads the configuration and looks
 * up the object factory and the Jolt pool, and createService hands out SumAuthStep instances that
 * use them. SumAuthStep.login runs first the optional password change, then a paged
 * user-verification call. It turns the returned indicator bytes into a status and user flags, then
 * publishes the user, environment arrays and flags in the login's shared state. getSumUser and
 * setNewCred each borrow one Jolt session per call and return the service object whose outputs the
 * caller reads.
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
import mellano.uamsimpl.shared.login.AuthReason;
import mellano.uamsimpl.shared.login.CredChangeNotVerifiedAdditionalData;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.login.sum.SumCngPwdReason;
import mellano.uamsimpl.shared.login.sum.SumNoMoreSessReason;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import bea.jolt.JoltMessage;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;

import java.util.Hashtable;

public class SumAuthStepModule extends AbstractStepModule {
	public static final String PN_READONLY = "readonly";	
	/**
	 * Defaults used by init when the matching property is absent.
	 */
	protected boolean DEFAULT_READONLY = false;
	public static final String PN_REJECT_DELAY = "rejectDelay";
	protected int DEFAULT_REJECT_DELAY = 1;
	
	public static final String PN_DEFAULT_AUTHN_LEVEL = "authentication.level";
	protected int DEFAULT_AUTH_LEVEL = 0;
	public static final String PN_OBJECT_FACTORY = "object.factory";
    
    /**
     * Rows asked for per verification call and used to work out how many extra pages login must
     * fetch.
     */
    protected int PAGE_SIZE = 50;

	protected boolean readOnly;
	protected int rejectDelay;
	/**
	 * Passed to the object factory when the user object is created.
	 */
	protected Object m_secret;
	protected int authLevel;
	protected UamsObjectFactory factory = null;
	
	protected String prefix = "";
	/**
	 * Holds 89 or 78 as chosen by the "useid" property; the last fallback of getUseUserId and the
	 * USEID value sent by setNewCred.
	 */
	protected Byte useId = null;
	protected boolean includeUseId = true;
	/**
	 * Name of the output field read as the lock indicator, appended to prefix like every other
	 * field name.
	 */
	protected String lockind = null;
	protected boolean useEncr = false;
	
	/**
	 * When false, login never reads the more-sessions field and treats it as 89, so the
	 * more-sessions rejection cannot happen.
	 */
	protected boolean checkMoreSess = false;
	protected  String moreSessInd = null;
	

	protected byte transactionMode;
	protected int operatorId;
	protected String applicationId;
	
	protected String gnGtSystDtName = null;
	protected String gnVerUserName = null;
	protected String gnChgPassName = null;
	
	protected JoltConnectionPool jPoolSec;


	
	/**
	 * Returns no descriptor.
	 */
	public UamsModuleDescriptor introduce() {
		return null;
	}
	
        /**
         * Must run before any step is created, because the step reads every field set here; a
         * missing factory or Jolt pool ends it with UamsConfigurationException.
         */
        public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException{
        	super.init(ctx, props);
			String tmp = props.getString(PN_OBJECT_FACTORY, null);
			if(tmp == null) {
				throw new UamsConfigurationException("Object factory is not configured: "+PN_OBJECT_FACTORY);
		    }
			this.factory = (UamsObjectFactory)ctx.lookup(tmp);
			if(factory == null) {
				throw new UamsConfigurationException("Object factory was not found: "+tmp);
			}
			// The property is in seconds and is stored in milliseconds, so the default of 1 gives
			// a 1000 ms pause before each rejection.
			rejectDelay = 1000 * props.getInt(PN_REJECT_DELAY, DEFAULT_REJECT_DELAY);
			readOnly = props.getBoolean(PN_READONLY, DEFAULT_READONLY); 
			authLevel = props.getInt(PN_DEFAULT_AUTHN_LEVEL, DEFAULT_AUTH_LEVEL);
			
			// Byte.parseByte throws NumberFormatException out of init if the configured value is
			// not a number from -128 to 127.
			transactionMode = Byte.parseByte(props.getString("transactionMode","79"));
			operatorId = props.getInt("operatorid",8267);
			applicationId = props.getString("appid","UAMS");

			prefix = props.getString("fieldprefix","");
			// The two bytes are what getSumUser also sends in USEID for true and false.
			if(props.getBoolean("useid", false)) {
				useId = new Byte((byte)89);
			} else {
				useId = new Byte((byte)78);
			}
			includeUseId = props.getBoolean("include.useid", true);
			
			lockind = props.getString("param.lockind", "LOCKIND");
			useEncr = props.getBoolean("cryp.flag", true);
			checkMoreSess = props.getBoolean("check.more.sess", false);
			moreSessInd = props.getString("more.sess.paramname", "MORESESSIND");
			
			gnGtSystDtName = props.getString("gtsystdt.servicename", "seGtSystDt00");
			if (gnGtSystDtName == null) {
				throw new UamsOperationException("GtSystDtName Tuxedo Service Name not defined");
			}
			gnVerUserName = props.getString("veruser.servicename", "seVerUser00");
			if (gnVerUserName == null) {
				throw new UamsOperationException("VerUserName Tuxedo Service Name not defined");
			}
			gnChgPassName = props.getString("chgpass.servicename", "seChgPass00");
			if (gnChgPassName == null) {
				throw new UamsOperationException("ChgPassName Tuxedo Service Name not defined");
			}
			
			// The pool is found by the name given in "jolt.pool.service"; getSumUser and
			// setNewCred fail without it.
			jPoolSec = (JoltConnectionPool) ctx.lookup(
					props.getString("jolt.pool.service", null));
			if (jPoolSec == null) {
				throw new UamsConfigurationException(
						"Failed to intialialize JOLT pool object"
					);	
			}
			
		}
        
		/**
		 * A fresh instance comes from createService and reads the enclosing module's configuration
		 * fields directly.
		 */
		protected class SumAuthStep extends AbstractStep {
			/**
			 * Shared-state key under which login stores whether this attempt asked for
			 * impersonation, on both the success path and the status-4 lock or session returns.
			 */
			private String impersonationFlag = "auth.impersonation";
			protected SumAuthStep() { 
				super();
			}
			public UamsLoginSPResponse login(
				StepLoginContext ctx, 
				UamsLoginInputData data
			) {
				UamsUser user = null;
				// The user name must already be in the shared state under "login.username", put
				// there by an earlier step.
				String name = (String)getSharedState(ctx).get("login.username");
				
				
				String credStr = null;
				String origCredStr = null;
				UamsCredential newCredential = null;
			
				
				UamsCredential cred = data.getCredential();
				
				Hashtable state = getSharedState(ctx);
				
				
                // Decides whether name is a numeric user id or a short name for every service call
                // below.
                boolean useUserId = getUseUserId(state,data);

			    // Any credential that is not a UamsPasswordCredential must be a SumCredential, or
			    // the cast throws ClassCastException.
			    if ( cred instanceof UamsPasswordCredential)
			    	origCredStr = ((UamsPasswordCredential)cred).getPassword();
			    else
				    origCredStr = ((SumCredential)cred).getCredentialString();
				
			    // With encryption on, the value sent to the services is the one an earlier step
			    // left under "cryp.pwd", not the typed password; origCredStr keeps the typed one
			    // for encodePassword at the end.
			    if ( useEncr ) 
			    	credStr = (String)state.get("cryp.pwd");
			    else
			    	credStr = origCredStr;
				
				
				// Bit 4 of the requested flags marks impersonation and bit 1 a credential change;
				// a change is ignored when impersonation is also asked for.
				boolean impersonation = (data.getRequestedFlags() & 4L) != 0;
			
				Object in_data = data.getIndata();
				if ( (data.getRequestedFlags() & 1L) != 0 && !impersonation) {
					if ( in_data instanceof UamsCredential )
					   newCredential = (UamsCredential)in_data;
                    if ( in_data instanceof Hashtable )
                    {
						Hashtable ht = (Hashtable)in_data;
						newCredential = (UamsCredential) ht.get("new_credential");                    	
                    }

					// A change request that carries neither a credential nor a Hashtable holding
					// one under "new_credential" ends with status 3.
					if(newCredential == null) {
						DebugLog.log(name, this, "login", "FAILED : Credential flag was set but no new credential supplied");
							return new SPResponse(
								setStatus(ctx, 3),
								new UamsVerificationException("Credential flag was set but no new credential supplied.")
							);
					}
				}
				
				if( impersonation ) {
					// The default checkImpersonationAccess returns false, so every impersonation
					// attempt is rejected with status 4 unless a subclass overrides it.
					if(!checkImpersonationAccess(data)) {
						DebugLog.log(name, this, "login", "REJECTED : Impersanation check failed for user : " + name);
						return new SPResponse(
							setStatus(ctx, 4),
							new UamsSecurityException("Impersonation check failed for user : " + name)
						);
					}
				}
				
				JoltRemoteService gnVerUser = null;
				
				// Password-change path: the current password is verified on page 0 first, and only
				// a valid, unlocked user reaches setNewCred.
				if(newCredential != null) {		    
					int pageNo = 0;
					long userFlags = 0;
					try {
						gnVerUser = getSumUser(credStr, name, useUserId, pageNo, PAGE_SIZE);
					} catch (BadUserIdException e) {
						try {
							// The pause before every rejection slows repeated guessing; an
							// interrupt only ends the pause early.
							Thread.currentThread().sleep(rejectDelay);
						} catch (InterruptedException ex) { }
						DebugLog.log(name, this, "login", "REJECTED : Username '" + name + "' not valid.");
						ctx = setUserStatus(ctx, 0L);
						return new SPResponse(
							setStatus(ctx, 4),
							new AuthReason(0L)
						);
					} catch (UamsException ue) {
						DebugLog.log(name, ue);
						return new SPResponse(
							setStatus(ctx, 3),
							ue
						);						
					}
					
				
					// A field missing from the reply reads as a space, which never equals 89, so a
					// missing user or password indicator counts as a failure.
					byte userValidInd = gnVerUser.getByteDef(prefix+"USERVALIDIND",(byte)' ');
					byte passValidInd = gnVerUser.getByteDef(prefix+"PASSVALIDIND",(byte)' ');
					byte userLockInd = gnVerUser.getByteDef(prefix+lockind,(byte)' ');
					boolean isCredOK = (passValidInd == 89);
					byte userMoreSessInd = 89;
					if(checkMoreSess) {
						userMoreSessInd = gnVerUser.getByteDef(prefix+moreSessInd,(byte)' ');
					}
					if ( userValidInd != 89 || !isCredOK ) {
						try { Thread.currentThread().sleep(rejectDelay); } catch (InterruptedException ex) { }
						String tt = (userValidInd != 89)?"U":"P";
						DebugLog.log(name, this, "login", "REJECTED : Username/Password of user '" + name + "' not valid. "+tt);
						// A lock indicator that is neither 78 nor 0 marks the account locked even
						// though the login is refused for bad credentials.
						ctx = (userLockInd != 78  && userLockInd != 0)?
								setUserStatus(ctx, UamsUserInfo.ACCOUNT_LOCKED):
								setUserStatus(ctx, 0L);
						return new SPResponse(
							setStatus(ctx, 4),
							new AuthReason(0L)
						);
					}
					// Reached only with a valid user and password; any lock indicator other than
					// 78, including a missing one, stops the change with status 4.
					if ( userLockInd != 78) {
						setStatus(ctx,4);
						setUserStatus(ctx, UamsUserInfo.ACCOUNT_LOCKED);
						getSharedState(ctx).put(impersonationFlag, new Boolean(impersonation));
						return new SPResponse(ctx, new AuthReason(ctx.getUserStatus()));
					}
					else  if (checkMoreSess && userMoreSessInd == 78) {
						setStatus(ctx,4);
						setUserStatus(ctx, 0L);
						getSharedState(ctx).put(impersonationFlag, new Boolean(impersonation));
						return new SPResponse(ctx, new SumNoMoreSessReason(name));
					}
					
					else { // now we need try to set credential
					  JoltRemoteService gnChgPass = null;

					    try {
						    int userId;
						    // The user id sent to the change service is the typed name when ids
						    // are used, otherwise the USERID the verify call returned, 0 if
						    // absent.
						    if (useUserId)
						    	userId  = Integer.parseInt(name);
						    else
						    	userId  = gnVerUser.getIntDef(prefix+"USERID",0);

						  
						    gnChgPass = setNewCred(newCredential,name,state,userId);
						    
						    // A missing PASSSUCCIND defaults to 89, so only an explicit 78 is
						    // handled as a failed change.
						    byte passSuccInd = gnChgPass.getByteDef(prefix+"PASSSUCCIND",(byte)89);
						    if ( passSuccInd == 78)
						    { /* error  - exception */
						    	String msg = gnChgPass.getStringDef(prefix+"ERRMSG","");
	                        	// Each of the three rule indicators defaults to 89 when absent, so
	                        	// a failure reply without them is still reported as a rule
	                        	// rejection carrying ERRMSG; only explicit 78 in all three gives
	                        	// status 3.
	                        	if (gnChgPass.getByteDef(prefix+"PASSEXSTIND",(byte)89) == 89
	                        		   	|| gnChgPass.getByteDef(prefix+"PASSRULEIND",(byte)89) == 89
	                        		   	|| gnChgPass.getByteDef(prefix+"PASSPERIODIND",(byte)89) == 89)
	                        	{
    						    	// userFlags is still 0 here, so the rejected user gets no
    						    	// status flags.
    						    	setUserStatus(ctx, userFlags);
                        		    return new SPResponse(setStatus(ctx, 4),
                        				new SumCngPwdReason(""+msg));
	                        	}
	                        	else
	                        		return new SPResponse(setStatus(ctx, 3),
                        				new UamsException ("Uknown error from CngPass Service"));
						    }
						    
						    // On success the new password replaces the old one in credStr and in
						    // the shared state, so the verification below and later steps use it.
						    if ( useEncr ) {
						    	credStr = (String)state.get("cryp.new.pwd");
						    	getSharedState(ctx).remove("cryp.new.pwd");
						    	getSharedState(ctx).put("cryp.pwd",credStr);
						    	origCredStr = (newCredential instanceof UamsPasswordCredential) ? ((UamsPasswordCredential)newCredential).getPassword() : ((SumCredential)newCredential).getCredentialString();
						    }						  
						    else {						  
						    if ( newCredential instanceof UamsPasswordCredential)
						    	credStr = ((UamsPasswordCredential)newCredential).getPassword();
						    else
							    credStr = ((SumCredential)newCredential).getCredentialString();
						    }
	
						    
					}catch( UamsVerificationException uve){
                    // Raised by setNewCred when encryption is off and the new credential is not a
                    // UamsPasswordCredential.
                    DebugLog.log(name, this, "login", "REJECTED: The user "+name+
                        " did not pass a consistency verification");
                    DebugLog.log(name, uve);
                    setUserStatus(ctx, userFlags);
                    return new SPResponse(
                        setStatus(ctx, 4),
                        new CredChangeNotVerifiedAdditionalData()
                        );
					}catch( UamsException uexx){
						DebugLog.log(name, uexx);
						return new SPResponse(
							setStatus(ctx, 3),
							uexx
						);
					}catch( Exception exx){
						String msg = UamsException.getNestedMessage(exx);
						DebugLog.log(name, exx);
						return new SPResponse(
							setStatus(ctx, 3),
							new UamsOperationException(msg)
						);
						
					}

					}
					
				}
				
	    // if password only
 					
				int pageNo = 0; 
				// Both the plain login and a successful password change arrive here, so after a
				// change the user is verified again with the new password.
				long userFlags = 0; 
				
				
				try {
					// Page 0 gives the first PAGE_SIZE environment rows and the TOTALCOUNT that
					// drives the paging below.
					gnVerUser = getSumUser(credStr, name, useUserId, pageNo, PAGE_SIZE);
				} catch (BadUserIdException e) {
					try {
						Thread.currentThread().sleep(rejectDelay);
					} catch (InterruptedException ex) { }
					DebugLog.log(name, this, "login", "REJECTED : Username '" + name + "' not valid.");
					ctx = setUserStatus(ctx, 0L);
					return new SPResponse(
						setStatus(ctx, 4),
						new AuthReason(0L)
					);
				} catch (UamsException ue) {
					DebugLog.log(name, ue);
					return new SPResponse(
						setStatus(ctx, 3),
						ue
					);						
				}

				
				byte userValidInd = gnVerUser.getByteDef(prefix+"USERVALIDIND",(byte)' ');
				byte passValidInd = gnVerUser.getByteDef(prefix+"PASSVALIDIND",(byte)' ');
				// Read only here, so the expiry check applies only to this path.
				byte passExpireInd = gnVerUser.getByteDef(prefix+"PASSEXPIREIND",(byte)' ');
				byte userLockInd = gnVerUser.getByteDef(prefix+lockind,(byte)' ');
				boolean isCredOK = (passValidInd == 89);
				byte userMoreSessInd = 89;
				if(checkMoreSess) {
					userMoreSessInd =  gnVerUser.getByteDef(prefix+moreSessInd,(byte)' ');
				}
				if ( userValidInd != 89 || !isCredOK ) {
					try { Thread.currentThread().sleep(rejectDelay); } catch (InterruptedException ex) { }
					DebugLog.log(name, this, "login", "REJECTED : Username/Password of user '" + name + "' not valid.");
					// Same lock marking as in the change path: any lock indicator other than 78 or
					// 0 flags the account locked.
					ctx = (userLockInd != 78  && userLockInd != 0)?
							setUserStatus(ctx, UamsUserInfo.ACCOUNT_LOCKED):
							setUserStatus(ctx, 0L);


					return new SPResponse(
						setStatus(ctx, 4),
						new AuthReason(0L)
					);

				} 
				// common code
			 	
				userFlags = UamsUserInfo.ACCOUNT_ACTIVE;
				// Absent indicators default to a space and so count as expired or locked; only an
				// explicit 78 leaves a flag clear.
				if ( passExpireInd != 78 )    userFlags |= UamsUserInfo.CREDENTIAL_EXPIRED;
				if ( userLockInd != 78 )       userFlags |= UamsUserInfo.ACCOUNT_LOCKED;
				
				boolean isLocked = (userFlags & UamsUserInfo.ACCOUNT_LOCKED) != 0;
				boolean isExpired = (userFlags & UamsUserInfo.CREDENTIAL_EXPIRED) != 0;
				
				
				try {
					// The user object is built by the configured factory under the type id
					// registered for the UamsUser class name; a factory failure gives status 3.
					int userType = factory.getTypeId(UamsUser.class.getName());
					user = (UamsUser)factory.newObject(m_secret, name, userType);
				} catch(UamsException e) {
					return new SPResponse(
						setStatus(ctx, 3),
						e
					);
				}

				user.setFlags(userFlags);
				// The stored credential is credStr, which with encryption on is the shared-state
				// value rather than the typed password.
				cred = new UamsPasswordCredential(credStr);
				user.setCredentials(cred);
				
				String userFullName = gnVerUser.getStringDef(prefix+"USERFULLNAME","");
			
				UamsProperties prop = new UamsProperties();
				prop.put("sum.user.full.name", userFullName);
				
				// With ids in use the operator id is the typed name itself; otherwise it is the
				// USERID from the reply, "0" if absent.
				if (useUserId)
				   prop.put("sum.operator.id", name );
				else
				   prop.put("sum.operator.id", 
				   				Integer.toString(gnVerUser.getIntDef(prefix+"USERID",0)));
				   	
				user.setProperties(prop);
				
				
				
				// A locked or expired user is refused with status 4 and an AuthReason carrying the
				// flags, and the built user is not put in the shared state.
				if( isLocked || isExpired ) {
					setStatus(ctx, 4);
					setUserStatus(ctx, userFlags);
					getSharedState(ctx).put(impersonationFlag, new Boolean(impersonation));
					return new SPResponse(ctx, new AuthReason(ctx.getUserStatus()));
				} else if(checkMoreSess && userMoreSessInd == 78) {
					setStatus(ctx,4);
					setUserStatus(ctx, 0L);
					getSharedState(ctx).put(impersonationFlag, new Boolean(impersonation));
					return new SPResponse(ctx, new SumNoMoreSessReason(name));
				}
												
				
////////////////////////// get new page here

		int cnt = gnVerUser.getOccurrenceCount(prefix+"ENVARRAYENV_CODE");
		// TOTALCOUNT, if present, is the row count over all pages; when it is absent or cannot be
		// read, the page 0 row count is used.
		int totalCount = cnt;
		
		try{
		   totalCount = gnVerUser.getIntDef(prefix+"TOTALCOUNT",cnt);
		}catch( Exception ee){ }
		
		int totalCounter = 0;
		
		// Row 0 of both arrays holds environment codes; row 1 holds profile ids in the first and
		// market codes in the second, with one column per returned row.
		String[][] env_role_arr = new String[2][totalCount];
		String[][] env_market_arr = new String[2][totalCount];
		
		for( int envIndx = 0; envIndx < cnt; envIndx++ ){
			String env = gnVerUser.getStringItemDef(prefix+"ENVARRAYENV_CODE",envIndx,"");
			String role = gnVerUser.getStringItemDef(prefix+"PROFILE_ID",envIndx,"");
			String market = gnVerUser.getStringItemDef(prefix+"ENV_MARKET_CODE",envIndx,"");
			env_role_arr[0][totalCounter] = env;
			env_role_arr[1][totalCounter] = role;
			env_market_arr[0][totalCounter] = env;
			env_market_arr[1][totalCounter] = market;
			totalCounter++;
		}
		
		if ( totalCount > PAGE_SIZE)
		{
			// Page 0 is already read, so pages 1 to totalCount / PAGE_SIZE are fetched; with 120
			// rows that is 120 / 50 = 2, pages 1 and 2, and the rows fill columns 0-49, 50-99 and
			// 100-119.
			int chunkNum =  totalCount / PAGE_SIZE;
			for ( pageNo = 1 ; pageNo <= chunkNum ; pageNo++){ 
			try {
				// Each further page repeats the full verification call with the same password and
				// name, so every rejection path of page 0 can also happen here.
				gnVerUser = getSumUser(credStr, name, useUserId, pageNo, PAGE_SIZE);
				} catch (BadUserIdException e) {
					try {
						Thread.currentThread().sleep(rejectDelay);
					} catch (InterruptedException ex) { }
					DebugLog.log(name, this, "login", "REJECTED : Username '" + name + "' not valid.");
					ctx = setUserStatus(ctx, 0L);
					return new SPResponse(
						setStatus(ctx, 4),
						new AuthReason(0L)
					);
				} catch (UamsException ue) {
					DebugLog.log(name, ue);
					return new SPResponse(
						setStatus(ctx, 3),
						ue
					);						
				}
		
			cnt = gnVerUser.getOccurrenceCount(prefix+"ENVARRAYENV_CODE");
		
			for( int envIndx = 0; envIndx < cnt; envIndx++ ){
				String env = gnVerUser.getStringItemDef(prefix+"ENVARRAYENV_CODE",envIndx,"");
				String role = gnVerUser.getStringItemDef(prefix+"PROFILE_ID",envIndx,"");
				String market = gnVerUser.getStringItemDef(prefix+"ENV_MARKET_CODE",envIndx,"");
				env_role_arr[0][totalCounter] = env;
				env_role_arr[1][totalCounter] = role;
				env_market_arr[0][totalCounter] = env;
				env_market_arr[1][totalCounter] = market;
				totalCounter++;
			}
		}
		}
			
			// Success: status 1, the configured authentication level and the computed flags,
			// followed by the shared-state entries later steps read.
			setStatus(ctx, 1);
			setAuthLevel(ctx, authLevel);
			setUserStatus(ctx, userFlags);
			getSharedState(ctx).put(impersonationFlag, new Boolean(impersonation));
			getSharedState(ctx).put("login.user", user);
			getSharedState(ctx).put("login.envrole.arr", env_role_arr);
			getSharedState(ctx).put("sum.env.market.code", env_market_arr);
			// With encryption on, the typed password, or the new one after a change, is encoded
			// and stored under "sum.user.password".
			if ( useEncr )
			{
			  String tmpPwd = null;
				try {
					tmpPwd = encodePassword(origCredStr);
			    } catch( UamsOperationException e) {
				    return new SPResponse(
				    		setStatus(ctx, 3),
						    e
					    );
			    }
			    
				getSharedState(ctx).put("sum.user.password",tmpPwd);
			}
			DebugLog.log(name, this, "login", "COMPLETE: " + user);
			return new SPResponse(ctx, null);
		}
		
		/**
		 * Override this method by complex password coding scheme if required (JCE, etc.)
		 * @param pwd - original password
		 * @return encoded password
		 */
		protected String encodePassword(String pwd) throws UamsOperationException{
			// String.getBytes() uses the platform default charset, so non-ASCII passwords encode
			// differently between platforms.
			return NonRFCBase64.encode(pwd.getBytes());
		}
		
		/**
		 * Subclasses override this to allow impersonation; login calls it only when the
		 * impersonation bit is set.
		 */
		protected boolean checkImpersonationAccess(UamsLoginInputData data) {
			return false;
		}
	
	/**
	 * Calls the system-date service, then the verify service with that date as RUN_DATE, on one
	 * borrowed session; the returned service object holds the verify outputs for login to read.
	 */
	public JoltRemoteService getSumUser(String pwd,String name,
		boolean useUserId,	int pageNo, int pageSize) throws UamsException
	{
	  String sysDate = null;
	  JoltSession joltS = null;
	  boolean delOnRelease = false;

        try {
            joltS = (JoltSession) jPoolSec.getIndividualResource();
            // Stays true until both calls succeed, so any failure before that releases the session
            // to the pool with the flag set.
            delOnRelease = true;
        } catch (Exception e) {
            throw new UamsException (
                "Tuxedo service error: failed to get Jolt session: " + e.getMessage()
            );
        }
   
        JoltRemoteService gnGtSystDt = null;
        JoltRemoteService gnVerUser  = null;
	try {
	  try {
	    gnGtSystDt  = new JoltRemoteService(gnGtSystDtName, joltS);
        gnVerUser = new JoltRemoteService(gnVerUserName, joltS);
      } catch (Exception e) {
	        throw  new UamsException ("Tuxedo service error: security environment service(s) not avaliable");
	      }
	    try {

	    // Inputs the date service does not define raise NoSuchFieldError, which is ignored so the
	    // call goes on without them.
	    try {
	      	gnGtSystDt.addInt(prefix+"OPERATOR_ID",operatorId);
            gnGtSystDt.addByte(prefix+"TRANSACTION_MODE",transactionMode);
        } catch (NoSuchFieldError e) { }
	    
                JoltMessage inputs = gnGtSystDt.getInputs();
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
                UamsLog.F_UAMS_LOGIN_SERVICE,
                "Calling Tuxedo service: " + gnGtSystDt.getName(),
                inputs == null ? new Hashtable() : inputs.getHashTable());
		        gnGtSystDt.call(null);
        		JoltMessage outputs = gnGtSystDt.getOutputs();
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
                UamsLog.F_UAMS_LOGIN_SERVICE,
                "Tuxedo service successful: " + gnGtSystDt.getName(),
                    outputs == null ? new Hashtable() : outputs.getHashTable());
	    } catch(Exception e) {
	      throw new UamsException("Tuxedo " + gnGtSystDt.getName() + 
	        " service error: Tuxedo service failed");

	    }			
	    
	    // A reply with ERR_COUNTER above 0 becomes UamsOperationException even though the call
	    // itself returned normally.
	    checkError(gnGtSystDt);
	    
	    sysDate = gnGtSystDt.getStringDef(prefix+"SYSTEM_DATE","");
	    	    
	    try {
	      // now get user data
		gnVerUser.addInt(prefix+"OPERATOR_ID",operatorId);
		gnVerUser.addByte(prefix+"TRANSACTION_MODE",transactionMode);
		gnVerUser.addString(prefix+"RUN_DATE",sysDate);
         if (includeUseId) {
            if (useUserId)
                gnVerUser.addByte(prefix+"USEID",(byte)89);
            else
                gnVerUser.addByte(prefix+"USEID",(byte)78);
         }
		gnVerUser.addString(prefix+"USERPASSWORD",pwd);

        // With user ids on, Integer.parseInt throws NumberFormatException for a non-numeric name,
        // which the catch below turns into BadUserIdException and login rejects.
        if (useUserId)
		  gnVerUser.addInt(prefix+"USERID", Integer.parseInt(name));
        else
          gnVerUser.addString(prefix+"USER_SHORT_NAME",name); 

        // PAGE and PAGESIZE carry no prefix, unlike the other fields.
        gnVerUser.addInt("PAGE",pageNo);
        gnVerUser.addInt("PAGESIZE",pageSize);
        
                JoltMessage inputs = gnVerUser.getInputs();
                // the password is kept out of the debug log
                Hashtable loggedInputs = inputs == null ? new Hashtable() : new Hashtable(inputs.getHashTable());
                loggedInputs.remove(prefix+"USERPASSWORD");
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
                UamsLog.F_UAMS_LOGIN_SERVICE,
                "Calling Tuxedo service: " + gnVerUser.getName(),
				    loggedInputs);
		        gnVerUser.call(null);
        		JoltMessage outputs = gnVerUser.getOutputs();
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
                UamsLog.F_UAMS_LOGIN_SERVICE,
                "Tuxedo service successful: " + gnVerUser.getName(),
                outputs == null ? new Hashtable() : outputs.getHashTable());
	    } catch (NumberFormatException nfe) {
				delOnRelease = false;
				throw new BadUserIdException();
	    } catch(Throwable e) {
	      throw new UamsException("Tuxedo " + gnVerUser.getName() +
	          " service error executing: " + e.getMessage());

	    }
	    // Both calls finished, so the session is released with the flag false even if checkError
	    // then throws.
	    delOnRelease = false;
		checkError(gnVerUser);
	} finally {
	     jPoolSec.releaseResource(joltS, delOnRelease);
	}
		return gnVerUser;
	} 


	
	
	/**
	 * Sends the new password and user id to the change service on a borrowed session and returns
	 * the service so login can read the result indicators.
	 */
	public JoltRemoteService setNewCred(UamsCredential cngPwd,String name,Hashtable state,
																							int userId) 
			throws UamsVerificationException,UamsException
	{
			UamsPasswordCredential newCred = null;
			String pwd = null;


			// With encryption on, the password sent is whatever an earlier step stored under
			// "cryp.new.pwd", and the credential type is not checked.
			if (useEncr)
					pwd = (String)state.get("cryp.new.pwd");
			else
			{
			  if ( !(cngPwd instanceof UamsPasswordCredential))
              throw new UamsVerificationException("Illegal credential type for setUser() method.");
			  newCred = (UamsPasswordCredential)cngPwd;
			  pwd = newCred.getPassword();
			}
      

    JoltSession joltS = null;
    boolean delOnRelease = false;

        try {
            joltS = (JoltSession) jPoolSec.getIndividualResource();
            delOnRelease = true;
        } catch (Exception e) {
            throw new UamsException (
                "Tuxedo  error exucting: failed to get Jolt session: " + e.getMessage()
            );
        }
   
        JoltRemoteService gnChgPass = null;
        
	try {     
	   try {
       gnChgPass  = new JoltRemoteService(gnChgPassName,joltS);
      } catch (Exception e) {
	        throw  new UamsException ("Tuxedo  error exucting: security environment service "+ 
               "gnChgPass not avaliable");
	   }

    try {

    gnChgPass.addInt(prefix+"OPERATOR_ID",operatorId);
    gnChgPass.addByte(prefix+"TRANSACTION_MODE",transactionMode);
	   if ( includeUseId )
			gnChgPass.addByte(prefix+"USEID",useId);
	    gnChgPass.addString(prefix+"USERPASSWORD",pwd);
		  gnChgPass.addInt(prefix+"USERID",userId);

                JoltMessage inputs = gnChgPass.getInputs();
                // the password is kept out of the debug log
                Hashtable loggedInputs = inputs == null ? new Hashtable() : new Hashtable(inputs.getHashTable());
                loggedInputs.remove(prefix+"USERPASSWORD");
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
                UamsLog.F_UAMS_LOGIN_SERVICE,
                "Calling Tuxedo service: " + gnChgPass.getName(),
                    loggedInputs);

	    gnChgPass.call(null);

        JoltMessage outputs = gnChgPass.getOutputs();
        DebugLog.log(UamsLog.S_UAMS_DEBUG,
        UamsLog.F_UAMS_LOGIN_SERVICE,
        "Tuxedo service successful: " + gnChgPass.getName(),
            outputs == null ? new Hashtable() : outputs.getHashTable());

    }catch(Exception e)
    {
	      throw new UamsException("Tuxedo " + gnChgPass.getName() + 
  	      " service error exucting: Service failed");

    }
  // Same release rule as getSumUser: the flag is cleared only after the call has completed.
  delOnRelease = false;
	checkError(gnChgPass);
	} finally {
	  jPoolSec.releaseResource(joltS, delOnRelease);
	}
	return gnChgPass;
	}
	
    /**
     * Precedence is the request's in-data, then the shared state, then the configured useId; a
     * "sec.use.user.id" value that is not a Byte throws ClassCastException. Only 89 means true.
     */
    private boolean getUseUserId(Hashtable state, UamsLoginInputData data) 
    {
         Object temp = null;

         Hashtable inData = data.getIndata();

         if ( inData != null )
         {
           temp = inData.get("sec.use.user.id");

           if (temp != null)
           {
            byte secParamUseId = ((Byte)temp).byteValue();
            if ( secParamUseId ==  89) return true;
            else return false;
           }
         }

		 temp = state.get("sec.use.user.id");
         if (temp != null)
         {
           byte secParamUseId = ((Byte)temp).byteValue();
            if ( secParamUseId ==  89) return true;
            else return false;
         }
         if (useId.byteValue() == 89)
             return true;
         else return false;
    }
	}
    
    public void terminate() throws UamsOperationException
    {
        super.terminate();
        // Dropping the pool makes later getSumUser or setNewCred calls on this module fail with
        // NullPointerException.
        this.jPoolSec = null;
    }

	/**
	 * Joins every ERR_TEXT item, e.g. two errors give " error #0: a error #1: b", into one
	 * UamsOperationException; ERR_COUNTER and ERR_TEXT carry no prefix.
	 */
	private void checkError( JoltRemoteService service) throws UamsException
	{
		
		int errCounter = service.getIntDef("ERR_COUNTER",0);
		if ( errCounter > 0)
		{
			StringBuffer sb = new StringBuffer();
			for (int i=0;i < errCounter; i++){
				sb.append(" error #"+i+": ").append(service.getStringItemDef("ERR_TEXT",i,""));
			}
			
			String msg = sb.toString();
			
			throw new UamsOperationException("Unexpected Tuxedo error executing "
				+service.getName()+" service. "+msg);
		}
	}


	
	
			/**
			 * Each call returns a new step that shares this module's configuration and Jolt pool.
			 */
			protected UamsService createService() {
				return new SumAuthStep();
			}

	
	
}
