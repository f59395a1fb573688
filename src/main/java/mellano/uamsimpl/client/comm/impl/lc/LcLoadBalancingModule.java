package mellano.uamsimpl.client.comm.impl.lc;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.LoadBalancing;
import mellano.uamsimpl.client.comm.generic.ObjectConnection;
import mellano.uamsimpl.client.comm.generic.UamsGenericTargetEntry;
import mellano.uamsimpl.client.comm.generic.UamsLcTargetEntry;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
 * Module whose service is a round-robin chooser over a remote target's entries. init builds the
 * chooser through createService, so the tracing subclass is what callers get.
 */
public class LcLoadBalancingModule extends UamsAbstractModule {

	// Service reference, syntaxly it should be a list
	private LCListLoadBalancing balancer = null;

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		// The cast holds only while createService returns an LCListLoadBalancing subclass. An
		// override returning any other type fails here with ClassCastException.
		balancer = (LCListLoadBalancing) createService();
	}


	public void activate() throws UamsOperationException {
		super.activate();
	}

	public void terminate() {
		balancer = null;
	}

	public UamsModuleDescriptor introduce() {
		return null;
	}

	public UamsService getService() {
		return balancer;
	}

	protected UamsService createService() throws UamsOperationException {
		return new TraceLCListLoadBalancing();
	}

	private class LCListLoadBalancing implements LoadBalancing , UamsService{ // createService()
		/**
		 * Creates an Empty instance
		 */
		public LCListLoadBalancing() {
		}


		/**
		 * Sets the Server array reference.
		 * @param serversRefs - the servers references
		 */
		public void setServerNames(Object[] serversRefs){
		}

		/** This method uses the index of the last chosen server index to generate the next server index according to the load balancing protocol */
		public UamsGenericTargetEntry getNextServer(UamsRemoteTarget uamsTarget) throws Exception{
			// The set of elements containing in the uamsTarget is not changing during the method execution
			// they are changing by means of the ConnectionsPollMonitor thread

			// uamsTarget is only concerned/related with the service (for example the security service)
			synchronized(uamsTarget){
				int eSize = uamsTarget.getSize();
				// The search starts one past the last chosen index, wrapping. With 3 entries and
				// last index 2, it starts at (2 + 1) % 3 = 0. An empty target makes the modulo
				// throw ArithmeticException.
				int remainder=  (((UamsLcRemoteTargetImpl)uamsTarget).getLastConnIndx() + 1) % eSize;

				UamsLcTargetEntry entryI = (UamsLcTargetEntry)uamsTarget.getTargetEntry(remainder);
				// Only status 4L counts as usable. The chosen index is stored so the next call
				// starts after it.
				if(((ObjectConnection)entryI.getServerConnRef()).getConnectionStatus() == 4L){
					((UamsLcRemoteTargetImpl)uamsTarget).setLastConnIndx(remainder); // will become previous
 					return entryI;
				} else { // this one is the one who was inactive, and we first use the others if there are any
					int countInact = remainder;
					// Checks at most eSize - 1 other entries, wrapping round. With eSize 3 and a
					// start of 1, it checks 2 and then 0.
					for(int i=0; i< eSize-1; i++){ // make a try on other remainder
						remainder ++;
						remainder %= eSize;
						entryI = (UamsLcTargetEntry)uamsTarget.getTargetEntry(remainder);
						if(((ObjectConnection)entryI.getServerConnRef()).getConnectionStatus()== 4L){
							((UamsLcRemoteTargetImpl)uamsTarget).setLastConnIndx(remainder);
							return entryI;
						}
					} // for
					// If no entry has status 4L, this falls back to the first candidate. The
					// caller still gets an entry to try, and the rotation still moves on by one.
					remainder = countInact;
				} // if no more active then choose the same one
			
				// Last but not least
				((UamsLcRemoteTargetImpl)uamsTarget).setLastConnIndx(remainder); 
				return (UamsLcTargetEntry)uamsTarget.getTargetEntry(remainder);// it can create synchronisation problems, insisting on getting is weird
			}//synch
		}
	}

	/**
	 * A debug wrapper class for LCListLoadBalancing.
	 * 
	 */
	protected class TraceLCListLoadBalancing extends LCListLoadBalancing {
		/**
		 * Constructor for TraceLCListLoadBalancing.
		 */
		protected TraceLCListLoadBalancing() {
			super();
		}

		/**
		 * @see mellano.uamsimpl.client.comm.impl.lc.LcLoadBalancingModule.LCListLoadBalancing#setServerNames(Object[])
		 */
		public void setServerNames(Object[] serversRefs) {
			// The logging check guards building the parameter table, so nothing is allocated when
			// tracing is off.
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,
					UamsLog.F_UAMS_TRANSPORT)) {
				final Hashtable params = new Hashtable();
				params.put("serversRefs", serversRefs == null ? "null"
						: (Object) serversRefs);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
						"method entry", params);
			}
			super.setServerNames(serversRefs);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,
					UamsLog.F_UAMS_TRANSPORT)) {
				final Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
						"method exit", params);
			}
		}

		/**
		 * @see mellano.uamsimpl.client.comm.impl.lc.LcLoadBalancingModule.LCListLoadBalancing#getNextServer(UamsRemoteTarget)
		 */
		public UamsGenericTargetEntry getNextServer(UamsRemoteTarget uamsTarget)
		throws Exception {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,
					UamsLog.F_UAMS_TRANSPORT)) {
				final Hashtable params = new Hashtable();
				params.put("uamsTarget", uamsTarget == null ? "null" : (Object) uamsTarget);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
						"method entry", params);
			}

			// An exception from the base call passes straight through and is not logged as an
			// exit.
			UamsGenericTargetEntry returnObject = super.getNextServer(uamsTarget);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,
					UamsLog.F_UAMS_TRANSPORT)) {
				final Hashtable params = new Hashtable();
				params.put("returnObject", returnObject == null ? "null" : (Object) returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT,
						"method exit", params);
			}
			return returnObject;
		}

	}

}
