/*
 * Authenticates a SUM user by calling two Tuxedo services through Jolt, optionally changing the
 * password first, and fills the login context with the outcome. login picks the credential: with
 * cryp.flag on it uses the value under "cryp.pwd", which SumCryptoLoginCallback writes, and
 * otherwise the stored or typed password. If "new.password" is present, it verifies the old
 * credential, calls the configured password callback and swaps in the new credential. It then
 * verifies again through getSumUser and turns the returned Y/N indicators into a bit set that
 * setUserStatus stores under "UserStatus". From there it rejects, asks for a password change or
 * completes, and on completion gathers the user's environment rows page by page into env/role and
 * env/market arrays in the context properties.
 */
package mellano.uamsx.sum.login.steps;

import mellano.uamsimpl.server.login.step.sum.auth.BadUserIdException;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.login.ChangePasswordAdditionalLoginData;
import mellano.uamsx.external.login.LoginCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.sum.utils.SumConfig;
import mellano.uamsx.sum.utils.SumDebugLog;

import java.util.Hashtable;
import java.util.Map;

/**
 * This callback validates the credentials given by the user.
 */
public class SumAuthLoginCallback implements LoginCallback
{
	// Number of records to get from SUM tuxedo service
	protected int PAGE_SIZE = 50;
	
	/**
	 * Property name for the reject delay time (in sec.).
	 */
	protected static final String PN_REJECT_DELAY = "rejectDelay";
	
	/**
	 *  Default delay reject delay time (sec)
	 */
  protected int DEFAULT_REJECT_DELAY = 10;
  
	/**
	 * property name to inidcate if to use pagination call for the user 
	 */
	public static final String PN_USE_PAGINATION = "use.pagination";
	
