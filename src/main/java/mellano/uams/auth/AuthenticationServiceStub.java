/*
 * Supplies an authentication service that checks nothing; UamsAuthentication loads this class by
 * its default name when no registered service is found and no other class is configured.
 */
package mellano.uams.auth;

import mellano.uams.UamsCredential;

/** The stub implementation of AuthenticationService interface
 *    running without authentication service. */
class AuthenticationServiceStub implements UamsAuthenticationService
{
public UamsAuthenticationContext authenticate(UamsAuthenticationContext ctx,
		                          String name,
                                          UamsCredential cred,
                                          String target_name,
                                          long req_flags,
                                          long req_time,
                                          Object in_data)
  {
  // Every call returns a new context and ignores all arguments, so ctx is never reused and no
  // input is checked.
  return new AuthenticationContextStub();
  }
}
