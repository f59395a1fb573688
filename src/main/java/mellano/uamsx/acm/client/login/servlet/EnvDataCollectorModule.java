package mellano.uamsx.acm.client.login.servlet;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.client.login.servlet.DataCollectorModule;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsx.acm.shared.login.EnvironmentsAdditionalData;

import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet data collector module supporting the selection of a user environment.
 */

public class EnvDataCollectorModule
    extends DataCollectorModule {

    /**
     * Delimiter between the environments passed to the choose environment form
     */
    public static char ENVS_DELIMITER = '$';

    /**
     * Request parameter name for the list of environments
     */
    public static final String ENVS_TAG = "envs";

    /**
     * Request parameter name for the chosen environment
     */
    public static final String CHOOSEN_ENV_TAG = "env";

    /**
     * Request parameter name for the application id
     */
    public static final String PN_APPLICATION_ID = "APP_ID";

    /**
     * <code>PN_UAMS_CHOOSE_ENV_FORM</code> forms Choose Environment name
     */
    public static final String PN_UAMS_CHOOSE_ENV_FORM = "/ChooseEnvForm.jsp";

    /**
     * <code>chooseEnvForm</code> forms Choose Environment full name
     */
    protected String chooseEnvForm = null;

    /**
     * <code>applicationId</code> Application ID
     */
    protected String applicationId = null;

    /**
     * Initializes the module.
     * 
     * @param mngCtx
     *            the instance of this Uams module
     * @param props
     *            the configuration parameters
     * @throws UamsOperationException
     *             if the module cannot be initialized.
     */
    public void init(UamsModuleManagmentContext mngCtx, UamsConfigProperties props)
        throws UamsOperationException {

        // No application id is read from the configuration here. The collector reads it from each
        // request or session instead.
        super.init(mngCtx, props);
    }

    /**
     * Creates the EnvDataCollector service
     * 
     * @return EnvDataCollector
     */
    protected UamsService createService() {
        return new EnvDataCollector();
    }

    /**
     * EnvDataCollectorModule collector service
     */
    protected class EnvDataCollector
        extends DataCollector {

        protected EnvDataCollector() {
            super();
        }

        protected boolean checkKnownResponseTypes(Object o) {

            // All base types are still accepted. An environment list is one extra accepted type.
            return super.checkKnownResponseTypes(o) || (o instanceof EnvironmentsAdditionalData);
        }

        /**
         * Reuses or creates the necessary LoginInputData based on the configuration
         * 
         * @param request
         * @param response
         * @return the login input data
         * @throws UamsOperationException
         */
        public UamsLoginInputData collectLoginData(ServletRequest request, ServletResponse response)
            throws UamsOperationException {

            UamsLoginInputData inData = super.collectLoginData(request, response);

            // This local variable hides the module field, so only the request or session value is
            // used.
            String applicationId = request.getParameter(PN_APPLICATION_ID);

            // An empty parameter counts as absent, and the "app_id" session attribute is tried
            // next.
            if ((applicationId == null) || (applicationId.equals(""))) {
                HttpSession httpSession = ((HttpServletRequest) request).getSession();
                applicationId = (String) httpSession.getAttribute("app_id");
            }

            // Null input data is returned unchanged, even when an id is present.
            if ((inData != null) && (applicationId != null)) {

                Hashtable h = inData.getIndata();

                // If there is no map, inData is rebuilt around a new one. The put below then fills
                // that map.
                if (h == null) {
                    h = new Hashtable();
                    inData = new LoginInputData(
                        inData.getName(),
                        inData.getCredential(),
                        inData.getTarget(),
                        inData.getRequestedFlags(),
                        inData.getClientHost(),
                        inData.getAccessPointHost(),
                        h);
                }

                h.put("appId", applicationId);
            }

            return inData;
        }

        /**
         * Reuses or creates the necessary LoginInputData based on the provided response.
         * If an environment must be chosen, redirects to the choose environment form.
         * 
         * @param ctx
         * @param request
         * @param response
         * @return the login input data, or null if none is available yet
         * @throws UamsOperationException
         */
        public UamsLoginInputData collectLoginData(
            UamsLoginContext ctx,
            ServletRequest request,
            ServletResponse response)
            throws UamsOperationException {

            UamsLoginInputData lDat = super.collectLoginData(ctx, request, response);

            if (lDat != null) {
                // Unlike the method above, there is no session fallback here. Only the request
                // parameter is used.
                String applicationId = request.getParameter(PN_APPLICATION_ID);
                if ((applicationId != null) && (lDat.getIndata() != null)) {
                    lDat.getIndata().put("appId", applicationId);
                }
                return lDat;
            }

            Object o = super.getStoredInteractionData(ctx);

            // Stored data that the base class recognizes is left to the base class, and null is
            // returned.
            if (super.checkKnownResponseTypes(o)) {
                return null;
            }

            Object interactData = getStoredInteractionData(ctx);

            if (!(interactData instanceof EnvironmentsAdditionalData)) {
                return null;
            }

            // A request that carries the chosen environment is turned straight into input data
            // that holds only that selection.
            String env = request.getParameter(CHOOSEN_ENV_TAG);

            if (env != null) {
                Hashtable h = new Hashtable(1);
                h.put(EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY, env);
                // Name, credential and target are null and the flags are 0, with localHost as both
                // client and access point host.
                UamsLoginInputData inData =
                    new LoginInputData(null, null, null, 0L, localHost, localHost, h);

                return inData;
            }

            EnvironmentsAdditionalData envData = (EnvironmentsAdditionalData) interactData;

            String[] envs = envData.getEnvironments();

            StringBuffer sb = new StringBuffer();

            // Every entry is followed by the delimiter, e.g. {"A","B"} becomes "A$B$".
            for (int i = 0; i < envs.length; i++) {
                sb.append(envs[i]).append(ENVS_DELIMITER);
            }

            try {

                // The form url base is the application-specific or default url from the info
                // collector.
                String chooseEnvForm = infoCollector.getUamsFormsUrl(request) + PN_UAMS_CHOOSE_ENV_FORM;

                // The result looks like base + "/ChooseEnvForm.jsp" + forward part + "&envs=A$B$".
                String urlStr =
                    chooseEnvForm
                        + prepareForwardURL(request)
                        + "&"
                        + ENVS_TAG
                        + '='
                        + sb.toString();

                UamsServletUtil.debugUrl(1, urlStr);
                ((HttpServletResponse) response).sendRedirect(urlStr);
                // Null after the redirect tells the caller that no input data is available yet.
                return null;

            } catch (Exception e) {
                // Any failure, including a failed redirect, is printed and rethrown as
                // UamsOperationException.
                String msg = UamsException.getNestedMessage("failed: ", e);
                System.out.println(msg);
                throw new UamsOperationException(msg);
            }
        }
    }
}