	/**
	 * If to use pagination - declare default 
	 */
	protected boolean DEFAULT_PAGINATION = true;

	
  /**
   * Rejections return only a status and message, and service errors end as FAILURE with the
   * exception attached. Only a verified, unlocked, unexpired user with sessions left reaches
   * COMPLETE.
   */
  @Override
  public SecurityLoginResponse login(SecurityLoginContext ctx, SecurityLoginInputData data) throws ActivityNotSupportedException 
  {
  	String name=data.getUsername();
  	String credStr=null;
  	String origStr=null;
  	// Resolved once here, so every getSumUser call in this method sends the same kind of
  	// identifier.
  	boolean useUserId=getUseUserId(ctx.getProperties(), data);
  	boolean useEncr=SumConfig.getBoolean("cryp.flag",true);
  	// With encryption on, the credential is read from the context, so a missing "cryp.pwd" entry
  	// leaves credStr null.
  	if( useEncr==true )
  		credStr=(String)ctx.getProperties().get("cryp.pwd");
  	else
  	{
	  	// A password already kept in the context takes priority over the one typed in this
	  	// request.
	  	origStr=(String)ctx.getProperties().get("sum.user.password");
	  	if( origStr==null )
	  		// this is to cover case when new password was just enterd by user 
	  	  origStr=new String(data.getPassword()); 
  		credStr=origStr;
  	}
  	JoltResult gnVerUser=null;
  	byte userValidInd;
  	byte passValidInd;
  	byte passExpireInd;
  	byte userLockInd;
  	byte userMoreSessInd;
  	boolean checkLockind;
  	String moreSessInd;
  	String lockind;
  	String userFullName=null;
  	String userIdStr=null;
  	String prefix=SumConfig.getPrefix();
  	boolean isLocked,isExpired;
  	long userFlags=0L;
  	
  	// Configured in seconds and used in milliseconds: the default 10 gives a 10000 ms pause before
  	// rejections for an unknown user or wrong password.
  	int rejectDelay=1000*SumConfig.getInt(PN_REJECT_DELAY,DEFAULT_REJECT_DELAY);

  	if (ctx.getUserProfile() == null ) {
			ctx.setUserProfile(new Hashtable());
		}
  	Map profile= ctx.getUserProfile();  	

  	// check if new password is given
		Object newCredential = data.getProperty("new.password");
		// if so try to change it
		if (newCredential != null)
		{
			// get the user
			try {
				// Verifies the current credential on page 0 before any change, so a wrong old
				// password never reaches the password callback.
				gnVerUser = getSumUser(profile, credStr, name, useUserId,0, PAGE_SIZE);
			} catch (BadUserIdException e) {
				//----------------------------------------------------
				// Bad user id
				//----------------------------------------------------
				try {
					// An interrupt only cuts the pause short; the rejection is still returned.
					Thread.currentThread().sleep(rejectDelay);
				}
				catch (InterruptedException ie) {}
				setUserStatus(ctx, 0L);
				ctx.setErrorMessage("User account is unknown or password is wrong");
				ctx.setStatus(SecurityLoginContext.REJECTED);
				return new SecurityLoginResponse(ctx);
			} catch (OperationException e) {
				ctx.setStatus(SecurityLoginContext.FAILURE);
		  	return new SecurityLoginResponse(ctx, e);
			}
			
			//----------------------------------------------------
			// Check user status
			//----------------------------------------------------
			userValidInd=gnVerUser.getByteDef(prefix+"USERVALIDIND", (byte)' ');
			passValidInd=gnVerUser.getByteDef(prefix+"PASSVALIDIND", (byte)' ');
			passExpireInd=gnVerUser.getByteDef(prefix+"PASSEXPIREIND", (byte)' ');
			// Starting at 'N' means the user is never treated as locked when check.param.lockind
			// is false; the field name after the prefix is configurable and defaults to LOCKIND.
			userLockInd='N'; 
			checkLockind=SumConfig.getBoolean("check.param.lockind",true);
			lockind=SumConfig.getString("param.lockind","LOCKIND");
			if( checkLockind==true )
				userLockInd=gnVerUser.getByteDef(prefix+lockind, (byte)' ');

			boolean isCredOK=false;
			if( passValidInd=='Y' )
				isCredOK=true;
			// 'Y' means sessions are available, so the session limit is enforced only when
			// check.more.sess is true.
			userMoreSessInd='Y';
			boolean checkMoreSess=SumConfig.getBoolean("check.more.sess",false);
			moreSessInd=SumConfig.getString("more.sess.paramname","MORESESSIND");
			if( checkMoreSess==true )
				userMoreSessInd=gnVerUser.getByteDef(prefix+moreSessInd, (byte)' ');

	  	
			// Both the user indicator and the password indicator must be exactly 'Y'; a missing
			// field reads as a space and fails.
			if( userValidInd!='Y' ||
					isCredOK==false   )
			{
				try {
					Thread.currentThread().sleep(rejectDelay);
				}
				catch (InterruptedException ie) {}
				// a lock indicator other than 'N' (or empty) marks the user as locked
				if( userLockInd!='N' && userLockInd!=0 )
				{
					// Bit 2 reports the lock even though the message given is the generic
					// wrong-credentials one.
					userFlags=2L;
					setUserStatus(ctx, userFlags);
				}
				else
				{
					userFlags=0L;
					setUserStatus(ctx, userFlags);
				}
				ctx.setErrorMessage("User account is unknown or password is wrong");
				ctx.setStatus(SecurityLoginContext.REJECTED);
				return new SecurityLoginResponse(ctx);
			}
			else // user & password are OK 
			{
		  	//----------------------------------------------------
			  // Check if user is locked  
		  	//----------------------------------------------------
				if( userLockInd!='N' )
				{
					// Unlike the rejection branch, a space (missing field) or a zero byte counts
					// as locked here, because only 'N' passes.
					userFlags|=2L;
					ctx.setStatus(SecurityLoginContext.REJECTED);
					ctx.setErrorMessage("User account is locked");
					setUserStatus(ctx, userFlags);
					return new SecurityLoginResponse(ctx);
				} 
		  	//----------------------------------------------------
	    	// Check for available sessions
			  //----------------------------------------------------
				if( checkMoreSess==true && userMoreSessInd=='N' )
				{
					//----------------------------------------------------
					// No more sessions available
					//----------------------------------------------------
					ctx.setStatus(SecurityLoginContext.REJECTED);
					ctx.setErrorMessage("No more available SUM sessions for user "+data.getUsername());
					setUserStatus(ctx, 0L);
					return new SecurityLoginResponse(ctx);
				}				
			}			
			
			
			// The new.password property must hold a char[] for this cast.
			String newCredentialStr=new String((char[])newCredential);
			try
			{
			  // The old password comes from the request input, not from credStr. Any exception
			  // rejects the login with its message and skips the final verification.
			  SumConfig.getPasswordCallback().changePassword("", name, data.getPassword(), newCredentialStr.toCharArray());
			}
			catch (Exception e)
			{
				// error in changing password
				ctx.setErrorMessage(e.getMessage());
				ctx.setStatus(SecurityLoginContext.REJECTED);
				return new SecurityLoginResponse(ctx);				
			}
			// set new credentials so we will be able to login
			if( useEncr==true )
			{
				// get new credentials
				credStr=(String)ctx.getProperties().get("cryp.new.pwd");
				// remove new credentials
				ctx.getProperties().remove("cryp.new.pwd");
				// put new credentials instead of old
				ctx.getProperties().put("cryp.pwd",credStr);
			}
			else
			{
				// Without encryption, the plain new password becomes the credential verified
				// below.
				credStr=newCredentialStr;
			}
		}
  	
		//------------------------------------------------------------
		// Verify user				
  	try {
			// After a successful change this checks the new credential, so the rest of the login
			// proceeds with it.
			gnVerUser = getSumUser(profile, credStr, name, useUserId,0, PAGE_SIZE);
		} catch (BadUserIdException e) {
			//----------------------------------------------------
			// Bad user id
			//----------------------------------------------------
			try {
				Thread.currentThread().sleep(rejectDelay);
			}
			catch (InterruptedException ie) {}
			setUserStatus(ctx, 0L);
			ctx.setErrorMessage("User account is unknown or password is wrong");
			ctx.setStatus(SecurityLoginContext.REJECTED);
			return new SecurityLoginResponse(ctx);
		} catch (OperationException e) {
			ctx.setStatus(SecurityLoginContext.FAILURE);
	  	return new SecurityLoginResponse(ctx, e);
		}

		//----------------------------------------------------
		// Check user status
		//----------------------------------------------------
		userValidInd=gnVerUser.getByteDef(prefix+"USERVALIDIND", (byte)' ');
		passValidInd=gnVerUser.getByteDef(prefix+"PASSVALIDIND", (byte)' ');
		passExpireInd=gnVerUser.getByteDef(prefix+"PASSEXPIREIND", (byte)' ');
		userLockInd='N'; 
		checkLockind=SumConfig.getBoolean("check.param.lockind",true);
		lockind=SumConfig.getString("param.lockind","LOCKIND");
		if( checkLockind==true )
			userLockInd=gnVerUser.getByteDef(prefix+lockind, (byte)' ');

		boolean isCredOK=false;
		if( passValidInd=='Y' )
			isCredOK=true;
		userMoreSessInd='Y';
		boolean checkMoreSess=SumConfig.getBoolean("check.more.sess",false);
		moreSessInd=SumConfig.getString("more.sess.paramname","MORESESSIND");
		if( checkMoreSess==true )
			userMoreSessInd=gnVerUser.getByteDef(prefix+moreSessInd, (byte)' ');

  	
		// Same indicator rules as in the change branch; the lock bit is set only when the
		// indicator is neither 'N' nor zero.
		if( userValidInd!='Y' ||
				isCredOK==false   )
		{
			try {
				Thread.currentThread().sleep(rejectDelay);
			}
			catch (InterruptedException ie) {}
			// a lock indicator other than 'N' (or empty) marks the user as locked
			if( userLockInd=='N' || userLockInd==0 )
				setUserStatus(ctx, 0L);
			else
				setUserStatus(ctx, 2L);
			ctx.setErrorMessage("User account is unknown or password is wrong");
			ctx.setStatus(SecurityLoginContext.REJECTED);
			return new SecurityLoginResponse(ctx);
		}
		else // user & password are OK 
		{
			// Bit 32 marks a verified user; a lock adds 2 and expiry adds 0x200, so a locked user
			// with an expired password gets 32|2|0x200 = 546.
			userFlags=32L;
	  	//----------------------------------------------------
		  // Check if user is locked  
	  	//----------------------------------------------------
			if( userLockInd!='N' )
			{
				userFlags|=2L;
			} 
	  	//----------------------------------------------------
			// Check expiration status
	  	//----------------------------------------------------
			if( passExpireInd!='N' )
			{
				userFlags|=0x200L;
			}
			isLocked=((userFlags & 2L) != 0);
			isExpired=((userFlags & 0x200L) != 0);
			  
			// Full name, operator id and login.userid are stored before the lock and expiry
			// checks, so they stay in the context on those outcomes too.
			userFullName=gnVerUser.getStringDef(prefix+"USERFULLNAME", "");
			profile.put("sum.user.full.name", userFullName);
			userIdStr = null;
			if( useUserId )
			{
				// With user-id login, the typed name already is the numeric id that getSumUser
				// parsed.
				userIdStr=name;
			}
			else
			{
				// Otherwise the id comes from the USERID field, or "0" when that field is missing.
				userIdStr = Integer.toString(gnVerUser.getIntDef(prefix+"USERID", 0));
			}
			profile.put("sum.operator.id", userIdStr);
			ctx.getProperties().put("login.userid", userIdStr);
	  	//----------------------------------------------------
		  // Check if user is locked  
	  	//----------------------------------------------------
			if( isLocked==true )
			{
				// Lock is tested before expiry, so a locked user with an expired password is
				// rejected rather than asked to change it.
				ctx.setStatus(SecurityLoginContext.REJECTED);
				ctx.setErrorMessage("User account is locked");
				setUserStatus(ctx, userFlags);
				return new SecurityLoginResponse(ctx);
			}
		  	//----------------------------------------------------
		  // Check if user password is expired
		  //----------------------------------------------------
		  else if( isExpired==true )
		  {
		    // An expired password returns CONTINUE_NEEDED with change-password data, before the
		    // session check and environment loading run.
		    ctx.setStatus(SecurityLoginContext.CONTINUE_NEEDED);
		    setUserStatus(ctx, userFlags);
			  return new SecurityLoginResponse(ctx,new ChangePasswordAdditionalLoginData());
		  }
			
	  	//----------------------------------------------------
    	// Check for available sessions
		  //----------------------------------------------------
			if( checkMoreSess==true && userMoreSessInd=='N' )
			{
				//----------------------------------------------------
				// No more sessions available
				//----------------------------------------------------
				ctx.setStatus(SecurityLoginContext.REJECTED);
				ctx.setErrorMessage("No more available SUM sessions for user "+data.getUsername());
				setUserStatus(ctx, 0L);
				return new SecurityLoginResponse(ctx);
			}
			// building  env array 
			
			int cnt = gnVerUser.getOccurrenceCount(prefix+"ENVARRAYENV_CODE");
			// The arrays are sized by TOTALCOUNT. The first page's count is kept when TOTALCOUNT is
			// missing or reading it throws.
			int totalCount = cnt;
			try{
			totalCount = gnVerUser.getIntDef(prefix+"TOTALCOUNT", cnt);
			} catch(Exception e){}
			String env,role,market;
			int totalCounter = 0;
			// Row 0 holds environment codes and row 1 the matching role or market code; column k
			// is the k-th environment row across all pages.
			String[][] env_role_arr=new String[2][totalCount];
			String[][] env_market_arr=new String[2][totalCount];
			if (cnt > 0) {
				for (int envIndx = 0; envIndx < cnt; envIndx++) {
					env=gnVerUser.getStringItemDef(prefix + "ENVARRAYENV_CODE",envIndx, "");
					role=gnVerUser.getStringItemDef(prefix + "PROFILE_ID",envIndx, "");
					market=gnVerUser.getStringItemDef(prefix + "ENV_MARKET_CODE",envIndx, "");
					env_role_arr[0][totalCounter]=env;
					env_role_arr[1][totalCounter]=role;
					env_market_arr[0][totalCounter]=env;
					env_market_arr[1][totalCounter]=market;	
					totalCounter++;
				}
			}
			// getSumUser reads the same flag to decide whether to send PAGE and PAGESIZE, so
			// further pages are requested only when the service was asked to page.
			boolean usePagination = SumConfig.getBoolean(PN_USE_PAGINATION, DEFAULT_PAGINATION);
				
			// check if pagination is used
			if (usePagination == true && totalCount > PAGE_SIZE) {
				
				// Page 0 is already loaded, so pages 1 through chunkNum follow. With TOTALCOUNT
				// 120 and PAGE_SIZE 50, chunkNum is 2 and pages 1 and 2 are fetched; with 50 or
				// fewer, no further call is made.
				int chunkNum = (totalCount / PAGE_SIZE);
				
				for( int i = 1; i <= chunkNum ; i++ ){
					try {
						// Each page repeats the full verification call with the same credential,
						// so any page can fail and end the login.
						gnVerUser = getSumUser(profile, credStr, name, useUserId,i, PAGE_SIZE);
					} catch (BadUserIdException e) {
						//----------------------------------------------------											
						// Bad user id
						//----------------------------------------------------
						try {
							Thread.currentThread().sleep(rejectDelay);
						}
						catch (InterruptedException ie) {}
						setUserStatus(ctx, 0L);
						ctx.setErrorMessage("User account is unknown or password is wrong");
						ctx.setStatus(SecurityLoginContext.REJECTED);
						return new SecurityLoginResponse(ctx);
					} catch (OperationException e) {
						// keep log trace
						SumDebugLog.log(name, e);
						ctx.setStatus(SecurityLoginContext.FAILURE);				  	
				  	return new SecurityLoginResponse(ctx, e);
					}
					// Rows from this page are appended after the earlier ones through the shared
					// totalCounter.
					cnt = gnVerUser.getOccurrenceCount(prefix+"ENVARRAYENV_CODE");
					if (cnt > 0) {
						for (int envIndx = 0; envIndx < cnt; envIndx++) {
							env=gnVerUser.getStringItemDef(prefix + "ENVARRAYENV_CODE",envIndx, "");
							role=gnVerUser.getStringItemDef(prefix + "PROFILE_ID",envIndx, "");
							market=gnVerUser.getStringItemDef(prefix + "ENV_MARKET_CODE",envIndx, "");
							env_role_arr[0][totalCounter]=env;
							env_role_arr[1][totalCounter]=role;
							env_market_arr[0][totalCounter]=env;		
							env_market_arr[1][totalCounter]=market;		
							totalCounter++;
						}
					}			
				}
			}			
	  	//----------------------------------------------------
		  // OK
		  //----------------------------------------------------
			ctx.setStatus(SecurityLoginContext.COMPLETE);
			// Neither the lock bit nor the expiry bit can be set at this point, so the stored
			// status is 32.
			setUserStatus(ctx, userFlags);
			// SumEnvLoginCallback reads this array to pick the role for the chosen environment.
			ctx.getProperties().put("login.envrole.arr",env_role_arr);
			ctx.getProperties().put("sum.env.market.code", env_market_arr);
			return new SecurityLoginResponse(ctx);
			
		}
  	
  }

