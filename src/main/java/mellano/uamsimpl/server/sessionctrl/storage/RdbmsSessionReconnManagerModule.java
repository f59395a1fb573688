/*
 * Adds bounded retries to the relational session storage inherited from
 * BaseRdbmsSessionStorageModule. init first runs the base initialisation, then reads the attempt
 * limit and builds the ReconnPoolSessionStorage returned by getService. Each storage method of
 * that wrapper calls the inherited SinglePoolSessionStorage implementation up to maxReconnect
 * times in a row. A UamsOperationException with error type 5 is remembered and the call is tried
 * again, while any other UamsOperationException is rethrown at once and other exception types pass
 * straight through. When every attempt fails with error type 5, a new UamsOperationException is
 * thrown with the last of them as its cause.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

public class RdbmsSessionReconnManagerModule extends BaseRdbmsSessionStorageModule
{

    /**
     * Config property: PN_RECONNECT_NUMBER
     * The number of times to try to reconnect to DB.
     */
    protected static final String PN_RECONNECT_NUMBER = "max.reconnect";
    
    /**
     * Default number of times to reconnect to DB.
     */
    protected static final int DEFAULT_RECONNECT_NUMBER = 1;
    
    
    /**
     * Number of times a storage operation is tried when it fails for
     * lack of a DB connection (Oracle RAC).
     */
    protected int  maxReconnect = DEFAULT_RECONNECT_NUMBER;
    
    /**
     * The retrying wrapper handed out by getService; stays null until init has run and is not
     * cleared by terminate.
     */
    protected UamsService m_manager = null;

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException
    {
        // Base initialisation runs first so the inherited storage is configured before the wrapper
        // is created on top of it.
        super.init(ctx, props);
        // A value of zero or below makes every wrapped method skip its loop entirely and throw the
        // wrapping UamsOperationException with a null cause, without calling the inherited
        // storage.
        maxReconnect = props.getInt(PN_RECONNECT_NUMBER, DEFAULT_RECONNECT_NUMBER);
        m_manager = new ReconnPoolSessionStorage();
    }
    
    public void terminate() throws UamsOperationException
    {
        // Restores the default of a single attempt; the wrapper reads this field at each call, so
        // calls made after terminate try once.
        maxReconnect = DEFAULT_RECONNECT_NUMBER;
        super.terminate();
    }
    
    public UamsService getService()
    {
        return m_manager;
    }

    
    /**
     * Subclass of the inherited storage whose methods each repeat the superclass call; it reads
     * maxReconnect from the enclosing module at every call, so the currently configured value
     * applies.
     */
    protected class ReconnPoolSessionStorage extends SinglePoolSessionStorage
    {

        protected ReconnPoolSessionStorage()
        {
            super();
        }
    
        /* (non-Javadoc)
         * @see mellano.uamsimpl.server.sessionctrl.storage.BaseRdbmsSessionStorageModule.SinglePoolSessionStorage#addObject(java.lang.Object, mellano.uams.UamsObject)
         */
        public void addObject(Object reserved, UamsObject obj)
                throws UamsDuplicationException, UamsVerificationException,
                UamsNotActiveException, UamsException
        {
            // Set only after a superclass call returns normally; it both ends the loop early and
            // decides whether the final exception is thrown.
            boolean successInd = false;
            // Holds the most recent failure with error type 5, which becomes the cause of the
            // exception thrown after the last attempt.
            UamsOperationException temp = null;
            // The message calls obj.toString(), so a null obj fails with NullPointerException
            // before any attempt is made.
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_SESSION_CONTROL,
                    "addObject: " + obj.toString() + ". In case of Oracle RAC trying " + maxReconnect + " times."
            );
            // Attempts run back to back with no pause. Example with maxReconnect 3: if the first
            // call throws error type 5 and the second succeeds, the loop stops after two calls and
            // the method returns normally.
            for (int i=0; (i < maxReconnect) && (!successInd); i++)
            {
                try
                {
                    super.addObject(reserved, obj);
                    successInd = true;
                }
                catch (UamsOperationException oe)
                {
                 
                    // Only error type 5 is retried; any other UamsOperationException leaves the
                    // method at once without further attempts.
                    if (oe.getErrorType() == 5)
                        temp = oe;
                    else throw oe;

                }
            }            
            if (!successInd) 
            {
                // Example with the default of 1: a single failure of error type 5 is wrapped here
                // immediately, with no second attempt.
                throw new UamsOperationException(
                    "Using Oracle RAC connection, tried to re-establish connection to DB for:" + 
                    maxReconnect + " times.", temp);
            }
        }

        /* (non-Javadoc)
         * @see mellano.uamsimpl.server.sessionctrl.storage.BaseRdbmsSessionStorageModule.SinglePoolSessionStorage#getNames(java.lang.Object, java.lang.String, long)
         */
        public UamsEnumeration getNames(Object session, String filter, long max)
                throws UamsNotActiveException, UamsException
        {
            // Stays null until a call succeeds; it is returned only on that path, since total
            // failure ends in an exception.
            UamsEnumeration uamsEnum = null;
            boolean successInd = false;
            UamsOperationException temp = null;
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_SESSION_CONTROL,
                    "getNames: filter " + filter + ". In case of Oracle RAC trying " + maxReconnect + " times."
            );
            for (int i=0; (i < maxReconnect) && (!successInd); i++)
            {
                try
                {
                    // Only the enumeration from the successful attempt is kept; failed attempts
                    // produce no value to return.
                    uamsEnum = super.getNames(session, filter, max);
                    successInd = true;
                }
                catch (UamsOperationException oe)
                {
                 
                    // Same retry rule as addObject: error type 5 is remembered as the cause,
                    // anything else is rethrown unchanged.
                    if (oe.getErrorType() == 5)
                        temp = oe;
                    else throw oe;

                }
            }            
            if (!successInd) 
            {
                throw new UamsOperationException(
                    "Using Oracle RAC connection, tried to re-establish connection to DB for:" + 
                    maxReconnect + " times.", temp);
            }
            return uamsEnum;
        }

        /* (non-Javadoc)
         * @see mellano.uamsimpl.server.sessionctrl.storage.BaseRdbmsSessionStorageModule.SinglePoolSessionStorage#getObject(java.lang.Object, java.lang.String)
         */
        public UamsObject getObject(Object session, String name)
                throws UamsNotFoundException, UamsNotActiveException, UamsException
        {
            UamsObject uamsObj = null;
            boolean successInd = false;
            UamsOperationException temp = null;
            // Logs the requested name and the attempt limit once per call, not once per attempt.
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_SESSION_CONTROL,
                    "getObject: " + name + ". In case of Oracle RAC trying " + maxReconnect + " times."
            );
            // With maxReconnect 2 and both calls failing with error type 5, the superclass is
            // called twice and the second failure becomes the cause below.
            for (int i=0; (i < maxReconnect) && (!successInd); i++)
            {
                try
                {
                    uamsObj = super.getObject(session, name);
                    successInd = true;
                }
                catch (UamsOperationException oe)
                {
                 
                    if (oe.getErrorType() == 5)
                        temp = oe;
                    else throw oe;

                }
            }            
            if (!successInd) 
            {
                throw new UamsOperationException(
                    "Using Oracle RAC connection, tried to re-establish connection to DB for:" + 
                    maxReconnect + " times.", temp);
            }
            // Reached only when an attempt succeeded, so uamsObj is exactly what the superclass
            // returned, null included.
            return uamsObj;
        }

        /* (non-Javadoc)
         * @see mellano.uamsimpl.server.sessionctrl.storage.BaseRdbmsSessionStorageModule.SinglePoolSessionStorage#getObjects(java.lang.Object, java.lang.String, long)
         */
        public UamsEnumeration getObjects(Object session, String filter, long max)
                throws UamsNotActiveException, UamsException
        {
            UamsEnumeration uamsEnum = null;
            boolean successInd = false;
            UamsOperationException temp = null;
            // Unlike the object methods, only the filter is concatenated here, so a null filter
            // logs as the text null instead of failing.
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_SESSION_CONTROL,
                    "getObjects: filter " + filter + ". In case of Oracle RAC trying " + maxReconnect + " times."
            );
            for (int i=0; (i < maxReconnect) && (!successInd); i++)
            {
                try
                {
                    // The same filter and max limit are passed unchanged to each attempt.
                    uamsEnum = super.getObjects(session, filter, max);
                    successInd = true;
                }
                catch (UamsOperationException oe)
                {
                 
                    if (oe.getErrorType() == 5)
                        temp = oe;
                    else throw oe;

                }
            }            
            if (!successInd) 
            {
                throw new UamsOperationException(
                    "Using Oracle RAC connection, tried to re-establish connection to DB for:" + 
                    maxReconnect + " times.", temp);
            }
            return uamsEnum;
        }

        /* (non-Javadoc)
         * @see mellano.uamsimpl.server.sessionctrl.storage.BaseRdbmsSessionStorageModule.SinglePoolSessionStorage#removeObject(java.lang.Object, java.lang.String)
         */
        public void removeObject(Object reserved, String name)
                throws UamsNotFoundException, UamsNotActiveException, UamsException
        {
            boolean successInd = false;
            UamsOperationException temp = null;
            // Like getObject, only the name is logged, so a null name does not stop the call at
            // this point.
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_SESSION_CONTROL,
                    "removeObject: " + name + ". In case of Oracle RAC trying " + maxReconnect + " times."
            );
            for (int i=0; (i < maxReconnect) && (!successInd); i++)
            {
                try
                {
                    super.removeObject(reserved, name);
                    successInd = true;
                }
                catch (UamsOperationException oe)
                {
                 
                    if (oe.getErrorType() == 5)
                        temp = oe;
                    else throw oe;

                }
            }            
            if (!successInd) 
            {
                throw new UamsOperationException(
                    "Using Oracle RAC connection, tried to re-establish connection to DB for:" + 
                    maxReconnect + " times.", temp);
            }
        }

        
        /* (non-Javadoc)
         * @see mellano.uamsimpl.server.sessionctrl.storage.BaseRdbmsSessionStorageModule.SinglePoolSessionStorage#removeObjects(java.lang.Object, java.lang.String)
         */
        public void removeObjects(Object session, String filter)
                throws UamsException
        {
            boolean successInd = false;
            UamsOperationException temp = null;
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_SESSION_CONTROL,
                    "removeObjects: filter " + filter + ". In case of Oracle RAC trying " + maxReconnect + " times."
            );
            for (int i=0; (i < maxReconnect) && (!successInd); i++)
            {
                try
                {
                    super.removeObjects(session, filter);
                    successInd = true;
                }
                catch (UamsOperationException oe)
                {
                 
                    if (oe.getErrorType() == 5)
                        temp = oe;
                    else throw oe;

                }
            }            
            if (!successInd) 
            {
                // The message reports the configured limit; when that limit is positive it equals
                // the number of attempts made before reaching here.
                throw new UamsOperationException(
                    "Using Oracle RAC connection, tried to re-establish connection to DB for:" + 
                    maxReconnect + " times.", temp);
            }
        }

        /* (non-Javadoc)
         * @see mellano.uamsimpl.server.sessionctrl.storage.BaseRdbmsSessionStorageModule.SinglePoolSessionStorage#resetIdleTime(java.lang.Object, java.lang.String)
         */
        public void resetIdleTime(Object reserved, String sessionID)
                throws UamsException
        {
            boolean successInd = false;
            UamsOperationException temp = null;
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_SESSION_CONTROL,
                    "resetIdleTime: " + sessionID + ". In case of Oracle RAC trying " + maxReconnect + " times."
            );
            for (int i=0; (i < maxReconnect) && (!successInd); i++)
            {
                try
                {
                    // Idle-time resets get the same retry treatment as data operations, so one
                    // reset can reach the superclass up to maxReconnect times.
                    super.resetIdleTime(reserved, sessionID);
                    successInd = true;
                }
                catch (UamsOperationException oe)
                {
                 
                    if (oe.getErrorType() == 5)
                        temp = oe;
                    else throw oe;

                }
            }            
            if (!successInd) 
            {
                throw new UamsOperationException(
                    "Using Oracle RAC connection, tried to re-establish connection to DB for:" + 
                    maxReconnect + " times.", temp);
            }
        }

        /* (non-Javadoc)
         * @see mellano.uamsimpl.server.sessionctrl.storage.BaseRdbmsSessionStorageModule.SinglePoolSessionStorage#setObject(java.lang.Object, mellano.uams.UamsObject)
         */
        public void setObject(Object reserved, UamsObject obj)
                throws UamsNotFoundException, UamsVerificationException,
                UamsNotActiveException, UamsException
        {
            boolean successInd = false;
            UamsOperationException temp = null;
            // As in addObject, obj.toString() runs before the first attempt, so a null obj fails
            // here.
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_SESSION_CONTROL,
                    "setObject: " + obj.toString() + ". In case of Oracle RAC trying " + maxReconnect + " times."
            );
            for (int i=0; (i < maxReconnect) && (!successInd); i++)
            {
                try
                {
                    super.setObject(reserved, obj);
                    successInd = true;
                }
                catch (UamsOperationException oe)
                {
                 
                    if (oe.getErrorType() == 5)
                        temp = oe;
                    else throw oe;

                }
            }            
            // When an attempt succeeded the method simply ends, since setObject has no result to
            // hand back.
            if (!successInd) 
            {
                throw new UamsOperationException(
                    "Using Oracle RAC connection, tried to re-establish connection to DB for:" + 
                    maxReconnect + " times.", temp);
            }
        }
        
        
    }
    
    
}
