package mellano.uams.invocation;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsSystem;
import mellano.uams.invocation.ticket.ASMTicketUtils;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.shared.startup.UamsPrimaryStartupModule;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.ArrayList;
import java.util.List;

public class SessionProviderManager extends UamsAbstractModule {

	/**
	 * Used when neither domain.initial.ctx.factory nor a per-domain factory property is set.
	 */
	public static final String DEFAULT_INITIAL_CTX_FACTORY = "weblogic.jndi.WLInitialContextFactory";

	/**
	 * domain.initial.ctx.factory The name of the configuration property of the
	 * initial context factory class name. If configured, it is the default for
	 * each domain. If not configured the weblogic factory is used.
	 */
	public static final String PN_INITIAL_CTX_FACTORY = "domain.initial.ctx.factory";

	/**
	 * Property name of session providers
	 */
	public static final String PN_SESSION_PROVIDERS = "session.providers";
	
	/**
	 * Property name of local domain, required to support cross domain session creation.
	 */
	public static final String PN_LOCAL_DOMAIN = "local.domain";

	/**
	 * Property name of domain names, required to support different multi domains.
	 */
	public static final String PN_DOMAIN_NAMES = "domain.names";
	
	/**
	 * Session expiration property name
	 */
	public static final String PN_SESSION_EXPIRATION = "session.expiration";
	
	/**
	 * Session idle time property name
	 */
	public static final String PN_SESSION_IDLE_TIME = "session.idle.time";

	/**
	 * Session cache TTL property name
	 */
	public static final String PN_SESSION_CACHE_TTL = "session.cache.ttl";

	/**
	 * The session providers, one per external domain configured in the
	 * domain.names property
	 */
	private List<ISessionProvider> multiDomainSessionProviders = new ArrayList<ISessionProvider>();

