/*
 * Keeps an abstract pool of resources, each wrapped in a ConnectionRes entry held in a Vector
 * store; subclasses supply how a resource is created, validated and expired. init reads every
 * setting from the given Properties, falling back to UamsSystem properties and then to the
 * defaults. createConnections fills the pool and starts a daemon monitor thread. Borrowers call
 * getIndividualResource, which locks an entry under syncObject and waits up to the wait time.
 * releaseResource unlocks the entry, drops it, or closes and rebuilds the whole pool.
 * checkResources prunes entries and refills the pool, and expiry is queued while the monitor runs.
 */
package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.server.log.filter.LogFilteringModule;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;


/**
 * Two locks are in play: the monitor of this object, taken by the synchronized methods, and
 * syncObject, which guards entry lock state, resInUse and the wait/notify between borrowers.
 * Methods that take both always take this first, then syncObject.
 */
public abstract class ResourcePool {

	/**
	 * Holds ConnectionRes entries. activate, closeAllConnections and the close-all release path
	 * replace it with a new Vector rather than clearing it, so a reference to it must not be kept
	 * across those calls.
	 */
	protected Vector store = null;

	/**
	 * Keys are looked up in the Properties passed to init first, then among UamsSystem properties.
	 */
	public static final String PN_CONNECTION_POOL_RESOURCE_LIMIT = "resource.limit";
	public static final String PN_CONNECTION_POOL_EXPIRATION_TIME = "expiration.time";
	public static final String PN_CONNECTION_POOL_WAIT_TIME = "wait.time";
	public static final String PN_CONNECTION_POOL_IDLE_TIME = "idle.time";
	public static final String PN_CONNECTION_POOL_USED_TIME = "connection.pool.used.time";
	public static final String PN_CONNECTION_POOL_ACTION_TIME = "connection.pool.action.time";
	public static final String PN_CONNECTION_POOL_CLEANER_SLEEP_TIME = "cleaner.sleep.time";
	public static final String PN_CONNECTION_POOL_MONITOR_SAMPLE_RATE = "monitor.sample.rate";
	public static final String PN_CONNECTION_POOL_GRANTED_FREE = "granted.free";
	public static final String PN_CONNECTION_POOL_SIZE_INCREMENT = "pool.size.increment";
	public static final String PN_CONNECTION_POOL_TRACK_RESOURCE = "track.resource";
	public static final String PN_CONNECTION_POOL_PRINT_THREAD_STACK = "connection.pool.print.thread.stack";
	public static final String PN_CONNECTION_POOL_QUIET = "pool.quiet";
	public static final String PN_SYNCHRONIZED_OBJECT = "syncObject";
	public static final String PN_POOL_NAME = "pool.name";
	public static final String PN_CONNECTION_POOL_CLOSE_ALL_RESOURCES = "connection.on.problem.close.all";
	public static final String PN_RECONNECT_SLEEP_TIME = "reconnect.sleep.time";
	public static final String PN_CONNECTION_POOL_VALIDATE_RESOURCE = "validate.connection";
	public static final String PN_DB_CONNECTION_ERRORS = "db.connection.errors";
	public static final String PN_ACTIVATED_POOL = "activated.pool";
	
	
	/**
	 * Sentinels: UNLIMITED is compared with m_resourceLimit, and NOWAIT with m_waitTime, where it
	 * makes getIndividualResource fail at once if no entry can be found or created.
	 */
	protected static final int UNLIMITED = -1;
	protected static final long UNEXPIRED = -1L;
	protected static final long NOWAIT = 0L;

	/**
	 * Time defaults are in seconds and init multiplies them by 1000, except the action time and
	 * the monitor sample rate, which are stored as read.
	 */
	public static final int DEFAULT_CONNECTION_POOL_RESOURCE_LIMIT = UNLIMITED;
	public static final int DEFAULT_CONNECTION_POOL_EXPIRATION_TIME = 600;
	public static final int DEFAULT_CONNECTION_POOL_WAIT_TIME = 0;
	public static final int DEFAULT_CONNECTION_POOL_IDLE_TIME = 1800;
	public static final int DEFAULT_CONNECTION_POOL_USED_TIME = 100;
	public static final int DEFAULT_CONNECTION_POOL_ACTION_TIME = 3000;
	public static final int DEFAULT_CONNECTION_POOL_INITIAL_SIZE = 5;
	public static final int DEFAULT_CONNECTION_POOL_SIZE_INCREMENT = 5;
	public static final int DEFAULT_CONNECTION_POOL_CLEANER_SLEEP_TIME = 300;
	public static final int DEFAULT_CONNECTION_POOL_MONITOR_SAMPLE_RATE = 100;
	public static final String DEFAULT_POOL_NAME = "";
	public static final String DEFAULT_CONNECTION_POOL_QUIET = Boolean.FALSE.toString();
	public static final String DEFAULT_CONNECTION_POOL_TRACK_RESOURCE = "false";
	public static final String DEFAULT_CONNECTION_POOL_PRINT_THREAD_STACK = "false";
	public static final String DEFAULT_CONNECTION_POOL_CLOSE_ALL_RESOURCES = "false";
	public static final int DEFAULT_RECONNECT_SLEEP_TIME = 0;
	public static final boolean DEFAULT_CONNECTION_POOL_VALIDATE_RESOURCE = false;
	/**
	 * Comma-separated integer list that parseIntArray turns into m_dbConnectionErrors, the codes
	 * checkErrorCode matches against.
	 */
	public static final String DEFAULT_DB_CONNECTION_ERRORS = "17008,17410,17002,17447,17401";


