package mellano.uams.login;

import java.io.Serializable;
import java.util.Hashtable;

/** State and result of a login conversation. */
public interface UamsLoginContext extends Serializable
{
public int getStatus();
public int getAuthLevel();
public long getUserStatus();
public String getTicket();
public Hashtable getProfile();
}
