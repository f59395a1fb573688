package mellano.uamsx.external.sess;

import mellano.uamsx.external.io.SecuritySerializable;

/**
 * This exception signals that session validation failed
 */
public final class SessionValidationException
	extends Exception
	implements SecuritySerializable
{
    /**
     * Default constructor
     */
    public SessionValidationException()
    {
    }

    /**
     * Constructor with message
     */
    public SessionValidationException( String message )
    {
        // The message becomes the exception's detail message, returned by getMessage().
        super( message );
    }
}
