package mellano.uamsimpl.client.login.interactive;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.login.interactive.InteractiveDataCollector;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.LoginInputData;

/** Quiet service is a blocking data collector service for non-interactive application.
 * Input data should be delivered through system properties.
 */
public class QuietDataCollectorModule extends PromptDataCollectorModule {

    /** The name of the property that specifies the user name.
     */
    public static final String PN_USER_NAME = "user";

    /** The name of the property that specifies the password.
     */
    public static final String PN_PASSWORD = "password";

    /** property specify the target.
     */
    public static final String PN_TARGET = "target";

    /** username, password, target initial values.
     */
    protected String m_user;
    protected String m_password;
    protected String m_target;


    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext, mellano.uams.module.UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        // Runs first so localHost and the other inherited settings are set.
        super.init(ctx, props);

        // These values are only fallbacks; a JVM system property of the same name wins in
        // getProperty.
        m_user = props.getString(PN_USER_NAME, null);
        m_password = props.getString(PN_PASSWORD, null);
        m_target = props.getString(PN_TARGET, null);
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#createService()
     */
    protected UamsService createService() {
        // Invoked by the superclass field initializer, before this class's fields are set and
        // before init. QuietCollector reads m_user, m_password and m_target only when it is asked
        // for data.
        return new QuietCollector();
    }

    /** Quiet service is a blocking data collector service for non-interactive application.
     */
    protected class QuietCollector implements InteractiveDataCollector {

        /* (non-Javadoc)
         * @see mellano.uams.login.interactive.InteractiveDataCollector#collectLoginData()
         */
        public UamsLoginInputData collectLoginData() throws UamsOperationException {
            try {
                String name = getUserName();
                UamsCredential credential = getCredentials();
                String target = getTarget();

                // Uses localHost as the access host too, so access.host is not applied here. It
                // passes no extra data instead of the configured inData.
                return new LoginInputData(name, credential, target, 0,
                                          localHost, localHost, null);
            } catch (UamsNotFoundException e) {
                // A missing user or password ends the login with an operation error.
                throw new UamsOperationException(UamsException.getNestedMessage(null, e));
            }
        } /* end of collectLoginData */

        /** Return username.
         */
        protected String getUserName() throws UamsNotFoundException {
            return getProperty(PN_USER_NAME, m_user);
        }

        /** Return credentials.
         */
        protected UamsCredential getCredentials() throws UamsNotFoundException {
            return new UamsPasswordCredential(getProperty(PN_PASSWORD, m_password));
        } /* end of getCredentials */

        /** Return login target.
         */
        protected String getTarget() {
            String target = null;

            try {
                // A missing target is not an error and yields null.
                target = getProperty(PN_TARGET, m_target);
            }
            catch (UamsNotFoundException e) {
            }

            return target;
        } /* end of getTarget */

        /** getProperty from system properties.
         */
        protected String getProperty(String name, String def) throws UamsNotFoundException {
            // The system property comes first, then the configured value. If both are absent, the
            // property counts as not found.
            String temp = System.getProperty(name, def);
            if (temp == null) {
                throw new UamsNotFoundException("Property " + name + " was not found.");
            }
            return temp;
        }

        /* (non-Javadoc)
        * @see mellano.uams.login.interactive.InteractiveDataCollector#collectLoginData(mellano.uams.login.UamsLoginSPResponse)
        */
        public UamsLoginInputData collectLoginData(UamsLoginSPResponse response) throws UamsOperationException {
            // No interaction is supported. This null answer makes InteractiveLoginModule return
            // ctxREJECT whenever the LoginSP asks for more data.
            return null;
        }

        /* (non-Javadoc)
        * @see mellano.uams.login.interactive.InteractiveDataCollector#collectLoginData(mellano.uams.login.UamsLoginContext)
        */
        public UamsLoginInputData collectLoginData(UamsLoginContext context) throws UamsOperationException {
            // The context is ignored and the same configured values are sent again.
            return collectLoginData();
        }

        /* (non-Javadoc)
        * @see mellano.uams.login.interactive.InteractiveDataCollector#sendErrorMessage(java.lang.String)
        */
        public void sendErrorMessage(String message) throws UamsOperationException {
            // Errors go to standard error, without the prefix the prompt collector adds.
            System.err.println(message);
        }

    } /* end of class QuietCollector */


} /* end of class QuietDataCollectorModule */
