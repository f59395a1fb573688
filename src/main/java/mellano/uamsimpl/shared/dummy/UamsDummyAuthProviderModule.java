/*
 * Provides an authentication provider for the server's security framework, assembled from services
 * and settings read in init. init looks up a ticket helper, a login security provider, a principal
 * validator and an identity asserter by the names configured. It also records the local host name,
 * the login module class names and the control flag. The inner provider turns these into login
 * module configuration entries, with the ticket helper, login provider and host in their options,
 * and it hands out the validator and asserter. init must run before the provider's initialize,
 * which reads the control flag.
 */
package mellano.uamsimpl.shared.dummy;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

import java.net.InetAddress;
import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;

import weblogic.management.security.ProviderMBean;
import weblogic.security.spi.ApplicationRemovalException;
import weblogic.security.spi.ApplicationVersionCreationException;
import weblogic.security.spi.ApplicationVersionRemovalException;
import weblogic.security.spi.AuthenticationProvider;
import weblogic.security.spi.IdentityAsserter;
import weblogic.security.spi.PrincipalValidator;
import weblogic.security.spi.SecurityServices;
import weblogic.security.spi.VersionableApplicationProvider;

public class UamsDummyAuthProviderModule extends UamsAbstractModule {

    /**
     * Configuration keys that name the services to look up in the management context; the first
     * two are also reused as option keys in populateOptions.
     */
    public static final String PN_TICKET_HELPER = "ticket.helper";

    public static final String PN_LOGIN_SP = "loginsp.service";

    public static final String PN_PRINCIPAL_VALIDATOR =
        "principal.validator";
    public static final String PN_IDENTITY_ASSERTER = "identity.asserter";
    /**
     * Option keys under which populateOptions puts the host name; both receive the same local host
     * value.
     */
    public static final String PN_LOCAL_HOST = "local.host";

    public static final String PN_ACCESS_HOST = "access.host";

    public static final String PN_AUTHENTICATION_LOGIN_MODULE =
        "authentication.login.module";


    public static final String PN_IDENTITY_ASSERTION_LOGIN_MODULE =
        "identity_assert.login.module";

    public static final String PN_LOGIN_CONTROL_FLAG = "control.flag";

    /**
     * Class names used as the login modules when the configuration does not set them.
     */
    public static final String DEFAULT_AUTHENTICATION_LOGIN_MODULE =
        "mellano.uamsimpl.server.ejb.wl7.providers.authentication." +
        "UamsUserPwdLoginModuleImpl";

     public static final String DEFAULT_IDENTITY_ASSERTION_LOGIN_MODULE =
        "mellano.uamsimpl.server.ejb.wl7.providers.authentication." +
        "UamsTicketLoginModuleImpl";

     /**
      * Default control flag, read case-insensitively by initialize.
      */
     public static final String DEFAULT_LOGIN_CONTROL_FLAG = "REQUIRED";

     /**
      * References obtained in init and cleared in terminate; the provider reads them through the
      * outer instance.
      */
     protected UamsTicketHelper ticket_helper = null;

     protected UamsLoginSP loginSP = null;

     protected PrincipalValidator validator = null;
     protected IdentityAsserter asserter = null;
     protected String authn_login_module = null;
     protected String assert_login_module = null;
     protected String control_flag = null;
     protected String localHost = null;


    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
        throws	UamsOperationException   {

        super.init(ctx, props);

        // Each required service follows the same steps: a missing name is a configuration error,
        // and a lookup that returns null is an operation error. The first failure stops init.
        String delegateServiceName = props.getString(PN_TICKET_HELPER, null);
        if (delegateServiceName == null) {
            throw new UamsConfigurationException("Not configured: " + 
                                                 PN_TICKET_HELPER);
        }

        ticket_helper = 
            (UamsTicketHelper)ctx.lookup(delegateServiceName);

        if (ticket_helper == null) {
            throw new UamsOperationException("Service not found: " + 
                                             delegateServiceName);
        }

        //retrieve login sp instance
        delegateServiceName = props.getString(PN_LOGIN_SP, null);
        if (delegateServiceName == null) {
            throw new UamsConfigurationException("Not configured: " + 
                                                 PN_LOGIN_SP);
        }

        loginSP = 
            (UamsLoginSP)ctx.lookup(delegateServiceName);

        if(loginSP == null) {
            throw new UamsOperationException("Service not found: " + 
                                             delegateServiceName);    
        }

        delegateServiceName = props.getString(PN_PRINCIPAL_VALIDATOR, null);
        if (delegateServiceName == null) {
            throw new UamsConfigurationException("Not configured: " + 
                                                 PN_PRINCIPAL_VALIDATOR);
        }

        validator = 
            (PrincipalValidator)ctx.lookup(delegateServiceName);

        if (validator == null) {
            throw new UamsOperationException("Service not found: " + 
                                             delegateServiceName);    
        }

        delegateServiceName = props.getString(PN_IDENTITY_ASSERTER, null);
        if (delegateServiceName == null) {
            throw new UamsConfigurationException("Not configured: " + 
                                                 PN_IDENTITY_ASSERTER);
        }

        // The asserter has no null check after its lookup, so getIdentityAsserter returns whatever
        // the context returned.
        asserter = (IdentityAsserter)ctx.lookup(delegateServiceName);

        try {
            // Resolved once in init and reused for every configuration entry built afterwards.
            localHost = InetAddress.getLocalHost().getHostName();
        } catch(Exception ex) {
            throw new UamsOperationException("Failed to obtain local host name", 
                                             ex);
        }



        // These three settings fall back to the defaults above, so they never raise a
        // configuration error.
        authn_login_module = props.getString(PN_AUTHENTICATION_LOGIN_MODULE, 
                                             DEFAULT_AUTHENTICATION_LOGIN_MODULE);

        assert_login_module = 
                props.getString(PN_IDENTITY_ASSERTION_LOGIN_MODULE,
                                DEFAULT_IDENTITY_ASSERTION_LOGIN_MODULE);

        control_flag = props.getString(PN_LOGIN_CONTROL_FLAG, 
                                       DEFAULT_LOGIN_CONTROL_FLAG);
    }

