package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.sessionctrl.UamsSession;

/**
 *	Service building sessions from a specification.
**/
public interface UamsSessionFactory extends UamsService
{
	public UamsSession createInstance(UamsSessionSpec spec) throws UamsOperationException;

	/** @return the general idle timeout in millis. */
	public long getIdleTimeout();

	/** @return the general expiration timeout in millis. */
	public long getExpirationTimout();
}
