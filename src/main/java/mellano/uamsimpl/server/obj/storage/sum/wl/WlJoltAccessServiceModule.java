/*
 * Builds a Jolt access service module that requires a configured pool name and supplies a service
 * which logs every callService request and its result. init reads the pool name and rejects a
 * missing one before initializing the base module. createService then passes that stored name to a
 * tracing subclass, which wraps the inherited call between an entry log and an exit log.
 */
package mellano.uamsimpl.server.obj.storage.sum.wl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsimpl.shared.utils.jolt.WlJoltAccessServiceImpl;

/**
 * Implements the Uams Module for WlJoltAccessService.
 *
 * @see <code>mellano.uamsimpl.shared.utils.jolt.WlJoltAccessService</code>
 */
public class WlJoltAccessServiceModule extends UamsAbstractModule {

    /**
     * The Pool Name to retrieve the connections from.
     */
    public final static String WL_JOLT_POOL_NAME = "pool.name";

    /**
     * The Jolt Pool Name.
     */
    protected String poolName = null;


    public void init (UamsModuleManagmentContext ctx, UamsConfigProperties props)
        throws UamsOperationException {
        // A missing property yields null here, which the next check turns into a configuration
        // error.
        poolName = props.getString (WL_JOLT_POOL_NAME, null);
        if (poolName == null) {
            throw new UamsConfigurationException(
                "Jolt Pool Name is not configured: " + WL_JOLT_POOL_NAME);
        }
        // Runs only after poolName is set, so anything the base init triggers sees the configured
        // pool name.
        super.init (ctx, props);
    }


     /**
      * Creates the instance of service.
      * @return the service.
      */
      protected UamsService createService() {
        // Uses the pool name stored by init; before init it is still null.
        return new TraceWlJoltAccessServiceImpl(poolName);
      }

     protected class TraceWlJoltAccessServiceImpl
         extends WlJoltAccessServiceImpl {

       public TraceWlJoltAccessServiceImpl(String poolName) {
         super(poolName);
       }


       public JoltResult callService(String service_name, JoltDataSet data)
           throws UamsOperationException {
         // Logs the input data set first; if the inherited call throws, no exit entry is written.
         DebugLog.log("N/A", "TraceWLJoltAccessServiceImpl", "callService(" + service_name +
                      ").entry", data);

         JoltResult result = super.callService(service_name, data);
         DebugLog.log("N/A", "TraceWLJoltAccessServiceImpl", "callService(" + service_name +
                      ").exit", result);
         // The result is returned unchanged after being logged.
         return result;
       }
     }
}
