/*
 * Checks session replication: changes in one session storage reach a second storage through the
 * events service. n.pub wraps sess.storage and publishes update, remove, refresh and remove-all
 * events. n.sub listens on the same topics and replays them on n.replica, a separate hashtable
 * session storage. The raw property lines make session control depend on n.pub and use it as its
 * storage, so sessions opened through the control service pass through the publisher.
 */
package mellano.uamsimpl.server.obj.storage.sess.replication;

import static org.junit.Assert.*;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUserImpl;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.obj.storage.ObjSetup;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session storage publishes its changes on the events service (over the Spread
 * stand-in); the invalidator replays them on a second storage, as another node would.
 */
public class SessionReplicationTest {
	static final String P = "mellano.uamsimpl.server.obj.storage.sess.replication.";

	@BeforeClass
	public static void boot() throws Exception {
		// The publisher and the invalidator get the same topic names; events are only replayed on
		// topics both sides use.
		String[] topics = { "event.update.topic=t.sess.update", "event.remove.topic=t.sess.remove",
			"event.refresh.topic=t.sess.refresh", "event.removeall.topic=t.sess.removeall", "event.service=events", "dep=events" };
		ObjSetup.prepare(ObjSetup.eventsOn(),
			ObjSetup.module("n.pub", P + "NotifySessionManagerModule", concat(topics, "delegate.service=sess.storage", "dep=sess.storage")),
			ObjSetup.module("n.replica", "mellano.uamsimpl.server.sessionctrl.storage.HashtableSessionStorageModule",
				"object.adaptor=sess.adapter", "dep=sess.adapter"),
			ObjSetup.module("n.sub", P + "NotifiedSessionInvalidatorModule", concat(topics, "delegate.service=n.replica", "dep=n.replica")),
			"sess.ctrl.dependency.9=n.pub\nsess.ctrl.property.storage.service.name=n.pub\n");
	}

	/**
	 * Returns a new array holding a's entries followed by b's.
	 */
	static String[] concat(String[] a, String... b) {
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	public void sessionChangesReachTheOtherStorage() throws Exception {
		UamsSessionCtrlService ctrl = UamsSessionCtrl.getSessionCtrlService();
		UamsObjectManager replica = (UamsObjectManager) UamsSystem.getService(null, "n.replica");
		UamsUserImpl u = new UamsUserImpl("gina");
		u.setProperties(new mellano.uams.UamsProperties());
		// Opening the session goes through session control and n.pub, and the replica sees it only
		// through the published event.
		ctrl.openSession(null, "rt1", u, null);
		// The replica returns a session object, whose user name must be the one just opened.
		assertEquals("gina", ((mellano.uams.sessionctrl.UamsSession) replica.getObject(null, "rt1")).getUserName());
		// Closing publishes a removal, after which the replica must throw UamsNotFoundException.
		ctrl.closeSession(null, "rt1");
		try {
			replica.getObject(null, "rt1");
			fail();
		} catch (UamsNotFoundException e) {
		}
	}
}
