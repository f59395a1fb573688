package mellano.uamsimpl.client.login.direct;

import mellano.uams.login.direct.DirectLoginService;
import mellano.uams.login.direct.UamsDirectLoginContext;

/**
 * Direct login with user name and password (and an optional application id and environment).
 */
public interface DirectLoginServiceWrapper extends DirectLoginService {

    public UamsDirectLoginContext login(String user, String password);

    public UamsDirectLoginContext login(String user, String password, String applicationId);

    public UamsDirectLoginContext login(String user, String password, String applicationId, String environment);
}
