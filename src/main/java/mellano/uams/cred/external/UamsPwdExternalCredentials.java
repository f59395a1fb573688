package mellano.uams.cred.external;

/** User name and password for an external application. */
public interface UamsPwdExternalCredentials
{
public String getUsername();
public char[] getPassword();
}
