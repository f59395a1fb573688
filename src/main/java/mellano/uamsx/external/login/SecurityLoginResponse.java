package mellano.uamsx.external.login;

import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.SecurityViolationException;
import mellano.uamsx.external.io.SecuritySerializable;

import java.io.Serializable;

/**
 * This class represents generic wrapper of the
 * sign on response information
 */
public final class SecurityLoginResponse
	implements Serializable, SecuritySerializable
{

    /**
     * The constructor used decides which of error and additional data is set. At most one is ever
     * non-null, and both are null with the one-argument constructor.
     */
    private SecurityLoginContext m_loginContext = null;
    private Exception m_error = null;
    private AdditionalLoginData m_addData = null;

    /**
     * Constructor of the class
     *
     * @param ctx the login context
     */
    public SecurityLoginResponse( SecurityLoginContext ctx )
    {
        // Stored without a null check. SumSecurityCallback.login calls
        // getLoginContext().getStatus() on each step's response, so a null context there throws
        // NullPointerException.
        m_loginContext = ctx;
    }

    /**
     * Constructor of the class
     *
     * @param ctx the login context
     * @param error The error that occured during the login
     */
    public SecurityLoginResponse( SecurityLoginContext ctx,
								  SecurityViolationException error )
    {
        m_loginContext = ctx;
        // Only this and the OperationException constructor set the error, so getError returns
        // null, a SecurityViolationException or an OperationException.
        m_error = error;
    }

    /**
     * Constructor of the class
     *
     * @param ctx the login context
     * @param error The error that occured during the login
     */
    public SecurityLoginResponse( SecurityLoginContext ctx,
                                  OperationException error )
    {
        m_loginContext = ctx;
        m_error = error;
    }

    /**
     * Constructor of the class
     *
     * @param ctx the login context
     * @param addData login context data
     */
    public SecurityLoginResponse( SecurityLoginContext ctx,
                                  AdditionalLoginData addData )
    {
        m_loginContext = ctx;
        // A response built with additional data never carries an error.
        m_addData = addData;
    }

    /**
     * Gets the login context object
     *
     * @return The login context
     */
    public SecurityLoginContext getLoginContext()
    {
        return m_loginContext;
    }

    /**
     * Gets the error object representing the problems occured during signing
     * on. If login was successful this will return null otherwise it will
     * return either a SecurityViolationException or an OperationException that
     * should have been raised by the <code>login()</code> operation.
     *
     * @return the error
     */
    public Exception getError()
    {
        return m_error;
    }

    /**
     * Gets the additional data related to the login operation.
     *
     * @return the additional data object
     */
    public AdditionalLoginData getAdditionalData()
    {
        return m_addData;
    }
}
