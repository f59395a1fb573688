package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsSystem;

/**
 *	Session timeouts of the older session classes, read from the UAMS properties (in seconds).
**/
public final class ConstantsAccessor
{
	public static final String SESSION_IDLE_TIMEOUT_PN = "session.idle.timeout";
	public static final int DEFAULT_SESSION_IDLE_TIMEOUT = 900;
	public static final String SESSION_POSTEXPIRATION_TIMEOUT_PN = "session.postexpiration.timeout";
	public static final int DEFAULT_SESSION_POSTEXPIRATION_TIMEOUT = 900;

	private ConstantsAccessor()
	{
	}

	/** @return the session idle timeout in millis. */
	public static long getIdleTimeOut()
	{
		return 1000L * UamsSystem.getPropertyInt(SESSION_IDLE_TIMEOUT_PN, DEFAULT_SESSION_IDLE_TIMEOUT);
	}

	/** @return how long (millis) an expired session is kept before it is cleaned. */
	public static long getPostExpirationTimeout()
	{
		return 1000L * UamsSystem.getPropertyInt(SESSION_POSTEXPIRATION_TIMEOUT_PN, DEFAULT_SESSION_POSTEXPIRATION_TIMEOUT);
	}
}
