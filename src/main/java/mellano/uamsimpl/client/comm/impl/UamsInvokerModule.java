/*
 * Client-side module that learns which remote servers offer which services, then sends requests to
 * them. init collects the configured connection modules and a load balancer from the module
 * context. activate asks each connection for its service access info, keeps only the connections
 * that answered, and builds a table from service name to the (connection, service id) entries that
 * can serve it. getRemoteTarget turns one of those lists into a target, and invoke asks the
 * balancer for an entry on each attempt, retrying idempotent requests that fail. init must run
 * before activate, and activate before any invocation, because the tables are created and filled
 * there.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsServiceAccessInfo;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.LoadBalancing;
import mellano.uamsimpl.client.comm.generic.ObjectConnection;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsConfigurationRequest;
import mellano.uamsimpl.shared.comm.impl.UamsConfigurationResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class UamsInvokerModule extends UamsAbstractModule
{

   protected final String MODULE_NAME = "invoker";

   /**
    * Module name looked up as the balancer when the configuration has no balancer.class entry.
    */
   public final static String DEFAULT_PN_BALANCER = "comm.impl.LoadBalancingModule";

   /**
    * Configuration key that names the load balancing module to look up in the module context.
    */
   public static final String PN_BALANCER = "balancer.class";

   /**
    * Configuration key holding a string array of connection module names; init looks each one up
    * as an ObjectConnection.
    */
   public static final String PN_CONN_NAMES = "invoker.connnames";

   /**
    * this array holds the list of connection to be used for that invoker.
    */
   protected ObjectConnection[] objConnections = null;
   
   /** This is the client connection to the LB module. */
   protected LoadBalancing m_balancer;

   /**
    * This is a memory structure only valid when the
    * system is in Operation. The structure holds a list
    * for each and every service. Each list contain the
    * UAMSTargetEntries which can provide that service.
    */ 
   protected Hashtable m_connections;
   
   /** this structure holds the servers and their uamsAccessInfo data.
    *  server -> UAMSAccessInfo[]
    */
   protected Hashtable m_serverData;

   public UamsInvokerModule()
   {
      super();
   }

   /**
    * Builds objConnections from the named connection modules and skips any name whose lookup
    * returns null. If none remain, it fails with a configuration exception. For example, names [a,
    * b, c] where only b resolves give a one-element array.
    */
   public void init(UamsModuleManagmentContext ctx, UamsConfigProperties config)
         throws UamsOperationException
   {
      super.init(ctx, config);

      // get the connection objects
      String[] objConnNames = config.getStringArray(PN_CONN_NAMES, null);
      
      ArrayList configuredConns = new ArrayList();
      // The null check on objConnNames lets a missing key fall through to the empty-list check
      // below instead of failing with a NullPointerException.
      for(int i=0; objConnNames != null && i< objConnNames.length; i++) {
          ObjectConnection curr = (ObjectConnection)ctx.lookup(objConnNames[i]);
          // It is possible that one of the connection cannot be created.
          // Before UAMS can operate it shell make sure at lest one connection exists.
          if (curr != null) {
             configuredConns.add(curr);
          }
      }
      
      if (configuredConns.isEmpty()) {
          throw new UamsConfigurationException("No connection is configured.");
      }
      
      objConnections = (ObjectConnection[]) configuredConns.toArray(new ObjectConnection[configuredConns.size()]);

      // The balancer is only looked up here; it is first used at the end of activate, when it
      // receives the final server list.
      String balancerName = config.getString(PN_BALANCER, DEFAULT_PN_BALANCER);
		if (balancerName != null)
			m_balancer = (LoadBalancing) ctx.lookup(balancerName);
            
      // Both tables start empty here and are filled only by activate, so activate depends on init
      // having run since the last terminate.
      m_serverData = new Hashtable();
      m_connections = new Hashtable();
   }

   /**
    * Queries every configured connection for the services it offers and drops the ones that fail.
    * It then rebuilds objConnections and the service-to-entries table from the replies and finally
    * hands the responding connections to the balancer.
    */
   public void activate() throws UamsOperationException
   {
      super.activate();

      // holds request object
      UamsConfigurationRequest uamsConfReq = new UamsConfigurationRequest();

      // holds the response object
      UamsConfigurationResponse response = null;

      //populate the m_serverData structure
      //for each connection send a request to get the UAMSAccessInfo
      if (DebugLog.isEnabled()) {
          DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_TRANSPORT,
                       "objConnections.length: " + objConnections.length);          
      }
      for (int i = 0; i < objConnections.length; i++)
      {
         response = null;
         // The cast of m_service holds for the TraceUamsRemoteServiceInvokerImpl that
         // createService returns, since it extends the inner implementation. invoke on a single
         // connection already catches transport errors and returns null, so this catch only covers
         // what escapes it, such as a reply that is not a UamsConfigurationResponse. Either way,
         // one failing server is logged and skipped.
         try
         {
            // invoke the service
            response = (UamsConfigurationResponse) (((UamsRemoteServiceInvokerImpl) m_service).invoke(
                  uamsConfReq, objConnections[i]));
                        
         } catch (Exception e)
         {
            // log the fact that the server didn't manage to give its state
            UamsException ne = new UamsException(1500001,
                  new String[] { objConnections[i].getConnectionName() }, e);
            if (DebugLog.isEnabled()) {
                DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_TRANSPORT,
                             ne);
            }
         }
         // Only connections that produced a response are recorded; m_serverData maps each one to
         // the access info array it reported.
         if (response != null)
         {
            UamsServiceAccessInfo[] myUamsAccessInfo = response
                  .getAccessInfo();
            //add the result
            m_serverData.put(objConnections[i], myUamsAccessInfo);
         }
      }//end of for loop
      
      // objConnections is replaced by an array sized to the responding connections; for example,
      // three configured connections with one failing leave an array of two.
      objConnections = new ObjectConnection[m_serverData.size()];

      // With no responding server there is nothing to route to, so activation fails with 1500003.
      if (objConnections.length == 0)
      {
         UamsOperationException uoe = new UamsOperationException(
               1500003);
         if (DebugLog.isEnabled()) {
             DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TRANSPORT,
                          uoe);
         }
         throw uoe;
      }

      //update the conections structure.
      //for each connection object, add it the list in m_connections
      // structure for every service it provides.
      Enumeration conns = m_serverData.keys();
      // The array is filled from the Hashtable keys, so its order follows the table's iteration
      // order, not the configured order.
      for (int i = 0; conns.hasMoreElements() && i < objConnections.length; i++)
         objConnections[i] = (ObjectConnection) conns.nextElement();

      // For each server, every reported (name, id) pair adds an entry to that service's list. For
      // example, server A reporting log with id 2 and server B reporting log with id 5 give
      // m_connections log -> [A/2, B/5].
      for (int i = 0; i < m_serverData.size(); i++)
      {
         //get server name and ID for the server.
         //add everything to m_connections.
         UamsServiceAccessInfo[] uamsAccessInfo = (UamsServiceAccessInfo[]) m_serverData
               .get(objConnections[i]);
         for (int j = 0; j < uamsAccessInfo.length; j++)
         {
            String name = uamsAccessInfo[j].getName();
            // The id is the server's own index for the service, so one service name can carry
            // different ids on different servers; the entry keeps it for setServiceIndex at invoke
            // time.
            int id = uamsAccessInfo[j].getId();
            if (DebugLog.isEnabled()) {
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
                             "The UamsAccessInfo name: " + name + " The Id " + id);
            }
            ArrayList list = (ArrayList) m_connections.get(name);
            // The first server to report a name creates its list; later servers append to it.
            if (list == null)
            {
               if (DebugLog.isEnabled()) {
                   DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
                                "No connections for " + name);
               }
               ArrayList list1 = new ArrayList();
               list1.add(new UamsTargetEntry(objConnections[i], id));
               m_connections.put(name, list1);
            } else {
                if (DebugLog.isEnabled()) {
                    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
                                 "Found connections for " + name);
                }
                list.add(new UamsTargetEntry(objConnections[i], id));
            }
          }
      } //end of for loop

      // set the server for the balancer
      m_balancer.setServerNames(objConnections);
   }

   /**
    * Clears the balancer and both tables while objConnections keeps its last value; a later
    * activate needs init again to recreate the tables.
    */
   public void terminate() throws UamsOperationException
   {
      super.terminate();
      m_balancer = null;
      m_connections = null;
      m_serverData = null;
   }

   /**
    * Returns the tracing subclass, so calls through the service also log entry and exit when debug
    * logging is on.
    */
   protected UamsService createService() throws UamsOperationException
   {
      return new TraceUamsRemoteServiceInvokerImpl();
   }

   /**
    * Invoker service implementation.
    */
   private class UamsRemoteServiceInvokerImpl implements
         UamsRemoteServiceInvoker, UamsService
   {
      /**
       * Attempts allowed per target entry; the retry loop in invoke runs at most target.getSize()
       * * MAXTRY times.
       */
      private int MAXTRY = 3;

      /**
       * Builds a target from the current entry list for serviceName. The list is copied into a new
       * UamsTargetEntry array, so entries that a later activate adds to m_connections do not
       * change a target already handed out.
       */
      public UamsRemoteTarget getRemoteTarget(String serviceName)
            throws UamsConfigurationException
      {
         ArrayList list = (ArrayList) m_connections.get(serviceName);
         // An unknown name, meaning no responding server reported it during activate, is logged
         // and raised as configuration error 1500002.
         if (list == null)
         {
            UamsConfigurationException ne = new UamsConfigurationException(
                  1500002,
                  new String[] { serviceName });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TRANSPORT, ne);
            throw ne;
         }

         Object[] o = list.toArray();
         UamsTargetEntry[] ute = new UamsTargetEntry[o.length];
         System.arraycopy(o, 0, ute, 0, o.length);

         UamsRemoteTargetImpl uamsTarget = new UamsRemoteTargetImpl(ute);
         return uamsTarget;
      }

      /**
       * Invokes request on the given connection.
       */
      protected UamsGenericResponse invoke(UamsGenericRequest request,
            ObjectConnection objConn)
      {

         // Sends one request on one given connection, with no balancing or retry, and returns the
         // reply or null on any failure; activate uses it to query each server directly.
         UamsGenericResponse response = null;

         Object connection = null;
         try
         {
            //get a connection object
            connection = objConn.getConnection();

            // The inner try returns a connection from getConnection through freeConnection even
            // when sending or receiving fails. If getConnection itself throws, nothing was taken,
            // and the outer catch logs 1500005.
            try
            {
               //invoke request.
               objConn.sendObject(connection, request);
               response = (UamsGenericResponse) objConn
                     .receiveObject(connection);
            } catch (Exception e)
            {
               // A send or receive failure is logged with the connection name and leaves response
               // null.
               UamsException ue = new UamsException(1500004,
                     new String[] {objConn.getConnectionName()}, e);
               DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_TRANSPORT,
                            ue);
            }finally{
                // put back the connection to the connection pool.
               objConn.freeConnection(connection);
            }
         } catch (Exception e)
         {
            UamsException ue = new UamsException(1500005, e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TRANSPORT,
                         ue);
         }
         return response;
      }

      /**
       * Sends a request to an entry of the target chosen by the balancer, retrying when the
       * request's method is idempotent and the reply is missing or an error.
       */
      public UamsGenericResponse invoke(UamsGenericRequest request,
            UamsRemoteTarget target)
      {
         int count = 0;
         UamsTargetEntry ue = null;

         ObjectConnection objConn = null;
         UamsGenericResponse response = null;

         Object connection = null;

         // Example: a target of 2 entries with an idempotent request that fails every time makes 2
         // * 3 = 6 attempts and returns the last UamsErrorResponse. A non-idempotent request makes
         // exactly one attempt whatever the outcome.
         do
         {
            // Each attempt asks the balancer again, so a retry may reach another server. The
            // service index is reset from the chosen entry, because each server numbers its
            // services on its own.
            try
            {
               //get the next server name from the balancer.
               ue = (UamsTargetEntry) m_balancer.getNextServer(target);

               //update the serviceIndex in the request object to
               // contain the local ID of the named service from the ue
               // entry.
               request.setServiceIndex(ue.getServiceID());
               objConn = (ObjectConnection) (ue.getServerConnRef());
               connection = objConn.getConnection();

               // A failure after the connection is obtained becomes a UamsErrorResponse carrying
               // the nested message, which the loop condition treats as retryable; the finally
               // returns the connection to its pool either way.
               try
               {
                  // send the request on the connection and read the response.
                  objConn.sendObject(connection, request);
                  response = (UamsGenericResponse) objConn
                        .receiveObject(connection);
               } catch (Exception e)
               {
                  //UN_ABLE TO salvage the situation
                  UamsException ue1 = new UamsException(1500006, e);
                  DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TRANSPORT, ue1);
                  response = new UamsErrorResponse(UamsException.getNestedMessage(e));
               } finally{
                  // put back the connection to the connection pool.
                  objConn.freeConnection(connection);
               }
            } catch (Exception e)
            {
               // Failures outside the send and receive, such as from the balancer, getConnection
               // or freeConnection, end the call at once with an error response and no retry.
               UamsException ue1 = new UamsException(1500007, e);
               DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TRANSPORT, ue1);
               return new UamsErrorResponse(UamsException.getNestedMessage(e));
            }
            // The loop repeats only while attempts remain, the method is idempotent, and the last
            // response is null or an error.
            count++;
         } while (count < (target.getSize() * MAXTRY)
               && request.isIdempotent(request.getMethodId())
               && (response == null || (response instanceof UamsErrorResponse)));

         return response;
      }
   }

   /**
    * Wraps each inherited method in debug entry and exit logging and otherwise delegates
    * unchanged.
    */
   protected class TraceUamsRemoteServiceInvokerImpl extends
         UamsRemoteServiceInvokerImpl
   {

      protected TraceUamsRemoteServiceInvokerImpl()
      {
      }

      public UamsGenericResponse invoke(UamsGenericRequest request,
            UamsRemoteTarget target)
      {
         // The parameter table is built only when transport debug logging is loggable, which keeps
         // that cost off the normal path.
         if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT)) {
             Hashtable params = new Hashtable();
             // Null arguments are stored as the string "null" because a Hashtable rejects null
             // values.
             params.put("request", (request == null) ? "null" : request);
             params.put("target", (target == null) ? "null" : target);
             if (DebugLog.isEnabled()) {
                 DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
                              "method entry", params);
             }
         }
         UamsGenericResponse returnObject = super.invoke(request, target);
         if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT)) {
            Hashtable params = new Hashtable();
            params.put("returnObject", (returnObject == null) ? "null"
                  : returnObject);
            if (DebugLog.isEnabled()) {
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
                             "method exit", params);
            }
         }
         return returnObject;
      }

      /**
       * Overrides the single-connection invoke as well, so the queries activate sends through
       * m_service are traced too.
       */
      protected UamsGenericResponse invoke(UamsGenericRequest request,
            ObjectConnection objConn)
      {
         if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT)) {
            Hashtable params = new Hashtable();
            params.put("request", (request == null) ? "null" : request);
            params.put("objConn", (objConn == null) ? "null" : objConn);
            if (DebugLog.isEnabled()) {
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
                             "method entry", params);
            }
         }
         UamsGenericResponse returnObject = super.invoke(request, objConn);
         if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT)) {
            Hashtable params = new Hashtable();
            params.put("returnObject", (returnObject == null) ? "null"
                  : returnObject);
            if (DebugLog.isEnabled()) {
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
                             "method exit", params);
            }
         }
         return returnObject;
      }

      public UamsRemoteTarget getRemoteTarget(String serviceName)
            throws UamsConfigurationException
      {
         if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT)) {
            Hashtable params = new Hashtable();
            params.put("serviceName", (serviceName == null) ? "null"
                  : serviceName);
            if (DebugLog.isEnabled()) {
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
                             "method entry", params);
            }
         }
         UamsRemoteTarget returnObject = super.getRemoteTarget(serviceName);
         if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT)) {
            Hashtable params = new Hashtable();
            params.put("returnObject", (returnObject == null) ? "null"
                  : returnObject);
            if (DebugLog.isEnabled()) {
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
                             "method exit", params);
            }
         }
         return returnObject;
      }
   }

}
