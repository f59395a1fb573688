package mellano.uamsx.external.callback;

import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsTicketHelper;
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
 * This class should be extended by clients that want to implement a
 * SecurityCallback.  The bind() method is not required by UAMSX and can be
 * ignored by most implementors.
 *
 */
public abstract class SecurityCallbackBase implements SecurityCallback {
    /**
     * the name with which this callback was registered by the framework.
     */
    protected String m_name = null;
    /**
     * the properties used to initialize this callback.
     */
    protected Properties m_props = null;

    /**
     * the activities supported by this callback.
     */
    protected long m_activities = 1L;

    /**
     * Called by the framework at initialization time.
     * User can call the base implementation of this method.
     *
     * @param name the name to be assigned to this callback.
     * @param props the properties required for initializing this callback.
     * @throws OperationException is thrown upon failure.
     */
    public void init(String name, Properties props)
        throws OperationException {

        // Both arguments are stored as given. props must be non-null, because getProperty is
        // called on it at once.
        m_name = name;
        m_props = props;
        // "callback.activities" is read as a decimal long bitmask. If it is absent, m_activities
        // keeps its current value, which is 1L by default (only the lowest activity bit).
        String temp = props.getProperty("callback.activities");
        if (temp != null) {
            try {
                // A value that does not parse leaves m_activities unchanged. For example, "5"
                // enables bits 0 and 2 (binary 101).
                m_activities = Long.parseLong(temp);
            }
            catch (NumberFormatException nfe) {
            }
        }
    } // init

    /**
     * Called by the framework during UAMSX termination.
     * Implementors can therefore provide clean shutdown.
     * User can call the base implementation of this method.
     *
     * @throws OperationException is thrown upon failure.
     */
    public void terminate()
        throws OperationException {

    } // terminate

    /**
     * Checks if the supplied activities are supported by this callback.
     *
     * @param activities a bitmask each bit of which represents an activity.
     *
     * @return true if the specified activity is supported by this callback,
     *         false otherwise.
     */
    public boolean checkSupportedActivities(long activities) {

        // This is true only when every requested bit is also set in m_activities. With
        // m_activities = 5 (101b), a request of 4 gives 4 & ~5 = 0, so the result is true. A
        // request of 2 gives 2, so the result is false. A request of 0 always returns true.
        return (activities & ~m_activities) == 0;
    } // checkSupportedActivities

    /**
     * Convenience method for validating tokens.
     * Returns true.
     *
     * @param token a token representing a session with the underlying
     *              security provider.
     *
     * @return true if the supplied token is valid, false otherwise.
     */
    public boolean isTokenValid(String token)
        throws OperationException {

        // The default accepts every token, null included. A subclass backed by a provider session
        // overrides this.
        return true;
    } // isTokenValid

    /**
     * Not required by UAMSX.  Some providers may use this for binding a
     * token to a shared ticket.
     * Returns null.
     */
    public String bind(String token, String ticket)
        throws SessionValidationException, OperationException {

        return null;
    } // bind

    /**
     * Performs authentication with the underlying security provider.
     * Login activity is supported by this implementation.
     *
     * @param ctx a SecurityLoginContext object.
     *
     * @param data a SecurityLoginInputData object representing login
     *             user credentials.
     *
     * @return SecurityLoginResponse the response representing the post
     *                               authentication state.
     *
     * @throws ActivityNotSupportedException is thrown if the callback
     *                                       can not support the invocation.
     */
    public SecurityLoginResponse login(SecurityLoginContext ctx,
                                       SecurityLoginInputData data)
        throws ActivityNotSupportedException {

        SecurityLoginResponse response = null;

        String ticket = data.getTicket();

        // A null ticket means a master login, which authenticates with username and password. Any
        // non-null ticket, even an empty one, means a slave login, and that ticket must first pass
        // validateTicket.
        boolean isMaster = ticket == null;

        if (!isMaster && !validateTicket(ticket)) {
            // On an invalid ticket a fresh context is returned, so the caller's ctx is left
            // untouched. Status 4 is the same status the login paths set for a
            // SecurityViolationException.
            ctx = new SecurityLoginContext();
            ctx.setStatus(SecurityLoginContext.REJECTED);
            response = new SecurityLoginResponse
                (ctx, new OperationException
                    ("The shared ticket is not valid"));
            return response;
        }

        if (isMaster) {
            // ctx may be null here. Both masterLogin and slaveLogin create a context in that case.
            response = masterLogin(ctx, data);
        }
        else {
            response = slaveLogin(ctx, data);
        }

        return response;
    } // login

