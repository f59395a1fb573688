package mellano.uams.invocation;

import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsx.login.ejb.basic.UamsSessionWrapper;

/**
 * UamsSessionWrapperImpl class is a wrapper of UamsSession, used when returning
 * a UamsSession object cross domain, we return the wrapper object, and in that
 * way we don't have a challenge to add all the base classes and interfaces of
 * the UamsSession and the implementation classes
 */

public class UamsSessionWrapperImpl implements UamsSessionWrapper {

	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The wrapper keeps the caller's reference and getSession returns that same object, so only
	 * the wrapper's type must be known across domains.
	 */
	private UamsSession session = null;

	public UamsSessionWrapperImpl(UamsSession sessionObject) {
		session = sessionObject;
	}

	/* (non-Javadoc)
	 * @see mellano.uamsx.login.ejb.basic.UamsSessionWrapper#getSession()
	 */
	@Override
	public UamsSession getSession() {
		return this.session;
	}
}
