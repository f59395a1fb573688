/*
 * Builds a WebLogic authentication provider from UAMS module configuration and hands it out as a
 * service. init resolves the ticket helper, the login service and the principal validator, reads
 * the login module class names and the control flag, and caches the local host name in module
 * fields. The inner provider classes are non-static, so they read those fields whenever WebLogic
 * calls them. The provider turns the flag into a JAAS control flag in initialize. It then builds
 * one AppConfigurationEntry for password login and one for identity assertion, and each carries an
 * options map that the login modules in this package read back by the same key strings. init must
 * therefore run before the provider is initialized, and terminate drops the delegate references.
 */
package mellano.uamsimpl.server.ejb.wl7.providers.authentication;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;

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

public class UamsAuthenticationProviderModule extends UamsAbstractModule {
        /**
         * The PN_ keys are read from configuration. Those passed on through populateOptions are
         * read back by the login modules as literal strings, so changing a value here breaks that
         * lookup.
         */
        public static final String PN_TICKET_HELPER = "ticket.helper";
        public static final String PN_LOGIN_SP = "loginsp.service";
        public static final String PN_PRINCIPAL_VALIDATOR = "principal.validator";
        public static final String PN_IDENTITY_ASSERTER = "identity.asserter";
        public static final String PN_LOCAL_HOST = "local.host";
        public static final String PN_ACCESS_HOST = "access.host";
        public static final String PN_AUTHENTICATION_LOGIN_MODULE = "authentication.login.module";
        public static final String PN_IDENTITY_ASSERTION_LOGIN_MODULE = "identity_assert.login.module";
        public static final String PN_LOGIN_CONTROL_FLAG = "control.flag";
        
        /**
         * Optional. When it is unset, no default environment reaches the login modules.
         */
        protected static final String PN_DEFAULT_LE_ENVIRONMENT = "default.le.environment";
        
        /**
         * These class names are used when the configuration names no login module; JAAS
         * instantiates the named class itself.
         */
        public static final String DEFAULT_AUTHENTICATION_LOGIN_MODULE = "mellano.uamsimpl.server.ejb.wl7.providers.authentication.UamsUserPwdLoginModuleImpl";
        public static final String DEFAULT_IDENTITY_ASSERTION_LOGIN_MODULE = "mellano.uamsimpl.server.ejb.wl7.providers.authentication.UamsTicketLoginModuleImpl";
        public static final String DEFAULT_LOGIN_CONTROL_FLAG = "REQUIRED";
        
        public static final String PN_USE_WL_PRINCIPAL = "use.weblogic.principal";
        public static final boolean DEFAULT_USE_WL_PRINCIPAL = false;
        
        /**
         * Filled by init and read by the inner provider classes at call time. terminate resets the
         * four delegate references but leaves the strings and the flag as they are.
         */
        protected UamsTicketHelper ticket_helper = null;
        protected UamsLoginSP loginSP = null;
        protected PrincipalValidator validator = null;
        protected IdentityAsserter asserter = null;
        protected String authn_login_module = null;
        protected String assert_login_module = null;
        protected String le_default_environment = null;
        protected String control_flag = null;
        protected String localHost = null;
        protected boolean useWLPrincipal;
        
	public UamsAuthenticationProviderModule() {
		super();
	}
	