	/**
	 * String containing the current domain name
	 * {@link mellano.uams.invocation.SessionProviderManager#PN_LOCAL_DOMAIN}
	 */
	private String localDomainName;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext
	 * , mellano.uams.module.UamsConfigProperties)
	 */
	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {

		// read all configuration properties.

		this.localDomainName = props.getString(PN_LOCAL_DOMAIN, null);
		// Without domain.names no providers are created, so the service returns null from
		// getSession and false from isSecurityTokenSupported for every token.
		String[] domainNames = props.getStringArray(PN_DOMAIN_NAMES, null);
		
		if (domainNames != null) {
			if (localDomainName == null) {
				UamsPrimaryStartupModule.logInitMessages("No local domain name is configured - localy created sessions can't be used in external domains", 4);
			}
			
			// read all session expiration related properties
			long sessionExpiration = props.getLong(PN_SESSION_EXPIRATION, 0L);
			long sessionIdleTime = props.getLong(PN_SESSION_IDLE_TIME, 0L);
			long sessionCacheTTL = props.getLong(PN_SESSION_CACHE_TTL, 0L);

			// Manage expiration timeout. Take the minimum of session expiration, session idle time and, if positive, cache TTL
			long newSessionExpirationTimeout = Math.min(sessionIdleTime, sessionExpiration);
			// Example: expiration 3600, idle time 900 and cache TTL 300 give 300 s; with TTL 0 the
			// result stays 900. An unset expiration or idle time (default 0) gives 0, so remote
			// sessions expire at the moment they are fetched.
			if (sessionCacheTTL > 0) {
				newSessionExpirationTimeout = Math.min(newSessionExpirationTimeout, sessionCacheTTL);
			}
			
			localDomainName = props.getString(PN_LOCAL_DOMAIN, null);
			// Global default for all domains; each domain may override it with
			// <name>_DOMAIN_INITIAL_CONTEXT_FACTORY.
			String initialContextFactory = props.getString(PN_INITIAL_CTX_FACTORY, DEFAULT_INITIAL_CTX_FACTORY);
			insertMultiDomainSessionProviders(localDomainName, domainNames, newSessionExpirationTimeout, initialContextFactory);
		} else if(this.localDomainName != null) {
			UamsPrimaryStartupModule.logInitMessages("No external domain names configured - external domain tickets can't be used in this domain", 4);
		}
		super.init(ctx, props);
	}

	private void insertMultiDomainSessionProviders(String localDomain, String[] domainNames,
			long newSessionExpirationTimeout, String initialContextFactory) throws UamsOperationException {
		ISessionProvider currentSessionProvider = null;
		for (String domainName : domainNames) {
			// Empty entries and the local domain are skipped, so no provider ever serves local
			// tickets. The comparison is case-sensitive.
			if (domainName.length() > 0 && (!domainName.equals(localDomain))) {
				String domainUrlProperty = domainName + "_DOMAIN_URL";
				// Read from UamsSystem, not from this module's properties; for a domain named EAST
				// the key is EAST_DOMAIN_URL.
				String domainUrl = UamsSystem.getProperty(domainUrlProperty, null);
				// A domain without a URL is logged and skipped; startup continues, and its tickets
				// are later reported as not configured.
				if (domainUrl == null) {
					UamsPrimaryStartupModule.logInitMessages("!! URL for domain " + domainName + " is not configured, please check your configuration !!", 2);
				} else {
					String domainInitialCtxFactoryProperty = domainName + "_DOMAIN_INITIAL_CONTEXT_FACTORY";
					String currentInitialCtxFactory = UamsSystem.getProperty(
							domainInitialCtxFactoryProperty, initialContextFactory);
					currentSessionProvider = new DomainSessionProvider(domainName, domainUrl, newSessionExpirationTimeout, currentInitialCtxFactory);
					multiDomainSessionProviders.add(currentSessionProvider);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsAbstractModule#createService()
	 */
	@Override
	protected UamsService createService() throws UamsOperationException {
		return new SessionProviderManagerService();
	}

	protected class SessionProviderManagerService implements ISessionProviderManager {

		@Override
		public UamsSession getSession(String securityToken, UamsSession session) throws UamsException {
			UamsSession retVal = null;
			retVal = tryGetRemoteDomainSession(securityToken, session);
			return retVal;
		}

		private UamsSession tryGetRemoteDomainSession(String securityToken, UamsSession session) throws UamsException {
			// Try each provider supporting the ticket's owner domain
			UamsException lastException = null;

			String ticketOwnerDomain = getTicketOwnerDomain(securityToken);
			// No readable owner domain, or the local one: return null so the caller keeps using
			// the local session.
			if (ticketOwnerDomain != null && !ticketOwnerDomain.equals(localDomainName)) {
				// If a domain is listed twice, each matching provider is tried in order; the first
				// success wins and only the last failure is thrown.
				for (ISessionProvider provider : multiDomainSessionProviders) {
					if (provider.supports(ticketOwnerDomain)) {
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, "The token: " + securityToken + " is supported by domain session provider " + provider.getClass().getName());
						try {
							return getSessionFromProvider(securityToken,
									session, provider);
						} catch (UamsException currentException) {
							lastException = currentException;
							continue;
						}
					}
				}
				
				if(lastException != null) {
					//Domain provider was found, but we failed while trying to get/refresh session on it.
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL,
							"Retrieving/refreshing session from a remote domain failed for ticket " + securityToken
							+ " : " + lastException.getMessage());
					throw lastException;
				}
				
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL,
						"Ticket " + securityToken
						+ " holds domain name " + ticketOwnerDomain
						+ " which is not configured, please check domain names configuration. Returning null");
			} else {
				// We don't have an external domain on current session - local session should be used
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, "No external domain exist on token " + securityToken + ". Returning null");
			}
			
			// Null covers both a local ticket and an unconfigured owner domain; only provider
			// failures throw.
			return null;
		}

		private UamsSession getSessionFromProvider(String securityToken,
				UamsSession session, ISessionProvider provider) throws UamsException {
			UamsSession retVal;
			// No current session means a first fetch from the remote domain; otherwise the
			// existing one is revalidated and its expiration extended.
			if (session == null) {
				retVal = provider.getSession(securityToken);
			} else {
				retVal = provider.refreshSession(securityToken, session);
			}
			return retVal;
		}

		@Override
		public boolean isSecurityTokenSupported(String securityToken) {
			String ticketOwnerDomain = getTicketOwnerDomain(securityToken);
			if (ticketOwnerDomain != null && !ticketOwnerDomain.equals(localDomainName)) {
				for (ISessionProvider provider : multiDomainSessionProviders) {
					// Check if this session provider supports this domain
					if (provider.supports(ticketOwnerDomain)) {
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, "The token: " + securityToken + " is supported by domain session provider " + provider.getClass().getName());
						return true;
					}
				}
				
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL,
						"Token " + securityToken
						+ " holds domain name " + ticketOwnerDomain
						+ " which is not configured, please check domain names configuration");
			} else {
				// We don't have an external domain on current session - local
				// session should be used
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL, "No external domain name exists on token " + securityToken + ". This token is not supported by session manager (external providers)");
			}
			return false;
		}

		/**
		 * Retrieves the given security token's owner domain name
		 * 
		 * @param securityToken
		 * @return the owner domain name, or null if missing or unreadable
		 */
		private String getTicketOwnerDomain(String securityToken) {
			String ownerDomain = null;
			try {
				ownerDomain = ASMTicketUtils.getTicketOwnerDomainName(securityToken);
			} catch (UamsOperationException e) {
				// An unparsable ticket is treated like one without a domain, so it falls back to
				// local handling instead of failing.
				return null;
			}
			// An empty domain name counts as no domain.
			if (ownerDomain == null || ownerDomain.length() <= 0) {
				return null;
			}
			return ownerDomain;
		}
	}
}