	/**
	 * Upper bound on entries in store, or UNLIMITED; calulatePoolSizeIncrement never grows the
	 * pool past it.
	 */
	protected int m_resourceLimit;

	/**
	 * When true, releasing a resource with deleteResource set closes every free entry and rebuilds
	 * the pool instead of dropping just that one.
	 */
	protected boolean m_closeAllConnections;

	protected long m_expirationTime;

	/**
	 * Milliseconds getIndividualResource keeps retrying before it throws.
	 */
	protected long m_waitTime;

	/**
	 * Milliseconds an unlocked entry may go unused before checkResources expires it.
	 */
	protected long m_idleTime;

	/**
	 * Milliseconds an entry may stay locked before checkResources removes it from store.
	 */
	protected long m_usedTime;

	protected long m_actionTime;

	/**
	 * Count created by createConnections and the minimum checkResources refills to; init caps it
	 * at m_resourceLimit.
	 */
	protected int m_initialPoolSize;

	/**
	 * Number of entries getFreeResource tries to add when none is free.
	 */
	protected int m_poolSizeIncrement;

	/**
	 * Milliseconds the close-all release path sleeps before recreating connections.
	 */
	protected long racReconnectSleepTime;

	/**
	 * Static, so init or setTrackResources on any pool switches tracking for every pool and for
	 * checkErrorCode.
	 */
	protected static boolean m_trackRes;

	protected boolean trackStack;

	/**
	 * Raised by init to at least m_expirationTime; it is not read elsewhere in this class.
	 */
	protected long m_cleanerSleepTime;

	private long m_monitorSampleRate;

	public long getMonitorSampleRate() {
		return m_monitorSampleRate;
	}

	public void setMonitorSampleRate(long monitorSampleRate) {
		this.m_monitorSampleRate = monitorSampleRate;
	}

	/**
	 * Set when a resource is deleted on release; the next getFreeResource then validates the first
	 * unlocked entry even if its time check would pass, and clears the flag once one passes or new
	 * entries are created.
	 */
	protected boolean checkConnection = false;

	/**
	 * Created once by createConnections and stopped and nulled by closeAll; whether it is null
	 * decides if requestToExpireResource queues or expires at once.
	 */
	private ResourcePoolMonitor m_resourcePoolMonitor = null;

	private static final String headerBase = "<< UAMS >> ResourcePool: ";
	/**
	 * Static prefix for log and console lines, so the pool name from the most recent init is used
	 * by all pools.
	 */
	protected static String header;

	/**
	 * Lock and wait/notify object; init(Properties) passes getClass(), so all instances of one
	 * subclass share it.
	 */
	protected Object syncObject = null;

	protected boolean runQuiet;
	protected String m_poolName;

	/**
	 * Count of entries handed out by getIndividualResource and not yet released.
	 */
	protected int resInUse = 0;
	/**
	 * Pattern gives hour, minutes, seconds and milliseconds; SimpleDateFormat keeps internal
	 * state, hence the per-call copies in formatNow.
	 */
	SimpleDateFormat dataFormatter = new SimpleDateFormat("H:mm:ss:SSS ");

	protected boolean m_validate_resource = false;
	protected static Vector m_dbConnectionErrors;
	/**
	 * While false, createResources creates nothing, so the pool can only hand out entries it
	 * already holds.
	 */
	protected boolean m_active = true;

	// Logger is used if m_trackRes is true
	private static String LOGGER_NAME = "uams.connection";
	private static String LOGGER_FILE = "uams.connection.log";
	/**
	 * Static and fetched again on each init; its level is OFF unless tracking is on.
	 */
	protected static Logger logger = null;

	/**
	 * Raw resources waiting for expireResource; a synchronized list because it is added to under
	 * different locks and drained by expireResourcesWaitingToBeExpired.
	 */
	private List<Object> m_resourcesWaitingToBeExpired = Collections.synchronizedList(new LinkedList<Object>());

	protected void init() {
		// An empty Properties makes every setting fall back to UamsSystem or the defaults.
		init(new Properties());
	}

