/*
 * Declares one step of a backend's login chain: it answers a login context and input data with a
 * response, and logs a token out.
 */
package mellano.uamsx.external.login;

import mellano.uamsx.external.ActivityNotSupportedException;

/**
 * One step of a backend's login chain.
 */
public interface LoginCallback
{
    public SecurityLoginResponse login(SecurityLoginContext ctx, SecurityLoginInputData data)
        throws ActivityNotSupportedException;

    public boolean logout(String token) throws ActivityNotSupportedException;
}
