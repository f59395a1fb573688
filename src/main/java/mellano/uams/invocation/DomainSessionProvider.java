package mellano.uams.invocation;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsx.login.ejb.basic.UamsEjbBasicLogin;
import mellano.uamsx.login.ejb.basic.UamsEjbBasicLoginHome;
import mellano.uamsx.login.ejb.basic.UamsSessionWrapper;

import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * 
 * This Domain Session Provider is used to provide sessions for a single
 * supported remote domain, i.e. when a ticket was created by a domain that
 * is not the local domain.
 * 
 * It holds the attributes of the remote environment: the domain name, the
 * initial context factory and the jndi url.
 * 
 * It looks up a remote UamsEjbBasicLogin EJB on that domain and uses it to
 * retrieve or validate sessions.
 * 
 */
public class DomainSessionProvider implements ISessionProvider {

	private String supportedDomainName;
	private String supportedDomainUrl;
	/**
	 * Seconds; multiplied by 1000 when added to the current time in milliseconds.
	 */
	private long newSessionExpirationTimeout;
	private String domainInitialContextFactory;

	private UamsEjbBasicLogin remoteEjb = null;

	private Properties env = null;

	/**
	 * @param domainName
	 *            the supported domain name
	 * @param domainUrl
	 *            the jndi url of the domain
	 * @param sessionExpiration
	 *            expiration timeout in seconds for sessions from this domain
	 * @param initialContextFactory
	 *            the initial context factory class name
	 */
	public DomainSessionProvider(String domainName, String domainUrl, long sessionExpiration, String initialContextFactory) {
		supportedDomainName = domainName;
		supportedDomainUrl = domainUrl;
		newSessionExpirationTimeout = sessionExpiration;
		domainInitialContextFactory = initialContextFactory;

		// Create environment properties for this domain's naming context
		env = new Properties();
		// Built once and reused for every InitialContext that getRemote creates, so the factory
		// and URL cannot change after construction.
		env.put(Context.INITIAL_CONTEXT_FACTORY, domainInitialContextFactory);
		env.put(Context.PROVIDER_URL, supportedDomainUrl);
	}

