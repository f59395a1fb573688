/*
 * Runs a standalone NIO server as a Uams module. init reads bind points and pool settings from the
 * module configuration; activate opens everything, while deactivate and terminate tear it down.
 * Each configured port gets a non-blocking server socket registered for accepts on
 * connectsSelector, with its task constructor attached to the key. A connections listener thread
 * and a pool of acceptor threads share the selectedKeys set, and the acceptors are given
 * requestsSelector, which a requests listener thread and a pool of task runners serve. A daemon
 * thread answers UDP datagrams on the stats port with counters from a shared ServerStatistics.
 */
package mellano.uamsimpl.server.standalone;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class ServerModule extends UamsAbstractModule {
    public static final String PN_SERVER_BINDS          = "server.binds";       // PORT:ClientTaskClassName,..
    public static final String PN_STATS_BINDS           = "stats.bind";        // PORT

    // dispatchers (acceptors) pool
    public static final String PN_MIN_DISPATCH_THREADS  = "dispatch.granted.free";
    public static final String PN_MAX_DISPATCH_THREADS  = "dispatch.resource.limit";
    public static final String PN_DISPATCH_WAIT         = "dispatch.wait.time";
    public static final String PN_DISPATCH_TRACE        = "dispatch.track.resource";

    // runners (client tasks) pool
    public static final String PN_MIN_SERVICE_THREADS   = "service.granted.free";
    public static final String PN_MAX_SERVICE_THREADS   = "service.resource.limit";
    public static final String PN_SERVICE_WAIT          = "service.wait.time";
    public static final String PN_SERVICE_TRACE         = "service.track.resource";

    public static final String BINDS_DELIMITER          = ",";
    public static final String BIND_DELIMITER           = ":";

    /**
     * Prints each configurable property name with the server.main.property. prefix, one per line,
     * and touches no module state.
     */
    public static void main(String[] args) {
        String s = "server.main.property.";
        System.out.println(s + PN_SERVER_BINDS);
        System.out.println(s + PN_STATS_BINDS);
        System.out.println(s + PN_MIN_DISPATCH_THREADS);
        System.out.println(s + PN_MAX_DISPATCH_THREADS);
        System.out.println(s + PN_DISPATCH_WAIT);
        System.out.println(s + PN_DISPATCH_TRACE);
        System.out.println(s + PN_MIN_SERVICE_THREADS);
        System.out.println(s + PN_MAX_SERVICE_THREADS);
        System.out.println(s + PN_SERVICE_WAIT);
        System.out.println(s + PN_SERVICE_TRACE);
    }

    /**
     * Fallbacks that init uses when a property is absent: one thread per pool and a wait of 3
     * unless configured. DEFAULT_TASK_CLASS is the class makeBinds loads for bind entries that
     * name no task class.
     */
    protected int       DEFAULT_MIN_DISPATCH_THREADS    = 1;
    protected int       DEFAULT_MAX_DISPATCH_THREADS    = 1;
    protected int       DEFAULT_MIN_SERVICE_THREADS     = 1;
    protected int       DEFAULT_MAX_SERVICE_THREADS     = 1;
    protected int       DEFAULT_MAX_WAIT                = 3;
    protected String    DEFAULT_TASK_CLASS              = null;
    protected boolean   DEFAULT_TRACE                   = false;

    protected String    serversbind                     = null;
    protected String    statsbind                       = null;

    /**
     * These stay -1 until init copies in the configured or default values. The pool factories turn
     * them into pool properties, so they need init to have run before start.
     */
    protected int       min_dispatch_threads            = -1;
    protected int       max_dispatch_threads            = -1;
    protected int       dispatch_timeout                = -1;
    protected boolean   dispatch_trace                  = false;
    protected int       min_service_threads             = -1;
    protected int       max_service_threads             = -1;
    protected int       service_timeout                 = -1;
    protected boolean   service_trace                   = false;

    /**
     * connectsSelector holds the listening channels registered for OP_ACCEPT, and requestsSelector
     * is handed to the acceptor runnables. Both are opened in start and closed and nulled in
     * shutdown.
     */
    protected Selector              connectsSelector    = null;
    protected Selector              requestsSelector    = null;
    protected ThreadResourcePool    acceptorsPool       = null;
    protected ThreadResourcePool    runnersPool         = null;
    /**
     * Created anew on each start and passed to both the ConnectionsListener and the acceptors
     * pool.
     */
    protected Set                   selectedKeys        = null;
    /**
     * Set before anything is opened in start and cleared first in shutdown. The statistics loop
     * also polls it to decide when to stop.
     */
    protected boolean               isAlive             = false;

    /**
     * stats is shared by the requests listener, the acceptor and task runners, and the statistics
     * thread. statsAgentChannel is published by that thread once it is bound, so shutdown can
     * close it.
     */
    protected ServerStatistics                      stats               = null;
    protected DatagramChannel                       statsAgentChannel   = null;

    /**
     * init
     * @param ctx UamsModuleManagmentContext
     * @param props UamsConfigProperties
     * @throws UamsOperationException
     */
    public void init(
            UamsModuleManagmentContext ctx,
            UamsConfigProperties props) throws UamsOperationException {

        // Both bind properties are mandatory and rejected when absent; every other setting falls
        // back to a default.
        serversbind = props.getString(PN_SERVER_BINDS, null);
        if (serversbind == null)
            throw new UamsConfigurationException("not configured: " +  PN_SERVER_BINDS);
        statsbind = props.getString(PN_STATS_BINDS, null);
        if (statsbind == null)
            throw new UamsConfigurationException("not configured: " +  PN_STATS_BINDS);

        min_dispatch_threads = props.getInt(
                PN_MIN_DISPATCH_THREADS, DEFAULT_MIN_DISPATCH_THREADS);
        max_dispatch_threads = props.getInt(
                PN_MAX_DISPATCH_THREADS, DEFAULT_MAX_DISPATCH_THREADS);
        dispatch_timeout = props.getInt(
                PN_DISPATCH_WAIT, DEFAULT_MAX_WAIT);
        dispatch_trace = props.getBoolean(
                PN_DISPATCH_TRACE, DEFAULT_TRACE);

        min_service_threads = props.getInt(
                PN_MIN_SERVICE_THREADS, DEFAULT_MIN_SERVICE_THREADS);
        max_service_threads = props.getInt(
                PN_MAX_SERVICE_THREADS, DEFAULT_MAX_SERVICE_THREADS);
        service_timeout = props.getInt(
                PN_SERVICE_WAIT, DEFAULT_MAX_WAIT);
        service_trace = props.getBoolean(
                PN_SERVICE_TRACE, DEFAULT_TRACE);
    }

    /**
     * introduce
     * @return UamsModuleDescriptor
     */
    public UamsModuleDescriptor introduce() {
        return null;
    }

    /**
     * getService
     * @return UamsService
     */
    public UamsService getService() { return null; }

    /**
     * activate
     * @throws UamsOperationException
     */
    public void activate() throws UamsOperationException {
        // If start fails partway, shutdown still does its work because start sets isAlive before
        // opening anything. The selectors, pools and channels opened so far are closed, and
        // super.activate is never reached.
        try {
            start();
        }
        catch (Exception ex) {
            try { shutdown(); } catch (Exception sx) { ErrorLog.logException("shutdown after failed start:", sx, this.getClass()); }
            throw new UamsOperationException(UamsException.getNestedMessage(ex));
        }
        super.activate();
    }

    /**
     * deactivate
     * @throws UamsOperationException
     */
    public void deactivate() throws UamsOperationException {
        // A failing shutdown propagates as UamsOperationException, and super.deactivate is then
        // skipped.
        try {
            shutdown();
        }
        catch (Exception ex) {
            throw new UamsOperationException(UamsException.getNestedMessage(ex));
        }
        super.deactivate();
    }

    /**
     * terminate
     * @throws UamsOperationException
     */
    public void terminate() throws UamsOperationException {
        // Termination is the same as deactivation; nothing extra is released.
        deactivate();
    }

    protected void start() throws Exception {
        // A second start while running does nothing.
        if (isAlive)
            return;
        isAlive = true;

        selectedKeys = new LinkedHashSet();

        stats =  new ServerStatistics();

        // Selectors are opened before makeBinds registers channels on connectsSelector and before
        // the acceptor runnables capture requestsSelector.
        connectsSelector = Selector.open();
        requestsSelector = Selector.open();

        makeBinds();

        // The pool is built before the listener because createConnectionsListener passes the
        // acceptorsPool field as it stands at that moment.
        acceptorsPool = createAcceptorsPool();

        // Listener threads are non-daemon, so they keep the JVM running. The accept listener runs
        // at maximum priority.
        Thread connThr = new Thread(createConnectionsListener(), "ConnectionsListener");
        connThr.setPriority(Thread.MAX_PRIORITY);
        connThr.setDaemon(false);
        connThr.start();

        // The same ordering applies here: runnersPool must exist before createRequestsListener
        // reads it.
        runnersPool = createRunnersPool();

        Thread reqsThr = new Thread(createRequestsListener(), "RequestsListener");
        reqsThr.setPriority(Thread.NORM_PRIORITY);
        reqsThr.setDaemon(false);
        reqsThr.start();

        // The statistics agent is a daemon thread, so it does not keep the JVM alive by itself.
        Thread statth = new Thread(createStatisticsRunner(), "ServerStatisticsAgent");
        statth.setPriority(Thread.NORM_PRIORITY);
        statth.setDaemon(true);
        statth.start();
    }

    /**
     * Pairs one listening address with the no-argument constructor of the task class that serves
     * it. The constructor is null when the bind entry names no class.
     */
    protected class ServerBind {
        protected InetSocketAddress addr        = null;
        protected Constructor       ctor        = null;
        protected ServerBind(InetSocketAddress bindAddr, Constructor taskConstructor) {
            addr = bindAddr;
            ctor = taskConstructor;
        }
        public InetSocketAddress getAddress() { return addr; }
        public Constructor getTaskCtor() { return ctor; }
    }

    /**
     * Walks the comma-separated bind list. For example, "9000,9001:a.b.EchoTask" gives two
     * listening channels: the first uses the default task class and the second uses EchoTask. The
     * default constructor is resolved at most once and reused for every entry without a class.
     */
    protected void makeBinds() throws Exception {
        if (serversbind == null)
            throw new Exception("server binds not set");
        StringTokenizer st = new StringTokenizer(serversbind, BINDS_DELIMITER);
        Constructor defaultTask_Ctor = null;
        while (st.hasMoreTokens()) {
            String  bind    = st.nextToken();
            ServerBind sb = parseBind(bind);
            Constructor taskCtor = sb.getTaskCtor();
            if (taskCtor == null) {
                if (defaultTask_Ctor == null) {
                    // Loaded lazily, so a bind list in which every entry names its own class never
                    // touches DEFAULT_TASK_CLASS.
                    Class defaultTaskClass = Class.forName(DEFAULT_TASK_CLASS);
                    defaultTask_Ctor = defaultTaskClass.getConstructor();
                }
                taskCtor = defaultTask_Ctor;
            }
            ServerSocketChannel svrskCh     = createServerSocketChannel(sb);
            svrskCh.configureBlocking(false);
            // The task constructor travels as the key attachment, so whoever handles an accept key
            // gets the constructor for that port.
            svrskCh.register(connectsSelector, SelectionKey.OP_ACCEPT, taskCtor);
            // A bind failure, such as a port already in use, aborts start, and activate then
            // closes the registered channels.
            svrskCh.socket().bind(sb.getAddress());
            System.out.println(sb.getAddress() + " :: bound to task " + taskCtor.getName());
        }
    }

    /**
     * Splits at the first colon. "9000" yields port 9000 and a null constructor, while
     * "9000:a.b.EchoTask" yields port 9000 and EchoTask's public no-argument constructor. A
     * non-numeric port throws NumberFormatException and an unknown class throws
     * ClassNotFoundException; either aborts start.
     */
    protected ServerBind parseBind(String bind) throws Exception {
        String      port    = null;
        Constructor ctor    = null;
        InetSocketAddress addr    = null;

        int inx = bind.indexOf(BIND_DELIMITER);
        if (inx == -1) {
            port = bind;
        ctor = null;
        }
        else {
            port = bind.substring(0, inx);
            String clazz = bind.substring(inx+1, bind.length());
            Class  taskClass = Class.forName(clazz);
            ctor = taskClass.getConstructor();
        }

        // Uses the local host's address, not the wildcard, so the server listens on that single
        // address.
        addr = new InetSocketAddress(InetAddress.getLocalHost(), (Integer.parseInt(port)));
        return new ServerBind(addr, ctor);
    }

    /**
     * Opens a fresh, unbound channel. The bind point is not read here, but overrides receive it.
     */
    protected ServerSocketChannel createServerSocketChannel(ServerBind bindPoint)
        throws IOException {
        return ServerSocketChannel.open();
    }

    /**
     * Pools are closed before the selectors. Clearing isAlive and closing the statistics channel
     * stops the statistics loop.
     */
    protected void shutdown() throws Exception {
        if (!isAlive)
            return;
        isAlive = false;

        // Each resource is nulled after closing, so a later start rebuilds it from scratch.
        if (acceptorsPool != null) acceptorsPool.closeAll();
        acceptorsPool = null;
        if (runnersPool != null) runnersPool.closeAll();
        runnersPool = null;

        if (connectsSelector != null) selectorShutdown(connectsSelector);
        connectsSelector = null;
        if (requestsSelector != null) selectorShutdown(requestsSelector);
        requestsSelector = null;

        if (statsAgentChannel != null) try { statsAgentChannel.close(); } catch (IOException iox) { ErrorLog.logException("Stats shutdown", iox, this.getClass()); }
        statsAgentChannel = null;
    }

    /**
     * Cancels every registered key, closes its socket, then closes the selector. If the key set
     * changes during the walk, iteration restarts from the beginning; keys already handled are
     * cancelled and closed again, which has no further effect. IOExceptions are logged per
     * channel, so one failing channel does not stop the rest.
     */
    protected void selectorShutdown(Selector selector) {
        Iterator itr = selector.keys().iterator();
        while (true) {
            try {
                while (itr.hasNext()) {
                    SelectionKey key = (SelectionKey)itr.next();
                    try {
                        key.cancel();
                        Channel channel = key.channel();
                        if (channel instanceof SocketChannel)
                            ((SocketChannel)channel).socket().close();
                        else if (channel instanceof ServerSocketChannel)
                            ((ServerSocketChannel)channel).socket().close();
                        else
                            System.out.println("Unexpected channel class: " + channel);
                    }
                    catch (IOException iox) {
                        ErrorLog.logException("channel shutdown:", iox, this.getClass());
                    }
                }
                try {
                selector.close();
                }
                catch (IOException iox) {
                    ErrorLog.logException("selector close:", iox, this.getClass());
                }
                return;
            }
            catch (ConcurrentModificationException cmex) {
                // key set changed while iterating; start over
                itr = selector.keys().iterator();
            }
        }
    }

    protected Runnable createConnectionsListener() {
        return new ConnectionsListener(connectsSelector, selectedKeys, acceptorsPool);
    }

    protected Runnable createRequestsListener() {
        return new RequestsListener(requestsSelector, runnersPool, stats);
    }

    /**
     * Translates the dispatch settings into the generic pool property names; pool.quiet is simply
     * the inverse of the trace flag. The pool is initialised with selectedKeys, the set the
     * connections listener also receives.
     */
    protected ThreadResourcePool createAcceptorsPool() throws UamsOperationException {
        ThreadResourcePool pool = new AcceptorsPool();
        Properties  props   = new Properties();
        props.put("pool.name", "AcceptorsPool");
        props.put("expiration.time", "-1");
        props.put("granted.free", Integer.toString(min_dispatch_threads));
        props.put("resource.limit", Integer.toString(max_dispatch_threads));
        props.put("wait.time", Integer.toString(dispatch_timeout));
        props.put("track.resource", Boolean.valueOf(dispatch_trace).toString());
        props.put("pool.quiet", Boolean.valueOf(!dispatch_trace).toString());
        pool.init(props, selectedKeys);
        pool.createConnections();
        return pool;
    }

    /**
     * The same translation for the service settings, without the shared key set.
     */
    protected ThreadResourcePool createRunnersPool() throws UamsOperationException {
        ThreadResourcePool pool = new TaskRunnersPool();
        Properties  props   = new Properties();
        props.put("pool.name", "RunnersPool");
        props.put("expiration.time", "-1");
        props.put("granted.free", Integer.toString(min_service_threads));
        props.put("resource.limit", Integer.toString(max_service_threads));
        props.put("wait.time", Integer.toString(service_timeout));
        props.put("track.resource", Boolean.valueOf(service_trace).toString());
        props.put("pool.quiet", Boolean.valueOf(!service_trace).toString());
        pool.init(props);
        pool.createConnections();
        return pool;
    }

    /**
     * Acceptor threads run at maximum priority. Each runnable takes selectedKeys, requestsSelector
     * and stats as they are when it is created, so this pool must be built after start has created
     * them.
     */
    protected class AcceptorsPool extends ThreadResourcePool {
        protected AcceptorsPool() {
            super("AcceptorsRunner", null, null, Thread.MAX_PRIORITY);
        }
        protected ManagedRunnable createPoolRunnable() {
            // The acceptors' wait is half the service wait, at least 1. With integer division,
            // service_timeout 3 gives 3/2 = 1, 10 gives 5, and 1 or less gives 1.
            return new AcceptorsRunner(this,
                    selectedKeys,
                    requestsSelector,
                    (service_timeout > 1 ? (service_timeout * 1) / 2 : 1),
                    stats);
        }
    }

    /**
     * Task runners use the default priority, and each receives the shared stats.
     */
    protected class TaskRunnersPool extends ThreadResourcePool {
        protected TaskRunnersPool() {
            super("TaskRunner", null, null);
        }
        protected ManagedRunnable createPoolRunnable() {
            return new TaskRunner(this, stats);
        }
    }

    /**
     * Resolves the stats address up front, so a bad port fails start; the socket itself is opened
     * and bound inside the thread.
     */
    protected Runnable createStatisticsRunner() throws Exception {
        if (statsbind == null)
            throw new Exception("statistics binds not set");
        InetAddress ia  = InetAddress.getLocalHost();
        final InetSocketAddress isa = new InetSocketAddress(ia, Integer.parseInt(statsbind));
        System.out.println(isa + " :: bound to statistic requests.");
        return new Runnable() {
            public void run() {
                DatagramChannel statsChannel = null;
                // One 1024-byte direct buffer carries each request and its reply.
                ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
                try {
                    statsChannel = DatagramChannel.open();
                    statsChannel.configureBlocking(true);
                    statsChannel.socket().bind(isa);
                    // Published only after a successful bind. When shutdown closes this channel,
                    // the blocked receive is released and isOpen turns false, ending the loop.
                    statsAgentChannel = statsChannel;
                }
                catch (Exception ex) {
                    ErrorLog.logException("Stat Channel creation", ex, this.getClass());
                    if (statsChannel != null) try { statsChannel.close(); } catch (IOException iox) { ErrorLog.logException("Stats shutdown", iox, this.getClass()); }
                    // A failed bind ends only this daemon thread, by throwing Error; the rest of
                    // the server keeps running.
                    throw new Error(ex.toString());
                }
                while (isAlive && statsChannel.isOpen()) {
                    try {
                        buffer.clear();
                        // Blocks until any datagram arrives. Its content is handed to
                        // isStatReqPermitted and not otherwise read here.
                        SocketAddress sa = statsChannel.receive(buffer);
                        if (!isStatReqPermitted(sa, buffer)) {
                            continue;
                        }
                        // Pool sizes are sampled fresh for every request; the connection and
                        // request counters hold whatever the runners have reported.
                        stats.setDispatchers_count(acceptorsPool.size());
                        stats.setActive_dispatchers_count(acceptorsPool.inUseCount());
                        stats.setRunners_count(runnersPool.size());
                        stats.setActive_runners_count(runnersPool.inUseCount());
                        buffer.clear();
                        // getStatData writes through an int view, which leaves this buffer's
                        // position at 0 and its limit at 1024. So send transmits all 1024 bytes,
                        // with the seven counters in the first 28.
                        stats.getStatData(buffer);
                        statsChannel.send(buffer, sa);
                    }
                    catch (Throwable thr) {
                        // Any failure is logged and the loop re-checks its condition. This
                        // includes the exception raised when shutdown closes the channel during
                        // receive.
                        ErrorLog.logException("StatAgent", thr, this.getClass());
                        continue;
                    }
                }
                try {statsChannel.socket().close();} catch (Exception ex) {ErrorLog.logException("Stats shutdown", ex,this.getClass());}
            }
        };
    }

    /**
     * Admits every sender. Overrides receive the sender address and the request buffer.
     */
    protected boolean isStatReqPermitted(SocketAddress sender, ByteBuffer buffer) {
        return true;
    }
}