	/**
	 * The UamsSystem value is the default for props.getProperty, so a key present in props wins;
	 * with null props only UamsSystem is consulted, and null means neither has the key.
	 */
	protected String getPropVal(Properties props, String key) {
		if (props != null)
			return props.getProperty(key, UamsSystem.getProperty(key, null));
		return UamsSystem.getProperty(key, null);

	}

	protected void init(Properties props) {
		init(props, getClass());
	}

	@SuppressWarnings("boxing")
	protected void init(Properties props, Object syncObject) {
		if (store == null)
			store = new Vector<Object>();
		String tmp;

		tmp = getPropVal(props, PN_CONNECTION_POOL_RESOURCE_LIMIT);
		m_resourceLimit = tmp != null ? Integer.parseInt(tmp) : DEFAULT_CONNECTION_POOL_RESOURCE_LIMIT;

		tmp = getPropVal(props, PN_CONNECTION_POOL_CLOSE_ALL_RESOURCES);
		tmp = tmp != null ? tmp : DEFAULT_CONNECTION_POOL_CLOSE_ALL_RESOURCES;
		m_closeAllConnections = tmp.equalsIgnoreCase("true");

		tmp = getPropVal(props, PN_CONNECTION_POOL_EXPIRATION_TIME);
		// For example expiration.time=600 gives 600000 ms.
		m_expirationTime = 1000L * (tmp != null ? Integer.parseInt(tmp) : DEFAULT_CONNECTION_POOL_EXPIRATION_TIME);

		tmp = getPropVal(props, PN_CONNECTION_POOL_WAIT_TIME);
		m_waitTime = 1000L * (tmp != null ? Integer.parseInt(tmp) : DEFAULT_CONNECTION_POOL_WAIT_TIME);

		tmp = getPropVal(props, PN_CONNECTION_POOL_IDLE_TIME);
		m_idleTime = 1000L * (tmp != null ? Integer.parseInt(tmp) : DEFAULT_CONNECTION_POOL_IDLE_TIME);

		tmp = getPropVal(props, PN_CONNECTION_POOL_USED_TIME);
		m_usedTime = 1000L * (tmp != null ? Integer.parseInt(tmp) : DEFAULT_CONNECTION_POOL_USED_TIME);

		tmp = getPropVal(props, PN_CONNECTION_POOL_ACTION_TIME);
		// Kept as read, not scaled to milliseconds like the other times.
		m_actionTime = tmp != null ? Integer.parseInt(tmp) : DEFAULT_CONNECTION_POOL_ACTION_TIME;

		tmp = getPropVal(props, PN_CONNECTION_POOL_CLEANER_SLEEP_TIME);
		m_cleanerSleepTime = 1000L * (tmp != null ? Integer.parseInt(tmp) : DEFAULT_CONNECTION_POOL_CLEANER_SLEEP_TIME);

		tmp = getPropVal(props, PN_CONNECTION_POOL_MONITOR_SAMPLE_RATE);
		m_monitorSampleRate = tmp != null ? Integer.parseInt(tmp) : DEFAULT_CONNECTION_POOL_MONITOR_SAMPLE_RATE;

		tmp = getPropVal(props, PN_CONNECTION_POOL_GRANTED_FREE);
		m_initialPoolSize = tmp != null ? Integer.parseInt(tmp) : DEFAULT_CONNECTION_POOL_INITIAL_SIZE;

		tmp = getPropVal(props, PN_CONNECTION_POOL_SIZE_INCREMENT);
		// Without its own setting the increment follows the initial size, so granted.free=3 gives
		// an increment of 3; a result of 0 becomes the default of 5.
		m_poolSizeIncrement = tmp != null ? Integer.parseInt(tmp) : m_initialPoolSize;
		if (m_poolSizeIncrement == 0)
			m_poolSizeIncrement = DEFAULT_CONNECTION_POOL_SIZE_INCREMENT;

		tmp = getPropVal(props, PN_CONNECTION_POOL_TRACK_RESOURCE);
		tmp = tmp != null ? tmp : DEFAULT_CONNECTION_POOL_TRACK_RESOURCE;
		m_trackRes = tmp.equalsIgnoreCase("true");

		tmp = getPropVal(props, PN_CONNECTION_POOL_PRINT_THREAD_STACK);
		tmp = tmp != null ? tmp : DEFAULT_CONNECTION_POOL_PRINT_THREAD_STACK;
		trackStack = tmp.equalsIgnoreCase("true");

		tmp = getPropVal(props, PN_RECONNECT_SLEEP_TIME);
		racReconnectSleepTime = 1000L * (tmp != null ? Integer.parseInt(tmp) : DEFAULT_RECONNECT_SLEEP_TIME);

		tmp = getPropVal(props, PN_ACTIVATED_POOL);
		// Boolean.parseBoolean yields true only for "true" in any case, so any other value
		// deactivates the pool.
		m_active = tmp != null ? Boolean.parseBoolean(tmp) : true;

		// Fix the values of the resource pool if needed
		if (m_resourceLimit != UNLIMITED && m_resourceLimit < m_initialPoolSize)
			m_initialPoolSize = m_resourceLimit;

		// For example expiration.time=600 and cleaner.sleep.time=300 leave the cleaner sleep at
		// 600000 ms.
		if (m_expirationTime != UNEXPIRED && m_expirationTime > m_cleanerSleepTime)
			m_cleanerSleepTime = m_expirationTime;

		this.syncObject = syncObject;

		tmp = getPropVal(props, PN_CONNECTION_POOL_QUIET);
		runQuiet = Boolean.valueOf(tmp == null ? DEFAULT_CONNECTION_POOL_QUIET : tmp);

		m_poolName = getPropVal(props, PN_POOL_NAME);
		if (m_poolName == null)
			header = headerBase;
		else
			header = headerBase + m_poolName + " : ";

		tmp = getPropVal(props, PN_CONNECTION_POOL_VALIDATE_RESOURCE);
		m_validate_resource = tmp != null ? new Boolean(tmp).booleanValue() : DEFAULT_CONNECTION_POOL_VALIDATE_RESOURCE;
		
		tmp = getPropVal(props, PN_DB_CONNECTION_ERRORS);
		try {
			// On a malformed list the original exception is replaced by one naming the property.
			m_dbConnectionErrors = tmp != null ? parseIntArray(tmp) : parseIntArray(DEFAULT_DB_CONNECTION_ERRORS);
		}
		catch (NumberFormatException e) {
		throw new NumberFormatException("Property db.connection.errors can not be converted to integer array.");
		}

		// Create the Logger
		logger = Logger.getLogger(LOGGER_NAME);

		// Only when tracking does LogFilteringModule attach the log file; otherwise the shared
		// logger is silenced.
		if (m_trackRes) {
			LogFilteringModule.initiateJavaLogger(LOGGER_NAME, LOGGER_FILE);
		} else
			logger.setLevel(Level.OFF);

	}

