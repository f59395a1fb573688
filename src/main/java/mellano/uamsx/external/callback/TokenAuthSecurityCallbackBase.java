/*
 * Gives token-based callbacks a default SecurityCallback in which only isTokenValid must be
 * written by a subclass. init and terminate do nothing, so m_activities keeps its default of 1
 * unless a subclass changes it, and checkSupportedActivities tests requests against that mask.
 * Lookup methods return null and logout reports success. Login, authorization, password, profile
 * and session-refresh calls throw ActivityNotSupportedException naming the concrete class, so a
 * subclass overrides only what it supports.
 */
package mellano.uamsx.external.callback;

import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.SecurityViolationException;
import mellano.uamsx.external.authz.AuthorizationResult;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.external.sess.SessionValidationException;

import java.util.Map;
import java.util.Properties;

/**
 * This class represents a token-based authentication security callback.
 *
 */
public abstract class TokenAuthSecurityCallbackBase
    implements SecurityCallback {

    /**
     * the activities supported by this callback.
     */
    protected long m_activities = 1L;

    /**
     * Empty implementation.
     *
     */
    public void init(String name, Properties props)
        throws OperationException {
    }

    /**
     * Empty implementation.
     *
     */
    public void terminate()
        throws OperationException {
    }

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#checkSupportedActivities(long)
     */
    public boolean checkSupportedActivities(long activities) {

        // Any requested bit outside m_activities makes the result false. With m_activities = 1,
        // activities = 1 gives true, activities = 3 leaves bit 2 set and gives false, and
        // activities = 0 gives true.
        return (activities & ~m_activities) == 0;
    }

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#isTokenValid(String)
     */
    public abstract boolean isTokenValid(String token)
        throws OperationException;

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#getSessionObject(String)
     */
    public Object getSessionObject(String token)
        throws SessionValidationException, OperationException {

        // No session state is kept here, so every token, valid or not, yields null unless a
        // subclass overrides this.
        return null;
    }

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#bind(String, String)
     */
    public String bind(String token, String ticket)
        throws SessionValidationException, OperationException {

        // No binding takes place; null comes back for any token and ticket.
        return null;
    }

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#getUserName(String)
     */
    public String getUserName(String token)
        throws SessionValidationException, OperationException {

        // The token is not resolved to a user here, so callers get null and must handle it.
        return null;
    }

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#login(SecurityLoginContext, SecurityLoginInputData)
     */
    public SecurityLoginResponse login(SecurityLoginContext ctx,
                                       SecurityLoginInputData data)
        throws ActivityNotSupportedException {

        // Login is refused outright, since this base only checks existing tokens; the message
        // starts with getClass(), so it names the runtime subclass rather than this base.
        throw new ActivityNotSupportedException
            (getClass() + ".login is not supported");
    }

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#logout(String)
     */
    public boolean logout(String token)
        throws ActivityNotSupportedException {

        // Reports success without looking at the token, since this base holds nothing to release.
        return true;
    }

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#getAuthzDecision(String, String, Map)
     */
    public AuthorizationResult getAuthzDecision(String token, String resource,
                                                Map accessContext)
        throws SessionValidationException, ActivityNotSupportedException,
               OperationException {

        // Authorization decisions come only from a subclass override; without one, every call ends
        // here.
        throw new ActivityNotSupportedException
            (getClass() + ".getAuthzDecision is not supported");
    }

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#validatePassword(String, String, char[], char[])
     */
    public boolean validatePassword(String token, String user,
                                    char [] oldPassword, char [] newPassword)
        throws SessionValidationException, SecurityViolationException,
               ActivityNotSupportedException, OperationException {

        // Password rules are not checked here, so this throws instead of answering true or false.
        throw new ActivityNotSupportedException
            (getClass() + ".validatePassword is not supported");
    }

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#changePassword(String, String, char[], char[])
     */
    public void changePassword(String token, String user,
                               char [] oldPassword, char [] newPassword)
        throws SessionValidationException, SecurityViolationException,
               IllegalArgumentException, ActivityNotSupportedException,
               OperationException {

        // Password changes need a subclass override; this default never touches either password
        // array.
        throw new ActivityNotSupportedException
            (getClass() + ".changePassword is not supported");
    }

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#getUserProfile(String)
     */
    public Map getUserProfile(String token)
        throws SessionValidationException,
               ActivityNotSupportedException,
               OperationException {

        // No profile is available from a token at this level, so the call throws rather than
        // returning null or an empty map.
        throw new ActivityNotSupportedException(
            getClass() + ".getUserProfile is not supported"
        );
    }

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#refreshSession(String)
     */
    public void refreshSession(String token)
        throws SessionValidationException,
               ActivityNotSupportedException,
               OperationException {

        // Session refresh is unsupported; callers must expect this exception unless a subclass
        // overrides the method.
        throw new ActivityNotSupportedException(
            getClass() + ".refreshSession is not supported"
        );

    } // refreshSession

} // TokenAuthSecurityCallbackBase
