/*
 * Declares the provider contract: log in from a context and input data, then check or end tickets
 * by string.
 */
package mellano.uams.login;

import mellano.uams.UamsService;

/** Login service provider. */
public interface UamsLoginSP extends UamsService
{
public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data);
public boolean isValidTicket(String ticket);
public boolean logout(String ticket);
}