	/**
	 * Resolves each required delegate in a fixed order and fails on the first problem. A missing
	 * property gives UamsConfigurationException, and a name the context cannot resolve gives
	 * UamsOperationException. Settings read after the delegates fall back to the defaults above.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException{
		super.init(ctx, props);
		
		String delegateServiceName = props.getString(PN_TICKET_HELPER, null);
		if (delegateServiceName==null) throw new UamsConfigurationException("Not configured: " + PN_TICKET_HELPER);
		// The cast throws ClassCastException if the named service has another type.
		ticket_helper = (UamsTicketHelper)ctx.lookup(delegateServiceName);
		if (ticket_helper==null) throw new UamsOperationException("Service not found: "+delegateServiceName);
		
		delegateServiceName = props.getString(PN_LOGIN_SP, null);
		if (delegateServiceName==null) throw new UamsConfigurationException("Not configured: " + PN_LOGIN_SP);
		loginSP = (UamsLoginSP)ctx.lookup(delegateServiceName);
		if (loginSP==null) throw new UamsOperationException("Service not found: "+delegateServiceName);
		
		delegateServiceName = props.getString(PN_PRINCIPAL_VALIDATOR, null);
		if (delegateServiceName==null) throw new UamsConfigurationException("Not configured: " + PN_PRINCIPAL_VALIDATOR);
		// With use.weblogic.principal set, the validator property is taken as a class name and
		// instantiated through its no-argument constructor instead of being looked up as a
		// service. Any reflection failure becomes UamsOperationException. The password login
		// module reads the same flag to choose which principal type it commits.
		useWLPrincipal = props.getBoolean(PN_USE_WL_PRINCIPAL, DEFAULT_USE_WL_PRINCIPAL);
		if (useWLPrincipal) {
		    try {
                Class valClass = Class.forName(delegateServiceName);
                validator = (PrincipalValidator)valClass.newInstance();
            }
            catch (Exception e) {
                throw new UamsOperationException("Validator class not instantiated: " + delegateServiceName + " " + UamsException.getNestedMessage(e));
            }
		}else {
		    validator = (PrincipalValidator)ctx.lookup(delegateServiceName);
	        if (validator==null) throw new UamsOperationException("Service not found: "+delegateServiceName);
		}
		
		delegateServiceName = props.getString(PN_IDENTITY_ASSERTER, null);
		if (delegateServiceName==null) throw new UamsConfigurationException("Not configured: " + PN_IDENTITY_ASSERTER);
		asserter = (IdentityAsserter)ctx.lookup(delegateServiceName);
		
		try {
			// Resolved once here. populateOptions later passes this same name as both the local
			// host and the access host.
			localHost = InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			throw new UamsOperationException("Failed to obtain local host name", ex);
		}
		
                // Each falls back to its default when absent. The control flag text is not checked
                // until the provider's initialize runs.
                authn_login_module = props.getString(PN_AUTHENTICATION_LOGIN_MODULE, DEFAULT_AUTHENTICATION_LOGIN_MODULE);
                assert_login_module = props.getString(PN_IDENTITY_ASSERTION_LOGIN_MODULE, DEFAULT_IDENTITY_ASSERTION_LOGIN_MODULE);
                control_flag = props.getString(PN_LOGIN_CONTROL_FLAG, DEFAULT_LOGIN_CONTROL_FLAG);             
                
                le_default_environment = props.getString(PN_DEFAULT_LE_ENVIRONMENT, null);
    }

        /**
         * Runs the base teardown first and then releases the delegates. After this,
         * getPrincipalValidator returns null and populateOptions puts null values into the
         * options.
         */
        public void terminate() throws UamsOperationException{
                super.terminate();
                validator = null;
                asserter = null;
                loginSP = null;
                ticket_helper = null;
        }
	
        /**
         * The service this module returns is always the tracing variant, so debug entry and exit
         * logging can wrap each overridden provider call.
         */
        protected UamsService createService() throws UamsOperationException{
                return new TraceUamsAuthenticationProvider();
        }
        
        /**
         * Adds entry and exit debug logs around each overridden call when the debug connectivity
         * level is enabled, and otherwise only delegates. Null arguments and results are logged as
         * the text "null" because Hashtable rejects null values.
         */
        protected class TraceUamsAuthenticationProvider extends UamsAuthenticationProvider {

                protected TraceUamsAuthenticationProvider(){
                        super();
                }       
                
