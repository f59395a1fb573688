/*
 * Keeps a registry of clusters, each stored under its cluster id with a ClusterInformation and a
 * BounceCommand, and switches their active connection pool on request. The service returned by
 * getService works on those tables of the enclosing module, so init must run before any register
 * or bounce call. Each bounce reads the active pool first, runs the command, logs the outcome and
 * keeps an EventDetails per cluster; in finally it lowers the bounce count and reports the kept
 * events as success or failure events. A static counter and flag tell whether any bounce is
 * running.
 */
package mellano.uams.storage.ha;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * UAMS Pool Dispatcher Module.
 * <br>
 * <br>
 * Responsibility:<br>
 * 1. services Interface: HATrigger and PoolDispatcher.<br>
 * 2. Dispatcher module need to map the service registers to the MBean that trigger the manual switch
 * 3. Provide the manual  "Outbound connection pool switch" functionality
 */
public class UamsPoolDispatherModule extends UamsAbstractModule
{
  /**
   * Snapshot of one switch attempt, kept so its audit event can be reported in finally after the
   * bounce has ended.
   */
  private class EventDetails {
    String clusterName;
    String previousConnPool;
    String switchedToConnPool; 
    boolean result;
    String  userName; 
    String clientHost; 
    
    public EventDetails( String clusterName, String previousConnPool,String switchedToConnPool,boolean result, String userName,String clientHost){
      this.clusterName = clusterName;
      this.previousConnPool = previousConnPool;
      this.switchedToConnPool = switchedToConnPool;
      this.result = result;
      this.userName = userName;
      this.clientHost = clientHost;
    }
    public String getClusterName() {
      return clusterName;
    }

    public String getPreviousConnPool() {
      return previousConnPool;
    }
    public String getSwitchedToConnPool() {
      return switchedToConnPool;
    }

    public boolean getResult() {
      return result;
    }
    public String getUserName() {
      return userName;
    }
    public String getClientHost() {
      return clientHost;
    }
  }

  //
  //
  
  private static volatile boolean m_bounsing = false;
  /**
   * Number of bounces running now across all instances; changed only under the class lock in
   * beginBounce and endBounce.
   */
  private static int m_bounceCount = 0;

  private static synchronized void beginBounce()
  {
    m_bounceCount++;
    m_bounsing = true;
  }

  private static synchronized void endBounce()
  {
    // The flag drops only when the count returns to zero, so with two overlapping bounces it stays
    // set until the second one ends.
    if (--m_bounceCount == 0)
    {
      m_bounsing = false;
    }
  }
	
  /**
   * The flag is static, so it is shared by every module instance. It is set while any bounce is
   * running and cleared in finally when the last running bounce ends.
   */
  public static boolean isBounsing()
  {
		return m_bounsing;
	}

	/**
	 * Keyed by cluster id; register and unregister always change both this table and
	 * clusterInformationMap for the same id.
	 */
	private Map<String, BounceCommand<String>> bounceMap = null;
  private Map<String, ClusterInformation<String>>  clusterInformationMap = null;
  protected UamsEvents logEvents = null;
  protected UamsTicketHelper ticketHelper = null;

  /** 
   * {@inheritDoc}
   * <br>
   * Specific initialization implementation is conducted here.
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
  {
    // Sets the trace flags and m_service through the base class before the tables are created.
    super.init(ctx, props);
    
    //Map registering For the command bean of HA connection pool.
    bounceMap = new  Hashtable<String, BounceCommand<String>>();
    clusterInformationMap = new  Hashtable<String, ClusterInformation<String>>();

    logEvents = (UamsEvents)UamsLogEventBundle.getBundle(UamsEvents.class.getName());
  }
  
  /**
   * 
   * {@inheritDoc}
   * <br>
   * This implementation provide two services:<br>
   * UamsHATrigger and UamsPoolDispatcher
   */
  public UamsService getService() {
    // A new service object is built on each call and m_service is not returned; every such object
    // uses this module's tables.
    return new UamsPoolDispatherService();
  }

  
  /** 
   * {@inheritDoc}
   */
  public void terminate() throws UamsOperationException
  {
    // Services obtained earlier keep reading these fields, which are null from here on.
    super.terminate();
    bounceMap = null;
    clusterInformationMap = null;
  }
  
