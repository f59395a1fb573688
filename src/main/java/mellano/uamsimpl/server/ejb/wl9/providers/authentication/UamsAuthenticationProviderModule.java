/*
 * Extends the WebLogic 7 module so that WebLogic 9 gets authentication providers, which hand JAAS
 * login module configurations to the server. init runs the parent's setup first, then requires an
 * identity.asserter setting and looks the named service up in the management context.
 * createService returns the tracing provider, which wraps provider calls in debug entry and exit
 * logging and delegates the real work to the plain provider. The plain provider turns the
 * inherited control_flag string into a LoginModuleControlFlag in initialize, which has to run
 * before either configuration getter so that controlFlag is set.
 */
package mellano.uamsimpl.server.ejb.wl9.providers.authentication;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.HashMap;
import java.util.Hashtable;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;

import weblogic.management.security.ProviderMBean;
import weblogic.security.spi.AuthenticationProviderV2;
import weblogic.security.spi.IdentityAsserterV2;
import weblogic.security.spi.PrincipalValidator;
import weblogic.security.spi.SecurityServices;

/**
 * Authentication provider for WebLogic version <b>9</b>. <p>Supplies login module configurations for authentication and assertion.
 */
public class UamsAuthenticationProviderModule extends mellano.uamsimpl.server.ejb.wl7.providers.authentication.UamsAuthenticationProviderModule {

    /**
     * Identity asserter looked up from the <code>identity.asserter</code> setting.
     */
    protected IdentityAsserterV2 asserter = null;

    /**
     * Initializes this module and looks up the configured identity asserter.
     *
     * @exception UamsOperationException
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        // The parent's init runs before the setting check. When identity.asserter is missing, a
        // UamsConfigurationException is thrown and asserter keeps its null value.
        super.init(ctx, props);
	String delegateServiceName = props.getString("identity.asserter", null);
	if(delegateServiceName == null) {
	    throw new UamsConfigurationException("Not configured: identity.asserter");
	}
        // Whatever the context returns for that name has to implement IdentityAsserterV2, or the
        // cast throws ClassCastException.
        asserter = (IdentityAsserterV2)ctx.lookup(delegateServiceName);
    }


    // //////////////////////// //
    // Basic providers protocol //
    // //////////////////////// //

    /** @see mellano.uamsimpl.server.ejb.wl7.providers.authentication.UamsAuthenticationProviderModule#createService */
    protected UamsService createService() throws UamsOperationException {

	// The tracing subclass is returned every time, and each of its overridden methods decides
	// through DebugLog.isLoggable whether to log, so tracing costs little when debug logging is
	// off.
	return new TraceUamsAuthenticationProvider();

    }

    // ///////////// //
    // UAMS provider //
    // ///////////// //
    /**
     * WebLogic authenticator impl.
     */
    protected class UamsAuthenticationProvider implements AuthenticationProviderV2, UamsService {

	/** Compiled login module control flag */
	private LoginModuleControlFlag controlFlag;

	/**
	 * Init impl.
	 * @param mbean MBean
	 * @param ss services to initialise with
	 * @see weblogic.security.spi.AuthenticationProviderV2#initialize
	 */
	public void initialize(ProviderMBean mbean, SecurityServices ss) {
	    
	    // See if the control_flag string is valid.
	    if (control_flag.equalsIgnoreCase("REQUIRED")) {
		// The match ignores case, so "required", "Required" and "REQUIRED" all give REQUIRED.
		controlFlag = LoginModuleControlFlag.REQUIRED;
	    } else if (control_flag.equalsIgnoreCase("OPTIONAL")) {
		controlFlag = LoginModuleControlFlag.OPTIONAL;
	    } else if (control_flag.equalsIgnoreCase("REQUISITE")) {
		controlFlag = LoginModuleControlFlag.REQUISITE;
	    } else if (control_flag.equalsIgnoreCase("SUFFICIENT")) {
		controlFlag = LoginModuleControlFlag.SUFFICIENT;
	    } else {
		// Any value other than the four names stops initialization with an exception, and
		// controlFlag keeps its previous value.
		throw new IllegalArgumentException("Invalid flag value" + control_flag);
	    }
	}

	/** Dummy impl. */
	public String getDescription() {
	    // The server receives null as this provider's description.
	    return null;
	}

	/** Dummy impl. */
	public void shutdown() {	    
	}

	// //////////////////// //
	// AUTHENTICATION impl. //
	// //////////////////// //
	/**
	 * Populator of authenticator options
	 * @param options options <code>HashMap</code>
	 */
	protected void populateOptions(HashMap options) {
	    options.put("ticket.helper", ticket_helper);
	    options.put("loginsp.service", loginSP);
	    options.put("local.host", localHost);
	    // access.host gets the same localHost value as local.host, so the login module can read it
	    // under either key.
	    options.put("access.host", localHost);
	    options.put("trace", new Boolean(toTrace));
	    // This key is added only when a default environment is configured, so the login module
	    // sees the key as absent rather than mapped to null.
	    if(le_default_environment != null) {
		options.put("default.le.environment", le_default_environment);
	    }
	    options.put("use.weblogic.principal", new Boolean(useWLPrincipal));
	}

