package mellano.uamsimpl.client.comm.impl.lc;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsServiceAccessInfo;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.LoadBalancing;
import mellano.uamsimpl.client.comm.generic.ObjectConnection;
import mellano.uamsimpl.client.comm.generic.UamsGenericTargetEntry;
import mellano.uamsimpl.client.comm.generic.UamsLcTargetEntry;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsConfigurationRequest;
import mellano.uamsimpl.shared.comm.impl.UamsConfigurationResponse;
import mellano.uamsimpl.shared.utils.Tracer;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the remote service invoker over the configured object connections. Entries are chosen
 * through the configured balancer, and a daemon thread keeps refreshing which services each
 * connection offers.
 */
public class UamsLcInvokerModule extends UamsAbstractModule 
{
    protected final String MODULE_NAME = "invoker";
    public static final String DEFAULT_PN_BALANCER = "mellano.uamsimpl.client.comm.impl.lc.LcLoadBalancingModule";
    public static final String PN_BALANCER = "balancer.class";
    public static final String PN_CONN_NAMES = "invoker.connnames";
    public static final String PN_POLL_AWAKE_TIME = "poll.monitor.awake.time";
    public static final int PN_POLL_AWAKE_DEFAULT_TIME = 300;// in seconds
    public static final String PN_MAX_RETRIEVE_COUNT = "max.retrieve.count";
    public static final int PN_MAX_RETRIEVE_DEFAULT_COUNT = 2;

    private UamsLcRemoteServiceInvokerImpl m_invoker = null;	
    protected LoadBalancing m_balancer;
    protected Hashtable m_targets;
    protected int pollAwakeTime = 0;
    protected int invPollWaitTime = 0;
    protected int invMaxTry = 0;
    protected volatile boolean cpm_active = false;
    private ConnectionsPollMonitor cpm = null;
    protected ObjectConnection[] objConnections = null;

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        Tracer.TRACE("In the Invoker init");

        m_invoker = (UamsLcRemoteServiceInvokerImpl) createService();
        String[] objConnNames = props.getStringArray(PN_CONN_NAMES,new String[0]);