  /**
   * Dispatcher module service,
   * implement manual outbound connection pool switch operations.
   * @see UamsHATrigger
   * @see UamsPoolDispatcher
   */
  protected class UamsPoolDispatherService implements UamsHATrigger, UamsService, UamsPoolDispatcher  {
    /**
     * @see UamsHATrigger#bounce(java.lang.String, java.lang.String)
     */
    public void bounce(String userName, String clientHost) throws UamsOperationException
    {
      boolean bulkSuccess = true;
      String clustersFailedList = "";
      String previousConnPool;
      String switchedToConnPool;
      ClusterInformation<String> ci;
      Map<String, EventDetails> eventsMessages = new Hashtable<String, EventDetails>();
			// Marked as bouncing before the loop; the finally below undoes it even when a cluster
			// throws something other than UamsOperationException.
			beginBounce();
			
			try
			{
	      // Every registered cluster is tried even after one fails; failures are collected and
	      // raised once at the end.
	      for (Map.Entry<String, BounceCommand<String>> entry : bounceMap.entrySet())
	      {
        	//get previous connection pool name
        	ci = clusterInformationMap.get(entry.getKey());
        	previousConnPool = ci.getActivePool();
        	// The target is the redundant pool of the pool active before the bounce, read ahead of
        	// the call so the event can name both pools.
        	switchedToConnPool = ci.getRedundantPoolOf(previousConnPool);
	        try
	        {
	          entry.getValue().bounce();
	          eventsMessages.put(entry.getKey(), storeEvent(entry.getKey(),previousConnPool, switchedToConnPool, true,userName,clientHost) );
            DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_ADMINISTRATION, "Success bounce of cluster "+entry.getKey()+" to "+switchedToConnPool+" pool.");
	        }
	        catch (UamsOperationException e)
	        {
	          eventsMessages.put(entry.getKey(), storeEvent(entry.getKey(),previousConnPool, switchedToConnPool, false,userName,clientHost) );
            DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_ADMINISTRATION, "Failed bounce of cluster "+entry.getKey()+" to "+switchedToConnPool+" pool.\n Reason: "+e.getMessage());
	          // Handling overall success
	          bulkSuccess = false;
	          // Each failed id is prefixed with a comma, so failures of A and C give ,A,C.
	          clustersFailedList += "," + entry.getKey(); 
	        }
	      }
	      if (!bulkSuccess)
	      {
	        throw new UamsOperationException(1200003, new String[] { clustersFailedList });
	      }
			}
			finally {
				// Events are reported after the count is lowered and also when the method throws,
				// so failed switches are reported too.
				endBounce();
	      postReportEvents(eventsMessages);
			}
    }
    
    /**
     * Reports each kept event through reportEvent; the table holds one entry per cluster name and
     * is walked in Hashtable order, not bounce order.
     */
    private void postReportEvents(Map<String, EventDetails> eventsMessages)
    {
      for (Map.Entry<String, EventDetails> entry : eventsMessages.entrySet())
      {
        EventDetails event = entry.getValue();
        this.reportEvent(event.getClusterName(),event.getPreviousConnPool(),event.getSwitchedToConnPool(), event.getResult(),event.getUserName(), event.getClientHost());
      }
    }
    
    private EventDetails storeEvent( String clusterName, String previousConnPool,String switchedToConnPool,boolean result, String userName,String clientHost){      
      return new EventDetails( clusterName, previousConnPool,switchedToConnPool,result,userName,clientHost);
    }
    
    /**
     * @see UamsHATrigger#bounce(java.lang.String, java.lang.String, java.lang.String)
     */
    public void bounce(String userName, String clientHost, String clusterName) throws UamsOperationException {
    	String previousConnPool;
    	String switchedToConnPool;
    	ClusterInformation<String> ci = clusterInformationMap.get(clusterName);
    	
    	//check cluster existence
    	if(ci == null){
          // An unknown cluster is rejected before beginBounce and outside the try, so no event is
          // recorded or reported for it.
          throw new UamsOperationException(1200004, new String[] { clusterName });
    	}
    	
    	previousConnPool = ci.getActivePool();
    	switchedToConnPool = ci.getRedundantPoolOf(previousConnPool);
      Map<String, EventDetails> eventsMessages = new Hashtable<String, EventDetails>();
      
			beginBounce();
			try
			{
	        bounceMap.get(clusterName).bounce(); 
	        eventsMessages.put(clusterName, storeEvent(clusterName,previousConnPool, switchedToConnPool, true,userName,clientHost));
          DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_ADMINISTRATION, "Success bounce of cluster "+clusterName+" to "+switchedToConnPool+" pool.");
      } 
      catch (UamsOperationException e)
      {
        eventsMessages.put(clusterName, storeEvent(clusterName,previousConnPool, switchedToConnPool, false,userName,clientHost));
        DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_ADMINISTRATION, "Failed bounce of cluster "+clusterName+" to "+switchedToConnPool+" pool.\n Reason: "+e.getMessage());
        // The failure is kept for reporting and then passed on to the caller unchanged.
        throw e;
      }
      finally {
				endBounce();
	      postReportEvents(eventsMessages);
      }
    }

		/**
		 * @see UamsPoolDispatcher#bounce(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
		 */
		public void bounce(String userName, String clientHost, String clusterName, String toPool) 
		throws UamsOperationException 
		{
    	ClusterInformation<String> ci = clusterInformationMap.get(clusterName);
    	
    	//check cluster existence
    	if(ci == null){
          throw new UamsOperationException(1200004, new String[] { clusterName });
    	}
    	
				String previousConnPool = ci.getActivePool();
        Map<String, EventDetails> eventsMessages = new Hashtable<String, EventDetails>();
				
	      beginBounce();
	      try
	      {
					// check if cluster has such pool
					Set<String> poolsAliases = ci.getClusterPools();
					// The pool check sits inside the try, so an unknown target pool throws 1200002
					// and is still reported as a failed switch.
					if (!poolsAliases.contains(toPool))
					{
						throw new UamsOperationException(1200002, new String[] { toPool });
					}	      
	        
	        // bounceTo takes the caller's pool, so the redundant pool of the active one is not
	        // consulted here.
	        bounceMap.get(clusterName).bounceTo(toPool);

	        eventsMessages.put(clusterName, storeEvent(clusterName,previousConnPool,toPool,true,userName,clientHost));
	        DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_ADMINISTRATION, "Success bounce of cluster "+clusterName+" to "+toPool+" pool.");
	      }
	      catch (UamsOperationException uoe)
	      {
	        eventsMessages.put(clusterName, storeEvent(clusterName,previousConnPool, toPool, false,userName,clientHost));
	        DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_ADMINISTRATION, "Failed bounce of cluster "+clusterName+" to "+toPool+" pool.\n Reason: "+uoe.getMessage());
	        throw uoe;
	      }
	      finally {
					endBounce();
		      postReportEvents(eventsMessages);
	      }
		}
    
    /**
     * @see UamsPoolDispatcher#register(ClusterInformation, BounceCommand)
     */
    public void register(ClusterInformation<String> ci, BounceCommand<String> bc)
    {        
      //Add the command and The info to the Map.
      clusterInformationMap.put(ci.getClusterId(),ci);
      bounceMap.put(ci.getClusterId(), bc);

    }
    
    /**
     * @see UamsPoolDispatcher#unregister(ClusterInformation)
     */
    public void unregister(ClusterInformation<String> ci)
    {
      //delete the information and the command
      clusterInformationMap.remove(ci.getClusterId());
      bounceMap.remove(ci.getClusterId());
    }
    
    private void reportEvent(String clusterName, String previousConnPool,String switchedToConnPool, boolean successFlug,String userName,String clientHost)
    {
      String accessHost = getAccessHost();
      // For cluster c1 moving from p1 to p2 this gives clusterName=c1; previous=p1; switchedTo=p2.
      String event_details = "clusterName="+clusterName+"; previous="+previousConnPool+"; switchedTo="+switchedToConnPool;
      if(successFlug)
      {
        // Both reporters get the same arguments; the success flag alone picks which event is
        // written.
        logEvents.reportMANUAL_CONN_POOL_SWITCH_SUCCESSEvent("UAMS", "N/A", "UAMS", userName, event_details,accessHost,clientHost);
      }else
      {
        logEvents.reportMANUAL_CONN_POOL_SWITCH_FAILEDEvent("UAMS", "N/A", "UAMS", userName, event_details,accessHost,clientHost);
      }
    }
    
    private String getAccessHost() {
      InetAddress localHost = null;
      String host = "N/A";
      try
      {
        localHost = InetAddress.getLocalHost();
      }
      catch (UnknownHostException e)
      {}
      // If the local host cannot be resolved, the address stays N/A.
      if (localHost != null)
      {
        host = localHost.getHostAddress();
      }
      return host;
    }
  }
}
