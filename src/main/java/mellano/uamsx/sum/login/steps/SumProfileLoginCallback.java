package mellano.uamsx.sum.login.steps;

import mellano.uams.UamsProperties;
import mellano.uamsimpl.server.login.step.sum.init.JoltServiceExtReader;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.login.LoginCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.sum.utils.SumConfig;
import mellano.uamsx.sum.utils.SumDebugLog;

import java.util.Map;

/**
 *
 * A class that initiates the login session and profile with the SUM Tuxedo
 * services. Does the following:
 *
 * <li>Calls the SUM Tuxedo Get Current Logical Date service, and extracts
 * the logical date into the UAMS user profile
 * <li>Calls the SUM Tuxedo Login Check service, and extracts the required
 * information into the UAMS user profile
 * <li>Calls the SUM Tuxedo Get User Details service, and extracts the required
 * information into the UAMS user profile
 * <br>
 * The class can also work with a configurable <i>readers</i> that implement the plugin
 * interface <i>mellano.uamsimpl.server.login.step.sum.init.JoltServiceExtReader</i>.  
 *
 */
public class SumProfileLoginCallback implements LoginCallback {

	/* (non-Javadoc)
	 * @see mellano.uamsx.external.login.LoginCallback#login(mellano.uamsx.external.login.SecurityLoginContext, mellano.uamsx.external.login.SecurityLoginInputData)
	 */
	public SecurityLoginResponse login(SecurityLoginContext sctx, 
										SecurityLoginInputData idata) 
											throws ActivityNotSupportedException {
		String name = idata.getUsername();

		try {
			String env = (String)sctx.getProperties().get("sum.login.env");
			
			String market_code = "";

			String profile_id = "";

			
			// The SUM user id that the auth callback put in the profile is what the login check and
			// user details services receive as the user id.
			int uid = Integer.parseInt((String)sctx.getUserProfile().get("sum.operator.id"));

			// cryp.flag defaults to true, so by default the typed password is replaced by the
			// cryp.pwd property. A missing or blank result fails the step with status 3.
			boolean useEncrPassword = SumConfig.getBoolean("cryp.flag",true);

			String pwd = new String(idata.getPassword());
			
			if(useEncrPassword) {		
				pwd = (String)sctx.getProperties().get("cryp.pwd");
			}
			
			if(pwd==null || "".equals(pwd.trim())) {
				OperationException oe = new OperationException("Failed to obtain " +
								"a password string for " + this.getClass().getName());
				SumDebugLog.log(name, oe);
				throw oe;
			}
						
			
			// get the env_market mapping array
			String [][] env_market_arr =
				(String [][])sctx.getProperties().get("sum.env.market.code");
			// Both mapping arrays are removed from the shared properties once read, so later steps
			// no longer find them under these keys.
			sctx.getProperties().remove("sum.env.market.code");
			
			
			// get the env_role mapping array
			String [][] role_arr =
				(String [][])sctx.getProperties().get("login.envrole.arr");
			sctx.getProperties().remove("login.envrole.arr");

			// extract the right market code out
			if(env_market_arr!=null){
				// Each mapping holds two parallel rows: row 0 has environment codes and row 1 the
				// value at the same index. Row 1 must be at least as long as row 0. The first
				// match wins, and with no array or no match the value stays empty. Example:
				// {{"E1","E2"},{"M1","M2"}} with env E2 gives M2.
				for(int i=0;i<env_market_arr[0].length;i++){
					
					// A null env matches nothing, because equals(null) returns false.
					if(env_market_arr[0][i].equals(env)){
						
						market_code = env_market_arr[1][i];
						break;
					}
				}
			}
			
			// extract the right profile id out
			if(role_arr!=null){
				for(int i=0;i<role_arr[0].length;i++){
					

					if(role_arr[0][i].equals(env)){

						profile_id = role_arr[1][i];
						break;
					}
				}
			}
						
		
			// get the user profile, of which some of the info will be fetched
			// from the UAMS user object, and populated into the user profile
			Map profile = sctx.getUserProfile();			
			// These entries are written before any service call, so they remain in the profile
			// even if a later call fails.
			profile.put("sum.user.login.name", name);
			profile.put("sum.user.host", (String)idata.getProperty("client.host"));
			profile.put("sum.market.code", market_code);
			profile.put("sum.profile.id", profile_id);
			profile.put("sum.transaction.mode", new Byte(SumConfig.getTransactionMode()));			
		    
		    // check if the lgcdt servics ia called or not.
		    boolean gtLgcDt = SumConfig.getBoolean("call.lgcdt", true);
		    
			// get the logical date from SUM 
		    if(gtLgcDt) {
		    	// The logical date must be fetched first. callLoginChk reads sum.logical.date from
		    	// the profile and sends RUN_DATE only when that key exists, so with call.lgcdt off
		    	// RUN_DATE is left out.
		    	callLgcDt(profile, env, name, market_code);
		    }
			
		    // check if the loginchk servics ia called or not.
		    boolean loginChk = SumConfig.getBoolean("call.loginchk", true);
		    
			// get the user work position from SUM
			if(loginChk) {
				callLoginChk(profile, env, name, pwd, market_code, uid);
			}					

		    // check if the gtusrdet servics ia called or not.
		    boolean gtUsrDet = SumConfig.getBoolean("call.usrdet", false);
		    		    
			// get the user details from SUM
			if(gtUsrDet) {
				// Defaults: the logical date and the login check run unless disabled, while user
				// details run only when call.usrdet is set.
				callUsrDet(profile, env, name, pwd, market_code, uid);
			}
			
		} catch(OperationException e) {
			// A failing SUM call skips the remaining calls, and profile entries already written
			// stay in place.
			SumDebugLog.log(name, e);
			sctx.setStatus(SecurityLoginContext.FAILURE);
			return new SecurityLoginResponse(sctx, e);
		}

		sctx.setStatus(SecurityLoginContext.COMPLETE);
		return new SecurityLoginResponse(sctx);
	}
	