	/** WL method impl. */
	public AppConfigurationEntry getLoginModuleConfiguration() {
	    
	    // A new map is built on every call, so options given to one login configuration are never
	    // shared with another.
	    HashMap options = new HashMap();
	    
	    populateOptions(options);
	    
	    // If initialize has not run, controlFlag is still null here and goes into the entry as
	    // null.
	    return new AppConfigurationEntry(authn_login_module,
				      controlFlag, options);
	}

	////////////////////
	// ASSERTION impl //
	////////////////////
	/** WL method impl. */
	public AppConfigurationEntry getAssertionModuleConfiguration() {
	    
	    HashMap options = new HashMap();

	    populateOptions(options);
	    
	    // Apart from the module class name, this key is the only thing that sets the assertion
	    // configuration apart from the login configuration, because both start from the same
	    // populateOptions output.
	    options.put("IdentityAssertion", "true");

	    return new AppConfigurationEntry(assert_login_module,
					     controlFlag, options);
	}

	/** @see weblogic.security.spi.AuthenticationProvider */
	public PrincipalValidator getPrincipalValidator() {
	    // Returns the validator inherited from the outer module unchanged.
	    return validator;
	}

	/** @see weblogic.security.spi.AuthenticationProvider */
	public IdentityAsserterV2 getIdentityAsserter() {
	    // This provider exposes no identity asserter to the server, and the asserter field set in
	    // init is not returned here.
	    return null;
	}
	
    } // end of inner class UamsAuthenticationProvider
    
    /** 
     * Method tracing implementation.
     */
    protected class TraceUamsAuthenticationProvider extends UamsAuthenticationProvider {

	protected TraceUamsAuthenticationProvider() {
	    super();
	}
	
	public void initialize(ProviderMBean mbean, SecurityServices ss) {
	    // The loggable check comes before the Hashtable is built, so no map is allocated when
	    // debugging is off. Null arguments become the string "null" because Hashtable rejects null
	    // values.
	    if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
		Hashtable params = new Hashtable();
		params.put("mbean", ((mbean == null)?"null":mbean));
		params.put("services", ((ss == null)?"null":ss));
		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,  "method entry", params);
	    }

	    // real work
	    super.initialize(mbean, ss);

	    // The exit record carries no parameters and is checked for loggability separately from the
	    // entry record.
	    if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
		Hashtable params = new Hashtable();
		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,  "method exit", params);
	    }
	}

	/**
	 * The parent's getters call populateOptions, and that call dispatches to this override, so
	 * each traced getter call logs nested populateOptions entry and exit records inside its own.
	 */
	protected void populateOptions(HashMap options) {
	    if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
		Hashtable params = new Hashtable();
		params.put("options", ((options == null)?"null":options));
		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,  "method entry", params);
	    }

	    // real work
	    super.populateOptions(options);

	    if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
		Hashtable params = new Hashtable();
		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,  "method exit", params);
	    }
	}

	/**
	 * The entry record for this getter carries an empty parameter map because it takes no
	 * arguments.
	 */
	public AppConfigurationEntry getLoginModuleConfiguration() {
	    if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
		Hashtable params = new Hashtable();
		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,  "method entry", params);
	    }

	    // real work
	    AppConfigurationEntry returnObject = super.getLoginModuleConfiguration();

	    if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
		Hashtable params = new Hashtable();
		// The whole AppConfigurationEntry is logged as the exit parameter, so its string form ends
		// up in the debug log.
		params.put("returnObject", ((returnObject == null)?"null":returnObject));
		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,  "method exit", params);
	    }
	    // The entry from the plain provider is returned unchanged, so tracing never changes what
	    // the server receives.
	    return returnObject;
	}

	/**
	 * Mirrors the login configuration tracing, and the options inside include the
	 * IdentityAssertion flag added by the plain provider.
	 */
	public AppConfigurationEntry getAssertionModuleConfiguration() {
	    if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
		Hashtable params = new Hashtable();
		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,  "method entry", params);
	    }

	    // real work
	    AppConfigurationEntry returnObject =super.getAssertionModuleConfiguration();

	    if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
		Hashtable params = new Hashtable();
		params.put("returnObject", ((returnObject == null)?"null":returnObject));
		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,  "method exit", params);
	    }

	    // Returns the assertion entry built by the parent without altering it.
	    return returnObject;
	}
    } // end of inner class TraceUamsAuthenticationProvider

    
}
