/*
 * Declares interactive login, started fresh or from a given context, with ticket checks and logout
 * by ticket string.
 */
package mellano.uams.login.interactive;

import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;

/** Login driven by an interactive data collector. */
public interface InteractiveLoginService extends UamsService
{
public UamsLoginContext login();
public UamsLoginContext login(UamsLoginContext inCtx);
public boolean logout(String ticket);
public boolean isValidTicket(String ticket);
}
