/*
 * Provides a password-change service that checks a user's current password and then sets a new one
 * through three Tuxedo services, reached over a JoltAccessService found by name. init reads the
 * service names, operator and transaction values, field prefix and the useid switch into module
 * fields that every JoltPasswordService instance reads. changePassword first calls getSumUser,
 * which fetches the system date and then verifies the user and old password. It then calls
 * setNewCred, which submits the new password and rejects it when the reply marks it as used
 * before.
 */
package mellano.uamsimpl.server.obj.storage.sum;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * init must succeed before the password services returned by getService can work, because they
 * read joltAccess and the configuration fields that init sets.
 */
public class JoltChangePwdModule extends UamsAbstractModule {
    public static final String PN_JOLT_ACCESS = "jolt.access";

    /**
     * This field is set by init, and each instance keeps its own value.
     */
    protected Byte useId = null;
    /**
     * Sent as TRANSACTION_MODE in every request, alongside operatorId as OPERATOR_ID.
     */
    protected byte transactionMode;
    protected int operatorId;
    protected String applicationId;
    protected String gnGtSystDtName = null;
    protected String gnVerUserName = null;
    protected String gnChgPassName = null;
    /**
     * Prepended to every field name that is read or written; with prefix "X_" the request field
     * becomes "X_OPERATOR_ID", and the default empty prefix leaves names as they are.
     */
    protected String prefix = "";

    /**
     * Pointer to Jolt Access service
     */
    protected JoltAccessService joltAccess;

    /**
     * @see UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext, mellano.uams.module.UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {


        prefix = props.getString("fieldprefix", "");
        // Parsed with Byte.parseByte, so a configured value that is not numeric or lies outside
        // -128 to 127 makes init fail with NumberFormatException.
        transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
        operatorId = props.getInt("operatorid", 8267);
        applicationId = props.getString("appid", "UAMS");
        gnGtSystDtName = props.getString("gtsystdt.servicename", "seGtSystDt00");
        if (gnGtSystDtName == null)
            throw new UamsOperationException("GtSystDtName Tuxedo Service Name not defined");
        gnVerUserName = props.getString("veruser.servicename", "seVerUser00");
        if (gnVerUserName == null)
            throw new UamsOperationException("VerUserName Tuxedo Service Name not defined");
        gnChgPassName = props.getString("chgpass.servicename", "seChgPass00");
        if (gnChgPassName == null)
            throw new UamsOperationException("ChgPassName Tuxedo Service Name not defined");

        // A missing name, or a name with no registered service, stops init with
        // UamsConfigurationException before useId is set.
        String name = props.getString(PN_JOLT_ACCESS, null);
        if (name == null)
            throw new UamsConfigurationException("Service " + PN_JOLT_ACCESS + " was not configured.");
        joltAccess = (JoltAccessService) ctx.lookup(name);
        if (joltAccess == null)
            throw new UamsConfigurationException("JoltAccessService " + name + " was not found.");
        // useId holds the switch as the byte 'Y' or 'N'; that byte is sent as USEID and also
        // decides whether each request identifies the user by numeric USERID or by
        // USER_SHORT_NAME.
        if (props.getBoolean("useid", false))
            useId = new Byte((byte) 'Y');
        else
            useId = new Byte((byte) 'N');

    }

    /**
     * @see UamsAbstractModule#introduce()
     */
    public UamsModuleDescriptor introduce() {
        return null;
    }


    /**
     * @see UamsAbstractModule#activate()
     */
    public void activate() throws UamsOperationException {
        super.activate();
    }

    /**
     * @see UamsAbstractModule#terminate()
     */
    public void terminate() throws UamsOperationException {
        joltAccess = null;
    }

    /**
     * @see UamsAbstractModule#getService()
     */
    public UamsService getService() {
        // Each call returns a new inner instance, and all instances read the same module fields.
        return new JoltPasswordService();
    }

