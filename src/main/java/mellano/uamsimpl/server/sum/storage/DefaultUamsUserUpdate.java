package mellano.uamsimpl.server.sum.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;

import bea.jolt.JoltRemoteService;

/**
  The default implementation of the UamsUserUpdate; it leaves the user unchanged.
*/

class DefaultUamsUserUpdate implements UamsUserUpdate
{
  /**
   * Does nothing. All arguments are ignored, and no exception is ever thrown.
   */
  public void updateUser( UamsUser user, String systemDate,
                          String environment, JoltRemoteService gnVerUser )
                          throws UamsVerificationException, UamsException
  {
  }
}
