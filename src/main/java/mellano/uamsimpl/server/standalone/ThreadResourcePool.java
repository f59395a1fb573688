package mellano.uamsimpl.server.standalone;

import mellano.uamsimpl.shared.utils.ConnectionRes;
import mellano.uamsimpl.shared.utils.ResourcePool;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Properties;

/**
 * the ThreadResourcePool is a ResourcePool for Runnable objects that run as
 * pooled resources. Derivatizations of this class need to only implement the
 * logic for creating instances of this class, and add the special properties
 * they need.
 * 
 * 
 * @see ManagedRunnable
 */
public abstract class ThreadResourcePool extends ResourcePool
{
  protected String        threadNameBase = null; // prefix individual thread
                                                  // names.
  protected Collection    inputBus       = null; // input bus for the elements
                                                  // of this pool
  protected Collection    outputBus      = null; // output bus for the elements
                                                  // of this pool
  protected int           threadPriority = -1;
  protected ThreadGroup   group          = null;

  /**
   * The constructor must get the names of the pool and the input/output buses,
   * where it will get/put runnable jobs to be executed.
   * 
   * 
   * @param poolName
   *          the name of this pool, used as the base name of the threads
   *          created by this pool.
   * @param inputBus
   *          the collection used by this pool for incoming thread jobs
   * @param outputBus
   *          the collection used by this pool for outgoing thread jobs
   */
  protected ThreadResourcePool(String poolName, Collection inputBus, Collection outputBus)
  {
    this(poolName, inputBus, outputBus, Thread.NORM_PRIORITY);
  }

  protected ThreadResourcePool(String poolName, Collection inputBus, Collection outputBus,
      int priority)
  {
    threadNameBase = poolName + "-";
    this.inputBus = inputBus;
    this.outputBus = outputBus;
    threadPriority = priority;
    // Each pool owns a ThreadGroup named after the pool, and every thread it creates goes into
    // that group.
    group = new ThreadGroup(poolName);
  }

  /**
   * size returns the current size of this pool.
   * 
   * @return the pool's size.
   */
  public int size()
  {
    // A store that is still null counts as an empty pool.
    return (store == null ? 0 : store.size());
  }

  /**
   * inUsecount returns the number of resources that are currently in use.
   * 
   * @return the count of resources in use.
   */
  public int inUseCount()
  {
    // This counts over a snapshot of the store. Every entry must be a ConnectionRes, or
    // System.arraycopy throws ArrayStoreException.
    Object[] entries = store.toArray();
    int len = entries.length;
    ConnectionRes[] crarr = new ConnectionRes[len];
    System.arraycopy(entries, 0, crarr, 0, len);

    int count = 0;
    for (int i = 0; i < len; i++)
    {
      if (crarr[i].isLocked())
        count++;
    }

    return (count);
  }

  /**
   * init is used to read in pool settings and initialize itself.
   * 
   * @param props
   *          the properties for this store.
   */
  public void init(Properties props)
  {
    super.init(props);
  }

  /**
   * init is used to initialize a pool
   * 
   * @param props
   *          the properties for this store.
   * @param syncObject
   *          the object passed on to the base pool's init.
   */
  public void init(Properties props, Object syncObject)
  {
    super.init(props, syncObject);
  }

  /**
   * validateResource checks if a certain resource is still valid. A
   * ManagedRunnable is in a good state when it is alive.
   * 
   * @param resource
   *          the resource to validate
   * @return true is the resource is still in a valid state, false otherwise.
   * @see ManagedRunnable#isAlive
   */
  protected boolean validateResource(Object resource)
  {
    ManagedRunnable runner = (ManagedRunnable) resource;

    // A resource stays valid only while its thread is alive.
    return (runner.isAlive());
  }

  /**
   * createResource starts each returned runnable on a new thread of this pool's group.
   */
  protected abstract ManagedRunnable createPoolRunnable();

  /**
   * createResource creates a pooled thread job through createPoolRunnable and
   * starts it on a daemon thread of this pool's group.
   * 
   * @return a pooled thread object
   * @see ManagedRunnable
   */
  protected Object createResource() throws RemoteException
  {
    // derivative classes create the actual runnable.
    ManagedRunnable runner = createPoolRunnable();
    
    synchronized (syncObject)
    {
      // The thread name is the pool name, a dash and the pool size at creation, so a pool "worker"
      // holding 3 entries names its next thread "worker-3". Reading the size and starting the
      // thread both happen under the pool's sync object: a dispatcher growing the pool already
      // holds it, and the pool's own paths take it after the pool's lock, as releaseResource does.
      Thread th = new Thread(group, runner, threadNameBase + size());
      // Daemon threads do not keep the JVM running once all non-daemon threads have ended.
      th.setDaemon(true);
      // setPriority is capped at the group's maximum priority. It throws IllegalArgumentException
      // for values outside Thread.MIN_PRIORITY..Thread.MAX_PRIORITY.
      th.setPriority(threadPriority);

      th.start();
    }

    return (runner);
  }

  /**
   * expireResource expires (destroys) an old resource: the runnable is shut
   * down.
   * 
   * @param resource
   *          the resource to expire
   */
  protected void expireResource(Object resource)
  {
    ManagedRunnable runner = (ManagedRunnable) resource;

    // shutdown wakes the runner on its hang object. The runner's monitor is not taken: an idle
    // acceptor holds it while it waits on the shared key set.
    runner.shutdown();
  }

  /**
   * getPropVal retrieves the value of a certain key, from the properties passed
   * to this pool at init().
   * 
   * @param props
   *          the properties for this store.
   * @param key
   *          the key to look up
   * @return The propVal value
   */
  protected String getPropVal(Properties props, String key)
  {
    // Null properties and a missing key both give null.
    return (props != null ? props.getProperty(key) : null);
  }
}
