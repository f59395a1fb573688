/*
 * Declares password operations: change a password given as plain strings or as credential objects,
 * check a password for a user with a boolean result, and create a UamsCredential from a password
 * string with or without an expiration.
 */
package mellano.uams.cred;

import mellano.uams.UamsCredential;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;

/** Creates, validates and changes password credentials. */
public interface UamsPasswordCredentialService extends UamsService
{
/**
 * Takes the old and new passwords as Strings, whereas changeCredentials takes UamsCredential
 * objects.
 */
public void changePassword(Object session, String userid, String oldPwd, String newPwd)
  throws UamsSecurityException, UamsNotFoundException, UamsVerificationException, UamsOperationException;
/**
 * Has the same signature as UamsCredentialService.changeCredentials, although this interface does
 * not extend that one.
 */
public void changeCredentials(Object session, String userid, UamsCredential oldCred, UamsCredential newCred)
  throws UamsSecurityException, UamsNotFoundException, UamsVerificationException, UamsOperationException;
/**
 * Returns a boolean, declares no verification exception and takes an extra userContext string.
 */
public boolean validatePassword(Object session, String userid, String password, String userContext)
  throws UamsSecurityException, UamsNotFoundException, UamsOperationException;
public UamsCredential createPasswordCredential(Object session, String password)
  throws UamsSecurityException, UamsVerificationException, UamsOperationException;
/**
 * Same as the overload above plus a long expiration.
 */
public UamsCredential createPasswordCredential(Object session, String password, long expiration)
  throws UamsSecurityException, UamsVerificationException, UamsOperationException;
}
