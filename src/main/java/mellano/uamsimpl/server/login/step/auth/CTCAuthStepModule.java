/*
 * Verifies client token credentials during a login step, after the inherited check in
 * AuthStepModule has had its turn. init looks up a named encryption service and a crypto resource
 * name. checkCredentials then rebuilds the token's MAC with that service and the secret m_secret,
 * and compares it with the signature carried in the token. The token's owner and dates are checked
 * too. terminate drops the service reference. createService always hands out the tracing variant,
 * which wraps login and checkCredentials with entry and exit debug logs and otherwise defers to
 * the plain step.
 */
package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Hashtable;

public class CTCAuthStepModule extends AuthStepModule {
    /**
     * Config key for the crypto resource name passed to the encryption service; when it is absent,
     * init uses DEFAULT_CTC_CRYPTO_RES.
     */
    public static final String PN_CTC_CRYPTO_RES = "ctc.crypto.res";

    public static final String DEFAULT_CTC_CRYPTO_RES = "uams.ctc.encryption";

    /**
     * Config key whose value is the name looked up in the module context to get the MAC service;
     * init fails if it is not set.
     */
    public static final String PN_SIGNER_SERVICE = "mac.crypto.service";

    /**
     * Service that recomputes token MACs; set by init and cleared by terminate, so
     * checkCredentials only works between the two calls.
     */
    protected UamsEncryptionService signer = null;

    /**
     * Resource name passed with each MAC computation so the service selects the matching key
     * material.
     */
    protected String cryptoResource = null;

    public CTCAuthStepModule() {

    }

    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {

        super.init(ctx, props);

        String name = props.getString(PN_SIGNER_SERVICE, null);
        if (name == null) {
            throw new UamsConfigurationException("Service " + PN_SIGNER_SERVICE + " was not configured.");
        }
        // The cast throws ClassCastException if the looked-up object is not an
        // UamsEncryptionService; a null lookup passes the cast and is caught just below.
        signer = (UamsEncryptionService) ctx.lookup(name);

        if (signer == null) {
            throw new UamsConfigurationException("Service " + name + " was not found.");
        }
        cryptoResource = props.getString(PN_CTC_CRYPTO_RES, DEFAULT_CTC_CRYPTO_RES);

    }

    @Override
    public void terminate() throws UamsOperationException {
        super.terminate();
        signer = null;

    }

    @Override
    protected UamsService createService() throws UamsOperationException {
        return new TraceCTCAuthStep();
    }

    /**
     * Login step that accepts a ClientTokenCredential as proof of identity when the inherited
     * check has not already accepted the credential.
     */
    protected class CTCAuthStep extends AuthStepModule.AuthStep {

        protected CTCAuthStep() {
            super();
        }

        @Override
        protected int checkCredentials(UamsLoginInputData data, String username, UamsUser user, boolean impersonation) 
        throws UamsException {
            int credentialStatus = super.checkCredentials(data, username, user, impersonation);

            if (credentialStatus == UamsCredential.CHECKED) {
                return credentialStatus;
            }
            if (data.getCredential() instanceof ClientTokenCredential) {
                ClientTokenCredential ctc = (ClientTokenCredential) data.getCredential();
                String owner = ctc.getDN();
                // Exact, case-sensitive match between the token's DN and the login name, so "JDoe"
                // and "jdoe" are rejected as a mismatch.
                if (!owner.equals(username)) {
                    DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE,
                            "Mismatch between user name received at login and user name in ctc. Name in ctc: " + owner);
                    return UamsCredential.REJECTED;
                }
                byte[] signature = ctc.getSignature();
                if (signature == null) {
                    // A token without a signature is treated as an error and thrown, not returned
                    // as REJECTED.
                    UamsOperationException oe = new UamsOperationException(100026, new String[] { username });
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                    throw oe;
                }
                // Comparing signature in ctc to newly generated signature
                byte[] signedData = ctc.getSignedData();
                // The MAC comes back as a String and is turned into bytes so it can be compared
                // with the raw signature array from the token.
                String mac = CTCAuthStepModule.this.signer.encryptMsg(m_secret, cryptoResource, signedData);
                byte[] newSignature = mac.getBytes();

                // MessageDigest.isEqual returns true only when both arrays have the same length
                // and the same bytes.
                if (!MessageDigest.isEqual(signature, newSignature)) {
                    DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Ctc has the wrong signature. Signature in ctc is: "
                            + ctc.getSignature().toString());
                    return UamsCredential.REJECTED;
                }

                if (ctc.isExpired()) {
                    DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE,
                            "Ctc is expired. Ctc expiration: " + ctc.getExpiration());
                    return UamsCredential.EXPIRED;
                }
                // Only a token that passed the owner, signature and expiry checks reaches this
                // point, so the else branch is the sole path that sets CHECKED.
                if (!ctc.isEffective()) {
                    DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE,
                            "Ctc is not effective. " + "Ctc will be effective starting: "
                                    + ctc.getEffectiveDate());
                    return UamsCredential.NOT_EFFECTIVE;
                } else {
                    DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "Ctc is valid.");
                    credentialStatus = UamsCredential.CHECKED;
                }
            }
            return credentialStatus;
        }

    }

    /**
     * Adds debug tracing around the inherited behavior; the tracing has no effect on results.
     */
    protected class TraceCTCAuthStep extends CTCAuthStep {

        protected TraceCTCAuthStep() {
            super();
        }

        @Override
        public mellano.uams.login.UamsLoginSPResponse login(StepLoginContext ctx,
                mellano.uams.login.UamsLoginInputData data) {
            // Parameter maps are built only when debug logging is enabled, which avoids the
            // allocation on normal logins.
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                // Hashtable rejects null values, so nulls are logged as the string "null".
                params.put("ctx", ctx == null ? "null" : (Object) ctx);
                params.put("data", data == null ? "null" : (Object) data);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            mellano.uams.login.UamsLoginSPResponse returnObject = super.login(ctx, data);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", returnObject == null ? "null" : (Object) returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        @Override
        protected int checkCredentials(UamsLoginInputData data, String username, UamsUser user, boolean impersonation) throws UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("data", data == null ? "null" : (Object) data);
                params.put("username", username == null ? "null" : (Object) username);
                params.put("user", user == null ? "null" : (Object) user);
                // Primitives are boxed because Hashtable stores only objects.
                params.put("impersonation", new Boolean(impersonation));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            int returnObject = super.checkCredentials(data, username, user, impersonation);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Integer(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }

    }

}
