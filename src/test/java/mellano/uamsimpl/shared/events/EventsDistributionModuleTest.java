/*
 * Runs two UAMS nodes against one SpreadDaemon: this JVM and a child JVM started from Node, both
 * booted from the "spread" configuration on the same port. The child echoes each event it hears to
 * standard output, and a reader thread copies those lines into nodeOut, where waitFor polls for
 * them. Local listeners record topics in heard and other, so the tests can check local delivery at
 * once and remote delivery by polling. Further tests cover session change and cleaner events, the
 * refusal of serialized classes from outside java and mellano packages, and the deprecated
 * JavaGroups transport.
 */
package mellano.uamsimpl.shared.events;

import static org.junit.Assert.*;
import static mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModuleTest.*;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.events.UamsEventListener;
import mellano.uams.events.UamsEventMessage;
import mellano.uams.events.UamsEventService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.events.javagroup.DummyGroupCommunicator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import spread.SpreadDaemon;

/**
 * Events distribution, and the rounds of the notify session cleaner: two nodes on the Spread stand-in, this JVM and a second
 * one started from {@link Node}. Both boot conf/ plus conf/spread/.
 */
public class EventsDistributionModuleTest {
	/**
	 * Thread-safe lists, because event delivery can add to them while a test reads them.
	 */
	static final List heard = new CopyOnWriteArrayList(), other = new CopyOnWriteArrayList();
	static UamsEventService events;
	/**
	 * The child JVM; stop() destroys it, and its own main ends after sleeping 60 seconds in any
	 * case.
	 */
	static Process node;

	/** Node B: boots, echoes every event it hears as "EVENT <class> <topic> <text>", answers pings. */
	public static class Node {
		public static void main(String[] args) throws Exception {
			// The port passed on the command line is the SpreadDaemon port, so both nodes join the
			// same daemon.
			boot(args[0]);
			final UamsEventService ev = (UamsEventService) UamsSystem.getService(null, "UamsEventService");
			// A Recorder with a null list is safe here because onEvent is overridden and never
			// adds to it.
			ev.addEventListener(null, "*", new Recorder(null) {
				public void onEvent(UamsEventMessage e) throws UamsException {
					System.out.println("EVENT " + e.getClass().getSimpleName() + " " + e.getTopic() + " " + e);
					// Answering a ping with a pong lets node A prove that events travel both ways.
					if (e.getTopic().equals("uams.test.ping"))
						ev.fireEvent(null, new ObjectChangeEventMessage("uams.test.pong", "b", null));
				}
			});
			// The READY line carries node B's root directory, which debugLogOfNode reads to find
			// B's debug log files.
			System.out.println("READY " + System.getProperty("mellano.security.root"));
			Thread.sleep(60000);
		}
	}

	/**
	 * Accepts every message and records only its topic in the given list.
	 */
	static class Recorder implements UamsEventListener {
		final List to;

		Recorder(List to) {
			this.to = to;
		}

		public boolean isSupported(UamsEventMessage e) {
			return true;
		}

		public void onEvent(UamsEventMessage e) throws UamsException {
			to.add(e.getTopic());
		}
	}

	static void boot(String port) throws Exception {
		// Both nodes use the same overrides: the Spread port, a cleaner sleep of 1, a
		// post-expiration timeout of 0, non-quiet cleaner rounds and a debug log severity filter
		// of 47. With these, the expired session in the session test is removed within its polling
		// window.
		prepare("spread", "events.property.port=" + port, "sess.cleaner.property.cleaner.sleep=1",
			"sess.cleaner.property.postexpiration.timeout=0", "sess.cleaner.property.run.quiet=false",
			"uams.debug.log.property.filter.severity=47");
	}

