package mellano.uams.cred.external;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;

/** Maps a ticket to the user's password credentials of an external application. */
public interface UamsPwdExternalCredentialsMappingService extends UamsService
{
public UamsPwdExternalCredentials getPwdExternalCredentials(String ticket, String appId)
  throws UamsSecurityException, UamsOperationException;
}