  @Override
  public boolean logout(String token) throws ActivityNotSupportedException 
  {
  	// This class keeps no state per token, and logout always returns true.
  	return true;
  }
  
  
  
	/**
	 * Precedence is the request's sec.use.user.id, then the context property of the same name,
	 * then the useid setting (default true). Either property must be a Byte; 'Y' gives true and
	 * any other byte gives false.
	 */
	private boolean getUseUserId( Map props, SecurityLoginInputData data )
  {
		Object temp=null;
		byte secParamUseId;
		
		temp=data.getProperty("sec.use.user.id");
		if( temp!=null )
	  {
			secParamUseId=((Byte)temp).byteValue();
	  	if( secParamUseId=='Y' )
	  		return true;
	  	else
	  		return false;
	  }
    temp=props.get("sec.use.user.id");
		if( temp!=null )
	  {
			secParamUseId=((Byte)temp).byteValue();
	  	if( secParamUseId=='Y' )
	  		return true;
	  	else
	  		return false;
	  }
	  return SumConfig.getBoolean("useid", true);
  }  

	/**
	 * Makes two calls, in order: the system-date service supplies RUN_DATE for the
	 * user-verification service, whose result is returned. A non-numeric name with useUserId true
	 * becomes BadUserIdException; any other exception from either service call is logged and
	 * becomes OperationException.
	 */
	protected JoltResult getSumUser(Map profile, String pwd, String name, boolean useUserId, int pageNo, int pageSize) throws OperationException, BadUserIdException
	{
    //----------------------------------------------------
    // Call user validation  service
    // 1. Call GNGTSYSTDT
    //----------------------------------------------------
		String sysDate=null;
		JoltDataSet input=null;
		JoltResult result=null;
		String gnGtSystDtName=SumConfig.getString("gtsystdt.servicename","seGtSystDt00");
		input=new JoltDataSet(gnGtSystDtName);
		String prefix=SumConfig.getPrefix();
		input.addInt(prefix+"OPERATOR_ID", SumConfig.getOperatorId());
		input.addByte(prefix+"TRANSACTION_MODE", SumConfig.getTransactionMode());
		try
		{
			result=SumConfig.getJoltAccess().callService(gnGtSystDtName, input);
		}
		catch (Exception e)
		{
			OperationException oe=new OperationException("SUM Tuxedo service "
					+gnGtSystDtName+" thrown an exception: "+e.getClass().getName()
					+ " : " + e.getMessage());
			// keep log trace
			SumDebugLog.log(name, e);
			throw oe;
		}
		// An absent SYSTEM_DATE is passed on as an empty RUN_DATE.
		sysDate=result.getStringDef(prefix+"SYSTEM_DATE", "");
		String gnVerUserName=SumConfig.getString("veruser.servicename","seVerUser00");
    //----------------------------------------------------
    // Call user validation  service
	  // 2. Call GNVERUSER
	  //----------------------------------------------------
		try
		{
			String id = name+pwd; 
			input=new JoltDataSet(id);
			input.addInt(prefix+"OPERATOR_ID", SumConfig.getOperatorId());
			input.addByte(prefix+"TRANSACTION_MODE", SumConfig.getTransactionMode());
			input.addString(prefix+"RUN_DATE",sysDate);
			// USEID is only sent when configured
  		boolean includeUseId=SumConfig.getBoolean("include.useid",true);
  		// With include.useid false the USEID flag is omitted, yet the choice between id and short
  		// name below still follows useUserId.
  		if( includeUseId )
  		{
				if( useUserId==true )
					input.addByte(prefix+"USEID",(byte)'Y');
				else
					input.addByte(prefix+"USEID",(byte)'N');
  		}
			input.addString(prefix+"USERPASSWORD",pwd);
			if( useUserId==true )
				input.addInt(prefix+"USERID",Integer.parseInt(name));
			else
				input.addString(prefix+"USER_SHORT_NAME",name);
			
			boolean usePagination = SumConfig.getBoolean(PN_USE_PAGINATION, DEFAULT_PAGINATION);
			if (usePagination == true) {
				// Page fields are added without the configured prefix, unlike the other inputs.
				input.addInt("PAGE", pageNo);
				input.addInt("PAGESIZE",pageSize);
			}			
			result=SumConfig.getJoltAccess().callService(gnVerUserName, input);
		}
		catch (NumberFormatException nfe) {
			// Raised when user-id login is on and the name is not a number; login turns it into
			// the delayed wrong-credentials rejection.
			BadUserIdException e = new BadUserIdException("The " + name + " user is not valid with the "
					+gnVerUserName+" service.");
			// keep log trace
			SumDebugLog.log(name, e);
			throw e;
		}
		catch (Exception e)
		{
			OperationException oe=new OperationException("SUM Tuxedo service "
					+gnVerUserName+" thrown an exception: "+e.getClass().getName()
					+ " : " + e.getMessage());
			// keep log trace
			SumDebugLog.log(name, e);
			throw oe; 
		}
		
    //----------------------------------------------------
    //Return to  verify user
	  //----------------------------------------------------
		return result;
	}
	
	protected void setUserStatus(SecurityLoginContext ctx,long userStatus)
	{
	    // Stored as a Long under UserStatus, so the flags stay in the context properties for later
	    // steps.
	    ctx.getProperties().put("UserStatus", new Long(userStatus));	
	}
	
	/**
	 * It calls NonRFCBase64 encoder for Base64 encoding algorithm 
	 * @param pwd String to encode
	 * @return String, which is pwd encoded
	 */
	protected String encodePassword(String pwd) {
		return NonRFCBase64.encode( pwd.getBytes());
	}	
}