	/* (non-Javadoc)
	 * @see mellano.uamsx.external.login.LoginCallback#logout(java.lang.String)
	 */
	public boolean logout(String token) throws ActivityNotSupportedException {
		return true;
	}

	
    /**
     * Calls the SUM Tuxedo's Get Current Logical Date service, and extracts
     * the logical date into the UAMS user profile 
     * 
     * @param profile
     * @param env
     * @param name
     * @param market_code
     * @throws OperationException
     */
    protected void callLgcDt(Map profile, String env, String name, String market_code) 
    													throws OperationException {
    	// prepare the input buffer for the Get Logical Date service
        JoltDataSet indata = null;
        JoltResult outdata = null;
        String lgc_date = null;
        String gnGtLgclDt = SumConfig.getString("gtlgcdt.servicename","seGtLgclDt00");
        indata = new JoltDataSet(gnGtLgclDt);
        
        // A missing DATE field yields an empty string. It is still stored in the profile and
        // therefore still sent as RUN_DATE by the login check.
        try{
	        String prefix = SumConfig.getPrefix();
	        
	        // Populate the input dataset        
	        indata.addInt(prefix + "OPERATOR_ID", SumConfig.getOperatorId());
	        indata.addByte(prefix + "TRANSACTION_MODE", SumConfig.getTransactionMode());
			indata.addString(prefix + "MARKET_CODE", market_code);
			
			// check if the env code is included
		    boolean inc_envcode = SumConfig.getBoolean("include.envcode", true);
			// include.envcode defaults to true and is read on each call. The same flag decides
			// whether ENV_CODE is sent to all three services.
			if(inc_envcode) {
				indata.addString(prefix + "ENV_CODE", env);
			}
			
			// call the Tuxedo service through Jolt
	
			outdata = SumConfig.getJoltAccess().callService(gnGtLgclDt,indata);
			
			// extract the logical date value
			lgc_date = outdata.getStringDef(prefix + "DATE", "");
        } catch(Exception ex) {
        	OperationException oe = new OperationException(
        	        "SUM Tuxedo service " + gnGtLgclDt + " thrown an exception: " + ex.getClass().getName() +
        	        " : " + ex.getMessage());
        	SumDebugLog.log(name, ex);
        	throw oe;
        }

        // populate the user profile with the logical date
        profile.put("sum.logical.date", lgc_date);
    }
	
    
    /**
     * Calls the SUM Tuxedo's Login Check service, and extracts the required 
     * information into the UAMS user profile
     * 
     * @param profile
     * @param env
     * @param name
     * @param pwd
     * @param market_code
     * @param uid
     * @throws OperationException
     */
    protected void callLoginChk(Map profile, String env, String name, String pwd, String market_code, int uid)
    											throws OperationException {
        // create the input buffer for the login check service
        JoltDataSet indata = null;
        JoltResult outdata = null;
        String gnLoginChk = SumConfig.getString("loginchk.servicename","seLoginChk00");
        String prefix = SumConfig.getPrefix();
        
        try {
            // prepare arguments
            indata = new JoltDataSet(name);

            // populate dataset
			indata.addInt(prefix + "OPERATOR_ID", SumConfig.getOperatorId());
			indata.addByte(prefix + "TRANSACTION_MODE", SumConfig.getTransactionMode());
			// This value is absent when the logical date call is disabled, and RUN_DATE is then
			// not sent.
			String logic_date = (String)profile.get("sum.logical.date");
			if( logic_date != null ) {
				indata.addString(prefix + "RUN_DATE", logic_date);
			}
			indata.addInt(prefix + "USERID", uid);
			// This is the password chosen in login(), by default the cryp.pwd property.
			indata.addString(prefix + "PASSWORD", pwd);
			indata.addString(prefix + "MARKET_CODE", market_code);
			
			// check if the env code is included,if it is,add it.
		    boolean inc_envcode = SumConfig.getBoolean("include.envcode", true);
			if(inc_envcode) {
				indata.addString(prefix + "ENV_CODE", env);
			}
        
            // call the Tuxedo service through Jolt
            outdata = SumConfig.getJoltAccess().callService(gnLoginChk,indata);
        } catch(Exception ex) {
        	OperationException oe = new OperationException(
        	        "SUM Tuxedo service " + gnLoginChk + " thrown an exception: " + ex.getClass().getName() +
        	        " : " + ex.getMessage());
        	SumDebugLog.log(name, ex);
        	throw oe;
        }
        
        
		// extract the work position code
		profile.put("sum.work.position.code", outdata.getStringDef(prefix + "WP_WORK_POSITION_CODE",""));


		// extract the department code
		profile.put("sum.department.code", outdata.getStringDef(prefix + "FUNC_DEPARTMENT_CODE",""));


		// extract the function code
		profile.put("sum.function.code", outdata.getStringDef(prefix + "FUNC_FUNCTION_CODE",""));
			
        /* After extracting the most relevant info, an optional configured reader
           class can extract further properties from the results
           */
        String loginChkExtReader = SumConfig.getString("loginchk.extreader",null);
        // The reader class is loaded and instantiated through its no-argument constructor on every
        // call. Its properties are added last, so they overwrite equal keys such as
        // sum.function.code.
        if( loginChkExtReader != null ) {
        	try {
        		JoltServiceExtReader extReader = (JoltServiceExtReader)Class.forName(loginChkExtReader).newInstance();
        		// fill the properties
        		UamsProperties up = new UamsProperties();
        		extReader.fillProperties(up,outdata,name,pwd,env,market_code);
        		// and add them to the profile map
        		profile.putAll(up);
        		
        	} catch(Exception ex) {
        		// Failures inside fillProperties are reported with the same creation message.
        		OperationException oe = new OperationException(
            	        "Failed to create the " + loginChkExtReader + " extension reader.");
        		SumDebugLog.log(name, ex);
        		throw oe;
        	}
        }

    }
    
    
	/**
	 * Calls the SUM Tuxedo's service Get User Details,
	 * and extracts the required information into the UAMS user profile
	 * 
	 * @param profile
	 * @param env
	 * @param name
	 * @param pwd
	 * @param market_code
	 * @param uid
	 * @throws OperationException
	 */
	protected void callUsrDet(Map profile, String env, String name, String pwd, String market_code, int uid) 
															throws OperationException {
		// create the input buffer for service
		JoltDataSet indata = null;
		JoltResult outdata = null;
		String gnGtUsrDet = SumConfig.getString("gtusrdet.servicename","seGtUsrDet00");
		String prefix = SumConfig.getPrefix();
	    try {
	        // prepare arguments
	        indata = new JoltDataSet(name);

	        // populate dataset
			indata.addInt(prefix + "OPERATOR_ID", SumConfig.getOperatorId());
			indata.addByte(prefix + "TRANSACTION_MODE", SumConfig.getTransactionMode());
			indata.addString(prefix + "MARKET_CODE", market_code);
			
			// check if the env code is included,if it is,add it.
		    boolean inc_envcode = SumConfig.getBoolean("include.envcode", true);
			if(inc_envcode) {
				indata.addString(prefix + "ENV_CODE", env);
			}
			
			indata.addInt(prefix + "USER_ID", uid);
			
			// check if use id is included,if it is,add it.
		    boolean inc_useid = SumConfig.getBoolean("include.useid", true);
			if(inc_useid) {
				indata.addByte(prefix + "USEID", (byte)'Y');
			}
        
	        // call the Tuxedo service through Jolt
	        outdata = SumConfig.getJoltAccess().callService(gnGtUsrDet,indata);
	    } catch(Exception ex) {
	        	OperationException oe = new OperationException(
	        	        "SUM Tuxedo service " + gnGtUsrDet + " thrown an exception: " + ex.getClass().getName() +
	        	        " : " + ex.getMessage());
	        	SumDebugLog.log(name, ex);
	        	throw oe;
	    }

	
		// extract the user's short name
		profile.put("sum.user.short.name", outdata.getStringDef(prefix + "USER_SHORT_NAME",""));


		/* After extracting the most relevant info, an optional configured reader
		class can extract further user details from the results
		*/
		String usrDetExtReader = SumConfig.getString("gtusrdet.extreader",null);
		// This uses the same extension mechanism as the login check, configured separately through
		// gtusrdet.extreader.
		if( usrDetExtReader != null ) {
			try {
				JoltServiceExtReader extReader = (JoltServiceExtReader)Class.forName(usrDetExtReader)
																				.newInstance();
				// fill the properties
				UamsProperties up = new UamsProperties();
				extReader.fillProperties(up,outdata,name,pwd,env,market_code);
				// and add them to the profile map
				profile.putAll(up);
					
			} catch(Exception ex) {
				OperationException oe = new OperationException(
						"Failed to create the " + usrDetExtReader + " extension reader.");
				SumDebugLog.log(name, ex);
				throw oe;
			}
		}
	}
}