        // choose only those that exist
        ArrayList configuredConns = new ArrayList(objConnNames.length);
        int j=0;
        // Names that ctx.lookup cannot resolve are skipped. init fails with 1500008 only when none
        // resolve. j counts only the resolved names, so the traced numbers stay consecutive.
        for (int i = 0; i < objConnNames.length; i++) {
            ObjectConnection curr = (ObjectConnection) ctx.lookup(objConnNames[i]);  
            if (curr != null) {
                configuredConns.add(curr);
                Tracer.TRACE("Conn"+(j++)+" :"+objConnNames[i]);
            }
        }
        if (configuredConns.isEmpty()) {
            UamsConfigurationException ne = new UamsConfigurationException(1500008);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TRANSPORT, ne);
            throw ne;
        }
        objConnections = (ObjectConnection[]) configuredConns.toArray(new ObjectConnection[configuredConns.size()]);

        if (objConnections.length == 0) {				
            UamsOperationException ne = new UamsOperationException(1500003);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TRANSPORT, ne);
            throw ne;
        }
        // Defaults to the LcLoadBalancingModule class name. The looked-up object must implement
        // LoadBalancing or the cast fails. A name that does not resolve throws 1500010.
        String balancerName = props.getString(PN_BALANCER, DEFAULT_PN_BALANCER);
        if (balancerName == null) {
            UamsConfigurationException ne = new UamsConfigurationException(1500009);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TRANSPORT, ne);
            throw ne;
        }
        m_balancer = (LoadBalancing) ctx.lookup(balancerName);
        if (m_balancer == null) {
            UamsConfigurationException ne = new UamsConfigurationException(1500010, new String[] {balancerName});
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TRANSPORT, ne);
            throw ne;
        }
        // only in seconds
        pollAwakeTime = props.getInt(PN_POLL_AWAKE_TIME, PN_POLL_AWAKE_DEFAULT_TIME)*1000;	// in msec
        // With 3 entries in a target and the default of 2, invoke makes at most 6 attempts.
        invMaxTry = props.getInt(PN_MAX_RETRIEVE_COUNT, PN_MAX_RETRIEVE_DEFAULT_COUNT);// it is measured in how many times the whole list in the uamsTarget is scanned and tried, so the total retries are this*uamsTarget.size

        // This table is read by invoker callers and written by the poll thread. Hashtable
        // synchronizes each single call, not a sequence of calls.
        m_targets = new Hashtable();

    } //init

    public void activate() throws UamsOperationException {
        super.activate();
        Tracer.TRACE("In the invoker activate"); 
        // The null check makes repeated activate calls start only one poll thread. One poll runs
        // synchronously first, so the targets are filled before activate returns. setDaemon must
        // come before start, and cpm_active must be true before start, or run exits at once.
        if (cpm == null) {
            cpm = new TraceConnectionsPollMonitor();
            cpm.poll();
            cpm.setDaemon(true);
            cpm_active = true;
            cpm.start();
        }
        Tracer.TRACE("Finished invoker activate"); 
    }

    public void terminate() {
        // Clearing the flag ends the poll loop; the interrupt cuts the current sleep short, and
        // the join waits for the poll thread to finish before the shared fields are cleared.
        cpm_active = false;
        if (cpm != null) {
            cpm.interrupt();
            try {
                cpm.join();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        m_invoker = null;
        m_balancer = null;
        m_targets = null;
        objConnections = null;
    }

    public UamsModuleDescriptor introduce() {
        return null;
    }

    public UamsService getService() {
        return m_invoker;
    }
    protected UamsService createService() throws UamsOperationException {
        return new TraceUamsLcRemoteServiceInvokerImpl();
    }

    private class UamsLcRemoteServiceInvokerImpl implements UamsRemoteServiceInvoker , UamsService{

        public UamsRemoteTarget getRemoteTarget(String serviceName)
        throws UamsConfigurationException {
            // A cached target is returned as is. After that, only the poll thread's updateTargets
            // changes its entries.
            UamsLcRemoteTargetImpl targets = (UamsLcRemoteTargetImpl) m_targets.get(serviceName);

            if (targets != null) {
                return targets;
            }

            // targets.size still can be 0, so check at the end if this really exists

            targets = new UamsLcRemoteTargetImpl(serviceName);

            // Only connections whose status is not 4L are added here, each with service id -1.
            for (int i = 0; i < objConnections.length; i++) {
                if(objConnections[i].getConnectionStatus() != 4L){
                    targets.add(new UamsLcTargetEntry(objConnections[i], -1));
                }
            }

            // An empty target is not cached, so a later call builds it again. This call throws
            // 1500002.
            if (targets.getSize() > 0) {
                m_targets.put(serviceName, targets);
            } else {
                UamsConfigurationException ne = new UamsConfigurationException(1500002, new String[] {serviceName});
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TRANSPORT, ne);
                throw ne;
            }

            return targets;
        }

        /**
         * Retries only idempotent requests, and only while the response is null or an
         * UamsErrorResponse, for up to target.getSize() * invMaxTry attempts. A non-idempotent
         * request gets exactly one attempt. A successful response sets the used connection's
         * status to 4L.
         */
        public UamsGenericResponse invoke(UamsGenericRequest request, UamsRemoteTarget target) {
            String serviceName = ((UamsLcRemoteTargetImpl)target).getServiceName() ;  
            int count = 0;
            UamsLcTargetEntry ue = null;
            UamsGenericResponse response = null;
            do {
                ObjectConnection objConn = null;
                try {
                    // Each pass asks the balancer again, so a retry moves on to the next entry in
                    // the rotation.
                    ue = (UamsLcTargetEntry) m_balancer.getNextServer(target);
                    request.setServiceIndex(ue.getServiceID());
                    objConn = (ObjectConnection) ue.getServerConnRef();
                    request.setServiceName(serviceName); // in  order to transform serviceName  when choosing a new uamsTarget because ue.serviceID is non-positive reading its value 
                    Object connection = objConn.getConnection();
                    try {
                        objConn.sendObject(connection, request);
                        response = (UamsGenericResponse) objConn.receiveObject(connection);
                    } catch (Exception e) {
                        // if there was no problems with a connection

                        if (objConn.getConnectionStatus() == 4L ||objConn.getConnectionStatus() == 1L ) {
                            DebugLog.log("N/A", getClass().getName(), "invoke()", " Exception : LOST CONNECTION :  the connection " + objConn.getConnectionName() + " " +UamsException.getNestedMessage( e));
                            // Status 2L and id -1 are set only when the status was 4L or 1L, so a
                            // loss is logged once per connection.
                            objConn.setConnectionStatus(2L);
                            ue.setServiceID(-1); // this is the sign for the whole uamsTarget to be retrieved again relating the service name; assumption - this is more or less atomic , if so no sync is needed
                        }
                        // A send or receive failure becomes an error response rather than an
                        // exception, so the loop can retry it.
                        response = new UamsErrorResponse(UamsException.getNestedMessage(e));
                    } finally {
                        objConn.freeConnection(connection);
                    }
                } catch (Exception e) {
                    // This is thrown only in case of a connection failure during the getting connection
                    DebugLog.log("N/A", getClass().getName(), "invoke()", " Exception : FAILURE : LOST CONNECTION " + e.getMessage());
                    // Failures outside send and receive end invoke at once, with no retry. This
                    // covers the balancer, getConnection and freeConnection.
                    return new UamsErrorResponse(UamsException.getNestedMessage(e));
                }
                // With 3 entries, invMaxTry 2 and an idempotent request that fails every time,
                // there are 6 attempts and the last error response is returned.
                count++;
            } while (count < target.getSize() * invMaxTry  &&
                    (request.isIdempotent(request.getMethodId()) && (response == null || (response instanceof UamsErrorResponse))));
            // idempotent section is more or less the same when we put it in the case exception occurs
            // but if we here that mean that the alternative connections (in case of lc) were not connectable

            // ue is not null at this stage, the UamsRemoteTarget is exists
            if (response != null && !(response instanceof UamsErrorResponse)){
                ((ObjectConnection)ue.getServerConnRef()).setConnectionStatus(4L);
            }

            return response;
        }//invoke   

    }

    /**
     * A thread for polling across all the connections and validating the connection and retrieve accessible services at this point
     * and the services names are from all the  connections
     *
     */

    private class ConnectionsPollMonitor extends Thread {

        /**
         * cpm_active is checked only between polls, so stopping can take up to one full sleep. An
         * interrupt skips the rest of the sleep and polls again if still active.
         */
        public void run() {
            while (cpm_active) {
                poll();
                try {
                    sleep(pollAwakeTime);
                } catch (InterruptedException ie) {
                    continue;
                }
            }// while
        } // run

        /**
         * Builds a fresh service table from every connection's configuration response, then merges
         * it into m_targets. Connections that gave no usable response go to missedConn.
         */
        public void poll(){
            // making a request
            UamsConfigurationRequest uamsConfReq = new UamsConfigurationRequest();
            UamsConfigurationResponse response = null;
            Hashtable m_newTargets = new Hashtable();
            List missedConn = new ArrayList(objConnections.length);// connections to add to all the services we could not reach
            List answeredConn = new ArrayList(objConnections.length);// the same as above but compare all the tables in such connection we actually  have

            for (int i = 0; i < objConnections.length; i++) {// process also both new and old being backup
                // A null response covers both error responses and failures. invokeGenericRequest
                // has already updated the connection status.
                response = (UamsConfigurationResponse) invokeGenericRequest(uamsConfReq, objConnections[i]);
                if (response != null) {// the slave smalgate is alive
                    UamsServiceAccessInfo[] myUamsAccessInfo = response.getAccessInfo();

                    // fill up the targets table
                    for (int j = 0; j < myUamsAccessInfo.length; j++) {
                        String name = myUamsAccessInfo[j].getName();
                        int id = myUamsAccessInfo[j].getId();
                        UamsLcRemoteTargetImpl targets = (UamsLcRemoteTargetImpl) m_newTargets.get(name);
                        if (targets == null) {
                            targets = new UamsLcRemoteTargetImpl(name);
                            m_newTargets.put(name, targets);
                        }
                        // smalgate have to refresh new values for all connections
                        targets.add(new UamsLcTargetEntry(objConnections[i], id));
                    }
                    answeredConn.add(objConnections[i]);
                } else {
                    missedConn.add(objConnections[i]);
                } // if
            } //for all objConnection
            updateTargets(m_newTargets, missedConn, answeredConn);
        } //poll

        /**
         * Services not yet in m_targets are stored with the missed connections appended at id -1.
         * Existing targets are merged in place, so callers holding the old target object see the
         * changes. Services missing from the new table stay as they were.
         */
        protected void updateTargets(Hashtable m_newTargets, List missedConn, List answeredConn){
            Iterator iter = m_newTargets.entrySet().iterator();

            // 1. Iterate on newly discovered services and add all lost connections to them
            while ( iter.hasNext() ) {
                Map.Entry entry = (Map.Entry) iter.next();
                String serviceX = (String) entry.getKey();
                UamsLcRemoteTargetImpl targetNew = (UamsLcRemoteTargetImpl) entry.getValue();
                UamsLcRemoteTargetImpl targetOld = (UamsLcRemoteTargetImpl) m_targets.get(serviceX);
                if(targetOld == null){
                    for(int i=0; i< missedConn.size(); i++){
                        targetNew.add(new UamsLcTargetEntry(missedConn.get(i), -1));                      
                    } // connection has to stay there for later discovering , but this service must be refereshed sooner
                    m_targets.put(serviceX, targetNew);
                    continue;
                } //Otherwise, merge old service with new service
                // Only connections that answered are reconciled. Entries for missed connections
                // keep their old id.
                for(int i=0; i< answeredConn.size(); i++){
                    ObjectConnection answConn = (ObjectConnection) answeredConn.get(i);
                    UamsLcTargetEntry e_new = (UamsLcTargetEntry)  targetNew.getTargetEntry(answConn);
                    UamsLcTargetEntry e_old = (UamsLcTargetEntry) targetOld.getTargetEntry(answConn);
                    if(e_new == null){// this connection does not support s_new although different connection support it
                        if(e_old != null){// they are not the same objects as it was taken to target (entry), which is a package for a table and entry in lc case
                            // it lost the service but there are other s-servers who have it
                            synchronized(targetOld){
                                targetOld.remove(e_old);
                            }
                        } //else no worry , new e is null and old e is null as well, the existing e_old is going to be lost, no units left
                    } else if(e_old == null){// service is new in service s_new
                        synchronized(targetOld){
                            targetOld.add(e_new);
                        }
                        // here we do not care about what was there before, because no connection supports it
                    } else {// take new id for the service
                        // The existing entry object is kept and only its id is refreshed, so its
                        // place in the rotation stays the same.
                        e_old.setServiceID(e_new.getServiceID());
                        // for backup connections NO EFFECT
                    }
                }//for
            }
        } // updateTargets

        /**
         * Returns a response only if it is not an error, and then sets status 4L. An error
         * response gives null and status 2L. Exceptions are logged and give null.
         */
        private UamsGenericResponse invokeGenericRequest(UamsGenericRequest request, ObjectConnection objConn) {
            UamsGenericResponse response = null;
            Object connection = null;
            try {
                connection = objConn.getConnection();
                try {
                    objConn.sendObject(connection, request);
                    response = (UamsGenericResponse) objConn.receiveObject(connection);
                    if (response != null && !(response instanceof UamsErrorResponse)) {
                        objConn.setConnectionStatus(4L);
                    } else {
                        // the check we are doing here is not for the exection here , but for the connection status in the smalgate
                        response = null;
                        // We do not care what exception it is
                        objConn.setConnectionStatus(2L);
                    }
                } catch (Exception e) {
                    // Status becomes 2L only from 4L or 1L, so the warning is logged once per lost
                    // connection.
                    if (objConn.getConnectionStatus() == 4L ||
                            objConn.getConnectionStatus() == 1L) {
                        String msg = UamsException.getNestedMessage("UAMS warning: connection lost " + connection + " ", e);
                        DebugLog.log("N/A", getClass().getName(), "invoke()", msg);
                        objConn.setConnectionStatus(2L);
                    }

                } finally {
                    objConn.freeConnection(connection);
                }
            } catch (Exception e) {//  get/free
                String msg = UamsException.getNestedMessage("get/free connection failure", e);
                DebugLog.log("N/A", getClass().getName(), "invoke()", " FAILURE : " + msg);
            }
            return response;
        }// invokeGenericRequest

        /**
         * Does nothing here; the tracing subclass overrides it.
         */
        protected void printTarget(UamsLcRemoteTargetImpl targets,  String methodName,String title){		}
    } // ConnectionsPollMonitor


    /**
     * 
     * A debug wrapper class for ConnectionsPollMonitor.
     * 
     */

    private class TraceConnectionsPollMonitor extends ConnectionsPollMonitor {
        /**
         * Constructor for TraceConnectionsPollMonitor.
         */
        private TraceConnectionsPollMonitor() {
            super();
        }

        protected void updateTargets(Hashtable m_newTargets, List missedConn, List answeredConn){
            // Printing after the merge shows the merged state.
            super.updateTargets(m_newTargets,missedConn ,answeredConn);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_TRANSPORT)) {
                printTargets();
            }
        }

        private void printTargets(){
            Iterator keyIter =  m_targets.keySet().iterator();
            DebugLog.log(UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_TRANSPORT, " targets :");
            while(keyIter.hasNext()){
                String serviceX = (String) keyIter.next();
                UamsLcRemoteTargetImpl targets = (UamsLcRemoteTargetImpl)m_targets.get(serviceX);
                String title = "\nservice "+ serviceX + "  service ref " + targets ;
                printTarget(targets, "updateTargets()", title);
            }// while
            // add for the specific cases
            DebugLog.log(UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_TRANSPORT, "updateTargets(): objConnections");
            StringBuffer messageB = new StringBuffer();
            for(int i=0; i< objConnections.length; i++){
                messageB.append("\n" + objConnections[i].getConnectionName() + " status " + objConnections[i].getConnectionStatus());
            }
            String message = messageB.toString();
            DebugLog.log(UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_TRANSPORT, message);
        }   

        protected void printTarget(UamsLcRemoteTargetImpl targets,   String methodName,String title){
            StringBuffer messageB = new StringBuffer(title);
            for(int i=0; i< targets.getSize(); i++){
                UamsGenericTargetEntry ue = targets.getTargetEntry(i);
                messageB.append("\n       entry " +
                		((ObjectConnection) ue.getServerConnRef()).getConnectionName() +" "+ 
                        ((ObjectConnection) ue.getServerConnRef()).getConnectionStatus()+" "+ue.getServiceID());
            }
            String message = messageB.toString();
            DebugLog.log(UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_TRANSPORT, methodName + "  " + message);
        }

    }


    /**
     * 
     * A debug wrapper class for UamsLcRemoteServiceInvokerImpl.
     * 
     */
    protected class TraceUamsLcRemoteServiceInvokerImpl extends UamsLcRemoteServiceInvokerImpl {
        /**
         * Constructor for TraceUamsLcRemoteServiceInvokerImpl.
         */
        protected TraceUamsLcRemoteServiceInvokerImpl() {
            super();
        }

        /**
         * @see mellano.uamsimpl.client.comm.impl.lc.UamsLcInvokerModule.UamsLcRemoteServiceInvokerImpl#invoke(UamsGenericRequest, UamsRemoteTarget)
         */
        public UamsGenericResponse invoke(
                UamsGenericRequest request,
                UamsRemoteTarget target) {
            // The logging check guards building the parameter table, so nothing is allocated when
            // tracing is off.
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_TRANSPORT)) {		
                final Hashtable params = new Hashtable();
                params.put("request", request == null ? "null" : (Object) request);
                params.put("target", target == null ? "null" : (Object) target);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
                        "method entry", params);
            }

            UamsGenericResponse returnObject = super.invoke(request, target);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_TRANSPORT)) {		
                final Hashtable params = new Hashtable();
                params.put("returnObject", returnObject == null ? "null"
                        : (Object) returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
                        "method exit", params);
            }
            return returnObject;

        }

        /**
         * @see mellano.uamsimpl.client.comm.impl.lc.UamsLcInvokerModule.UamsLcRemoteServiceInvokerImpl#getRemoteTarget(String)
         */
        public UamsRemoteTarget getRemoteTarget(String serviceName) throws UamsConfigurationException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_TRANSPORT)) {		
                final Hashtable params = new Hashtable();
                params.put("serviceName", serviceName == null ? "null"
                        : (Object) serviceName);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
                        "method entry", params);
            }

            UamsRemoteTarget returnObject = super.getRemoteTarget(serviceName);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,
                    UamsLog.F_UAMS_TRANSPORT)) {		
                final Hashtable params = new Hashtable();
                params.put("returnObject", returnObject == null ? "null"
                        : (Object) returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
                        "method exit", params);
                // basic info for the targ
                String title = "\nlist is not null; the service "+ serviceName + " targ ref " + (UamsLcRemoteTargetImpl)returnObject;
                // This needs activate to have run, because cpm is created there.
                cpm.printTarget((UamsLcRemoteTargetImpl)returnObject,"getRemoteTarget", title);
            }
            return returnObject;
        }

    }

}
