/*
 * Contract of an external security backend. It is set up with init and shut down with terminate,
 * and reports which activities it supports. Most other calls take a token, and cover session
 * checks, binding a token to a ticket, user names, login and logout, authorization decisions,
 * password validation and change, user profiles and session refresh.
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
 * An external security backend. Activity bits: 1 login, 2 refresh session, 4 authorization,
 * 8 profile, 16 password.
 */
public interface SecurityCallback
{
    public void init(String name, Properties props) throws OperationException;

    public void terminate() throws OperationException;

    /**
     * activities is a bit mask of the activity values; for example, 1 | 4 = 5 asks about login and
     * authorization together.
     */
    public boolean checkSupportedActivities(long activities);

    public boolean isTokenValid(String token) throws OperationException;

    public Object getSessionObject(String token) throws SessionValidationException, OperationException;

    public String bind(String token, String ticket) throws SessionValidationException, OperationException;

    public String getUserName(String token) throws SessionValidationException, OperationException;

    /**
     * Login activity (bit 1). Like logout, it declares only ActivityNotSupportedException, so it
     * can throw no other checked exception.
     */
    public SecurityLoginResponse login(SecurityLoginContext ctx, SecurityLoginInputData data)
        throws ActivityNotSupportedException;

    public boolean logout(String token) throws ActivityNotSupportedException;

    /**
     * Authorization activity (bit 4); accessContext carries the call's context for the decision on
     * resource.
     */
    public AuthorizationResult getAuthzDecision(String token, String resource, Map accessContext)
        throws SessionValidationException, ActivityNotSupportedException, OperationException;

    /**
     * Password activity (bit 16). Passwords come as char arrays, and validatePassword answers with
     * a boolean where changePassword answers with exceptions.
     */
    public boolean validatePassword(String token, String user, char[] oldPassword, char[] newPassword)
        throws SessionValidationException, SecurityViolationException,
               ActivityNotSupportedException, OperationException;

    public void changePassword(String token, String user, char[] oldPassword, char[] newPassword)
        throws SessionValidationException, SecurityViolationException, IllegalArgumentException,
               ActivityNotSupportedException, OperationException;

    /**
     * Profile activity (bit 8); returns the user's profile as a map.
     */
    public Map getUserProfile(String token)
        throws SessionValidationException, ActivityNotSupportedException, OperationException;

    /**
     * Refresh-session activity (bit 2); it returns nothing, so a failure shows only as an
     * exception.
     */
    public void refreshSession(String token)
        throws SessionValidationException, ActivityNotSupportedException, OperationException;
}
