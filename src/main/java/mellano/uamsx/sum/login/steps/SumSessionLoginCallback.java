/*
 * Ties a SUM user session to the UAMS login: login creates the session through the configurable
 * create-session Tuxedo service and logout closes it through the close-session service. The
 * session id returned at login is kept in the user profile under sum.sess.id and set as the native
 * token in decimal form, which is the form logout parses back into an int. Failures while opening
 * turn into a FAILURE response; failures while closing make logout return false.
 */
package mellano.uamsx.sum.login.steps;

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

/**
 * Opens a SUM user session on login and closes it on logout.
 */
public class SumSessionLoginCallback implements LoginCallback {

	/* (non-Javadoc)
	 * @see mellano.uamsx.external.login.LoginCallback#login(mellano.uamsx.external.login.SecurityLoginContext, mellano.uamsx.external.login.SecurityLoginInputData)
	 */
	public SecurityLoginResponse login(SecurityLoginContext sctx,
			SecurityLoginInputData idata) throws ActivityNotSupportedException {
		
        int sum_sess_id;
        String clientHost;
		String name = idata.getUsername();

        clientHost = (String) (idata.getProperty("client.host"));
        try {
        	// The user id comes from the login.userid context property; a missing or non-numeric
        	// value throws NumberFormatException, which this catch does not handle, so it
        	// propagates out of login.
        	int uid = Integer.parseInt((String)sctx.getProperties().get("login.userid"));
        	sum_sess_id = openSession(clientHost,name,uid);
        	sctx.getUserProfile().put("sum.sess.id", new Integer(sum_sess_id));
        } catch(OperationException e) {
            SumDebugLog.log(name, e);
            sctx.setStatus(SecurityLoginContext.FAILURE);
            return new SecurityLoginResponse(sctx, e);
        }

        sctx.setStatus(SecurityLoginContext.COMPLETE);
        // The token is set only after a successful open, so a failed login leaves it unset.
        sctx.setNativeToken(Integer.toString(sum_sess_id));
        
        return new SecurityLoginResponse(sctx);
	}
	

	/* (non-Javadoc)
	 * @see mellano.uamsx.external.login.LoginCallback#logout(java.lang.String)
	 */
	public boolean logout(String userid) throws ActivityNotSupportedException {
        try {
            // Catching Throwable means a non-numeric argument and any service error both end in a
            // false result after logging.
            closeSess(Integer.parseInt(userid));
        } catch (Throwable e) {
          SumDebugLog.log(userid,"Sum Session Logout failed");
          SumDebugLog.log(userid,e);
          return false;
        }
        return true;
	}
	
    /**
     * Calls the SUM Tuxedo's Create User Session service, and extracts the session ID
     * 
     * @param clientHost
     * @param name
     * @param uid
     * @return sum_sess_id
     * @throws OperationException
     */
    protected int openSession(String clientHost, String name, int uid) 
                                            throws OperationException {
        // create the input buffer for the open session service
        JoltDataSet indata = null;
        JoltResult outdata = null;
        String gnCrUsrSess = SumConfig.getString("crusrsess.servicename","seCrUsrSess00");
        String prefix = SumConfig.getPrefix();
        
        try {
            // prepare arguments
            indata = new JoltDataSet(gnCrUsrSess);
            indata.setCacheable(false);
    
	        // populate dataset
			indata.addInt(prefix + "OPERATOR_ID", SumConfig.getOperatorId());
			indata.addByte(prefix + "TRANSACTION_MODE", SumConfig.getTransactionMode());
			// The session is created for the numeric SUM user id and the client host reported in
			// the login input.
			indata.addInt(prefix + "US_USER_ID", uid);
			indata.addString(prefix + "US_LOCATION", clientHost);
        
            // call the Tuxedo service through Jolt
            outdata = SumConfig.getJoltAccess().callService(gnCrUsrSess,indata);
        } catch(Exception ex) {
        	OperationException oe = new OperationException(
        	        "SUM Tuxedo service " + gnCrUsrSess + " thrown an exception: " + ex.getClass().getName() +
        	        " : " + ex.getMessage());
        	SumDebugLog.log(name, ex);
        	throw oe;
        }

        // extract the session ID
        int sumSessId = outdata.getIntDef(prefix + "US_SESSION_ID", 0);
		
		return sumSessId;
    }
    
    /**
     * Calls the SUM Tuxedo's close Session service.
     * @param fSessId
     * @throws OperationException
     */
    protected void closeSess(int fSessId) throws OperationException {
        JoltDataSet dst = null;
        JoltResult res = null;
        String gnCloseSess = SumConfig.getString("closesess.servicename","seCloseSess00");

        try {
            dst = new JoltDataSet(gnCloseSess);
            dst.setCacheable(false);

            String prefix = SumConfig.getPrefix();
            dst.addInt(prefix + "OPERATOR_ID", SumConfig.getOperatorId());
            dst.addByte(prefix + "TRANSACTION_MODE", SumConfig.getTransactionMode());
            dst.addInt(prefix + "US_SESSION_ID", fSessId);

            // The reply is not inspected; the close counts as successful whenever the call throws
            // nothing.
            res = SumConfig.getJoltAccess().callService(gnCloseSess, dst);

        } catch (Exception ex) {
            // No logging happens here; logout logs the failure itself.
            String msg = "Tuxedo service " + gnCloseSess + " failed : " + ex.getMessage();
            OperationException oe = new OperationException(msg);
            throw oe;
        }
    }


}
