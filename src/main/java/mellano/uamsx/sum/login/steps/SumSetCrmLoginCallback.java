/*
 * Fetches a line number for the user from the configurable SUM set-CRM-user Tuxedo service and
 * stores the string CRM=Y@@Line= followed by that number, as a char array, in the login context
 * properties under sum.user.password. login calls getLineNo and reports FAILURE with the exception
 * when the service call fails; logout does nothing and returns true.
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
 * Class SumSetCrmLoginCallback
 *         <p/>
 *         Gets a line number from the SUM seSetCrmUser00 service and stores the
 *         password "CRM=Y@@Line=[line number]" in the login context properties
 */
public class SumSetCrmLoginCallback implements LoginCallback {

    public static final String PASSWORD_PREFIX = "CRM=Y@@Line=";
	
	
    /* (non-Javadoc)
     * @see mellano.uamsx.external.login.LoginCallback#login(mellano.uamsx.external.login.SecurityLoginContext, mellano.uamsx.external.login.SecurityLoginInputData)
     */
    public SecurityLoginResponse login(SecurityLoginContext sctx, SecurityLoginInputData idata)
            throws ActivityNotSupportedException {

        String name = idata.getUsername();

        // call seSetCrmUser service to get the line number and pass it to UAMS user object
        try {
            int lineno = getLineNo(name);
            // For example a line number of 42 gives the characters CRM=Y@@Line=42.
            sctx.getProperties().put("sum.user.password", (PASSWORD_PREFIX + lineno).toCharArray());
        } catch (OperationException e) {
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
    public boolean logout(String userid) throws ActivityNotSupportedException {
        return true;
    }


    /**
     * Sends the login name, not a numeric id, as SC2C_USER_ID and returns the SC2C_LINENO field of
     * the reply.
     */
    protected int getLineNo(String name) throws OperationException {

        // create the input buffer for the set crm service
        JoltDataSet indata = null;
        JoltResult outdata;

        String gnSetCrmUserName = SumConfig.getString("setcrmuser.servicename", "seSetCrmUser00");
        int lineno = 0;

        String prefix = SumConfig.getPrefix();

        // populate dataset
        try {
            indata = new JoltDataSet(gnSetCrmUserName);
            indata.addInt(prefix + "OPERATOR_ID", SumConfig.getOperatorId());
            indata.addByte(prefix + "TRANSACTION_MODE", SumConfig.getTransactionMode());
            indata.addString(prefix + "SC2C_USER_ID", name);

            outdata = SumConfig.getJoltAccess().callService(gnSetCrmUserName, indata);
            // A reply without SC2C_LINENO yields 0, which is not treated as an error, so the
            // stored value becomes CRM=Y@@Line=0.
            lineno = outdata.getIntDef(prefix + "SC2C_LINENO", 0);
        } catch (Exception ex) {
            // Any exception while building the dataset, calling the service or reading the reply
            // is logged under the user name and rethrown as an OperationException naming the
            // service and exception class.
            OperationException oe = new OperationException(
                    "SUM Tuxedo service " + gnSetCrmUserName + " thrown an exception: " + ex.getClass().getName() +
                    " : " + ex.getMessage());
            SumDebugLog.log(name, ex);
            throw oe;
        }

        return lineno;
    }
}
