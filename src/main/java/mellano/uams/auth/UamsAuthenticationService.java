package mellano.uams.auth;

import mellano.uams.UamsCredential;
import mellano.uams.UamsService;

/** Authenticates a user by credential; returns the resulting context. */
public interface UamsAuthenticationService extends UamsService
{
public UamsAuthenticationContext authenticate(UamsAuthenticationContext ctx, String name, UamsCredential cred,
  String target_name, long req_flags, long req_time, Object in_data);
}
