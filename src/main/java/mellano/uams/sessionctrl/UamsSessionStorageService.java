package mellano.uams.sessionctrl;

import mellano.uams.UamsException;
import mellano.uams.storage.UamsObjectManager;

/** Object storage of sessions, with idle time reset and bulk removal. */
public interface UamsSessionStorageService extends UamsObjectManager
{
public void resetIdleTime(Object reserved, String sessionID) throws UamsException;
public void removeObjects(Object reserved, String filter) throws UamsException;
}
