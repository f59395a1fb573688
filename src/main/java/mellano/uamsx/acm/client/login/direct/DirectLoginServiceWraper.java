package mellano.uamsx.acm.client.login.direct;

import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.direct.DirectLoginService;

/**
 * Direct login with a short form taking user, password, environment and application id.
 */
public interface DirectLoginServiceWraper extends DirectLoginService
{
	public UamsLoginContext login(String user, String password, String environment, String applicationId);
}
