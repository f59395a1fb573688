/*
 * Declares session control: open a session for a user, then get, replace, close or reset the idle
 * time of a session, or list or close sessions by a filter. Each call takes a reserved object
 * first and declares UamsException.
 */
package mellano.uams.sessionctrl;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;

/** Opens, looks up and closes user sessions. */
public interface UamsSessionCtrlService extends UamsService
{
/**
 * Opening takes a session name, a user and a properties reader, while the other calls address a
 * session by its id string or pass the whole session.
 */
public UamsSession openSession(Object reserved, String sessionName, UamsUser user, UamsPropertiesReader props) throws UamsException;
public UamsSession getSession(Object reserved, String sessionID) throws UamsException;
public void setSession(Object reserved, UamsSession session) throws UamsException;
public void closeSession(Object reserved, String sessionID) throws UamsException;
public UamsEnumeration getSessions(Object reserved, String filter, int max) throws UamsException;
public UamsEnumeration getNames(Object reserved, String filter, int max) throws UamsException;
public void closeSessions(Object reserved, String filter) throws UamsException;
public void resetIdleTime(Object reserved, String sessionID) throws UamsException;
}
