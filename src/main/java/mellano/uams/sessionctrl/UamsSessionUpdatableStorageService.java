package mellano.uams.sessionctrl;

import mellano.uams.UamsException;

import java.util.List;

/** Session storage that takes idle time updates in batches. */
public interface UamsSessionUpdatableStorageService extends UamsSessionStorageService
{
public void updateSessions(List<UamsSession> sessions) throws UamsException;
}
