package mellano.uamsimpl.server.standalone;

import mellano.uamsimpl.shared.utils.ResourcePool;

/**
 * Base for pooled worker threads. run() repeatedly hangs until there is work, runs doJob under the
 * monitor, then returns itself to the pool.
 */
public abstract class AbstractManagedRunnable
implements ManagedRunnable
{

  protected boolean alive = false;
  protected boolean inuse = false;
  protected Object monitor = new Object();
  //the pool this runnable returns itself to
  protected ResourcePool pool = null;

  protected AbstractManagedRunnable(ResourcePool ownningPool){
    pool = ownningPool;
    alive = true;
  }//AbstractManagedRunnable

  public boolean isAlive(){
    return alive;
  }//isAlive

  public Object getMonitor(){
    return monitor;
  }//getMonitor

  /**
   * under the sync block of the monitor this function tells if this runnable is processing
   * a task at the moment
   */
  public boolean isInUse(){
    return inuse;
  }//isInUse

  /**
   * under the sync block of the monitor this function enables settup of inuse flag
   */
  protected void setInUse(boolean using){
    inuse = using;
  }//setInUse

  /**
   * This method is called to hang the thread when isGoingToHange()
   */
  protected void hang(){
    //go hang
    while (isAlive() && isGoingToHange()){
      Object ho = getHangObject();
      synchronized (ho){
        // The condition is re-checked while holding the hang object. Whoever makes work available
        // must notify on that object under the same lock, as wakeUpHanged does, or the wakeup can
        // be lost.
        if (isAlive() && isGoingToHange()){
          try{
            // Interrupts are ignored; the while loop re-checks isGoingToHange.
            ho.wait();
          }catch(InterruptedException iex){
          }//try
        }//if
      }//sync
      // Woken with nothing to do (e.g. an acceptor whose keys another one took), the runnable hands
      // itself back to the pool, so the pool sees it as available while idle; after a job run does
      // so once. It does so outside the hang object: the pool takes its own lock and then its sync
      // object (the hang object of the acceptors), and so must every caller.
      if (isAlive() && isGoingToHange())
        pool.releaseResource(this);
    }//while

  }//hang

  public void run(){
    while (isAlive()){
      try{
        synchronized (monitor){
          hang();
          // shutdown clears alive before waking the thread, so a woken thread leaves here instead
          // of running another job.
          if (!isAlive()){
            break;
          }//if

          setInUse(true);
          doJob();
        }//sync
      }catch (Throwable th){
        ErrorLog.logException(th, getClass());
      }finally{
        // Order matches the tearDownHookUp contract: in-use cleared, job state torn down, then
        // returned to the pool. This also runs after the break on shutdown.
        try{
          setInUse(false);
          tearDownHookUp();
          pool.releaseResource(this);
        }catch (Throwable anyTh){
          ErrorLog.logException(anyTh, getClass());
        }//try
      }//try
    }//while
  }//run

  /**
   * This method is called by this class at the end of the job and after setInUse(false); but before the return
   * to pool
   * should be overriden to tear down last job related stuff
   */
  protected void tearDownHookUp(){
  }//tearDownHookUp

  /** This must be implemented in the subclasses.
   * It will be called from the while loop in run, under the sync block of the monitor,
   * after hang() returned and alive was checked.
   */
  protected abstract void doJob() throws Exception;

  /** This method must return true for the thread to hange on Object returned by getHangObject
   */
  protected abstract boolean isGoingToHange();

  /** This method must return the object to by synced and wait on to hang the thread
   */
  protected abstract Object getHangObject();

  public void wakeUpHanged(){
    Object ho = getHangObject();
    synchronized (ho){
      ho.notifyAll();
    }
  }//wakeUpHanged

  public void shutdown(){
    // alive is cleared before the wakeup so the woken thread sees the shutdown.
    alive = false;
    wakeUpHanged();
  }//shutdown
}//AbstractManagedRunnable
