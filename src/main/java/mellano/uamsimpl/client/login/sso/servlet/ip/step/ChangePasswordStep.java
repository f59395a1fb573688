/*
 * Drives the password-change page of the login flow. doPre decides from the session whether the
 * page is shown. A change the user asked for (CHANGE_PASSWD_IND set by the credentials step), or
 * an expired or rejected password in the login context's interaction data, shows the page, the
 * latter two with a message. Any other case sets SKIP_FORM and SKIP_STEP. doPost reads the user
 * name kept in the session, checks the three password fields and packs the old and new credentials
 * into LoginInputData. The password service looked up in the constructor is optional, and without
 * it the new password is wrapped directly.
 */
package mellano.uamsimpl.client.login.sso.servlet.ip.step;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uams.login.UamsLoginContext;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.shared.login.CredChangeNotVerifiedAdditionalData;
import mellano.uamsimpl.shared.login.CredExpiredRespAdditionalData;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;

import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ChangePasswordStep implements UamsLoginStep {

    /**
     * This is the same session key under which the credentials step stores the typed user name, so
     * doPost can find it here.
     */
    public static final String USERNAME = UamsServletUtil.USERNAME;
    /**
     * These are the request parameter names for the current password, the new password and its
     * repetition, which the form must submit.
     */
    public static final String CREDENTIAL = "credential";
    public static final String NEW_CREDENTIAL = "newCredential";
    public static final String CONFIRM_NEW_CREDENTIAL = "confirmNewCredential";
    private String jsp = "/UamsForms/LoginStep2";
    /**
     * This stays null when the lookup in the constructor fails, and doPost checks it before use.
     */
    private UamsPasswordCredentialService pwd_service = null;

    public ChangePasswordStep() {

        try {
            pwd_service = (UamsPasswordCredentialService) UamsSystem.getService(null,
                    "UamsPasswordService");
        } catch (UamsException e) {
            DebugLog.log("ChangePasswordStep", e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * mellano.uamsimpl.client.login.sso.servlet.ip.step.UamsLoginStep#getJsp()
     */
    @Override
    public String getJsp() {
        // With a configured prefix the result is that prefix followed by "/UamsForms/LoginStep2".
        // Otherwise the bare path is returned.
        if (UamsServletUtil.getFullUrlPrefix() == null) {
            return jsp;
        } else {
            String fullUrl = UamsServletUtil.getFullUrlPrefix().concat(jsp);
            return fullUrl;
        }


    }

    /**
     * This method can be overridden, so a subclass can read the user name from another session
     * key.
     */
    protected String getLoginUsernameKey() {

        return USERNAME;

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * mellano.uamsimpl.client.login.sso.servlet.ip.step.UamsLoginStep#doPre
     * (javax.servlet.ServletRequest, javax.servlet.ServletResponse)
     */
    @Override
    public void doPre(ServletRequest request, ServletResponse response)
    throws UamsOperationException {

        HttpSession httpSession = ((HttpServletRequest) request).getSession();

        // if client decided to change password, continue. else, skip
        // displaying this step.

        String change_pwd = (String) httpSession.getAttribute(UamsServletUtil.CHANGE_PASSWD_IND);
        // A non-null indicator means the user asked for the change from the first form. The login
        // context is then cleared from the session, and the form is shown without an error
        // message.
        if (change_pwd != null) {
            // finished with login context. kill it!
            httpSession.setAttribute(UamsServletUtil.LOGIN_CTX, null);

        } else {
            // In this branch a login context must be in the session, and the interaction data in
            // its profile tells why this step was reached.
            UamsLoginContext lc = (UamsLoginContext) httpSession.getAttribute(UamsServletUtil.LOGIN_CTX);

            Object interaction_data = lc.getProfile().get(UamsServletUtil.INTERACTION_DATA);

            if (interaction_data instanceof CredExpiredRespAdditionalData) {

                String errMgs = UamsLanguageResource.getString("UAMSSERVLETUTIL.password_expired",
                        UamsServletUtil.getLocale());
                // The English text is used when the localized string cannot be found.
                if (errMgs == null) // could not retrieve the string from the localized strings file.....
                    errMgs = "Your password has expired and must be replaced.";
                httpSession.setAttribute(UamsServletUtil.ERROR_MESSAGE, errMgs);
            }

            else if (interaction_data instanceof CredChangeNotVerifiedAdditionalData) {
                String errMgs = UamsLanguageResource.getString("UAMSSERVLETUTIL.invalid_new_password",
                        UamsServletUtil.getLocale());
                if (errMgs == null) // could not retrieve the string from the localized strings file.....
                    errMgs = "Invalid new password. Password does not apply to password validation policy.";
                httpSession.setAttribute(UamsServletUtil.ERROR_MESSAGE, errMgs);
            } else {
                // When there is neither an expiry nor a rejected new password, the servlet sees
                // SKIP_FORM and redirects straight to the post-login servlet instead of showing
                // this form.
                DebugLog.log("N/A", this, "doPre", "the ChangePasswordStep step is not required. proceeding to the next step.");
                httpSession.setAttribute(UamsServletUtil.SKIP_FORM, "true");
                httpSession.setAttribute(UamsServletUtil.SKIP_STEP, "true");
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * mellano.uamsimpl.client.login.sso.servlet.ip.step.UamsLoginStep#doPost(
     * javax.servlet.ServletRequest, javax.servlet.ServletResponse)
     */
    @Override
    public UamsLoginStepResponse doPost(ServletRequest request,
            ServletResponse response) throws UamsOperationException {

        UamsLoginStepResponse authnStepResponse = new UamsLoginStepResponse();
        HttpSession httpSession = ((HttpServletRequest) request).getSession();

        String skipForm=(String)httpSession.getAttribute(UamsServletUtil.SKIP_FORM);
        // When doPre chose to skip, the response goes back empty, with neither an error message
        // nor login input.
        if(skipForm!=null && skipForm.equalsIgnoreCase("true")){
        return authnStepResponse;
        }

        String user = (String) httpSession.getAttribute(getLoginUsernameKey());

        String cred = request.getParameter(CREDENTIAL);
        String newCred = request.getParameter(NEW_CREDENTIAL);
        String confirmNewCred = request.getParameter(CONFIRM_NEW_CREDENTIAL);

        // The user name must be present, and each of the three passwords must be present and not
        // blank after trimming. A null user name means no name was stored in the session by the
        // credentials step.
        if (user == null || cred == null || ((cred != null) && cred.trim().length() == 0) ||
                newCred == null || ((newCred != null) && newCred.trim().length() == 0) ||
                confirmNewCred == null || ((confirmNewCred != null) && confirmNewCred.trim().length() == 0)) {
            String errMgs = UamsLanguageResource.getString("UAMSSERVLETUTIL.mandatory_input_missing",
                    UamsServletUtil.getLocale());
            if (errMgs == null) // could not retrieve the string from the localized strings file.....
                errMgs = "Please fill in all the mandatory fields.";
            authnStepResponse.setErrorMessage(errMgs);
            return authnStepResponse;
        }

        // A mismatch uses the policy message, so the user sees the same text as for a password the
        // policy rejects.
        if (!newCred.equals(confirmNewCred)) {
            String errMgs = UamsLanguageResource.getString("UAMSSERVLETUTIL.invalid_new_password",
                    UamsServletUtil.getLocale());
            if (errMgs == null) // could not retrieve the string from the localized strings file.....
                errMgs = "Invalid new password. Password does not apply to password validation policy.";
            authnStepResponse.setErrorMessage(errMgs);
            return authnStepResponse;

        }

        // Cleared once the input is valid, so a form sent back with an error message is shown again
        // by doPre as a user-requested change.
        httpSession.removeAttribute(UamsServletUtil.CHANGE_PASSWD_IND);

        UamsCredential old_credential = new UamsPasswordCredential(cred);

        UamsCredential new_credential = null;

        // If the service call fails, a plain password credential holding the new password is used
        // instead.
        if (pwd_service != null) {
            try {
                new_credential = pwd_service.createPasswordCredential(null, newCred);
            } catch (UamsException ex) { // not good.. just use the clear text password..
                new_credential = new UamsPasswordCredential(newCred);
            }
        } else
            new_credential = new UamsPasswordCredential(newCred);

        // The new credential goes in the additional attributes under "new_credential", while the
        // old password is passed as the main credential.
        Hashtable adtnl_attrs = new Hashtable();
        adtnl_attrs.put("new_credential", new_credential);

        LoginInputData login_input = new LoginInputData(user,
                old_credential, null, 1L,
                UamsServletUtil.getServiceProviderHost(request),
                UamsServletUtil.getIdentityProviderHost(), adtnl_attrs);

        authnStepResponse.setLoginInputData(login_input);

        return authnStepResponse;
    }
}
