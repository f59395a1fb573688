/*
 * Generates a password as a char array, optionally for a user id and under explicit
 * UamsPasswordPolicyInfo restrictions.
 */
package mellano.uams.cred;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;

/** Generates passwords that meet a password policy. */
public interface UamsPasswordGenerationService extends UamsService
{
/**
 * A char[] result can be overwritten by the caller after use, which a String cannot.
 */
public char[] generatePassword(Object session) throws UamsSecurityException, UamsOperationException;
public char[] generatePassword(Object session, String userId) throws UamsSecurityException, UamsOperationException;
public char[] generatePassword(Object session, String userId, UamsPasswordPolicyInfo restrictions)
  throws UamsSecurityException, UamsOperationException;
}
