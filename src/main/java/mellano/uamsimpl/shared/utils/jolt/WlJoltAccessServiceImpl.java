/*
 * Calls Tuxedo services through a named Jolt session pool from the servlet SessionPoolManager. The
 * pool is looked up by name on first use and then cached. Each call copies the caller's
 * JoltDataSet into a DataSet, runs it on the pool, and wraps the Result as a JoltWlResult. That
 * result is then checked for application errors in ERR_COUNTER and ERR_TEXT.
 */
package mellano.uamsimpl.shared.utils.jolt;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsTuxedoApplicationException;
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsimpl.shared.jolt.JoltWlResult;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import bea.jolt.Message;
import bea.jolt.pool.DataSet;
import bea.jolt.pool.Result;
import bea.jolt.pool.SessionPool;
import bea.jolt.pool.SessionPoolManager;
import bea.jolt.pool.servlet.ServletSessionPoolManager;

public class WlJoltAccessServiceImpl implements JoltAccessService {

    protected String poolName = null;

    /**
     * This field stays null until the first successful lookup. After that, later calls skip the
     * lookup.
     */
    protected SessionPool sPool = null;

    public WlJoltAccessServiceImpl(String poolName) {
        this.poolName = poolName;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * mellano.uamsimpl.shared.jolt.JoltAccessService#callService(java.lang.String
     * , mellano.uamsimpl.shared.jolt.JoltDataSet)
     */
    @Override
    public JoltResult callService(String serviceName, JoltDataSet data)
			throws UamsOperationException {

        // If the manager or the named pool is missing, nothing is cached and the lookup is retried
        // on the next call.
        if (sPool == null) {
            // check that the pool initialized
            ServletSessionPoolManager poolMgr = (ServletSessionPoolManager) SessionPoolManager.poolmgr;
            // The static poolmgr field is cast to ServletSessionPoolManager, so a manager of
            // another type fails with a ClassCastException instead of this error.
            if (poolMgr == null) {
				UamsOperationException uoe = new UamsOperationException(900004);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, uoe);
				throw uoe;
            }
            sPool = poolMgr.getSessionPool(poolName);
            if (sPool == null) {
				String params[] = {poolName};
				UamsOperationException uoe = new UamsOperationException(900005, params);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, uoe);
				throw uoe;
            }
        }

        // create a dataset
        DataSet dataset = new DataSet();

        // The request fields are copied before the call. The caller's JoltDataSet is not handed to
        // the pool directly.
        JoltDataSet.messageCopy(data, dataset);

        // call the service
        Result serviceResult = null;

        try {
            // Only exceptions from the pool call are wrapped here. Errors reported by the service
            // itself come back inside the Result and are handled by checkError.
            serviceResult = sPool.call(serviceName, dataset, null);
        }
        catch (Exception e) {
			String params[] = {serviceName};
			UamsOperationException uoe = new UamsOperationException(900002, params, e);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, uoe);
			throw uoe;
		}
        // copy the result to JoltWlResult object
        JoltResult result = new JoltWlResult(serviceResult);
        // An ERR_COUNTER above zero turns a completed call into a UamsTuxedoApplicationException.
        checkError(result,serviceName);

        return result;
    }
    
    /**
     * Checks a JoltResult for errors
     * @param service the result
     * @param serviceName the service name
     * @throws UamsTuxedoApplicationException 
     */
    private void checkError(Message service, String serviceName)
			throws UamsTuxedoApplicationException {
        // A result without ERR_COUNTER counts as 0 and passes.
        int errCounter = service.getIntDef("ERR_COUNTER", 0);

        if(errCounter > 0){
            StringBuffer sb = new StringBuffer();

            // For example, ERR_COUNTER 2 gives " error #0: <text 0> error #1: <text 1>". A missing
            // ERR_TEXT item adds an empty string.
            for(int i=0; i < errCounter; i++){
                sb.append(" error #" + i + ": ").append(service.getStringItemDef("ERR_TEXT", i,""));
            }

            String msg = sb.toString();
			String params[] = {serviceName, msg};
			UamsTuxedoApplicationException uoe = new UamsTuxedoApplicationException(900003, params);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, uoe);
			throw uoe;
		}
    }
}
