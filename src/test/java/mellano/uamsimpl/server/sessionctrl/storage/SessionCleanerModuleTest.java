/*
 * Checks that expired sessions are removed by the cleaner, first by the cleaner module of a booted
 * system and then by running the StorageCleaner command's main. Both tests open a session whose
 * user has a SessionExpirationTime of 0. They then poll with gone until the ticket no longer turns
 * up in a sid search.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

import static org.junit.Assert.*;
import static mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModuleTest.*;

import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;

import org.junit.BeforeClass;
import org.junit.Test;

/** The cleaner module and the StorageCleaner command against the started system. */
public class SessionCleanerModuleTest {
	static UamsSessionCtrlService ctrl;

	@BeforeClass
	public static void boot() throws Exception {
		// A short cleaner sleep and post-expiration timeout let cleanup finish within the polling
		// windows used below.
		prepare(null, "sess.cleaner.property.cleaner.sleep=1", "sess.cleaner.property.postexpiration.timeout=2");
		ctrl = UamsSessionCtrl.getSessionCtrlService();
	}

	/**
	 * Polls up to tenths times, 100 ms apart, and returns true as soon as the sid search comes
	 * back empty. With 40 tries it gives up after about four seconds and returns false.
	 */
	static boolean gone(String ticket, int tenths) throws Exception {
		for (int i = 0; i < tenths; i++) {
			if (list(ctrl.getNames(null, "(sid = " + ticket + ")", 1)).equals("[]"))
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void cleanerClosesSessionsExpiredPastTheGrace() throws Exception {
		ctrl.openSession(null, "x1", user("xena", "SessionExpirationTime", "0"), null);
		ctrl.openSession(null, "x2", user("xena"), null);
		assertTrue(gone("x1", 40));
		// x2 has no zero expiration, so a single check must still find it.
		assertFalse(gone("x2", 1));
	}

	@Test
	public void storageCleanerCommand() throws Exception {
		// These system properties configure the cleaner that StorageCleaner.main starts, with no
		// grace period after expiration.
		System.setProperty("session.postexpiration.timeout", "0");
		System.setProperty("session.cleaner.sleep", "1");
		System.setProperty("session.cleaner.isdaemon", "true");
		ctrl.openSession(null, "y1", user("yuri", "SessionExpirationTime", "0"), null);
		StorageCleaner.main(new String[0]);
		assertTrue(gone("y1", 30));
	}
}
