/*
 * Looks up the login-section value of the security parameter use_id through the configurable SUM
 * get-security-parameter Tuxedo service and stores its first byte, boxed as a Byte, in the login
 * context properties under sec.use.user.id. login delegates to getUseIdValue, which calls
 * callSeGtSecPrm and scans the returned rows; an OperationException anywhere on that path becomes
 * a FAILURE response. Logout does nothing and returns true.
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
 * Class SumParamLoginCallbak
 *         <p/>
 *         Gets the security parameter use_id from the sum seGtSecPrm00 service
 */
public class SumParamLoginCallbak implements LoginCallback {


    /**
     * Only a result row whose SP_SECTION equals this value supplies the parameter; rows of other
     * sections are skipped.
     */
    protected static final String SEC_PARAM_SECTION_LOGIN = "login";
    protected static final String SEC_PARAM_NAME_USE_ID = "use_id";
	
	
    /* (non-Javadoc)
     * @see mellano.uamsx.external.login.LoginCallback#login(mellano.uamsx.external.login.SecurityLoginContext, mellano.uamsx.external.login.SecurityLoginInputData)
     */
    public SecurityLoginResponse login(SecurityLoginContext sctx, SecurityLoginInputData idata)
            throws ActivityNotSupportedException {

        String name = idata.getUsername();

        // call seGtSecPrm service to get sec param of use_id and pass it to UAMS user object
        try {
            // The property is written only when a non-zero byte was found, since getUseIdValue
            // throws otherwise.
            sctx.getProperties().put("sec.use.user.id", new Byte(getUseIdValue(name)));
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
     * Returns the first byte of SP_PARAM_VALUE from the first login-section row among ROWCOUNT
     * rows; for example a value of Y yields the byte 89.
     */
    protected byte getUseIdValue(String name) throws OperationException {

        JoltResult outdata;
        byte use_id_value = 0;

        try {
            outdata = callSeGtSecPrm(name);
            // A missing ROWCOUNT counts as zero rows, so the loop is skipped and the zero check
            // below raises the error.
            int numOfRecords = outdata.getIntDef("ROWCOUNT", 0);

            for (int i = 0; i < numOfRecords; i++) {

                if (outdata.getStringItemDef("SP_SECTION", i, "").equals(SEC_PARAM_SECTION_LOGIN)) {
                    // take the first byte of the parameter value
                    String temp = outdata.getStringItemDef("SP_PARAM_VALUE", i, "");
                    if (temp != null) {
                        // An empty parameter value has no byte at index 0; the resulting index
                        // exception is caught below and rethrown as an OperationException.
                        use_id_value = temp.getBytes()[0];
                    }
                    break;
                }
            }
        } catch (Exception e) {
            throw new OperationException("seGtSecPrm Tuxedo Service failed: " + e);
        }

        // Zero means no usable value: no rows, no login-section row, or a value whose first byte
        // is zero.
        if (use_id_value == 0) {
            String seGtSecPrmName = SumConfig.getString("segtsecprm.servicename", "seGtSecPrm00");
            String msg = "Failed to get " + SEC_PARAM_NAME_USE_ID + " parameter via " + seGtSecPrmName + " service";
            throw new OperationException(msg);
        }

        return use_id_value;
    }


    /**
     * Calls the SUM Tuxedo Get security login Parameters service
     *
     * @param name
     * @return JoltResult
     * @throws OperationException
     */
    protected JoltResult callSeGtSecPrm(String name) throws OperationException {
        JoltDataSet indata;
        JoltResult outdata = null;

        String seGtSecPrmName = SumConfig.getString("segtsecprm.servicename", "seGtSecPrm00");

        try {
            // Unlike the other SUM calls, these field names carry no configured prefix.
            indata = new JoltDataSet(seGtSecPrmName);

            indata.addInt("OPERATOR_ID", SumConfig.getOperatorId());
            indata.addByte("TRANSACTION_MODE", SumConfig.getTransactionMode());
            // Selecting by name limits the reply to rows of the use_id parameter.
            indata.addString("SEC_PARAM_SELECT_TYPE", "name");
            indata.addString("SP_PARAM_NAME", SEC_PARAM_NAME_USE_ID);

            outdata = SumConfig.getJoltAccess().callService(seGtSecPrmName, indata);

        } catch (Exception ex) {
            // Any failure while building the dataset or calling the service is logged under the
            // user name and rethrown with the service name, exception class and message.
            OperationException oe = new OperationException(
                    "SUM Tuxedo service " + seGtSecPrmName + " thrown an exception: " + ex.getClass().getName() +
                    " : " + ex.getMessage());
            SumDebugLog.log(name, ex);
            throw oe;
        }

        return outdata;
    }
}
