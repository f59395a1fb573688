package mellano.uamsx.external.callback.ejb;

import mellano.uamsx.external.OperationException;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.security.auth.Subject;

public class EJBWasSecurityCallbackProxy extends EJBSecurityCallbackProxy {

	/**
	 * Initial context factory
	 */
	public static final String INITIAL_CTX_FACTORY = "com.ibm.websphere.naming.WsnInitialContextFactory";

	protected Hashtable m_environment = new Hashtable(2);
	protected Subject m_subject = null;

	public EJBWasSecurityCallbackProxy() {
	}

	/**
	 * Called after the instance initiation
	 * 
	 * @param name
	 *            the name of the instance
	 * @param p
	 *            configuration parameters
	 * @throws OperationException
	 */
	public void init(String name, Properties p) throws OperationException {
		super.init(name, p);
	}

	protected Hashtable initEnvironment(Properties props) throws OperationException {
		Hashtable env = new Hashtable(4);
		env.put(Context.PROVIDER_URL, getURL(props));
		env.put(Context.INITIAL_CONTEXT_FACTORY, INITIAL_CTX_FACTORY);
		return env;
	}

}
