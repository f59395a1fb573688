package mellano.uamsimpl.shared.utils;

import mellano.uamsimpl.shared.utils.debug.DebugLog;

import bea.jolt.JoltSession;

/**
 * Ends a JoltSession asynchronously, so the pool does not wait on a slow or dead session.
 */
class ExpireJoltSessionThread extends Thread {

	private Object resource = null;
	private Thread owner = null;

	public ExpireJoltSessionThread(Thread owner, Object resource) {
		this.owner = owner;
		this.resource = resource;
	}

	public void run() {
		try {
			((JoltSession) resource).endSession();
		} catch (Exception e) {
			DebugLog.log("JoltConnectionPool", e);
		}
	}
}
