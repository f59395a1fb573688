/*
 * Picks servers round robin for remote targets. createService returns a tracing wrapper around
 * ListLoadBalancing. getNextServer takes the next value of a counter kept in the module, modulo
 * the target's size, so every service and target served by one module share a single sequence.
 * setServerNames appends the given references to an internal list.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uamsimpl.client.comm.generic.LoadBalancing;
import mellano.uamsimpl.client.comm.generic.UamsGenericTargetEntry;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This is a module with a service that implements the LoadBalancing interface
 * as a simple round robin.
 */
public class LoadBalancingModule extends UamsAbstractModule {
    /**
     * Shared rotation counter, guarded by the module's monitor, which getNextServer locks.
     */
    private int count = 0;

    protected UamsService createService() throws UamsOperationException {
        return new TraceListLoadBalancing();
    }

    private class ListLoadBalancing implements LoadBalancing, UamsService {
        private ArrayList list = new ArrayList();

        public ListLoadBalancing() {}

        public void setServerNames(Object[] serversRefs) {
            // A null array throws NullPointerException. A second call appends to the existing
            // entries, so duplicates accumulate.
            int size = serversRefs.length;

            for (int i = 0; i < size; i++) {
                list.add(serversRefs[i]);
            }
        }

        public UamsGenericTargetEntry getNextServer(UamsRemoteTarget uamsTarget) throws Exception {
            int size = uamsTarget.getSize();
            int index;
            // Locking on the outer module rather than on this inner object serializes every caller
            // that uses the shared counter.
            synchronized (LoadBalancingModule.this) {
                // The mask clears the sign bit so the index stays non-negative after count wraps:
                // past Integer.MAX_VALUE, count becomes Integer.MIN_VALUE, whose masked value is
                // 0. With size 3, counts 0,1,2,3 give indexes 0,1,2,0; a size of 0 throws
                // ArithmeticException.
                index = (count++ & Integer.MAX_VALUE) % size;
            }
            return uamsTarget.getTargetEntry(index);
        }
    }

    protected class TraceListLoadBalancing extends ListLoadBalancing {
        protected TraceListLoadBalancing() {
            super();
        }

        /*
         * (non-Javadoc)
         * 
         * @see mellano.uamsimpl.client.comm.impl.LoadBalancingModule.ListLoadBalancing#setServerNames(java.lang.Object[])
         */
        public void setServerNames(Object[] serversRefs) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT)) {
                Hashtable params = new Hashtable();
                params.put("serversRefs", (serversRefs == null) ? "null" : serversRefs);

                // Entry and exit logging here also requires DebugLog.isEnabled() in addition to
                // the level check, unlike getNextServer.
                if (DebugLog.isEnabled()) {
                    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT, "method entry", params);
                }
            }

            super.setServerNames(serversRefs);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT)) {
                Hashtable params = new Hashtable();

                if (DebugLog.isEnabled()) {
                    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT, "method exit", params);
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see mellano.uamsimpl.client.comm.impl.LoadBalancingModule.ListLoadBalancing#getNextServer(mellano.uamsimpl.client.comm.generic.UamsRemoteTarget)
         */
        public UamsGenericTargetEntry getNextServer(UamsRemoteTarget uamsTarget) throws Exception {
            // Logs the target before delegating and the chosen entry after; an exception from the
            // base method skips the exit log.
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT)) {
                Hashtable params = new Hashtable();
                params.put("uamsTarget", (uamsTarget == null) ? "null" : uamsTarget);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT, "method entry", params);

            }

            UamsGenericTargetEntry returnObject = super.getNextServer(uamsTarget);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", (returnObject == null) ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT, "method exit", params);

            }

            return returnObject;
        }

    }
}
