package mellano.uamsimpl.server.standalone;

import mellano.uamsimpl.shared.utils.ResourcePool;

import java.net.Socket;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class represents the thread that attaches new socket connections to the selector that listens on
 * requests over them.
 *
 */
public class AcceptorsRunner
extends AbstractManagedRunnable
{

  /**
   * Watchdog for channel registration. While a thread is registered with guardMe, it wakes
   * requestsSelector every guard_timeout/2 ms. That frees register() when it is blocked behind a
   * select() running on the selector.
   */
  class Guard
    implements Runnable
  {
    protected Thread guarded = null;

    public synchronized void guardMe(Thread thread){
      guarded = thread;
      this.notify();
    }//guardMe

    public synchronized void thanx(){
      guarded = null;
    }//thanx

    public void run(){
      while (alive){
        synchronized (this){
          if (guarded == null){
            try{
              // Idle until guardMe supplies a thread and notifies.
              this.wait();
            }catch(InterruptedException iex){
            }//try
          }else{
            try{
              // With guard_timeout 1000, the selector is woken every 500 ms until thanx() clears
              // guarded.
              this.wait(guard_timeout/2);
            }catch(InterruptedException iex){
            }//try

            if (guarded != null){
              requestsSelector.wakeup();
            }//if
          }//if
        }//sync
      }//while
    }//run

  }//Guard

  protected Selector requestsSelector = null;
  protected int guard_timeout = -1;
  protected Set selectedKeys = null;
  protected Guard guard = new Guard();
  protected ServerStatistics stats = null;

  public AcceptorsRunner(ResourcePool pool,
                         Set selectedKeys,
                         Selector requestsSelector,
                         int guard_timeout,
                         ServerStatistics stats){
    super(pool);

    this.stats = stats;
    this.selectedKeys = selectedKeys;
    this.requestsSelector = requestsSelector;
    this.guard_timeout = guard_timeout;

    // The guard thread starts only for a positive timeout. It is a daemon so it never keeps the
    // JVM running.
    if (guard_timeout > 0){
      Thread th = new Thread(guard);
      th.setPriority(Thread.NORM_PRIORITY);
      th.setDaemon(true);
      th.start();
    }//if
  }//AcceptorsRunner

  /**
   * This method must return true for the thread to hange on Object returned by getHangObject
   */
  protected boolean isGoingToHange(){
    // Hangs while the shared key set is empty. ConnectionsListener fills it and notifies on it,
    // the same object getHangObject returns.
    if (selectedKeys.isEmpty())
      return true;

    return false;
  }//isGoingToHange

  /**
   * This method must return the object to by synced and wait on to hang the thread
   */
  protected Object getHangObject(){
    return selectedKeys;
  }//getHangObject

  /**
   * This method will be called from the while loop in run.
   */
  protected void doJob()
    throws Exception
  {

    // Another runner may have drained the set between hang() and here.
    if (selectedKeys.isEmpty())
      return ;

    //lets take the number of keys i'll try to handle in a block sync only on getting the keys
    int mypart = thisThreadPart();
    SelectionKey [] skArr = new SelectionKey[mypart];
    Iterator itr = selectedKeys.iterator();

    //move the keys entered by the selector to my part of work
    synchronized (selectedKeys){
      for (int i=0 ; i< mypart; i++){
        try{
          skArr[i] = (SelectionKey) itr.next();
          itr.remove();
        }catch(ConcurrentModificationException cmex){
          // The iteration restarts and the same slot is retried; the decrement offsets the loop's
          // increment.
          itr = selectedKeys.iterator();
          i--;
        }catch(NoSuchElementException nsex){
          //overestimated my part of work adjust it and continue
          mypart = i;
          break;
        }//try
      }//for
    }//sync

    //swallow keys one by one
    stats.reportNewConnects(mypart);
    for (int i = 0; i < mypart; i++){
      SelectionKey key = skArr[i];
      int flags = key.readyOps();

      if ((flags & SelectionKey.OP_ACCEPT) != 0) {
        //handle the incoming connection
        Socket connected = null;
        try{
          connected = ((ServerSocketChannel)key.channel()).accept().socket();
        }catch(NullPointerException npe){
          //race condition - ending
          continue;
        }catch(IllegalBlockingModeException ibmex){
          //race condition - ending
          continue;
        }//try

        //register this socket on connections selectors
        //the blocking mode of the accepted channel is set explicitly
        SocketChannel connectedChannel = connected.getChannel();
        // Must be non-blocking before register, which refuses blocking channels.
        connectedChannel.configureBlocking(false);

        requestsSelector.wakeup();
        Object attachment = null;

        // The accept key's attachment is carried to the read registration. RequestsListener
        // expects it to be the Task constructor.
        attachment = key.attachment();

        if (guard_timeout > 0) {
          guard.guardMe(Thread.currentThread());
        }//if
          connectedChannel.register(requestsSelector, SelectionKey.OP_READ,attachment);
          if (guard_timeout > 0){
            guard.thanx();
        }
        //if

        requestsSelector.wakeup();
      }//if
    }//for
  }//doJob

  protected int thisThreadPart(){
    //calculate my threads part in request handling
    //this is not a percize solution but try to get a more fair work load for threads
    int mypart = selectedKeys.size() / ((ThreadResourcePool)pool).size();
    if (mypart == 0) {
        mypart = selectedKeys.size();
    }//if
    return mypart;
  }//thisThreadPart

}//AcceptorsRunner
