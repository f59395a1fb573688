/*
 * Retries each object-manager operation when it fails with an error typed RAC_ERROR. init runs the
 * parent setup, reads the retry limit, and then replaces the parent's manager with
 * MyRacObjectManager, so getService hands out the retrying variant. Each override calls the parent
 * implementation up to maxReconnect times: success ends the loop, a UamsOperationException of
 * another type propagates at once, and other UamsException types escape the loop untouched. When
 * every attempt hits RAC_ERROR, a new UamsOperationException wrapping the last such error is
 * thrown. Since the parent releases a connection after every call, each retry borrows one anew
 * from the pool.
 */
package mellano.uamsimpl.server.obj.storage.rdbms;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * UAMS Reconnect Object Manager Module.
 * <p>
 * This class is based on class RdbmsObjectManagerModule, its implementation is
 * completely the same, except its preparation to possible OracleRAC up and down
 * switches
 */
public class RdbmsReconnObjectManagerModule extends RdbmsObjectManagerModule {

    /**
     * Property key for the number of attempts per operation, counting the first call.
     */
    protected static final String PN_QUERY_MAX_ITERATIONS = "max.reconnect";

    /**
     * With the default of 1 an operation runs once and is not retried; a RAC_ERROR is then
     * reported through the wrapping exception.
     */
    protected static final int DEFAULT_QUERY_MAX_ITERATIONS = 1;

    /**
     * Zero outside the init-to-terminate span; with zero or a negative value the loops never run,
     * so every call throws with a null cause.
     */
    protected int maxReconnect = 0;

    public UamsModuleDescriptor introduce() {
        return null;
    }

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException {
        super.init(ctx, props);
        maxReconnect = props.getInt(PN_QUERY_MAX_ITERATIONS,
                DEFAULT_QUERY_MAX_ITERATIONS);
        // Must follow super.init, which assigns a plain MyObjectManager; assigning first would be
        // overwritten.
        m_manager = new MyRacObjectManager();
    }

    public void terminate() throws UamsOperationException {
        // Cleared before the parent nulls the shared fields, so a manager still held by a caller
        // stops attempting operations.
        maxReconnect = 0;
        super.terminate();
    }

    public UamsService getService() {
        return m_manager;
    }