    /**
     * Subclasses must implement this method to create a token for use in the
     * context of UAMSX slave uamsx/callback login.
     *
     * @return a security token representing an authenticated user login.
     *
     * @param ctx the context within which this token is being created.
     * @param data the input data used to create this token.
     * @throws OperationException is thrown upon failure.
     * @throws SecurityViolationException is thrown upon failure.
     */
    protected abstract String createNativeToken(SecurityLoginContext ctx,
                                                SecurityLoginInputData data)
        throws SecurityViolationException, OperationException;

    /**
     * Creates a response representing an authenticated login.
     *
     * @return a SecurityLoginResponse.
     *
     * @param ctx the SecurityLoginContext object.
     * @param data the SecurityLoginInputData object used to authenticate the
     *             user.
     */
    protected SecurityLoginResponse slaveLogin(SecurityLoginContext ctx,
                                               SecurityLoginInputData data) {

        SecurityLoginResponse response = null;
        if (ctx == null) {
            ctx = new SecurityLoginContext();
        }
        try {
            // Status 1 is set before token creation. If createNativeToken or the profile lookup
            // throws a checked exception, the catch blocks overwrite it with 4 or 3.
            ctx.setStatus(SecurityLoginContext.COMPLETE);
            // The token is stored before the profile lookup, so getNativeUserProfile can read it
            // from ctx.
            ctx.setNativeToken(createNativeToken(ctx, data));
            Map profile = getNativeUserProfile(ctx, data);
            if (profile != null) {
                // A slave login replaces any profile already on the context, unlike masterLogin,
                // which merges.
                ctx.setUserProfile(profile);
            }

            response = new SecurityLoginResponse(ctx);
        }
        catch (SecurityViolationException sve) {
            // A SecurityViolationException maps to status 4 and an OperationException to status 3.
            // Both are carried in the response rather than thrown. Runtime exceptions are not
            // caught and reach the caller.
            ctx.setStatus(SecurityLoginContext.REJECTED);
            ctx.setErrorMessage(sve.getMessage());
            response = new SecurityLoginResponse(ctx, sve);
        }
        catch (OperationException oe) {
            ctx.setStatus(SecurityLoginContext.FAILURE);
            ctx.setErrorMessage(oe.getMessage());
            response = new SecurityLoginResponse(ctx, oe);
        }

        return response;
    } // slaveLogin

    /**
     * Creates a response representing an authenticated login.
     *
     * @return a SecurityLoginResponse.
     *
     * @param ictx the SecurityLoginContext object.
     * @param data the SecurityLoginInputData object used to authenticate the
     *             user.
     */
    protected SecurityLoginResponse masterLogin(SecurityLoginContext ictx,
                                                SecurityLoginInputData data) {

        SecurityLoginResponse response = null;
        // ictx itself is never reassigned. A null argument gets a new context.
        SecurityLoginContext ctx = ictx;
        if (ctx == null) {
            ctx = new SecurityLoginContext();
        }
        // authenticate runs before any status is set. On a checked failure the context still ends
        // up with status 4 or 3.
        try {
            // perform authentication
            String token = authenticate(ctx, data.getUsername(),
                                        data.getPassword(),
                                        data.getProperties());

            ctx.setStatus(SecurityLoginContext.COMPLETE);
            Map profile = getNativeUserProfile(ctx, data);
            if (profile != null) {
                if (ctx.getUserProfile() != null) {
                    // The provider profile is merged into the existing map, so provider values win
                    // for keys present in both. The existing map must accept putAll.
                    ctx.getUserProfile().putAll(profile);
                }
                else {
                    ctx.setUserProfile(profile);
                }
            }
            // When reached through login(), the ticket is always null here, so a null token stays
            // null. A non-null ticket only arrives when a subclass calls masterLogin directly.
            if (token == null) {
                // no token from authentication, fall back to the shared ticket
                token = data.getTicket();
            }
            ctx.setNativeToken(token);

            response = new SecurityLoginResponse(ctx);
        }
        catch (SecurityViolationException sve) {
            ctx.setStatus(SecurityLoginContext.REJECTED);
            ctx.setErrorMessage(sve.getMessage());
            response = new SecurityLoginResponse(ctx, sve);
        }
        catch (OperationException oe) {
            ctx.setStatus(SecurityLoginContext.FAILURE);
            ctx.setErrorMessage(oe.getMessage());
            response = new SecurityLoginResponse(ctx, oe);
        }

        return response;
    } // masterLogin

    /**
     * Returns the user profile based on the underlying security provider.
     * The default implementation of this method just returns null.
     *
     * @param ctx       the login context.
     * @param data  the login input data.
     *
     * @return the user profile.
     */
    protected Map getNativeUserProfile(SecurityLoginContext ctx,
                                       SecurityLoginInputData data) {

        // Returning null leaves the context's profile as it was in both login paths.
        return null;
    } // getNativeUserProfile

