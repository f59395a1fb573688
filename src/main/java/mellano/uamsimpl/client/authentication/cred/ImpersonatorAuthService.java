/*
 * Authenticates end users on behalf of a fixed impersonator account. The constructor loads a
 * delegate authentication service by class name from UamsSystem properties, logs the impersonator
 * in once with its configured password and keeps the returned ticket. Each later authenticate call
 * forwards the requested name to that delegate, with the stored ticket in place of the caller's
 * credential.
 */
package mellano.uamsimpl.client.authentication.cred;

import mellano.uams.UamsCredential;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.auth.UamsTicketCredential;

/**
 * Use case : Automatic impersonator service.
 * By the name of client-identity, this service authenticates
 * specific end-user, which is the user passed in requested name.
 * Name of impersonator user and impersonator user password are
 * taken from configuration.
 */
public class ImpersonatorAuthService implements UamsAuthenticationService
{

	protected static final String PN_IMPERSONATOR_AUTH_SERVICE_USER =
		"impersonator.auth.service.user";
	protected static final String PN_IMPERSONATOR_AUTH_SERVICE_CRED =
		"impersonator.auth.service.cred";
	protected static final String PN_IMPERSONATOR_AUTH_SERVICE_DELEGATE =
		"impersonator.auth.service.delegate";

	protected static final String DEFAULT_IMPERSONATOR_AUTH_SERVICE_USER = null;
	protected static final String DEFAULT_IMPERSONATOR_AUTH_SERVICE_CRED = null;
	protected static final String  DEAFULT_IMPERSONATOR_AUTH_SERVICE_DELEGATE = null;

	/**
	 * Flag bit ORed into every delegated request; for example, req_flags 0x2 reaches the delegate
	 * as 0x1000002.
	 */
	public static final long SSO = 0x1000000;
	protected String m_impUser = null;
	protected String m_impCred = null;
	protected UamsAuthenticationService m_delegateAuthS = null;
	protected String m_delegateTicket = null;

	public ImpersonatorAuthService() {
		m_impUser = UamsSystem.getProperty(PN_IMPERSONATOR_AUTH_SERVICE_USER, DEFAULT_IMPERSONATOR_AUTH_SERVICE_USER);
		m_impCred = UamsSystem.getProperty(PN_IMPERSONATOR_AUTH_SERVICE_CRED, DEFAULT_IMPERSONATOR_AUTH_SERVICE_CRED);
		String delegateService = UamsSystem.getProperty(PN_IMPERSONATOR_AUTH_SERVICE_DELEGATE, DEAFULT_IMPERSONATOR_AUTH_SERVICE_DELEGATE);
		try {
		// The delegate class needs a public no-argument constructor and must implement
		// UamsAuthenticationService; any reflection or cast failure becomes an Error.
		m_delegateAuthS = delegateService!=null?(UamsAuthenticationService)Class
		.forName(delegateService).newInstance():null;
		} catch (Exception e) { e.printStackTrace(); throw new Error("ImpersonatorAuthService >>> Failed initialize delegate authentication service . ");}
		if (m_delegateAuthS==null) throw new Error("ImpersonatorAuthService >>> Delegate authentication service not configured (" + PN_IMPERSONATOR_AUTH_SERVICE_DELEGATE + ").");
		// A failed login is turned into an Error below, so construction never completes without a
		// ticket.
		UamsAuthenticationContext ac = m_delegateAuthS.authenticate(null, m_impUser, new UamsPasswordCredential(m_impCred), null, 0,0, null );
		// status 1 means successful authentication
		m_delegateTicket =ac.getStatus()==1?ac.getTicket():null;
		if (m_delegateTicket==null) throw new Error("ImpersonatorAuthService >>> Delegate Authentication Failed.");
	}

	public UamsAuthenticationContext authenticate(UamsAuthenticationContext auth_ctx, String name, UamsCredential cred, String target_name, long req_flags, long req_time, Object in_data) {
		// The caller's cred is ignored; the ticket obtained at construction is reused for every
		// request.
		return m_delegateAuthS.authenticate(auth_ctx, name, new UamsTicketCredential(m_delegateTicket), target_name, req_flags|SSO, req_time,in_data);
	}

}