    /**
     * @see UamsAbstractModule#terminate()
     */
    public void terminate() throws UamsOperationException {
        super.terminate();

        // Clearing the references leaves later option maps holding nulls for the ticket helper and
        // login provider.
        validator = null;
        asserter =null;
        loginSP  = null;
        ticket_helper =  null;
    
    }

    /**
     * @see abstract method UamsAbstractModule.createService()
     */
    protected UamsService createService() throws UamsOperationException {
        return new UamsAuthenticationProvider();
    }





    //Inner class implementing the service interface -----------------
    protected class UamsAuthenticationProvider implements
        AuthenticationProvider, VersionableApplicationProvider, UamsService{


        /**
         * Set only by initialize; it stays null until then, and the AppConfigurationEntry
         * constructor rejects a null flag.
         */
        private AppConfigurationEntry.LoginModuleControlFlag controlFlag;
    

        public void initialize(ProviderMBean mbean, SecurityServices services) {

            // Matches the configured text against the four standard login module control flags,
            // ignoring case, so "required" and "REQUIRED" both pick REQUIRED.
            if(UamsDummyAuthProviderModule.this.control_flag.equalsIgnoreCase("REQUIRED")) {

                this.controlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;

            } else if(UamsDummyAuthProviderModule.this.control_flag.equalsIgnoreCase("OPTIONAL")) {

                this.controlFlag = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;

            } else if(UamsDummyAuthProviderModule.this.control_flag.equalsIgnoreCase("REQUISITE")) {

                this.controlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;

            } else if(UamsDummyAuthProviderModule.this.control_flag.equalsIgnoreCase("SUFFICIENT")) {

                this.controlFlag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;

            } else {

                // Any other value, such as "mandatory", stops initialization with an unchecked
                // exception; the message puts the value directly after the text, with no
                // separator.
                throw new IllegalArgumentException("Invalid flag value" + 
                                                   UamsDummyAuthProviderModule.this.control_flag);

            }
        }
    

        public String getDescription() {

            // No description is provided, and shutdown releases nothing; the references are
            // cleared in the module's terminate.
            return null;

        }
    
        public void shutdown() {            
        }
    
    
        /**
         * Fills the options that the login modules receive. The service objects themselves are
         * placed in the map, not their names.
         */
        protected void populateOptions (HashMap options) {



            options.put(UamsDummyAuthProviderModule.PN_TICKET_HELPER, 
                        UamsDummyAuthProviderModule.this.ticket_helper);

            options.put(UamsDummyAuthProviderModule.PN_LOGIN_SP, 
                        UamsDummyAuthProviderModule.this.loginSP);

            options.put(UamsDummyAuthProviderModule.PN_LOCAL_HOST, 
                        UamsDummyAuthProviderModule.this.localHost);

            
            options.put(UamsDummyAuthProviderModule.PN_ACCESS_HOST, 
                        UamsDummyAuthProviderModule.this.localHost);


            // toTrace is a field inherited from the module base class; it is boxed because the
            // options map holds objects.
            options.put("trace", new Boolean(UamsDummyAuthProviderModule.this.toTrace));


        }


    

        public AppConfigurationEntry getLoginModuleConfiguration() {

            HashMap options = new HashMap();
            populateOptions(options);
        
            // A fresh options map is built on each call, so entries already handed out are not
            // changed by later calls.
            return new AppConfigurationEntry(UamsDummyAuthProviderModule.this.authn_login_module,  controlFlag, options);
        }
    



    

        public AppConfigurationEntry getAssertionModuleConfiguration() {
            HashMap options = new HashMap();
            populateOptions(options);
            // Added after the shared options so that the assertion module can tell it is running
            // for identity assertion; the username and password module does not receive it.
            options.put("IdentityAssertion", "true");

            return new AppConfigurationEntry(UamsDummyAuthProviderModule.this.assert_login_module,  controlFlag, options);

        }



    
        public PrincipalValidator getPrincipalValidator() {
            return UamsDummyAuthProviderModule.this.validator;
        }
    
        public IdentityAsserter getIdentityAsserter() {
            return UamsDummyAuthProviderModule.this.asserter;
        }

        /**
         * The application version callbacks keep no state and never throw.
         */
        public void createApplicationVersion(String appName, String 
                                             versionName)
            throws ApplicationVersionCreationException {
        }
    
        public void deleteApplicationVersion(String versionName) throws ApplicationVersionRemovalException {
        }
    
        public void deleteApplication(String appName) throws ApplicationRemovalException {
        }

    }

}
