package mellano.uamsimpl.client.login.direct;

import mellano.uams.UamsCredential;
import mellano.uams.login.direct.DirectLoginService;
import mellano.uams.login.direct.UamsDirectLoginContext;

import java.io.File;

/**
 * Direct login with a credential (e.g. a client token credential) given as an object or in a file.
 */
public interface CredDirectLoginService extends DirectLoginService {

    public UamsDirectLoginContext login(String username, File credFile);

    public UamsDirectLoginContext login(String username, File credFile, String applicationId, String environment);

    public UamsDirectLoginContext login(String username, UamsCredential cred);

    public UamsDirectLoginContext login(String username, UamsCredential cred, String applicationId, String environment);
}
