/*
 * Checks on its own thread whether the given resource, cast to a JoltSession, is alive. When the
 * check ends, it interrupts the owner thread so a waiting owner can read the outcome through
 * isValid.
 */
package mellano.uamsimpl.shared.utils;

import mellano.uamsimpl.shared.utils.debug.DebugLog;

import bea.jolt.JoltSession;

/**
 * Validates JoltSession asynchronously
 */
class ValidateJoltSessionThread extends Thread {

	private Object resource = null;
	private Thread owner = null;
	private boolean validated = false;

	public ValidateJoltSessionThread(Thread owner, Object resource) {
		this.owner = owner;
		this.resource = resource;
	}

	public void run() {
		// A failed cast or isAlive call is logged and leaves validated false, and the owner is
		// still interrupted afterwards.
		try {
			JoltSession joltS = (JoltSession) resource;
			validated = joltS.isAlive();
		} catch (Exception e) {
			DebugLog.log("JoltConnectionPool", e);
		}
		// wake the owner thread waiting for the validation result
		owner.interrupt();
	}

	/**
	 * Reports false until run has set the flag, so a result read before the owner is interrupted
	 * treats the session as not valid.
	 */
	protected boolean isValid() {
		return validated;
	}
}
