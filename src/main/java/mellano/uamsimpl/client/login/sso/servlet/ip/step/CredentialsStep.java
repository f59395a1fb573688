/*
 * Handles the first login page, where the user enters a name and a password. doPre does nothing.
 * doPost stores the user name in the session for later steps. It then does one of three things:
 * routes to the password-change step, reports missing input, or returns LoginInputData built from
 * the name and password.
 */
package mellano.uamsimpl.client.login.sso.servlet.ip.step;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.login.UamsLoginInputData;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CredentialsStep implements UamsLoginStep {

    public static final String USERNAME = UamsServletUtil.USERNAME;
    public static final String PASSWORD = UamsServletUtil.PASSWORD;
    public static final String CHANGE_PASSWD_IND = UamsServletUtil.CHANGE_PASSWD_IND;
    /**
     * With a configured prefix, getJsp returns that prefix followed by this path.
     */
    private final String jsp = "/UamsForms/LoginStep1";

    /*
     * (non-Javadoc)
     *
     * @see
     * mellano.uamsimpl.client.login.sso.servlet.ip.step.UamsLoginStep#getJsp()
     */
    @Override
    public String getJsp() {
        if (UamsServletUtil.getFullUrlPrefix() == null) {
            return jsp;
        } else {
            String fullUrl = UamsServletUtil.getFullUrlPrefix().concat(jsp);
            return fullUrl;
        }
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
        // Nothing to do in pre-authn time (we are at the beginning). Do nothing.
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
        String PwCredential = request.getParameter(PASSWORD);

        // The user name is saved in the session whenever it is sent, even if the password is
        // missing, and ChangePasswordStep reads it under the same key.
        String userName = request.getParameter(USERNAME);
        //add userName to session if exists
        if (userName != null) {
            ((HttpServletRequest) request).getSession().setAttribute(USERNAME, userName);
        }
        String change_password_ind = request.getParameter(CHANGE_PASSWD_IND);
        // Any non-null value counts as a request to change the password. It is kept in the
        // session, where ChangePasswordStep.doPre finds it, and the response goes back without
        // login input or error. Without the parameter, the attribute is removed so that an earlier
        // request does not linger.
        if (change_password_ind != null) {
            //if user wants to change password, go to the Password changing step
            HttpSession session = ((HttpServletRequest) request).getSession();
            session.setAttribute(CHANGE_PASSWD_IND, change_password_ind);
            session.setAttribute(UamsServletUtil.SKIP_STEP, "true");
            return authnStepResponse;
        } else {
            ((HttpServletRequest) request).getSession().removeAttribute(CHANGE_PASSWD_IND);
        }
        // Only null is rejected here, so empty strings pass through into the credential.
        if (PwCredential == null || userName == null) {
            String errMgs = UamsLanguageResource.getString("UAMSSERVLETUTIL.mandatory_input_missing",
                    UamsServletUtil.getLocale());
            if (errMgs == null) {// could not retrieve the string from the localized strings file.....
                errMgs = "Please fill in all the mandatory fields.";
            }
            authnStepResponse.setErrorMessage(errMgs);
            return authnStepResponse;
        }

        // The password is wrapped directly, and unlike the password-change step no additional
        // attributes are passed.
        UamsLoginInputData loginInput = new LoginInputData(userName, new UamsPasswordCredential(PwCredential), null,
                0L, UamsServletUtil.getServiceProviderHost(request),
                UamsServletUtil.getIdentityProviderHost(), null);

        authnStepResponse.setLoginInputData(loginInput);
        return authnStepResponse;
    }
}
