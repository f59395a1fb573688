package mellano.uamsimpl.server.sum.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;

import bea.jolt.JoltRemoteService;

/**
 * Updates a user object from the result of the SUM user verification service.
 */
public interface UamsUserUpdate
{
  public void updateUser( UamsUser user, String systemDate, String environment,
                          JoltRemoteService gnVerUser ) throws UamsVerificationException, UamsException;
}
