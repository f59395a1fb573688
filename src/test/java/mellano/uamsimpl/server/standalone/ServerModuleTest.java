package mellano.uamsimpl.server.standalone;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mellano.uamsimpl.client.comm.impl.RemoteAccessTest;
import mellano.uamsimpl.shared.comm.generic.socket.StreamCommunicator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ServerModule of conf/ with the conf/nio variant (its HeavyDummyTask bind) in a server JVM; the bot client and the
 * statistics poller talk to it from their own JVMs.
 */
public class ServerModuleTest {
	static Process server;
	static String host, dummy, stats;
	static int port;

	@BeforeClass
	public static void boot() throws Exception {
		port = RemoteAccessTest.freePort();
		int dport = RemoteAccessTest.freePort();
		File home = RemoteAccessTest.serverHome(port);
		mellano.uamstest.UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/nio/uams.modules");
		mellano.uamstest.UamsTestHome.appendFiles(new File(home, "uams.properties"), "conf/nio/uams.properties");
		mellano.uamstest.UamsTestHome.append(new File(home, "uams.properties"), "uams.server.dummy.port=" + dport);
		server = RemoteAccessTest.startServer(home);
		host = InetAddress.getLocalHost().getHostAddress();
		dummy = host + ":" + dport;
		Matcher m = Pattern.compile("uams.server.stats.port=(\\d+)").matcher(mellano.uamstest.UamsTestHome.read(new File(home, "uams.properties")));
		while (m.find())
			stats = host + ":" + m.group(1);
	}

	@AfterClass
	public static void stop() {
		server.destroyForcibly();
	}

