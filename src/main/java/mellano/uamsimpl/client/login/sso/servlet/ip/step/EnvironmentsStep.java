/*
 * Drives the environment-selection page. doPre takes the list of logical environments from the
 * login context's interaction data, strips the "LE_" prefix and stores the names in the session
 * joined by "$". With exactly one environment and getSingleEnv enabled, it stores that name
 * instead and sets SKIP_FORM. doPost takes the chosen name from the request or from that session
 * value, adds the "LE_" prefix back and returns it as an additional attribute of LoginInputData.
 * doPre also sets the static namespace delimiter that doPost uses, so doPre must run first.
 */
package mellano.uamsimpl.client.login.sso.servlet.ip.step;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.shared.login.EnvironmentAdditionalData;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;

import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class EnvironmentsStep implements UamsLoginStep {

    /**
     * The joined names are kept in the session under the key "uams_sso_envList".
     */
    public static final String ENVS_LIST = "uams_sso_".concat("envList");
    public static final String ENVS_DELIMITER = "$";
    public static final String ENV_TAG = "env";
    public static final String LE_PREF = "LE_";
    /**
     * These fields are static, so the helper and delimiter set by one doPre call are shared by all
     * instances and requests.
     */
    protected static UamsObjectNameHelper nameSPHelper;
    public static String NM_SP_DELIMITER;
    private final String jsp = "/UamsForms/LoginStep3";

    /*
     * (non-Javadoc)
     *
     * @see mellano.uamsimpl.client.login.sso.servlet.ip.step.UamsLoginStep#getJsp()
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
     * @see mellano.uamsimpl.client.login.sso.servlet.ip.step.UamsLoginStep#doPre(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
     */
    @Override
    public void doPre(ServletRequest request, ServletResponse response) throws UamsOperationException {

        try {
            // The helper is looked up on each doPre call. Any failure becomes a
            // UamsOperationException, which the servlet turns into a redirect to the error page.
            nameSPHelper = (UamsObjectNameHelper) UamsSystem.getService(null, "UamsObjectNameHelper");

         } catch (Exception e) {
            DebugLog.log("N/A", this, "doPre - get NameSpace Helper service ", e.getMessage());
            throw new UamsOperationException(e.getMessage());
        }
        NM_SP_DELIMITER = nameSPHelper.getNamespaceNameDelimiter(null);

        HttpSession httpSession = ((HttpServletRequest) request).getSession();
        // An earlier change-password request is cleared here so that it does not carry over into
        // later steps.
        httpSession.removeAttribute(UamsServletUtil.CHANGE_PASSWD_IND);

        // retrieve environments from login context
        UamsLoginContext lc = (UamsLoginContext) httpSession.getAttribute(UamsServletUtil.LOGIN_CTX);

        Object adtnlData = lc.getProfile().get(UamsServletUtil.INTERACTION_DATA);
        if (adtnlData instanceof EnvironmentAdditionalData) {
            EnvironmentAdditionalData envdata = (EnvironmentAdditionalData) adtnlData;
            String[] envs = envdata.getEnvironments();
            StringBuffer envsList = new StringBuffer();
            String envName = null;
            // Each name gets a trailing "$", so {"LE_A", "B"} gives "A$B$". A name without the
            // prefix is kept as it is and logged.
            for (int i = 0; i < envs.length; i++) {
                envName = envs[i];
                if (envName.startsWith(LE_PREF))
                    envName = envName.substring(LE_PREF.length());
                else
                    DebugLog.log("N/A", this, "doPre", "The logical environment " +  envName +  "does not begin with LE prefix");
                envsList = envsList.append(envName).append(ENVS_DELIMITER);

                DebugLog.log("N/A", this, "doPre", "environment list is " + envsList);
             }
            // save the envs list in the session under ENVS_LIST

            if (envs.length == 1 && UamsServletUtil.getSingleEnv()) {
                // envName holds the last name from the loop, which with one entry is the only one.
                // doPost falls back to it under ENV_TAG when the form sends none. With zero
                // environments an empty list is stored.
                httpSession.setAttribute(UamsServletUtil.SKIP_FORM, "true");
                httpSession.setAttribute(ENV_TAG, envName);
            } else {
                httpSession.setAttribute(ENVS_LIST, envsList.toString());
            }
        } else {
            // object retrieved from login context was not as expected....
            // throw an exception
            String msg = "UamsLoginContext.getProfile().get(" + UamsServletUtil.INTERACTION_DATA +
            ") did not return an instanceof EnvironmentAdditionalData: ";
            // Any other type, or null, is reported by its class name or as null, and the exception
            // then stops the step.
            if (adtnlData != null)
                msg = msg + adtnlData.getClass().getName();
            else
                msg = msg + "object is null";

            DebugLog.log("N/A", this, "doPre", msg);
            throw new UamsOperationException(msg);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see mellano.uamsimpl.client.login.sso.servlet.ip.step.UamsLoginStep#doPost(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
     */
    @Override
    public UamsLoginStepResponse doPost(ServletRequest request, ServletResponse response) throws UamsOperationException {

        UamsLoginStepResponse authnStepResponse = new UamsLoginStepResponse();
        // retrieve selected environment from request parameter
        String selectedEnv = request.getParameter(ENV_TAG);
        // The session fallback covers the single-environment case, in which doPre skipped the
        // form.
        if (selectedEnv == null) {
            selectedEnv = (String) ((HttpServletRequest) request).getSession().getAttribute(ENV_TAG);
        }

        //set additional parameters, if such were passed within request
        if (UamsServletUtil.getAdditionalParams()) {
            // This runs before the emptiness check, so target parameters are taken even when no
            // environment was chosen.
            UamsServletUtil.setTargetParameters(request);
        }
        if (selectedEnv == null || selectedEnv.trim().length() == 0) {

            String errMgs = UamsLanguageResource.getString("UAMSSERVLETUTIL.env_is_missing",
                    UamsServletUtil.getLocale());
            if (errMgs == null) {
                errMgs = "Please select an environment from the list.";
            }
            authnStepResponse.setErrorMessage(errMgs);
        } else {
            // put selected environment in additional attributes
            Hashtable adtnlAttrs = new Hashtable(1);

            // When the name contains the namespace delimiter, "LE_" is inserted after each
            // occurrence of it, so the prefix lands on the part after the namespace. A plain name
            // is trimmed and prefixed, so " A " becomes "LE_A".
            if (selectedEnv.indexOf(NM_SP_DELIMITER) != -1)
                selectedEnv = selectedEnv.trim().replaceAll(NM_SP_DELIMITER, NM_SP_DELIMITER.concat("LE_"));
            else
                selectedEnv = ("LE_").concat(selectedEnv.trim());

            DebugLog.log("N/A", this, "doPost", "selected environment is " + selectedEnv);

            adtnlAttrs.put(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY, selectedEnv);

            // User and credential are null, because this step only adds the selected environment
            // under SELECTED_USER_ENV_KEY.
            UamsLoginInputData loginInput = new LoginInputData(null, null, null,
                    0L,
                    UamsServletUtil.getServiceProviderHost(request), UamsServletUtil.getIdentityProviderHost(),
                    adtnlAttrs);

            authnStepResponse.setLoginInputData(loginInput);
        }

        return authnStepResponse;
    }

}
