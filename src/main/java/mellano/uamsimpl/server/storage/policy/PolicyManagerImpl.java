package mellano.uamsimpl.server.storage.policy;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsObjectPolicy;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.server.storage.DelegationManagerImpl;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Extends the DelegationManager to implement policy for the given UAMS objects.
 * Usually this manager is used as a decorator of the "real" manager which can be
 * based for example on RDBMS.
 * 
 * The Policy Manager delegates the requests to the real manager after verifying the new object.
 * The main purpose is to establish a layer oriented architecture of the Uams framework.
 * 
 * @see DelegationManagerImpl
 * @see UamsManager
 */

public class PolicyManagerImpl extends DelegationManagerImpl implements UamsManager {

	/** Configuration option that defines the "real" manager implementation. */
	protected static final String PN_UAMS_MANAGER_CLASS = "policy.storage.class";

	/** Configuration option that defines policies for various credential types. */
	protected static final String PN_CREDPOLICY_CLASSES = "policy.credential.classes";

	/** Default real UAMS manager class, which is used if no property specified. */
	public static final String DEFAULT_UAMS_MANAGER_CLASS = "mellano.uamsimpl.server.storage.rdbms.RdbmsManagerImpl";

	/** Default set of credential/policies. Used if no property specified. */
	public static final String DEFAULT_CREDPOLICY_CLASSES =
		"mellano.uams.UamsPasswordCredential:mellano.uamsimpl.server.storage.policy.DigestUserPolicyImpl";

	/** Hastable that associates a credential class to it's policy */
	protected Hashtable m_credPolicies = null;

	/** Constructor */
	public PolicyManagerImpl() {
		try {
			setManager(
				(UamsManager) Class.forName(
					UamsSystem.getProperty(PN_UAMS_MANAGER_CLASS, DEFAULT_UAMS_MANAGER_CLASS)).newInstance());
			String str = UamsSystem.getProperty(PN_CREDPOLICY_CLASSES, DEFAULT_CREDPOLICY_CLASSES).trim();
			//link each credential policy class to its credentiel class
			if (str != null && !str.equals("")) {
				m_credPolicies = new Hashtable();
				StringTokenizer st = new StringTokenizer(str, ",");
				int i = st.countTokens();
				while (i > 0) {
					StringTokenizer tok = new StringTokenizer(st.nextToken(), ":", false);
					Class credClass = Class.forName(tok.nextToken().trim());
					UamsObjectPolicy policy = (UamsObjectPolicy) Class.forName(tok.nextToken().trim()).newInstance();
					m_credPolicies.put(credClass, policy);
					--i;
				} //while
			} //if
		} catch (Exception e) {
			System.err.println("Failed to intialialize policy manager");
			throw new Error(e.toString());
		} //try-catch
	} //constructor

	/**
	 * Destructor
	 */
	protected void finalize() throws Throwable {
		super.finalize();
	} //finalize

	/**
	 * Add a user to the storage. Validates the user to contain valid credentials
	 * and then passes the call to the delegator.
	 */
	public void addUser(Object session, UamsUser user) throws UamsException {
		if (m_credPolicies != null) {
			UamsCredential cred = user.getCredentials();
			if (cred == null)
				throw new UamsVerificationException("There are no credentials.");
			Class credClass = cred.getClass();
			UamsObjectPolicy policy = (UamsObjectPolicy) m_credPolicies.get(credClass);
			if (policy == null)
				throw new UamsVerificationException("Credential policy is not defined for " + credClass.getName());
			policy.verify(session, user, null, 2);
		} //if
		super.addUser(session, user);
	} //addUser

	/**
	 * Set the value of the object in the storage. 
	 * Validates the user to contain valid credentials
	 * and then passes the call to the delegator.
	 */
	public void setUser(Object session, UamsUser user) throws UamsException {
		UamsUser oldUser = UamsSystem.getUamsManager().getUser(null, user.getName());
		
		if (m_credPolicies != null) {
			UamsCredential cred = user.getCredentials();
			if (cred == null)
				throw new UamsVerificationException("There are no credentials.");
			if (!oldUser.getCredentials().equals(cred)) {
				UamsObjectPolicy policy = (UamsObjectPolicy) m_credPolicies.get(cred.getClass());
				if (policy == null)
					throw new UamsVerificationException("Credential policy is not defined for " + cred.getClass().getName());
				policy.verify(session, user, oldUser, 4);
			} //if
		} //if
		
		super.setUser(session, user);
	} //setUser
	
} //PolicyManagerImpl