    /**
     * Returns the user profile based on the underlying security provider.
     * The default implementation of this method just returns null.
     *
     * @param ctx       the login context.
     * @param data  the login input data.
     *
     * @return the user profile.
     */
    public Map getPublicNativeUserProfile(SecurityLoginContext ctx,
                                          SecurityLoginInputData data) {

        return null;
    } // getPublicNativeUserProfile


    /**
     * Subclasses must implement this method.
     * The method performs authentication with the underlying security provider.
     *
     * @param ctx a SecurityLoginContext object.
     * @param user the username of the user being authenticated.
     * @param password the password of the user being authenticated.
     * @param props any additional properties to be used during authentication.
     *
     * @return a security token representing an authenticated user login.
     *
     * @throws SecurityViolationException is thrown if authentication fails.
     * @throws OperationException is thrown upon any other failure.
     */
    protected abstract String authenticate(SecurityLoginContext ctx,
                                           String user, char [] password,
                                           Map props)
        throws SecurityViolationException, OperationException;

    /**
     * Validates the specified ticket.
     *
     * Validation is passed to the UamsTicketHelper service; if the service
     * is not available or fails the ticket is considered invalid.
     *
     * @param ticket ticket of which we want to know validity
     *
     * @return boolean, true for valid and false otherwise.
     */
    protected boolean validateTicket(String ticket) {

        /* Get a reference to the ticket helper service */
        try {
            // The service is looked up on every call. Any exception from the lookup, the cast or
            // the check yields false. The slave login then fails with status 4 instead of
            // throwing.
            UamsTicketHelper ticketHelper = (UamsTicketHelper)
                UamsSystem.getService(null, "UamsTicketHelper");

            return ticketHelper.isValid(null, ticket);
        }
        catch (Exception ex) {
            /* If the service is not available the ticket is treated as invalid */
            return false;
        }
    } // validateTicket

    /**
     * It always returns true.
     *
     * @see mellano.uamsx.external.callback.SecurityCallback#logout(String)
     * @throws ActivityNotSupportedException is thrown if the callback
     *                                       can not support the invocation.
     */
    public boolean logout(String token)
        throws ActivityNotSupportedException {

        // No provider session is ended; success is always reported.
        return true;
    } // logout

    /**
     * This method is not supported by this implementation.  Subclasses
     * must override this method if they need to support it.
     * @throws ActivityNotSupportedException is thrown unconditionally.
     */
    public AuthorizationResult getAuthzDecision(String token, String resource,
                                                Map accessContext)
        throws SessionValidationException, ActivityNotSupportedException,
               OperationException {

        // This throws regardless of m_activities, so listing an activity in "callback.activities"
        // does not make it available without an override.
        throw new ActivityNotSupportedException
            (getClass() + ".getAuthzDecision is not supported");
    } // getAuthzDecision

    /**
     * This method is not supported by this implementation.  Subclasses
     * must override this method if they need to support it.
     * @throws ActivityNotSupportedException is thrown unconditionally.
     */
    public boolean validatePassword(String token, String user,
                                    char [] oldPassword, char [] newPassword)
        throws SessionValidationException, SecurityViolationException,
               ActivityNotSupportedException, OperationException {

        throw new ActivityNotSupportedException
            (getClass() + ".validatePassword is not supported");
    } // validatePassword

    /**
     * This method is not supported by this implementation.  Subclasses
     * must override this method if they need to support it.
     * @throws ActivityNotSupportedException is thrown unconditionally.
     */
    public void changePassword(String token, String user,
                               char [] oldPassword,
                               char [] newPassword)
        throws SessionValidationException, SecurityViolationException,
               IllegalArgumentException, ActivityNotSupportedException,
               OperationException {

        throw new ActivityNotSupportedException
            (getClass() + ".changePassword is not supported");
    } // changePassword

    /**
     * This method is not supported by this implementation.  Subclasses
     * must override this method if they need to support it.
     * @throws ActivityNotSupportedException is thrown unconditionally.
     */
    public Map getUserProfile(String token)
        throws SessionValidationException, ActivityNotSupportedException,
               OperationException {

        throw new ActivityNotSupportedException
            (getClass() + ".getUserProfile is not supported");
    } // getUserProfile

    /**
     * This method is not supported by this implementation.  Subclasses
     * must override this method if they need to support it.
     * @throws ActivityNotSupportedException is thrown unconditionally.
     */
    public void refreshSession(String token)
        throws SessionValidationException, ActivityNotSupportedException,
               OperationException {

        throw new ActivityNotSupportedException
            (getClass() + ".refreshSession is not supported");
    } // refreshSession

    /**
     * Returns null.
     */
    public String getUserName(String token)
        throws SessionValidationException, OperationException {

        // There is no token-to-user mapping by default.
        return null;
    } // getUserName

} // SecurityCallbackBase
