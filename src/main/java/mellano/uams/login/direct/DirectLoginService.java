/*
 * Declares a login done in one call: name, credential, target, request flags, client and access
 * hosts and a Hashtable of extra data all go in at once, and a direct login context comes back.
 */
package mellano.uams.login.direct;

import mellano.uams.UamsCredential;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;

import java.util.Hashtable;

/** Login in one call with name and credential. */
public interface DirectLoginService extends UamsService
{
public UamsDirectLoginContext login(UamsLoginContext ctx, String name, UamsCredential cred, String target,
                                    long req_flags, String clientHost, String accessHost, Hashtable indata);
public boolean isValidTicket(String ticket);
public boolean logout(String ticket);
}
