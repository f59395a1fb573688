package mellano.uams.invocation;

import mellano.uams.UamsException;
import mellano.uams.UamsService;
import mellano.uams.sessionctrl.UamsSession;

/**
 * Defines the session provider api that is used in order to support multi-domains.
 * 
 */
public interface ISessionProvider extends UamsService {
	/**
	 * Decide whether the session provider supports the requested domain or not.
	 * 
	 * @param tokenDomain
	 * @return true if the domain is supported
	 */
	public boolean supports(String tokenDomain);

	/**
	 * Retrieves a new session object that is created by a different domain.
	 * 
	 * @param securityToken
	 * @return the session
	 * @throws UamsException
	 */
	public UamsSession getSession(String securityToken) throws UamsException;

	/**
	 * Refreshes the given session that was created by a different domain.
	 * 
	 * @param securityToken
	 * @param session
	 * @return the refreshed session
	 * @throws UamsException
	 */
	public UamsSession refreshSession(String securityToken, UamsSession session) throws UamsException;
}