    /**
     * This inner class is introduced to support oracle RAC
     * 
     */
    protected class MyRacObjectManager extends
            RdbmsObjectManagerModule.MyObjectManager {

        protected MyRacObjectManager() {
            super();
        }

        public void addObject(Object session, UamsObject obj)
                throws UamsException {
            boolean successInd = false;
            // Holds the most recent RAC failure so the final exception can carry it as its cause.
            UamsOperationException lastRacError = null;

            DebugLog.log(
                    UamsLog.S_UAMS_TRACE,
                    UamsLog.F_UAMS_SESSION_CONTROL,
                    "addObject: " + obj.toString()
                            + ". In case of Oracle RAC trying "
                            + maxReconnect + " times.");

            // Example: with maxReconnect 3, if the first two attempts fail with RAC_ERROR and the
            // third succeeds, the loop stops and the method returns; if all three fail, the
            // exception below is thrown.
            for (int i = 0; i < maxReconnect && !successInd; i++) {
                try {
                    super.addObject(session, obj);
                    successInd = true;
                } catch (UamsOperationException oe) {
                    // Only RAC_ERROR is retried; any other operation error would fail again, so it
                    // is rethrown immediately.
                    if (oe.getErrorType() == UamsOperationException.RAC_ERROR) {
                        lastRacError = oe;
                    } else {
                        throw oe;
                    }
                }
            }

            // Reached with lastRacError set after RAC failures only, or with null when
            // maxReconnect is below 1.
            if (!successInd) {
                throw new UamsOperationException(
                        "Using Oracle RAC connection, tried to re-establish connection to DB for:"
                                + maxReconnect + " times.", lastRacError);
            }
        }

        public void removeObject(Object session, String name)
                throws UamsException {
            boolean successInd = false;
            UamsOperationException lastRacError = null;
            DebugLog.log(
                    UamsLog.S_UAMS_TRACE,
                    UamsLog.F_UAMS_SESSION_CONTROL,
                    "removeObject: " + name + ". In case of Oracle RAC trying "
                            + maxReconnect + " times.");

            // Duplication and not-found errors are not UamsOperationException here, so they leave
            // the loop on the first attempt.
            for (int i = 0; i < maxReconnect && !successInd; i++) {
                try {
                    super.removeObject(session, name);
                    successInd = true;
                } catch (UamsOperationException oe) {
                    if (oe.getErrorType() == UamsOperationException.RAC_ERROR) {
                        lastRacError = oe;
                    } else {
                        throw oe;
                    }
                }
            }

            if (!successInd) {
                throw new UamsOperationException(
                        "Using Oracle RAC connection, tried to re-establish connection to DB for:"
                                + maxReconnect + " times.", lastRacError);
            }
        }

        public UamsObject getObject(Object session, String name)
                throws UamsException {
            boolean successInd = false;
            UamsOperationException lastRacError = null;
            // Assigned only by a successful attempt; the failure path below throws before this
            // value is returned.
            UamsObject uamsObj = null;

            DebugLog.log(
                    UamsLog.S_UAMS_TRACE,
                    UamsLog.F_UAMS_SESSION_CONTROL,
                    "getObject: " + name + ". In case of Oracle RAC trying "
                            + maxReconnect + " times.");

            for (int i = 0; i < maxReconnect && !successInd; i++) {
                try {
                    uamsObj = super.getObject(session, name);
                    successInd = true;
                } catch (UamsOperationException oe) {
                    if (oe.getErrorType() == UamsOperationException.RAC_ERROR) {
                        lastRacError = oe;
                    } else {
                        throw oe;
                    }
                }
            }

            if (!successInd) {
                throw new UamsOperationException(
                        "Using Oracle RAC connection, tried to re-establish connection to DB for:"
                                + maxReconnect + " times.", lastRacError);
            }

            return uamsObj;
        }

        public void setObject(Object session, UamsObject obj)
                throws UamsException {
            boolean successInd = false;
            UamsOperationException lastRacError = null;

            DebugLog.log(
                    UamsLog.S_UAMS_TRACE,
                    UamsLog.F_UAMS_SESSION_CONTROL,
                    "setObject: " + obj + ". In case of Oracle RAC trying "
                            + maxReconnect + " times.");

            for (int i = 0; i < maxReconnect && !successInd; i++) {
                try {
                    // Retrying reruns the parent, including obj.verify(), on each attempt.
                    super.setObject(session, obj);
                    successInd = true;
                } catch (UamsOperationException oe) {
                    if (oe.getErrorType() == UamsOperationException.RAC_ERROR) {
                        lastRacError = oe;
                    } else {
                        throw oe;
                    }
                }
            }

            if (!successInd) {
                throw new UamsOperationException(
                        "Using Oracle RAC connection, tried to re-establish connection to DB for:"
                                + maxReconnect + " times.", lastRacError);
            }
        }

        public UamsEnumeration getObjects(Object session, String filter,
                long max) throws UamsException {
            boolean successInd = false;
            UamsOperationException lastRacError = null;
            // The returned enumeration comes from the single successful attempt; earlier failed
            // attempts leave nothing behind in it.
            UamsEnumeration uamsEnum = null;

            DebugLog.log(
                    UamsLog.S_UAMS_TRACE,
                    UamsLog.F_UAMS_SESSION_CONTROL,
                    "getObjects: filter " + filter
                            + ". In case of Oracle RAC trying " + maxReconnect
                            + " times.");

            for (int i = 0; i < maxReconnect && !successInd; i++) {
                try {
                    uamsEnum = super.getObjects(session, filter, max);
                    successInd = true;
                } catch (UamsOperationException oe) {
                    if (oe.getErrorType() == UamsOperationException.RAC_ERROR) {
                        lastRacError = oe;
                    } else {
                        throw oe;
                    }
                }
            }

            if (!successInd) {
                throw new UamsOperationException(
                        "Using Oracle RAC connection, tried to re-establish connection to DB for:"
                                + maxReconnect + " times.", lastRacError);
            }

            return uamsEnum;
        }

        /**
         * Same retry scheme as getObjects, applied to the name-only listing.
         */
        public UamsEnumeration getNames(Object session, String filter, long max)
                throws UamsException {
            boolean successInd = false;
            UamsOperationException lastRacError = null;
            UamsEnumeration uamsEnum = null;

            DebugLog.log(
                    UamsLog.S_UAMS_TRACE,
                    UamsLog.F_UAMS_SESSION_CONTROL,
                    "getNames: filter " + filter
                            + ". In case of Oracle RAC trying " + maxReconnect
                            + " times.");

            // Each attempt rebuilds the parser and converts the filter again in the parent.
            for (int i = 0; i < maxReconnect && !successInd; i++) {
                try {
                    uamsEnum = super.getNames(session, filter, max);
                    successInd = true;
                } catch (UamsOperationException oe) {
                    if (oe.getErrorType() == UamsOperationException.RAC_ERROR) {
                        lastRacError = oe;
                    } else {
                        throw oe;
                    }
                }
            }

            if (!successInd) {
                throw new UamsOperationException(
                        "Using Oracle RAC connection, tried to re-establish connection to DB for:"
                                + maxReconnect + " times.", lastRacError);
            }

            return uamsEnum;
        }
    }
}