	@BeforeClass
	public static void start() throws Exception {
		String port = String.valueOf(mellano.uamstest.UamsTestWeb.freePort());
		// The daemon must be running before either node boots and connects to it.
		SpreadDaemon.start(Integer.parseInt(port));
		boot(port);
		events = (UamsEventService) UamsSystem.getService(null, "UamsEventService");
		// Listens on "uams.test.*", which must receive ping and pong but not "uams.other".
		events.addEventListener(null, "uams.test.*", new Recorder(heard));
		events.addEventListener(null, "uams.other", new Recorder(other));
		// Same classpath and port as this JVM; stderr is merged so that failures in node B also
		// show in nodeOut.
		node = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Node.class.getName(), port)
			.redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(node.getInputStream()));
		// Drains node B's output into nodeOut; the read loop and any exception end the thread when
		// the stream closes.
		Thread t = new Thread() {
			public void run() {
				try {
					for (String l; (l = out.readLine()) != null;)
						nodeOut.add(l);
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread, so it cannot keep the test JVM alive after the child is destroyed.
		t.setDaemon(true);
		t.start();
		// Fails with node B's output so far if READY does not appear within waitFor's 30 seconds.
		assertTrue(String.valueOf(nodeOut), waitFor("READY"));
	}

	/**
	 * Static initializers run in text order, so this list exists before start() runs;
	 * copy-on-write lets the reader thread append while waitFor iterates.
	 */
	static final List<String> nodeOut = new CopyOnWriteArrayList<String>();

	static boolean waitFor(String text) throws Exception {
		// Polls every 100 ms for up to 300 rounds, about 30 seconds, matching any line that
		// contains the text.
		for (int i = 0; i < 300; i++) {
			for (String l : nodeOut)
				if (l.contains(text))
					return true;
			Thread.sleep(100);
		}
		return false;
	}

	/** The debug log of node B, where its DebugListenerModule writes what it hears. */
	static String debugLogOfNode() throws Exception {
		// The last READY line wins; substring(6) drops "READY " and leaves node B's root path.
		String root = null;
		for (String l : nodeOut)
			if (l.startsWith("READY "))
				root = l.substring(6);
		String text = "";
		// Rereads all uams_dbg files every 100 ms, up to 50 times, until "Arrived event" appears,
		// then returns the latest text, possibly without it.
		for (int i = 0; i < 50 && !text.contains("Arrived event"); i++) {
			Thread.sleep(100);
			text = "";
			for (java.io.File f : new java.io.File(root).listFiles())
				if (f.getName().startsWith("uams_dbg"))
					text += mellano.uamstest.UamsTestHome.read(f);
		}
		return text;
	}

	@AfterClass
	public static void stop() {
		if (node != null)
			node.destroyForcibly();
	}

	@Test
	public void topicEventsDeliveredLocallyAndToTheOtherNode() throws Exception {
		events.fireEvent(null, new ObjectChangeEventMessage("uams.test.ping", "a", null));
		// No wait before this check, so local delivery must be done by the time fireEvent returns.
		assertTrue(heard.contains("uams.test.ping"));
		// The "uams.other" listener must not get a topic outside its own.
		assertFalse(other.contains("uams.test.ping"));
		assertTrue(waitFor("EVENT ObjectChangeEventMessage uams.test.ping"));
		// Waits up to 10 seconds for node B's pong to come back to this node.
		for (int i = 0; i < 100 && !heard.contains("uams.test.pong"); i++)
			Thread.sleep(100);
		assertTrue(heard.contains("uams.test.pong"));
		assertTrue(debugLogOfNode().contains("Arrived event"));
	}

	@Test
	public void wideEventReachesSubtopicsPastASiblingWithAHyphen() throws Exception {
		List wide = new CopyOnWriteArrayList();
		// A sibling topic with a hyphen, "uams.wide-x", is registered first; the wide event must
		// still reach the "uams.wide.sub" listener.
		events.addEventListener(null, "uams.wide-x", new Recorder(new CopyOnWriteArrayList()));
		events.addEventListener(null, "uams.wide.sub", new Recorder(wide));
		events.fireEvent(null, new ObjectChangeEventMessage("uams.wide.*", "a", null));
		assertTrue(wide.contains("uams.wide.*"));
	}

	@Test
	public void sessionChangesAndCleanerRoundsReachTheOtherNode() throws Exception {
		UamsSessionCtrlService ctrl = UamsSessionCtrl.getSessionCtrlService();
		// An expiration time of 0 makes session e1 expire at once, so a cleaner round can remove
		// it.
		UamsSession s = ctrl.openSession(null, "e1", user("evan", "SessionExpirationTime", "0"), null);
		ctrl.setSession(null, s);
		assertTrue(waitFor("EVENT ObjectChangeEventMessage uams.session.change"));
		// A filter on uid nobody still has to send a removeall event to node B.
		ctrl.closeSessions(null, "(uid = nobody)");
		assertTrue(waitFor("EVENT ObjectsRemoveEventMessage uams.session.removeall"));
		assertTrue(waitFor("EVENT SessionCleanerEventMessage uams.session.cleaner"));
		// Polls up to 5 seconds; an empty list prints as "[]", two characters, once the cleaner
		// has removed e1.
		for (int i = 0; i < 50 && list(ctrl.getNames(null, "(sid = e1)", 1)).length() > 2; i++)
			Thread.sleep(100);
		assertEquals("[]", list(ctrl.getNames(null, "(sid = e1)", 1)));
	}

	@Test
	public void javaSerializedMessageOfAClassOutsideJavaAndMellanoIsRefused() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream o = new ObjectOutputStream(b);
		// X500Principal lives in javax, outside the java and mellano packages that bytesToMessage
		// accepts.
		o.writeObject(new javax.security.auth.x500.X500Principal("CN=x"));
		o.close();
		try {
			// Must refuse while reading the class, with InvalidClassException, rather than return
			// a message.
			new EventsDistributionModule().bytesToMessage(b.toByteArray());
			fail();
		} catch (InvalidClassException e) {
		}
	}

	@Test
	public void javaGroupsTransportRefusesAsDeprecated() {
		try {
			// The constructor itself refuses the JavaGroups transport, with "deprecated" in its
			// message.
			new DummyGroupCommunicator();
			fail();
		} catch (UamsOperationException e) {
			assertTrue(e.getMessage().contains("deprecated"));
		}
	}
}
