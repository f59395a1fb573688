/*
 * Spreads one service call over several JoltAccessService backends. On an operation failure it
 * tries the next backend, either in array order or by rotating a shared cursor when roundRobin is
 * set.
 */
package mellano.uamsimpl.shared.utils.jolt;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsTuxedoApplicationException;
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;

public class MultiJoltAccessServiceImpl implements JoltAccessService {

	protected boolean roundRobin = false;
	protected JoltAccessService[] joltAccessServices = null;
	/**
	 * This is the next backend used in round-robin mode. It is shared by all calls on this
	 * instance.
	 */
	protected int current = 0;

	public MultiJoltAccessServiceImpl(JoltAccessService[] joltAccessServices, boolean roundRobin) {
		this.roundRobin = roundRobin;
		this.joltAccessServices = joltAccessServices;
	}

	protected Object myCallService(int index, String service_name,
			JoltDataSet data) throws UamsOperationException {
		// In round-robin mode the index is ignored. For example, with 3 backends and current 2,
		// backend 2 is called and current wraps to 0.
		if(roundRobin){
			int curr = current;
			current = (current + 1) % joltAccessServices.length;
			Object res = joltAccessServices[curr].callService(service_name, data);
			return res;
		}
		return joltAccessServices[index].callService(service_name, data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * mellano.uamsimpl.shared.jolt.JoltAccessService#callService(java.lang.String
	 * , mellano.uamsimpl.shared.jolt.JoltDataSet)
	 */
	@Override
	public JoltResult callService(String service_name, JoltDataSet data)
			throws UamsOperationException {
		// Each attempt counts toward the array length. In round-robin mode, three failing attempts
		// on three backends may therefore start at any backend.
		for (int i = 0; i < joltAccessServices.length; i++) {
			JoltResult res = null;

			// A Tuxedo application error is caught first so that it is rethrown at once instead of
			// moving on to another backend.
			try {
				res = (JoltResult) myCallService(i,service_name, data);
			} catch (UamsTuxedoApplicationException ex) {
				throw ex;
			}catch (UamsOperationException e) {
				// Only the failure from the last attempt reaches the caller. Earlier failures are
				// dropped.
				if (i < joltAccessServices.length - 1) {
					continue;
				}
				throw e;
			}
			if (res != null) {
				return res;
			}
		}
		// This is reached only when every attempt returned null.
		throw new UamsOperationException("Failed to obtain resource.");

	}
}
