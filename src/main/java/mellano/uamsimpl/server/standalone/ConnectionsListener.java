package mellano.uamsimpl.server.standalone;

import mellano.uamsimpl.shared.utils.ResourcePool;

import java.nio.channels.Selector;
import java.util.ConcurrentModificationException;
import java.util.Set;

/**
 * This class represents the thread that listens on connections being accepted  and is only awaken when the
 * first connection to be accepted arrived
 *
 *
 */
public class ConnectionsListener
implements ManagedRunnable
{
	protected boolean isAlive;
  protected Selector connectsSelector = null;
  protected Set selectedKeys = null;
  protected ResourcePool acceptHandlers = null;

  public ConnectionsListener(Selector connectsSelector,
                             Set selectedKeys,
                             ResourcePool acceptHandlers){
    this.connectsSelector = connectsSelector;
    this.selectedKeys = selectedKeys;
    this.acceptHandlers = acceptHandlers;
  }//ConnectionsListener

  public Object getMonitor(){
    return null;
  }//getMonitor

  public boolean isAlive(){
  	return isAlive;
  }//isAlive

  public void shutdown(){
    isAlive = false;
    connectsSelector.wakeup();
  }//shutdown

  public void run(){
  	// isAlive becomes true only when run starts.
  	isAlive = true;
    while (isAlive){
      try{
        // Returns 0 when woken by shutdown or by a wakeup with nothing ready; the 1 ms pause then
        // leads back to the isAlive check.
        int pendings = connectsSelector.select();
        if (pendings == 0){
          synchronized (this){
            try{
              this.wait(1);
            }catch(InterruptedException iex){
            }//try
          }//sync
          continue;
        }//if

        while (true){
          try{
            //drain keys
            synchronized (selectedKeys){
              selectedKeys.addAll(connectsSelector.selectedKeys());
              connectsSelector.selectedKeys().removeAll(selectedKeys);
            }//sync
          }catch(ConcurrentModificationException cmex){
            // Retries the whole drain after a concurrent change.
            continue;
          }//try

          //acquire some thread to perform the job as soon as possible - there are available keys now
          acceptHandlers.getIndividualResource();
          //wake the potential busy handlers
          synchronized (selectedKeys){
            // Wakes AcceptorsRunner threads waiting in hang() on this set.
            selectedKeys.notifyAll();
          }//sync

          //break from inner loop
          break;
        }//while

      }catch(Throwable th){
        // Failures are logged and listening continues.
        ErrorLog.logException("ConnectionsListener", th, getClass());
      }//try

    }//while

  }//run

}//ConnectionsListener