	public final boolean isActive() {
		return m_active;
	}

	public synchronized void activate() throws UamsOperationException {
		// The flag must be set before createConnections, because createResources returns without
		// creating anything while the pool is inactive.
		m_active = true;
		store = new Vector<Object>();
		createConnections();
	}

	public synchronized void deactivate() {
		// After the flag is cleared, later createResources calls do nothing, so closed entries are
		// not replaced until activate.
		m_active = false;
		closeAll();
	}

	/**
	 * Holds the pool's lock while creating, so that a pooled thread which returns itself to the pool
	 * early (releaseResource, e.g. woken with nothing to do) finds its entry in the store instead of
	 * being expired as unknown.
	 */
	public synchronized void createConnections() throws UamsOperationException {
		if (m_active) {
			// Any failure while creating is rethrown as UamsOperationException carrying only the
			// message.
			try {
				createResources(m_initialPoolSize);
			} catch (Exception e) {
				throw new UamsOperationException(e.getMessage());
			}

			// The monitor is created once; repeated calls only add entries.
			if (m_resourcePoolMonitor == null) {
				m_resourcePoolMonitor = new ResourcePoolMonitor(this);
				m_resourcePoolMonitor.setDaemon(true);
				m_resourcePoolMonitor.start();

			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Frees the pool's resources if the object is collected without closeAll being called.
		closeAll();
		super.finalize();
	}

	public synchronized void closeAll() {
		// Stopping and nulling the monitor first makes requestToExpireResource in
		// closeAllConnections expire directly; the drain that follows then handles anything queued
		// earlier.
		if (m_resourcePoolMonitor != null) {
			m_resourcePoolMonitor.stop();
			m_resourcePoolMonitor = null;
		}

		closeAllConnections();

		expireResourcesWaitingToBeExpired();

	}

	/**
	 * This method actually closes all connections
	 */
	public synchronized void closeAllConnections() {
		int e;
		ConnectionRes res = null;
		String messText;

		if (store != null) {
			int storeSize = store.size();
			if (storeSize > 0) {
				for (e = 0; e < storeSize; e++) {

					// Locked entries are skipped here; when their borrower releases them,
					// getUsedResource finds no entry in the new store and the release path expires
					// the resource then.
					res = (ConnectionRes) store.elementAt(e);
					synchronized (syncObject) {
						if (res.isLocked())
							continue;
							
						requestToExpireResource(res.getResource());
						
						if (m_trackRes)
							logger.log(Level.INFO, "Resource closed.");

					}

					if (m_trackRes) {
						messText = "Resource disabled. Hash: " + System.identityHashCode(res) + " Count: "
								+ store.size() + " In use: " + resInUse + " Time: " + dataFormatter.format(new Date())
								+ ".";
						logger.log(Level.INFO, messText);
					}

					res = null;
				}
				// The store is left empty here, and resInUse is reset even if locked resources were
				// skipped. activate() or the release path builds a new store.
				store.removeAllElements();
				store = new Vector<Object>();
				resInUse = 0;

				if (m_trackRes) {
					messText = "All resource are closed. Hash: " + System.identityHashCode(res) + " Count: 0 "
							+ " In use: " + resInUse + " Time: " + dataFormatter.format(new Date()) + ".";
					logger.log(Level.INFO, messText);
				}

			}
		}

	}

	/**
	 * Defers expiry to the queue while the monitor exists, so the caller does not run
	 * expireResource itself.
	 */
	private void requestToExpireResource(Object resource) {
		if (m_resourcePoolMonitor != null) {
			m_resourcesWaitingToBeExpired.add(resource);
		} else {
			expireResource(resource);
		}
	}

	private String formatNow() {
		// The shared formatter is used only under the pool's lock; other callers use their own.
		return new SimpleDateFormat(dataFormatter.toPattern()).format(new Date());
	}

	protected void expireResourcesWaitingToBeExpired() {
		// Removing index 0 keeps first-in order, and resources queued while the drain runs are
		// handled in the same call.
		while (!m_resourcesWaitingToBeExpired.isEmpty()) {
			Object res = m_resourcesWaitingToBeExpired.remove(0);
			if (res != null) {
				expireResource(res);
			}
		}
	}

	/**
	 * Loops under syncObject: a free entry is stamped, locked and counted; otherwise the thread
	 * waits for the remaining time and retries; once the time is used up it throws
	 * RemoteException. For example wait.time=5 waits at most 5000 ms in total, so after 2000 ms a
	 * wake-up waits only 3000 more.
	 */
	public Object getIndividualResource() throws RemoteException {
		ConnectionRes res = null;
		long now = System.currentTimeMillis();
		long startWait = now;
		String messText = "";
		Object obj = null;
		String tname;

		synchronized (syncObject) {
			while (true) {
				if ((res = getFreeResource()) != null) {
					res.setLastUsed();
					res.setLocked();
					if (res != null) {
						resInUse++;
					}
					break;
				} else if (m_waitTime != NOWAIT && m_waitTime > now - startWait) {
					try {

						if (!runQuiet)
							System.out.println(header + "Waiting for resource. Connections opened: " + store.size()
									+ " Connections in use: " + resInUse);

						// notifyAll from releaseResource can end the wait early; the loop then
						// rechecks. Exceptions from wait, including interruption, are ignored and
						// the loop continues until the time runs out.
						syncObject.wait(startWait + m_waitTime - now);

						if (!runQuiet) {
							tname = Thread.currentThread().getName();
							System.out.println(header + "Total wait time: " + ((System.currentTimeMillis() - startWait) / 1000)
									+ " sec. Connections opened: " + store.size() + " Connections in use: " + resInUse
									+ " Thread: " + tname);
						}
					} catch (Exception ignore) {
					}
					now = System.currentTimeMillis();
				} else {
					messText = "Failed to obtain a locked resource. Actual wait time is "
							+ ((now - startWait) / 1000) + " sec." + " Time: " + System.currentTimeMillis();
					throw new RemoteException(messText);
				}
			}
		} // synchronized
		// Logging happens after the lock is released, so the logged counts may already be stale.
		if (res != null) {
			obj = res.getResource();
			if (m_trackRes) {
				messText = "Resource received. Hash: " + System.identityHashCode(res);
				tname = Thread.currentThread().getName();
				logger.log(Level.INFO, header + messText + " Count: " + store.size() + " In use : " + resInUse
						+ " Time: " + formatNow() + " Thread: " + tname + ".");
				if (trackStack)
					Thread.dumpStack();
			}

		} else {
			obj = null;
			if (m_trackRes) {
				messText = header + "Failed to get resource.";
				logger.log(Level.INFO, header + messText + " Count: " + store.size() + " In use: " + resInUse + " Time: "
						+ formatNow() + ".");

			}
		}

		return obj;
	}

	/**
	 * Takes this, then syncObject, the same order as checkResources and closeAllConnections, so
	 * these calls do not lock in opposite order.
	 */
	public synchronized void releaseResource(Object resource, boolean deleteResource) {
		ConnectionRes res = null;
		String messText = "";
		boolean expireResource = false;
		String tname;
		
		synchronized (syncObject) {
			res = getUsedResource(resource);
			// A resource with no entry, such as one borrowed before the store was replaced, is
			// still expired rather than ignored, despite the message text.
			if (res == null) {
				messText = "Resource being released was never locked. Ignoring...";
				requestToExpireResource(resource);
				
			} else if (m_closeAllConnections && deleteResource) { // This is in
																	// case of
																	// using
																	// RAC
																	// (Real
																	// Application
																	// Clusters)
																	// in
																	// DB
																	// In case
																	// of some
																	// connection
																	// errors
																	// close all
																	// connections
																	// and
																	// resources
				res.setUnlocked();
				// Unlocking first lets closeAllConnections expire this entry together with the
				// free ones; closeAllConnections also resets resInUse.
				closeAllConnections();
				store = new Vector<Object>();
				try {
					Thread.sleep(racReconnectSleepTime); // this delay is
															// to allow
															// all of pending
															// commands (on
															// other connection
															// in other clients)
															// to complete,
															// before
															// re-creating all
															// the pool
															// connections.
					createConnections();
				} catch (UamsOperationException uoe) {
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE,
							"Failed to recreate all the connections, after closing the previous pool (RAC)");
				} catch (InterruptedException ie) {
					// The interrupt flag is restored and the pool is rebuilt at once, without the
					// remaining sleep.
					Thread.currentThread().interrupt();
					try {
						createConnections();
					} catch (UamsOperationException uoe) {
						DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE,
								"Failed to recreate all the connections, after closing the previous pool (RAC)");
					}
				}
			} else if (deleteResource) {
				// The entry is removed and counted out here, but its resource is expired only
				// after syncObject is released; checkConnection makes the next borrower validate
				// an entry.
				expireResource = true;
				if (m_trackRes)
					messText = "Resource disabled. Hash: " + System.identityHashCode(res);
				store.removeElement(res);
				resInUse--;
				checkConnection = true;
			} else {
				if (m_trackRes)
					messText = "Resource released. Hash: " + System.identityHashCode(res);
				res.setUnlocked();
				resInUse--;
			}

			if (res != null)
				syncObject.notifyAll();

		} // synchronized
		if (expireResource) {
			requestToExpireResource(res.getResource());
			res = null;
		}
		if (m_trackRes) {
			tname = Thread.currentThread().getName();
			messText = header + messText + " Count: " + store.size() + " In use: " + resInUse + " Time: "
					+ dataFormatter.format(new Date()) + " Thread: " + tname + ".";
			logger.log(Level.INFO, messText);
			if (trackStack)
				Thread.dumpStack();
		}
	}

