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
 * Class SumHostLoginCallback
 *         <p/>
 *         Validates a client host using the SUM seChkUsrHost00
 */
public class SumHostLoginCallback implements LoginCallback {


    /* (non-Javadoc)
     * @see mellano.uamsx.external.login.LoginCallback#login(mellano.uamsx.external.login.SecurityLoginContext, mellano.uamsx.external.login.SecurityLoginInputData)
     */
    public SecurityLoginResponse login(SecurityLoginContext sctx, SecurityLoginInputData idata)
            throws ActivityNotSupportedException {

        // The login.userid property must hold a decimal string; it is parsed before the service is
        // called.
        String clientHost = (String) (idata.getProperty("client.host"));
        String name = idata.getUsername();
        boolean host_check = false;
        int uid = Integer.parseInt((String) sctx.getProperties().get("login.userid"));

        // call seChkUsrHost service to check the client host
        try {
            host_check = checkHost(clientHost, name, uid);
        } catch (OperationException e) {
            // Service or transport failures end this step with status 3 and carry the exception in
            // the response.
            SumDebugLog.log(name, e);
            sctx.setStatus(SecurityLoginContext.FAILURE);
            return new SecurityLoginResponse(sctx, e);
        }

        if (host_check) {
            sctx.setStatus(SecurityLoginContext.COMPLETE);
            return new SecurityLoginResponse(sctx);
        } else {
            // A rejected host gets status 4 and a message, which keeps it apart from the status 3
            // used for service failures.
            sctx.setStatus(SecurityLoginContext.REJECTED);
            sctx.setErrorMessage("The host is not valid");
            return new SecurityLoginResponse(sctx);
        }
    }


    /* (non-Javadoc)
     * @see mellano.uamsx.external.login.LoginCallback#logout(java.lang.String)
     */
    public boolean logout(String userid) throws ActivityNotSupportedException {
        // This class keeps no state, so logout always succeeds.
        return true;
    }


    /**
     * Calls the SUM Tuxedo's Check User Host service to validate the client host
     *
     * @param clientHost The client host
     * @param name       Login name
     * @param uid        The user ID
     * @return Correct host or not
     * @throws OperationException
     */
    protected boolean checkHost(String clientHost, String name, int uid) throws OperationException {

        // create the input buffer for the check service
        JoltDataSet indata = null;
        JoltResult outdata = null;

        String gnChkUsrHost = SumConfig.getString("chkusrhost.servicename", "seChkUsrHost00");
        try {
            // prepare arguments
            indata = new JoltDataSet(name + clientHost);
            String prefix = SumConfig.getPrefix();

            // populate dataset
            indata.addInt(prefix + "OPERATOR_ID", SumConfig.getOperatorId());
            indata.addByte(prefix + "TRANSACTION_MODE", SumConfig.getTransactionMode());
            indata.addInt(prefix + "USER_ID", uid);
            indata.addString(prefix + "USER_LOCATION", clientHost);

            // call tuxedo service through Jolt
            outdata = SumConfig.getJoltAccess().callService(gnChkUsrHost, indata);
        } catch (Exception ex) {
            // Any exception from building the dataset or calling the service is wrapped, runtime
            // ones included. The cause is logged here, and only its class and message go into the
            // wrapper.
            OperationException oe = new OperationException(
                    "SUM Tuxedo service " + gnChkUsrHost + " thrown an exception: " + ex.getClass().getName() +
                    " : " + ex.getMessage());
            SumDebugLog.log(name, ex);
            throw oe;
        }

        // Return false only if host check failed, otherwise return true
        byte usrHstVld = outdata.getByteDef(SumConfig.getPrefix() + "HOSTVALIDIND", (byte) ' ');
        if (usrHstVld == 'N') {
            return false;
        } else {
            return true;
        }
    }
}