	@Override
	public boolean supports(String tokenDomain) {
		boolean supports = false;
		// Exact, case-sensitive match on the configured name; a null domain is never supported.
		if (tokenDomain != null && tokenDomain.equals(supportedDomainName)) {
			supports = true;
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, "The received Domain name: " + tokenDomain + " is supported by this domain session provider with url "
					+ supportedDomainUrl);
		} else {
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, "The received Domain name: " + tokenDomain + " is NOT supported by this domain session provider: "
					+ supportedDomainName);
		}
		return supports;
	}

	@Override
	public UamsSession getSession(String securityToken) throws UamsException {
		Exception lastException = null;
		try {
			UamsEjbBasicLogin remote = getRemote(false);

			// Three attempts. A failure on the first retries with the same stub. A failure on the
			// second recreates the EJB before the third. A failure on the third is rethrown to the
			// outer catch and wrapped as UamsException.
			for (int i = 0; i < 3; i++) {
				try {
					UamsSessionWrapper sessionWrapper = remote.getLocalSession(securityToken);
					UamsSession session = (UamsSession) sessionWrapper.getSession();

					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, "Session was retrieved from domain: " + supportedDomainName + " For ticket: " + securityToken);

					// set expiration time
					session.setExpiration(System.currentTimeMillis() + (newSessionExpirationTimeout * 1000L));
					return session;
				} catch (RemoteException e) {
					lastException = e;
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Attempt number " + (i + 1) + " failed to get session from domain: "
							+ supportedDomainName + " For ticket:" + securityToken + " : " + lastException.getMessage());

					if (i == 1) {
						// Try to recreate remote ejb one additional time
						remote = getRemote(true);
					} else if (i == 2) {
						throw e;
					}
				} catch (GeneralSecurityException e) {
					// A security failure is not retried: the loop ends and the exception is
					// wrapped below.
					lastException = e;
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to Get session from domain: " + supportedDomainName + " For ticket:"
							+ securityToken + " : " + lastException.getMessage());
					break;
				}
			}
		} catch (Exception e) {
			// Also catches failures of getRemote, including the forced recreation inside the loop.
			lastException = e;
		}
		// Reached only through the break or the outer catch, because the loop either returns or
		// throws on its third pass, so lastException is never null here.
		DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to Get session from domain: " + supportedDomainName + " For ticket:" + securityToken
				+ " : " + lastException.getMessage());
		String errorMessage = "Getting session from domain " + supportedDomainName + " failed: " + lastException.getMessage();
		throw new UamsException(errorMessage, lastException);
	}

	@Override
	public UamsSession refreshSession(String securityToken, UamsSession session) throws UamsException {
		Exception lastException = null;

		try {
			UamsEjbBasicLogin remote = getRemote(false);

			for (int i = 0; i < 3; i++) {
				try {
					boolean isExternalTicketValid = remote.isValid(securityToken);

					if (isExternalTicketValid) {
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, "Session " + securityToken + " from domain " + supportedDomainName
								+ " is valid, updating expiration time");
						session.resetIdleTime();
						// Example: a timeout of 300 s sets expiration to now plus 300000 ms.
						session.setExpiration(System.currentTimeMillis() + (newSessionExpirationTimeout * 1000L));
						return session;
					} else {
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, "Session " + securityToken + " from domain " + supportedDomainName + " is NOT valid");
						// An invalid ticket ends as a UamsException to the caller, and the passed
						// session has not been touched by this point.
						throw new UamsOperationException("Ticket " + securityToken + " is no longer valid at domain "
								+ supportedDomainName);
					}
				} catch (RemoteException e) {
					lastException = e;
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Attempt number " + (i + 1) + " failed to refresh session from domain: "
							+ supportedDomainName + " For ticket:" + securityToken + " : " + lastException.getMessage());

					if (i == 1) {
						// Try to recreate remote ejb one additional time
						remote = getRemote(true);
					} else if (i == 2) {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			lastException = e;
		}
		DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to refresh session " + securityToken + " from domain " + supportedDomainName + ": "
				+ lastException.getMessage());
		String errorMessage = "Refreshing session " + securityToken + " from domain " + supportedDomainName + " failed: "
				+ lastException.getLocalizedMessage();
		throw new UamsException(errorMessage, lastException);
	}

    /**
     * Create a remote EJB API using a new InitialContext using environment
     * properties specific for relevant domain. This EJB can be used in order to get a
     * session on relevant domain or check if a certain ticket is valid on a
     * relevant domain. The cached remote ejb is returned unless recreation is forced.
     * The lookup is attempted twice before failing.
     *
     * @param force Specifies whether to force the recreation of remoteEjb
     * @return the remote EJB
     * @throws Exception if the lookup fails on both attempts
     */
	private UamsEjbBasicLogin getRemote(boolean force) throws Exception {
		// The stub is cached across calls; only a forced call or an empty cache does a new lookup.
		if (remoteEjb != null && !force) {
			// ejb is already initialized, return it
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, "Remote EJB is already initialized, recreation is not needed");
			return remoteEjb;
		}

		// Reinitialize a new remote EJB
		Context ctx = null;

		// Two lookup attempts. remoteEjb is assigned only after the lookup, create and both
		// narrows succeed, so a failed forced recreation leaves the previous stub cached.
		for (int i = 0; i < 2; i++) {
			try {
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, "Starting InitialContext for UamsEjbBasicLogin from url " + supportedDomainUrl);
				ctx = new InitialContext(env);

				Object obj = ctx.lookup("UamsEjbBasicLogin");
				UamsEjbBasicLoginHome home = (UamsEjbBasicLoginHome) PortableRemoteObject.narrow(obj, UamsEjbBasicLoginHome.class);
				remoteEjb = (UamsEjbBasicLogin) PortableRemoteObject.narrow(home.create(), UamsEjbBasicLogin.class);

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, "Remote EJB init successfully");

				// init succeeded - break
				closeContext(ctx);
				break;
			} catch (Exception e) {
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Attempt number " + (i + 1) + " failed to get remote EJB from domain "
						+ supportedDomainName + " with url " + supportedDomainUrl + " : " + e.getMessage());
				// The second failure is rethrown as is; the caller's outer catch wraps it.
				if (i == 1) {
					// close the context when the second attempt fails
					if (ctx != null)
						ctx.close();
					throw e;
				}
				closeContext(ctx);
			}
		}

		return remoteEjb;
	}

	private void closeContext(Context ctx) {
		if (ctx == null)
			return;
		try {
			ctx.close();
		} catch (Exception e) {
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, "Failed to close InitialContext for domain " + supportedDomainName + " : " + e.getMessage());
		}
	}

}