	public void releaseResource(Object resource) {
		releaseResource(resource, false);
	}

	/**
	 * Returns a free resource from the pool that is ready to be used. The
	 * m_expirationTime value is taken into account while looking for the
	 * free resource.
	 * 
	 * If no resources is found then an attempt is made to create a new
	 * resource.
	 * 
	 */
	private ConnectionRes getFreeResource() {
		ConnectionRes res = null;

		// Look for a free resource
		if (!store.isEmpty()) {
			// The bound is re-read each pass because failed entries are removed; the e-- keeps the
			// index on the entry that shifted into the removed slot. For example with [A, B], if A
			// fails, the next pass sees B at index 0.
			for (int e = 0; e < store.size(); e++) {

				res = (ConnectionRes) store.elementAt(e);

				// Clearing res here means that when every entry is locked, the loop ends with null
				// and the creation path runs.
				if (res.isLocked()) {
					res = null;

				} else if (checkConnection) {
					if (validateResource(res.getResource())) {
						res.setlastChecked();
						checkConnection = false;
						break;
					} else {
						requestToExpireResource(res.getResource());
						if (m_trackRes) {
							logger.log(Level.INFO, "Resource disabled. Hash: " + System.identityHashCode(res)
									+ " Count: " + store.size() + " In use: " + resInUse + " Time: "
									+ formatNow() + ".");
						}
						store.removeElement(res);
						e--;
						res = null;
					}
				} else if (res.validateTime()) {
					break;
				} else if (validateResource(res.getResource())) {
					res.setlastChecked();
					break;
				} else {
					requestToExpireResource(res.getResource());
					if (m_trackRes) {
						logger.log(Level.INFO, "Resource disabled. Hash: " + System.identityHashCode(res) + " Count: "
								+ store.size() + " In use: " + resInUse + " Time: " + formatNow()
								+ ".");
					}
					store.removeElement(res);
					e--;
					res = null;
				}

			}
		}

		// If no free resource found - try to create a new one
		if (res == null) {
			// New entries are appended, so index resCount is the first one created. For example 4
			// entries, limit 6 and increment 5 create 2 and return the one at index 4. A creation
			// failure is logged and null is returned, which makes the caller wait or throw. This
			// runs while syncObject is held.
			int resCount = store.size();
			int numRes = calulatePoolSizeIncrement();

			try {
				if (numRes > 0) {
					createResources(numRes);
					res = (ConnectionRes) store.elementAt(resCount);
					if (checkConnection)
						checkConnection = false;
				}
			} catch (Exception e) {
				System.out.println("Failed to create resources: " + e.getMessage());
				res = null;
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, e);

			}
		}

