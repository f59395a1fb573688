/*
 * Runs as a daemon thread that wakes every sample-rate milliseconds and asks its ResourcePool to
 * expire resources waiting for expiry. Once the cleaner interval has passed since the last sweep,
 * it also runs a full checkResources pass. Both intervals are copied from the pool once, at
 * construction.
 */
package mellano.uamsimpl.shared.utils;

public class ResourcePoolMonitor extends Thread{
  

  private ResourcePool pool = null;
  private long m_cleanerSleepTime = 0;
  private long m_monitorSampleRate = 100;

  private final static String header = "<<Resource pool monitor>> ";
  ResourcePoolMonitor(ResourcePool poolToMonitor) {
    super();
    pool = poolToMonitor;
    m_cleanerSleepTime = pool.m_cleanerSleepTime;
    m_monitorSampleRate = pool.getMonitorSampleRate();
    setDaemon(true);
  }

  public void run(){
    long startLongInterval = System.currentTimeMillis();

    while(true) {
      try {
        sleep(m_monitorSampleRate);
        if((System.currentTimeMillis() - startLongInterval) >= m_cleanerSleepTime){
          if(pool.m_trackRes){
            System.out.println(header + "Start check.");
          }
          pool.checkResources();
          if(pool.m_trackRes){
            System.out.println(header + "Finish check.");
          }
          // The interval restarts only after the check finishes, so a slow check pushes the next
          // one back.
          startLongInterval = System.currentTimeMillis();
        }
        pool.expireResourcesWaitingToBeExpired();
      }
      catch(Exception e)
      {
        System.out.println("Pool monitor failure. Monitor stopped.");
      }
    }
  }
}
