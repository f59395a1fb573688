/*
 * Checks a char[] password against UamsPasswordPolicyInfo restrictions; the three overloads add
 * nothing, a user id string, or a full UamsUser.
 */
package mellano.uams.cred;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;

/** Checks a password against a password policy. */
public interface UamsPasswordVerificationService extends UamsService
{
/**
 * Returns a boolean yet also declares UamsVerificationException, so a caller must handle both a
 * false result and a thrown verification failure.
 */
public boolean verify(Object session, char[] password, UamsPasswordPolicyInfo restrictions)
  throws UamsSecurityException, UamsVerificationException, UamsOperationException;
public boolean verify(Object session, char[] password, String userId, UamsPasswordPolicyInfo restrictions)
  throws UamsSecurityException, UamsVerificationException, UamsOperationException;
/**
 * Passes the whole user object rather than only its id.
 */
public boolean verify(Object session, char[] password, UamsUser user, UamsPasswordPolicyInfo restrictions)
  throws UamsSecurityException, UamsVerificationException, UamsOperationException;
}