		return res;
	}

	/**
	 * Calculates the actual number of resources to be created (if needed),
	 * based on the pool size and the increment.
	 * 
	 */
	private int calulatePoolSizeIncrement() {
		// Examples: limit 10 with 8 entries and increment 5 gives 2; 10 entries gives 0; an
		// unlimited pool always gives 5. Results of zero or below create nothing in
		// getFreeResource.
		int resCount = store.size();

		if (resCount == m_resourceLimit)
			return 0;

		if (m_resourceLimit == UNLIMITED)
			return m_poolSizeIncrement;

		if (m_resourceLimit - resCount < m_poolSizeIncrement) {
			return m_resourceLimit - resCount;
		}

		return m_poolSizeIncrement;
	}

	/**
	 * Checks resources in pool to expire resources that were idled and create
	 * up to initial count of resources if they were accidently broken
	 * 
	 * Go through all the resources and verify their last usage and expiration
	 * time. If needed expire some resources to clean them up.
	 *  
	 */
	@SuppressWarnings({ "unused", "boxing" })
	protected synchronized void checkResources() {
		ConnectionRes res = null;
		if (!store.isEmpty()) {
			// Walking backwards keeps removals from shifting entries not yet visited.
			for (int e = store.size() - 1; e >= 0; e--) {
				res = (ConnectionRes) store.elementAt(e);

				synchronized (syncObject) {
					if (res.isLocked()) {
						// a resource locked for longer than m_usedTime is dropped from the pool
						if (res.getLastUsed() + m_usedTime <= System.currentTimeMillis()) {
							store.removeElement(res);
							resInUse--;
							if (m_trackRes) {
								logger.log(
										Level.INFO,
										header
												+ "Check resources :: Locked resource disabled."
												+ " Hash: "
												+ System.identityHashCode(res)
												+ " Count: "
												+ store.size()
												+ " In use: "
												+ resInUse
												+ " Time: "
												+ dataFormatter.format(new Date()) + "."
										);
							}
						} else  if (m_trackRes) {
							logger.log(
									Level.INFO,
									header
											+ "Check resources :: Resource is locked. "
											+ "Hash: "
											+ System.identityHashCode(res)
											+ " Count:"
											+ store.size()
											+ " In use: "
											+ resInUse
											+ " Time: "
											+ dataFormatter.format(new Date())
									);
						}
						continue;
					} else {
						// Locking the free entry hides it from borrowers while the idle and
						// validation checks run outside syncObject; this lock is not counted in
						// resInUse, so removals below leave resInUse alone.
						res.setLocked();
					}
				}

				// For example with idle.time=1800, an entry last used 31 minutes ago is expired
				// and removed.
				if (System.currentTimeMillis() - res.getLastUsed() > m_idleTime) {
					requestToExpireResource(res.getResource());
					synchronized (syncObject) {
						store.removeElement(res);
					}
					if (m_trackRes) {
						logger.log(Level.INFO, header + "Resource disabled." + " Hash: " + System.identityHashCode(res)
								+ " Count: " + store.size() + " In use: " + resInUse + " Time: "
								+ dataFormatter.format(new Date()) + ".");
					}
				} else if (res.validateTime()) {
					res.setUnlocked();
				} else {
					if (validateResource(res.getResource())) {
						res.setlastChecked();
					} else {
						requestToExpireResource(res.getResource());
						synchronized (syncObject) {
							store.removeElement(res);
						}
						if (m_trackRes) {
							logger.log(Level.INFO, "Resource disabled. Hash: " + System.identityHashCode(res) + " Count: "
									+ store.size() + " In use: " + resInUse + " Time: "
									+ dataFormatter.format(new Date()) + ".");
						}
					}
					// Unlocked whether or not validation removed it; a removed entry is no longer
					// reachable through store.
					res.setUnlocked();
				}
			}
		}

		// checks resources size and adds optimized resources according to pool
		// parameters
		int numRes = store.size();
		// Refills up to the initial size; a creation failure is only printed, and the next check
		// tries again.
		if (numRes < m_initialPoolSize) {
			try {
				createResources(m_initialPoolSize - numRes);
			} catch (Exception e) {
				System.out.println("Failed to create resources: " + e.getMessage());
			}
		}
	}

	/**
	 * Returns a reference to the entry that contains the specific resource
	 * object
	 *
	 * @param Object
	 *            obj The resource for which we need the entry pointer
	 *  
	 */
	private ConnectionRes getUsedResource(Object obj) {
		ConnectionRes res = null;
		ConnectionRes tmpRes = null;

		// Linear search using equals on the wrapped resource; a null resource or a null store
		// gives null.
		if (obj != null && store != null) {
			for (int e = 0; e < store.size(); e++) {
				tmpRes = (ConnectionRes) store.elementAt(e);
				if (tmpRes.getResource().equals(obj)) {
					res = tmpRes;
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Creates connections and inserts them into the pool.
	 * 
	 *  
	 */
	private void createResources(int numRes) throws RemoteException {
		// Returns at once while inactive. A createResource failure stops the loop with
		// RemoteException, leaving the entries already created in store; each entry receives
		// m_expirationTime.
		if (!m_active)
			return;

		String messText;
		ConnectionRes res = null;
		for (int i = 0; i < numRes; i++) {
			res = new ConnectionRes(createResource(), m_expirationTime);
			store.addElement(res);
			if (m_trackRes) {
				messText = "Resource created. Hash: " + System.identityHashCode(res) + ". Count:" + store.size()
						+ " Time: " + new Date() + ".";
				logger.log(Level.INFO, header + messText);

			}

		}

	}

	/**
	 * Check if the pool is running quiet
	 */
	public boolean isRunQuiet() {
		return runQuiet;
	}

	/**
	 * Set the state of the pool to be quiet or not.
	 */
	public void setRunQuiet(boolean runQ) {
		this.runQuiet = runQ;
	}

	/**
	 * Check if the pool is tracking pool resources
	 */
	public boolean isTrackResources() {
		return m_trackRes;
	}

	/**
	 * Set the privilege of the pool to track pool resources or not.
	 */
	public void setTrackResources(boolean trackR) {
		m_trackRes = trackR;
	}

	/**
	 * Check if the pool is printing thread stack when tracking resources
	 */
	public boolean isTrackStack() {
		return trackStack;
	}

	/**
	 * Set the privilege of the pool to print thread stack when tracking
	 * resources or not.
	 */
	public void setTrackStack(boolean trackS) {
		this.trackStack = trackS;
	}

	/**
	 * Checks whether the error code of the exception is one of the configured
	 * connection errors.
	 * 
	 *  
	 */
	public static boolean checkErrorCode(SQLException exception) {
		// Reads the static list set by the last init, so init must have run before this is called;
		// the int code is boxed to an Integer for contains.
		int errorCode = exception.getErrorCode();
		if (m_trackRes) {
			logger.log(Level.INFO, header + "Error code: " + errorCode);
		}

		if (m_dbConnectionErrors.contains(errorCode))
			return true;

		return false;
	}

	public Vector parseIntArray(String name) {
		// StringTokenizer skips empty tokens, so "1,,2" yields [1, 2]; spaces around tokens are
		// trimmed, and a non-numeric token throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(name, ",");
		Vector vec = new Vector();
		while (st.hasMoreTokens()) {
			vec.add(Integer.parseInt(st.nextToken().trim()));
		}
		return vec;
	}

	/**
	 * Returning false makes getFreeResource or checkResources expire the resource and drop its
	 * entry.
	 */
	protected abstract boolean validateResource(Object resource);

	protected abstract Object createResource() throws RemoteException;

	/**
	 * Receives the raw resource, either from the caller's thread or from whichever thread drains
	 * the expiry queue.
	 */
	protected abstract void expireResource(Object resource);

	/**
	 * Produces lines of the form "date time [threadId|Class.method]  message", followed by the
	 * stack trace of any attached throwable.
	 */
	public class SimpleLogFormatter extends Formatter {
		Date dat = new Date();
	    private final static String format = "{0,date} {0,time}";
	    private MessageFormat formatter;

	    private Object args[] = new Object[1];

	    // Line separator string.  This is the value of the line.separator
	    // property at the moment that this formatter was created.
	    private String lineSeparator = System.getProperty("line.separator");

	    /**
	     * Format the given LogRecord.
	     * @param record the log record to be formatted.
	     * @return a formatted log record
	     */
	    @Override
	    public synchronized String format(LogRecord record) {
	        StringBuffer sb = new StringBuffer();
	        dat.setTime(record.getMillis());
	        args[0] = dat;
	        StringBuffer text = new StringBuffer();
	        if (formatter == null) {
	            formatter = new MessageFormat(format);
	        }
	        formatter.format(args, text, null);
	        sb.append(text);
	        sb.append(" ");
	        sb.append("[" +Thread.currentThread().getId() + "|");

	        if (record.getSourceClassName() != null) {
	        	// Only the last dot-separated segment is kept, so a source class pkg.Pool with
	        	// method get prints "[12|Pool.get]" for thread 12.
	        	String[] classParh= record.getSourceClassName().split("\\.");
	            sb.append(classParh[classParh.length-1]);
	        }

	        if (record.getSourceMethodName() != null) {
	        	sb.append(".");
	        	sb.append(record.getSourceMethodName() + "]");
	        } else {
	              sb.append("]");
	        }

	        String message = formatMessage(record);

	      sb.append("  " + message);

	      sb.append(lineSeparator);
	        // Stack-trace printing errors are swallowed so the record is still returned.
	        if (record.getThrown() != null) {
	            try {
	                StringWriter sw = new StringWriter();
	                PrintWriter pw = new PrintWriter(sw);
	                record.getThrown().printStackTrace(pw);
	                pw.close();
	                sb.append(sw.toString());
	            } catch (Exception ex) {
	            }
	        }
	        return sb.toString();
	    }
	}
}
