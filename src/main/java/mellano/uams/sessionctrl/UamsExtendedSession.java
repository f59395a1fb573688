package mellano.uams.sessionctrl;

/** Session that exposes its last touch time. */
public interface UamsExtendedSession extends UamsSession
{
public long getLastTouchTime();
public void setLastTouchTime(long lastTouchTime);
public long getAbsoluteIdleTime();
public void setName(String name);
}
