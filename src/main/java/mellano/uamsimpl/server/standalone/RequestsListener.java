package mellano.uamsimpl.server.standalone;

import mellano.uamsimpl.shared.utils.ResourcePool;

import java.lang.reflect.Constructor;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * This class represents the thread that listens on requests over the socket connections already accepted  and is only awaken when a request
 * arrived over some connection
 *
 */
public class RequestsListener
implements ManagedRunnable
{

  protected boolean isAlive = false;
  protected Selector requestsSelector = null;
  protected ResourcePool requestHandlers = null;
  protected ServerStatistics stats = null;

  public RequestsListener(Selector requestsSelector,
                          ResourcePool requestHandlers,
                          ServerStatistics stats){
    this.requestsSelector = requestsSelector;
    this.requestHandlers = requestHandlers;
    this.stats = stats;
  }//RequestsListener

  public Object getMonitor(){
    return null;
  }//getMonitor

  public boolean isAlive(){
    return isAlive;
  }//isAlive

  public void shutdown(){
    isAlive = false;
    requestsSelector.wakeup();
  }//shutdown

  public void run(){
    isAlive = true;
    while (isAlive){
      try{
        // Returns early on wakeup calls from shutdown or AcceptorsRunner, possibly with no keys.
        int pendings = requestsSelector.select();
        if (pendings == 0){
          synchronized (this){
            try{
              this.wait(1);
            }catch(InterruptedException iex){
            }//try
          }//sync
          continue;
        }//if

        Iterator itr = requestsSelector.selectedKeys().iterator();
        while (itr.hasNext()) {
          //handle the connection
          SelectionKey key = null;
          try{
            key = (SelectionKey) itr.next();
            // Each key is removed from the selected set so it is reported again on its next
            // readiness.
            itr.remove();
          }catch(ConcurrentModificationException cmex){
            // The iteration restarts after a concurrent change; keys already removed are not
            // revisited.
            itr = requestsSelector.selectedKeys().iterator();
            continue;
          }//try

          requestsSelector.wakeup();

          int flags = key.readyOps();
          if ((flags & SelectionKey.OP_READ) != 0) {
            //we have some data on the socket
            requestsSelector.wakeup();
            // Clearing interest stops this selector reporting the same readable data again while
            // the task handles it, until interest is set again.
            key.interestOps(0);
            requestsSelector.wakeup();
            //now execute the job
            TaskRunner runner = (TaskRunner) requestHandlers.getIndividualResource();
            Task task = createTask(key);
            stats.reportRequestsReceived(1);
            runner.execute(task);
          }//if
        }//while
      }catch(Throwable th){
        ErrorLog.logException("RequestsListener", th, getClass());
      }//try
    }//while

  }//run

  /**
   * The key's attachment must be a Constructor for a Task with no parameters. AcceptorsRunner
   * copies it from the accept key at registration.
   */
  protected Task createTask(SelectionKey key)
    throws Exception
  {
    Constructor ctor = (Constructor) key.attachment();
    Task newTask = (Task) ctor.newInstance();
    newTask.setKey(key);
    return newTask;
  }//createTask

}//RequestsListener
