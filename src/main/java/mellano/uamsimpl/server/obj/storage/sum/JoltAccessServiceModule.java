/*
 * Offers JOLT service calls through a connection pool that another module registers, and logs
 * every call on entry and exit. init looks up the pool by the "jolt.pool.service" property before
 * the base initialisation runs. createService wraps that pool in a tracing subclass of
 * JoltAccessServiceImpl, and terminate closes the pool's connections.
 */
package mellano.uamsimpl.server.obj.storage.sum;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsimpl.shared.utils.jolt.JoltAccessServiceImpl;

public class JoltAccessServiceModule extends UamsAbstractModule {
    /**
     * JOLT communications connection pool
     */
    protected JoltConnectionPool joltPool = null;

    /**
     * @see UamsAbstractModule#introduce()
     */
    public UamsModuleDescriptor introduce() {
        return null;
    }


    /**
     * @see UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext, mellano.uams.module.UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        // The pool is resolved before super.init, so a failed lookup throws
        // UamsConfigurationException and the base module is never initialised.
        joltPool = (JoltConnectionPool) ctx.lookup(props.getString("jolt.pool.service", null));
        if (joltPool == null) {
            throw new UamsConfigurationException("Failed to intialialize JOLT pool object");
        }
        super.init(ctx, props);
    }

    /**
     * @see UamsAbstractModule#terminate()
     */
    public void terminate() throws UamsOperationException {
        // closeAll runs on the pool that was looked up, not on one this module created, so it
        // reaches any other user of that same pool; the field is then cleared.
        joltPool.closeAll();
        joltPool = null;
    }

    /**
     * @see UamsAbstractModule#createService()
     */
    protected UamsService createService() throws UamsOperationException {
        return new TraceJoltAccessServiceImpl(joltPool);
    }

    /**
     * Writes log records around the inherited callService; the pooled call itself stays in
     * JoltAccessServiceImpl.
     */
    protected class TraceJoltAccessServiceImpl extends JoltAccessServiceImpl {
        public TraceJoltAccessServiceImpl(JoltConnectionPool joltPool) {
            super(joltPool);
        }

        /**
         * @see mellano.uamsimpl.shared.utils.jolt.JoltAccessServiceImpl#callService(String,mellano.uamsimpl.shared.jolt.JoltDataSet)
         */
        public JoltResult callService(String serviceName, JoltDataSet data) throws UamsOperationException {
            DebugLog.log("N/A", "TraceJoltAccessServiceImpl", "callService(" + serviceName + ").entry", data);
            // If the inherited call throws, no exit record is written and the exception passes
            // through unchanged.
            JoltResult result = super.callService(serviceName, data);
            DebugLog.log("N/A", "TraceJoltAccessServiceImpl", "callService(" + serviceName + ").exit", result);
            return result;
        }
    }
}