    protected class JoltPasswordService implements UamsPasswordCredentialService {

        /**
         * @see mellano.uams.cred.UamsPasswordCredentialService#changePassword(Object,String,String,String)
         */
        public void changePassword(Object session, String userid,
                                   String oldPwd, String newPwd)
                throws UamsSecurityException, UamsNotFoundException,
                UamsVerificationException, UamsOperationException {
            // The active check comes before any Tuxedo call, so an inactive module does no remote
            // work.
            if (!isActive()) {
                throw new UamsNotActiveException();
            }

            JoltResult gnVerUser = null;
            try {
                // Operation failures are logged against the user id and then rethrown unchanged.
                gnVerUser = getSumUser(oldPwd, userid);
            }
            catch (UamsOperationException ue) {
                DebugLog.log(userid, ue);
                throw ue;
            }
            // A reply without these fields yields a space, which is not 'Y', so a missing field
            // counts as invalid.
            byte userValidInd = gnVerUser.getByteDef(prefix + "USERVALIDIND", (byte) ' ');
            byte passValidInd = gnVerUser.getByteDef(prefix + "PASSVALIDIND", (byte) ' ');

            // User validity is checked first, so an unknown user gets UamsNotFoundException even
            // if the password flag is also not 'Y'; only a valid user with a failed password check
            // gets UamsVerificationException.
            if (userValidInd != 'Y')
                throw new UamsNotFoundException("User is not valid");
            if (passValidInd != 'Y')
                throw new UamsVerificationException("Not valid password");
            //Internal SUM user verified by old password - you are changing to new password

            try {
                // The new password is submitted only after both flags are 'Y'; the catch blocks
                // rethrow each exception unchanged.
                setNewCred(newPwd, userid);
            }
            catch (UamsVerificationException ve) {
                throw ve;
            }
            catch (UamsOperationException oe) {
                throw oe;
            }
        }

        /**
         * @see mellano.uams.cred.UamsPasswordCredentialService#changeCredentials(Object,String,mellano.uams.UamsCredential,mellano.uams.UamsCredential)
         */
        public void changeCredentials(Object session, String userid,
                                      UamsCredential oldCred,
                                      UamsCredential newCred)
                throws UamsSecurityException, UamsNotFoundException,
                UamsVerificationException, UamsOperationException {
            // Both credentials must be password credentials before changePassword runs; a null
            // credential also fails instanceof and is rejected with the same message.
            if (!(newCred instanceof UamsPasswordCredential))
                throw new UamsVerificationException("Can not change password to not password credentials.");
            if (!(oldCred instanceof UamsPasswordCredential))
                throw new UamsVerificationException("Can not change password to not password credentials.");
            changePassword(session, userid,
                    ((UamsPasswordCredential) oldCred).getPassword(),
                    ((UamsPasswordCredential) newCred).getPassword());
        }

        /**
         * @see mellano.uams.cred.UamsPasswordCredentialService#validatePassword(Object,String,String,String)
         */
        public boolean validatePassword(Object session,
                                        String userid,
                                        String oldPwd,
                                        String newPwd)
                throws UamsSecurityException, UamsNotFoundException,
                UamsOperationException {
            return true;
        }

        /**
         * @see mellano.uams.cred.UamsPasswordCredentialService#createPasswordCredential(Object,String)
         */
        public UamsCredential createPasswordCredential(Object session, String password)
                throws UamsSecurityException,
                UamsVerificationException, UamsOperationException {
            return null;
        }

        /**
         * @see mellano.uams.cred.UamsPasswordCredentialService#createPasswordCredential(Object,String,long)
         */
        public UamsCredential createPasswordCredential(Object session, String password,
                                                       long expiration)
                throws UamsSecurityException,
                UamsVerificationException, UamsOperationException {
            return null;
        }