	/** Runs main of cls in a JVM (stdin from input) for at most millis, then stops it; returns its output. */
	static String run(long millis, String input, Class cls, String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = cls.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		File out = File.createTempFile("nioserver", ".out"), in = File.createTempFile("nioserver", ".in");
		Files.write(in.toPath(), input.getBytes());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).redirectInput(in).start();
		if (!p.waitFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS))
			p.destroyForcibly().waitFor();
		return mellano.uamstest.UamsTestHome.read(out);
	}

	@Test
	public void clientsAndStatistics() throws Exception {
		String cli = run(10000, "hello quit\n", nioserver_client.class, dummy);
		assertTrue(cli, cli.contains(" ::: sending: hello") && cli.contains(" ::: received: "));
		String bot = run(3000, "", nioserver_botclient.class, "-server=" + dummy, "-threads=2", "-max_chunk=2048", "-delay_max=50", "-disc_delay_max=50");
		assertFalse(bot, bot.contains("Bot failed"));
		assertTrue(bot, Pattern.compile("\\.<\\d+>:<\\d+>").matcher(bot).find());
		String st = run(20000, "", nioserver_stats.class, "-server=" + stats);
		assertTrue(st, st.contains("statistics:"));
		Matcher m = Pattern.compile("Requests accepted:\\s+(\\d+)").matcher(st);
		assertTrue(st, m.find());
		assertTrue(st, Integer.parseInt(m.group(1)) > 0);
	}

	@Test
	public void garbageFrameIsAnsweredWithAnError() throws Exception {
		java.net.Socket s = new java.net.Socket(host, port);
		s.setSoTimeout(60000);
		StreamCommunicator c = new StreamCommunicator();
		StreamCommunicator.BaseBuffer b = new StreamCommunicator.BaseBuffer(4);
		b.setData("junk".getBytes());
		c.pushData(s.getOutputStream(), b);
		InputStream in = s.getInputStream();
		b = c.pullData(in, null);
		Object reply = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(b.getData(), 0, b.getUsed())).readObject();
		assertTrue(String.valueOf(reply), reply instanceof mellano.uamsimpl.shared.comm.generic.UamsErrorResponse);
		s.close();
	}

	/** A pool of runnables that hang on a shared set, as the acceptors hang on ServerModule's selectedKeys. */
	static class HangingPool extends ThreadResourcePool {
		final java.util.Set keys;

		HangingPool(java.util.Set keys) {
			super("HangingPool", null, null);
			this.keys = keys;
		}

		protected ManagedRunnable createPoolRunnable() {
			return new AbstractManagedRunnable(this) {
				protected void doJob() {
				}

				protected boolean isGoingToHange() {
					return true;
				}

				protected Object getHangObject() {
					return keys;
				}
			};
		}

		void check() {
			checkResources();
		}

		HangingPool start(int size) throws Exception {
			java.util.Properties props = new java.util.Properties();
			props.put("pool.name", "HangingPool");
			props.put("expiration.time", "-1");
			props.put("granted.free", "" + size);
			props.put("resource.limit", "" + size);
			props.put("pool.quiet", "true");
			init(props, keys);
			createConnections();
			return this;
		}
	}

	/** The pool's check (pool lock, then its sync object) and idle runners returning to it take the two locks in one order. */
	@Test
	public void poolCheckAndHangingRunnersDoNotDeadlock() throws Exception {
		final java.util.Set keys = new java.util.LinkedHashSet();
		final HangingPool pool = new HangingPool(keys).start(4);
		final long end = System.currentTimeMillis() + 3000;
		Thread waker = new Thread() {
			public void run() {
				while (System.currentTimeMillis() < end)
					synchronized (keys) {
						keys.notifyAll();
					}
			}
		};
		Thread checker = new Thread() {
			public void run() {
				while (System.currentTimeMillis() < end)
					pool.check();
			}
		};
		waker.setDaemon(true);
		checker.setDaemon(true);
		waker.start();
		checker.start();
		checker.join(10000);
		waker.join(10000);
		assertNull("deadlocked", java.lang.management.ManagementFactory.getThreadMXBean().findDeadlockedThreads());
		assertFalse("pool check still blocked", checker.isAlive());
	}

	/** TaskRunners in a pool of size..limit; each job counts on jobs, and the idle check and the pool's growth take "slow" ms. */
	static class SlowRunnersPool extends ThreadResourcePool {
		final java.util.concurrent.Semaphore jobs = new java.util.concurrent.Semaphore(0);
		volatile long slow;

		SlowRunnersPool(int size, int limit) throws Exception {
			super("SlowRunners", null, null);
			java.util.Properties props = new java.util.Properties();
			props.put("granted.free", "" + size);
			props.put("resource.limit", "" + limit);
			props.put("expiration.time", "-1");
			props.put("pool.quiet", "true");
			// a sync object of its own, so a test left deadlocked does not hold up another
			init(props, new Object());
			createConnections();
		}

		static void pause(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
			}
		}

		protected ManagedRunnable createPoolRunnable() {
			pause(slow);
			return new TaskRunner(this, null) {
				protected void doJob() {
					jobs.release();
				}

				protected boolean isGoingToHange() {
					pause(slow);
					return super.isGoingToHange();
				}
			};
		}
	}

	/** A dispatcher growing the pool (its sync object, then the new thread's start) and a runner returning to it (the pool's lock, then its sync object) take the two locks in one order. */
	@Test(timeout = 20000)
	public void poolGrowingWhileARunnerReturnsDoesNotDeadlock() throws Exception {
		final SlowRunnersPool pool = new SlowRunnersPool(1, 2);
		final Object held = pool.getIndividualResource();
		pool.slow = 500;
		Thread grower = new Thread() {
			public void run() {
				try {
					pool.getIndividualResource();
				} catch (Exception e) {
				}
			}
		};
		Thread returner = new Thread() {
			public void run() {
				pool.releaseResource(held);
			}
		};
		grower.setDaemon(true);
		returner.setDaemon(true);
		grower.start();
		Thread.sleep(200);
		returner.start();
		grower.join(5000);
		returner.join(5000);
		assertNull("deadlocked", java.lang.management.ManagementFactory.getThreadMXBean().findDeadlockedThreads());
		assertFalse("still blocked", grower.isAlive() || returner.isAlive());
	}

	/** A runner is handed back once per job: one a dispatcher took again after its job is not handed out a second time. */
	@Test(timeout = 20000)
	public void aRunnerADispatcherHoldsIsNotHandedOutAgain() throws Exception {
		SlowRunnersPool pool = new SlowRunnersPool(1, 1);
		TaskRunner runner = (TaskRunner) pool.getIndividualResource();
		pool.slow = 300;
		runner.execute(new mellano.uamsimpl.server.standalone.tasks.HeavyDummyTask());
		assertTrue("job not run", pool.jobs.tryAcquire(5, java.util.concurrent.TimeUnit.SECONDS));
		long end = System.currentTimeMillis() + 5000;
		while (pool.inUseCount() > 0 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		assertSame(runner, pool.getIndividualResource());
		Thread.sleep(1000);
		try {
			fail("handed out twice: " + pool.getIndividualResource());
		} catch (java.rmi.RemoteException e) {
		}
	}

	/** Closing a pool whose runners idle on an empty shared set (as idle acceptors do) ends their threads. */
	@Test(timeout = 20000)
	public void closingAPoolEndsItsIdleRunners() throws Exception {
		HangingPool pool = new HangingPool(new java.util.LinkedHashSet()).start(2);
		Thread.sleep(300);
		pool.closeAll();
		long end = System.currentTimeMillis() + 5000;
		while (pool.group.activeCount() > 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(0, pool.group.activeCount());
	}

	/** After a start that failed on a port in use, activate starts the server once the port is free. */
	@Test(timeout = 30000)
	public void activateAfterAFailedStartServes() throws Exception {
		int p = RemoteAccessTest.freePort();
		ServerModule m = new ServerModule();
		m.serversbind = p + ":" + mellano.uamsimpl.server.standalone.tasks.HeavyDummyTask.class.getName();
		m.statsbind = "" + RemoteAccessTest.freePort();
		m.min_dispatch_threads = m.max_dispatch_threads = m.min_service_threads = m.max_service_threads = 1;
		m.dispatch_timeout = m.service_timeout = 3;
		java.net.ServerSocket busy = new java.net.ServerSocket(p, 1, InetAddress.getLocalHost());
		try {
			m.activate();
			fail("started on a port in use");
		} catch (mellano.uams.UamsOperationException e) {
		}
		busy.close();
		m.activate();
		new java.net.Socket(InetAddress.getLocalHost(), p).close();
		m.deactivate();
	}

	/** The two ends of a local TCP connection: [0] writes, [1] reads. */
	static java.nio.channels.SocketChannel[] connection() throws Exception {
		java.nio.channels.ServerSocketChannel ss = java.nio.channels.ServerSocketChannel.open();
		ss.socket().bind(new java.net.InetSocketAddress("127.0.0.1", 0));
		java.nio.channels.SocketChannel out = java.nio.channels.SocketChannel.open(ss.socket().getLocalSocketAddress());
		java.nio.channels.SocketChannel in = ss.accept();
		ss.close();
		return new java.nio.channels.SocketChannel[] { out, in };
	}

	/** Two frames that arrived together are read one per call, each up to its own length. */
	@Test(timeout = 20000)
	public void framesArrivingTogetherAreReadOneByOne() throws Exception {
		java.nio.channels.SocketChannel[] c = connection();
		java.nio.ByteBuffer frames = java.nio.ByteBuffer.allocate(14);
		frames.putInt(3).put("abc".getBytes()).putInt(3).put("def".getBytes()).flip();
		while (frames.hasRemaining())
			c[0].write(frames);
		Thread.sleep(300);
		mellano.uamsimpl.shared.comm.generic.socket.ChannelCommunicator cc = new mellano.uamsimpl.shared.comm.generic.socket.ChannelCommunicator();
		java.nio.ByteBuffer head = java.nio.ByteBuffer.allocate(4), data = java.nio.ByteBuffer.allocate(1024);
		for (String frame : new String[] { "abc", "def" }) {
			java.nio.ByteBuffer b = cc.pullData(c[1], head, data);
			assertEquals(frame, new String(b.array(), 0, b.position()));
		}
		c[0].close();
		c[1].close();
	}

	/** A peer that closes after part of a header ends the read with an error. */
	@Test(timeout = 20000)
	public void peerClosingWithinTheHeaderEndsTheRead() throws Exception {
		java.nio.channels.SocketChannel[] c = connection();
		c[0].write(java.nio.ByteBuffer.wrap(new byte[] { 0, 0 }));
		c[0].close();
		Thread.sleep(300);
		try {
			new mellano.uamsimpl.shared.comm.generic.socket.ChannelCommunicator().pullData(c[1], java.nio.ByteBuffer.allocate(4), java.nio.ByteBuffer.allocate(16));
			fail("read a frame from a closed connection");
		} catch (java.nio.channels.ClosedChannelException e) {
		}
		c[1].close();
	}
}
