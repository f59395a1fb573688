/*
 * Password part of a backend, with the same two methods and exceptions as SecurityCallback, so one
 * class can implement both interfaces.
 */
package mellano.uamsx.external.cred;

import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.SecurityViolationException;
import mellano.uamsx.external.sess.SessionValidationException;

/**
 * The password part of a backend: validates and changes a user's password.
 */
public interface CredentialsCallback
{
    /**
     * Returns nothing, so a refused change shows only as an exception; it also declares
     * IllegalArgumentException, which validatePassword does not.
     */
    public void changePassword(String token, String user, char[] oldPassword, char[] newPassword)
        throws SessionValidationException, SecurityViolationException, IllegalArgumentException,
               ActivityNotSupportedException, OperationException;

    public boolean validatePassword(String token, String user, char[] oldPassword, char[] newPassword)
        throws SessionValidationException, SecurityViolationException,
               ActivityNotSupportedException, OperationException;
}
