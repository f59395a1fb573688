/*
 * Builds the naming environment for the inherited proxy with a fixed WebLogic context factory, so
 * only backend.url is read from the configuration.
 */
package mellano.uamsx.external.callback.ejb;

import mellano.uamsx.external.OperationException;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;

public class EJBWebLogicSecurityCallbackProxy extends EJBSecurityCallbackProxy {

	/**
	 * Initial context factory
	 */
	public static final String INITIAL_CTX_FACTORY = "weblogic.jndi.WLInitialContextFactory";

	protected Hashtable initEnvironment(Properties props) throws OperationException {
		Hashtable env = new Hashtable(4);
		env.put(Context.PROVIDER_URL, getURL(props));
		env.put(Context.INITIAL_CONTEXT_FACTORY, INITIAL_CTX_FACTORY);
		// Principal and credentials are set to a fixed value rather than read from props.
		env.put(Context.SECURITY_CREDENTIALS, "");
		env.put(Context.SECURITY_PRINCIPAL, "");
		return env;
	}

}
