/*
 * Declares how a user profile is fetched as a Hashtable: by ticket, by ticket plus application
 * name, or by a session object already held plus application name.
 */
package mellano.uams.login;

import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsService;
import mellano.uams.sessionctrl.UamsSession;

import java.util.Hashtable;

/** Builds the profile of a logged-in user. */
public interface UamsProfileService extends UamsService
{
public Hashtable getProfile(String ticket) throws UamsNotFoundException, UamsNotActiveException, UamsException;
public Hashtable getProfile(String ticket, String appName) throws UamsNotFoundException, UamsNotActiveException, UamsException;
/**
 * Takes the session object itself instead of a ticket string.
 */
public Hashtable getProfile(UamsSession session, String appName) throws UamsNotFoundException, UamsNotActiveException, UamsException;
}
