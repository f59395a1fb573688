package mellano.uamsimpl.client.login.sso.servlet.sp;

import mellano.uams.login.UamsLoginContext;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Refreshes the web session's login details (ticket, profile) of a request that passed the login filter.
 */
public interface RefreshSessionDetailsService {

    public UamsLoginContext refreshSessionDetails(ServletRequest servletRequest, ServletResponse servletResponse);
}
