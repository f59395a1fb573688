/*
 * Runs one named Tuxedo service through Jolt outside WebLogic, borrowing a JoltSession from a
 * JoltConnectionPool for each call. callService copies the caller's JoltDataSet into the service
 * inputs, makes the call and wraps the service as a JoltRemoteServiceResult. It then hands the
 * session back through releaseResource. Only after that does checkError scan the result's
 * ERR_COUNTER and ERR_TEXT fields, so an application error reported by the service does not hold
 * the session.
 */
package mellano.uamsimpl.shared.utils.jolt;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsTuxedoApplicationException;
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltRemoteServiceResult;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import bea.jolt.JoltMessage;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;
import bea.jolt.Message;

/**
 *         This Class is the implementation of the JoltAccessService Interface for non-WebLogic environments
 */
public class JoltAccessServiceImpl implements JoltAccessService {

	/**
	 * Jolt resource pool
	 */
    JoltConnectionPool joltPool = null;

    /**
     * Initialize the JoltAccessServiceImpl
     *
     * @param joltPool
     *            pool to retrieve Jolt Connections
     */
    public JoltAccessServiceImpl(JoltConnectionPool joltPool){
		this.joltPool = joltPool;
	}

    /*
     * (non-Javadoc)
     *
     * @see mellano.uamsimpl.shared.jolt.JoltAccessService#callService(java.lang.String,
     *      mellano.uamsimpl.shared.jolt.JoltDataSet)
     */
    @Override
    public JoltResult callService(String serviceName, JoltDataSet data)
			throws UamsOperationException {

        JoltResult result = null;
        JoltSession joltS = null;
        // Passed to releaseResource in the finally block, this flag stays true unless service.call
        // returns normally. A session whose call threw is therefore released with the remove flag
        // set.
        boolean removeRes = true;
        try {
			// A failure to borrow is thrown before the try that owns the finally block, so
			// releaseResource is never reached with a session that was not obtained.
			joltS = (JoltSession) joltPool.getIndividualResource();
            removeRes = true;
        }
        catch (Exception e) {
			String params[] = {serviceName};
			UamsOperationException uoe = new UamsOperationException(900001, params, e);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, uoe);
			throw uoe;
		}

        try {

            JoltRemoteService service = null;

            try {
                // Binding the service name to the session fails with the same code, 900002, as the
                // call itself.
                service = new JoltRemoteService(serviceName, joltS);
            }
            catch (Exception e) {
				String params[] = {serviceName};
				UamsOperationException uoe = new UamsOperationException(900002, params, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, uoe);
				throw uoe;
			}

            JoltMessage inputs = service.getInputs();

            // The request fields must be in the input message before call runs.
            JoltDataSet.messageCopy(data, inputs);

            service.call(null);
            // the call succeeded, so the session is returned to the pool
            removeRes = false;
            // Anything that fails from here on is still reported as a call failure, but the
            // session is released with the remove flag cleared.
            service.getOutputs();

            result = new JoltRemoteServiceResult(service);

        }
        catch (Exception e) {
			// This also catches the UamsOperationException thrown above when the service cannot be
			// created and wraps it again, so callers see it nested one level deeper.
			String params[] = {serviceName};
			UamsOperationException uoe = new UamsOperationException(900002, params, e);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, uoe);
			throw uoe;
		}
        finally {
            joltPool.releaseResource(joltS,removeRes);
        }
        // The finally block has already released the session. result is non-null here because
        // every failure above throws.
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

            // With ERR_COUNTER 2 the message reads " error #0: <text 0> error #1: <text 1>". A
            // missing ERR_TEXT item adds an empty string.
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