                public void initialize(ProviderMBean mbean, SecurityServices services) {
                        if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                                Hashtable params = new Hashtable();
                                params.put("mbean", (mbean==null?"null":mbean));
                                params.put("services", (services==null?"null":services));
                                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
                        }
                        super.initialize(mbean, services);
                        if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                                Hashtable params = new Hashtable();
                                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
                        }
                }

                protected void populateOptions(HashMap options) {
                        if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                                Hashtable params = new Hashtable();
                                params.put("options", (options==null?"null":options));
                                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
                        }
                        super.populateOptions(options);
                        if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                                Hashtable params = new Hashtable();
                                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
                        }
                }

                public AppConfigurationEntry getLoginModuleConfiguration() {
                        if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                                Hashtable params = new Hashtable();
                                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
                        }
                        AppConfigurationEntry returnObject = super.getLoginModuleConfiguration();
                        if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                                Hashtable params = new Hashtable();
                                params.put("returnObject", (returnObject==null?"null":returnObject));
                                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
                        }
                        return returnObject;
                }

                public AppConfigurationEntry getAssertionModuleConfiguration() {
                        if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                                Hashtable params = new Hashtable();
                                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
                        }
                        AppConfigurationEntry returnObject = super.getAssertionModuleConfiguration();
                        if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                                Hashtable params = new Hashtable();
                                params.put("returnObject", (returnObject==null?"null":returnObject));
                                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
                        }
                        return returnObject;
                }
        }
        
        /**
         * The provider object WebLogic works with. Because it is an inner class, it reads the
         * enclosing module's fields when each method runs rather than copying them.
         */
        protected class UamsAuthenticationProvider implements AuthenticationProvider, VersionableApplicationProvider, UamsService {
                /**
                 * Set only by initialize. AppConfigurationEntry rejects a null flag, so both
                 * configuration getters need initialize to have run.
                 */
                private AppConfigurationEntry.LoginModuleControlFlag controlFlag;
                
                public UamsAuthenticationProvider(){
                        super();
                }
                
                public void initialize(ProviderMBean mbean,SecurityServices services) {        
                    // Matches the configured text case-insensitively against the four JAAS flags,
                    // so "sufficient" maps to SUFFICIENT. Any other text, including text with
                    // surrounding spaces, raises IllegalArgumentException, and a null control_flag
                    // (init not yet run) raises NullPointerException.
                    if(control_flag.equalsIgnoreCase("REQUIRED"))
                        controlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
                    else if(control_flag.equalsIgnoreCase("OPTIONAL"))
                        controlFlag = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
                    else if(control_flag.equalsIgnoreCase("REQUISITE"))
                        controlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
                    else if(control_flag.equalsIgnoreCase("SUFFICIENT"))
                        controlFlag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
                    else 
                        throw  new IllegalArgumentException("Invalid flag value" + control_flag);
		}
        
               /**
                * Nothing is held here to release; the module's terminate releases the delegates.
                */
               public void shutdown(){}
                
                public String getDescription(){
                        return null;
                }
        
                /**
                 * Fills the options that every login module of this provider receives. The default
                 * environment key is added only when configured, so login modules otherwise read
                 * null for it.
                 */
                protected void populateOptions(HashMap options) {
                        options.put(PN_TICKET_HELPER, ticket_helper);
                        options.put(PN_LOGIN_SP, loginSP);
                        options.put(PN_LOCAL_HOST, localHost);
                        options.put(PN_ACCESS_HOST, localHost);
                        // Boxed because the map holds objects; the password module reads it back
                        // as a Boolean and treats absence as false.
                        options.put("trace", new Boolean(toTrace));
                        if(le_default_environment != null)
                            options.put(PN_DEFAULT_LE_ENVIRONMENT, le_default_environment);
                        options.put(PN_USE_WL_PRINCIPAL, new Boolean(useWLPrincipal));
                }
                
                public AppConfigurationEntry getLoginModuleConfiguration(){
                        // A fresh map on each call keeps the two entries from sharing options, so
                        // the assertion marker added below never appears in the password entry.
                        HashMap options = new HashMap();
                        populateOptions(options);
                        return new AppConfigurationEntry(authn_login_module,
                         controlFlag,
                         options);
                }
                
                public AppConfigurationEntry getAssertionModuleConfiguration(){
                        HashMap options = new HashMap();
                        populateOptions(options);
                        // Marks the entry as the identity assertion one. The two login modules in
                        // this package do not read this key.
                        options.put("IdentityAssertion", "true");
                        // Both entries use the same control flag; only the login module class and
                        // this marker differ.
                        return new AppConfigurationEntry(assert_login_module,
                         controlFlag,
                         options);
                }

                /**
                 * Returns whichever validator init set up, a looked-up service or a reflected
                 * instance.
                 */
                public PrincipalValidator getPrincipalValidator(){
                        return validator;
                }

                public IdentityAsserter getIdentityAsserter(){
                        return null;
                }

                /**
                 * The application lifecycle callbacks keep no per-application state and do
                 * nothing.
                 */
                public void deleteApplication(String application_name) 
                                                 throws ApplicationRemovalException{
                }
                 
                public void createApplicationVersion(String application_name, 
                                                       String version_id) 
                                throws ApplicationVersionCreationException{
                }
                
                public void deleteApplicationVersion(String application_version) 
                                                 throws ApplicationVersionRemovalException{
                }
                
                
        }

}