        /**
         * Makes two calls in order: the system-date service supplies SYSTEM_DATE, which is then
         * sent as RUN_DATE to the user-verification service. The verification reply is returned so
         * changePassword can check its flags.
         */
        public JoltResult getSumUser(String pwd, String name)
                throws UamsOperationException {


            String id = null;
            String sysDate = null;

            JoltDataSet input = null;
            JoltResult result = null;

            // This data set's id is the service name itself, so it is the same for every user.
            input = new JoltDataSet(gnGtSystDtName);
            try {
                input.addInt(prefix + "OPERATOR_ID", operatorId);
                input.addByte(prefix + "TRANSACTION_MODE", transactionMode);
                result = joltAccess.callService(gnGtSystDtName, input);
            }
            catch (Exception e) {
                throw new UamsOperationException(
                        UamsException.getNestedMessage("Tuxedo service" + gnGtSystDtName + " failed: " + e.getMessage(), e));
            }

            // An absent SYSTEM_DATE becomes an empty string and is still sent as RUN_DATE.
            sysDate = result.getStringDef(prefix + "SYSTEM_DATE", "");
            // The verification data set id joins name and password, so name "ab" with password
            // "cd" gives "abcd". When jolt.access names the caching access service, which keys on
            // service name and data set id, a stored reply is reused only for a request whose
            // joined id matches.
            id = name + pwd;
            input = new JoltDataSet(id);
            // Everything in this try is wrapped into UamsOperationException with the service name
            // in the message. This includes Integer.parseInt failing on a non-numeric name when
            // useid is set.
            try {
                input.addInt(prefix + "OPERATOR_ID", operatorId);
                input.addByte(prefix + "TRANSACTION_MODE", transactionMode);
                input.addString(prefix + "RUN_DATE", sysDate);
                input.addByte(prefix + "USEID", useId.byteValue());
                input.addString(prefix + "USERPASSWORD", pwd);
                // The user is identified either by numeric id or by short name
                if (useId.byteValue() == 'Y')
                    input.addInt(prefix + "USERID", Integer.parseInt(name));
                else
                    input.addString(prefix + "USER_SHORT_NAME", name);
                result = joltAccess.callService(gnVerUserName, input);


            }
            catch (Exception e) {
                throw new UamsOperationException(
                        UamsException.getNestedMessage("Tuxedo service" + gnVerUserName + " failed: " + e.getMessage(), e));
            }

            return result;
        }


        public void setNewCred(String pwd, String user)
                throws UamsVerificationException, UamsOperationException {

            JoltDataSet input = null;
            JoltResult result = null;


            input = new JoltDataSet(gnChgPassName);
            // Marked not cacheable, so the caching access service in this package always forwards
            // the change request and never returns a stored reply.
            input.setCacheable(false);
            try {
                input.addInt(prefix + "OPERATOR_ID", operatorId);
                input.addByte(prefix + "TRANSACTION_MODE", transactionMode);
                input.addByte(prefix + "USEID", useId.byteValue());
                input.addString(prefix + "USERPASSWORD", pwd);
                // The user is identified either by numeric id or by short name
                if (useId.byteValue() == 'Y')
                    input.addInt(prefix + "USERID", Integer.parseInt(user));
                else
                    input.addString(prefix + "USER_SHORT_NAME", user);

                result = joltAccess.callService(gnChgPassName, input);
            }
            catch (Exception e) {
                throw new UamsOperationException(
                        UamsException.getNestedMessage("Tuxedo service" + gnChgPassName + " failed: " + e.getMessage(), e));
            }

            // The default is 'Y', so a reply without PASSEXSTIND is treated as a password used
            // before and the change is reported as rejected.
            byte passExstInd = result.getByteDef(prefix + "PASSEXSTIND", (byte) 'Y');

            if (passExstInd == 'Y')
                throw new UamsVerificationException(
                        "SumManagerImpl error: new credentials for user " + user + " were in use before.");
        }

    }
}
