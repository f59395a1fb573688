/*
 * Adds retries on one kind of database failure to the base RDBMS session storage. init reads the
 * attempt count and builds a ReconnPoolSessionStorage, which getService returns. Every storage
 * method of that class writes a trace line, then calls the base implementation in a loop that
 * stops on the first success. A UamsOperationException with error type 5 is kept and the call
 * repeated, while any other UamsOperationException is rethrown at once. When all attempts fail
 * with type 5, faildToConnectInforming throws a new exception whose cause is the last one caught.
 */
package mellano.uamsimpl.server.sessionctrl.storage.interoperability;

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

public class V8RdbmsSessionReconnManagerModule extends V8BaseRdbmsSessionStorageModule
{
	/**
	 * Counts total attempts, not retries: the default 1 means a single call and no retry.
	 */
	protected static final String PN_MAXIMUM_RETRY_ATTEMPTS = "max.reconnect";

	protected static final int DEFAULT_RETRY_ATTEMPTS = 1;
	
	protected int maxReconnectAttempt = DEFAULT_RETRY_ATTEMPTS;
	
	
	/**
	 * Null until init runs, so getService returns null before then; terminate does not clear it.
	 */
	protected UamsService m_manager = null;

	/* (non-Javadoc)
	 * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext, mellano.uams.module.UamsConfigProperties)
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
		// With zero or a negative value the loop never runs, so every call fails at once with a
		// null cause.
		maxReconnectAttempt = props.getInt( PN_MAXIMUM_RETRY_ATTEMPTS, DEFAULT_RETRY_ATTEMPTS );
		m_manager = new V8RdbmsSessionReconnManagerModule.ReconnPoolSessionStorage();		
	}

	/* (non-Javadoc)
	 * @see mellano.uams.module.UamsAbstractModule#terminate()
	 */
	public void terminate() throws UamsOperationException {
		maxReconnectAttempt = DEFAULT_RETRY_ATTEMPTS;
		super.terminate();
	}

	/* (non-Javadoc)
	 * @see mellano.uams.module.UamsAbstractModule#getService()
	 */
	public UamsService getService() {
		// Returns the same instance on every call, the one built by the latest init.
		return m_manager;
	}
    
	protected class ReconnPoolSessionStorage extends V8BaseRdbmsSessionStorageModule.SinglePoolSessionStorage
	{
		protected ReconnPoolSessionStorage()
		{
			super();
		}
            
        /**
         * object.toString() in the trace throws NullPointerException on a null object before any
         * attempt is made.
         */
        public void addObject(Object session, UamsObject object)
                throws UamsDuplicationException, UamsVerificationException,
                UamsNotActiveException, UamsException 
        {
            // Kept local so another call's outcome can neither stop this loop early nor become this
            // call's cause.
            boolean m_successIndication = false;
            UamsOperationException m_message = null;
            if( isTraceOn() )
            	writeTraceIndication("addObject", object.toString(), false);
            // Example with maxReconnectAttempt 3: two type-5 failures followed by a success return
            // normally after three calls, while three type-5 failures leave the third exception as
            // the cause of the final error.
            for (int i=0; ( i < maxReconnectAttempt ) && ( !m_successIndication ) ; ++i)  
            {
                try 
                {
                    super.addObject(session,object); 
                    m_successIndication = true;
                }
            	catch (UamsOperationException oe)
        		{
            		// Only error type 5 is retried; other operation errors leave at once without
            		// further attempts, and exceptions that are not UamsOperationException are not
            		// caught here at all.
            		if ( isRacException( oe ) )
            			m_message = oe;
            		else
            			throw oe;
        		}
            }
            // Reached only when every attempt ended in a type-5 error, or when the loop never ran.
            if (  !m_successIndication )
                faildToConnectInforming(m_successIndication, m_message);
        }
		
		/**
		 * Same retry loop as addObject, traced with the object name.
		 */
		public void removeObject(Object session, String name)
                throws UamsNotFoundException, UamsNotActiveException,
                UamsException 
        {
            boolean m_successIndication = false;
            UamsOperationException m_message = null;
            if( isTraceOn() )
            	writeTraceIndication("removeObject", name, false);
            for (int i=0; ( i < maxReconnectAttempt ) && ( !m_successIndication ) ; ++i)  
            {
                try 
                {
                    super.removeObject(session,name); 
                    m_successIndication = true;
                }
            	catch (UamsOperationException oe)
        		{
            		if ( isRacException( oe ) )
            			m_message = oe;
            		else
            			throw oe;
        		}
            }
            if (  !m_successIndication )
                faildToConnectInforming(m_successIndication, m_message);
        }
		
		public UamsObject getObject(Object session, String name)
                throws UamsNotFoundException, UamsNotActiveException,
                UamsException
        {
            boolean m_successIndication = false;
            UamsOperationException m_message = null;
            // Returned only after a successful attempt, because every failure path throws instead.
            UamsObject uamsObj = null;
            if( isTraceOn() )
            	writeTraceIndication("getObject", name, false);
            for (int i=0; ( i < maxReconnectAttempt ) && ( !m_successIndication ) ; ++i)  
            {
                try 
                {
                    uamsObj = super.getObject(session,name); 
                    m_successIndication = true;
                }
            	catch (UamsOperationException oe)
        		{
            		if ( isRacException( oe ) )
            			m_message = oe;
            		else
            			throw oe;
        		}
            }
            if ( !m_successIndication )
                faildToConnectInforming(m_successIndication, m_message);
            
            return uamsObj;
        }
		
		public void setObject(Object session, UamsObject obj)
                throws UamsNotFoundException, UamsVerificationException,
                UamsNotActiveException, UamsException 
        {
            boolean m_successIndication = false;
            UamsOperationException m_message = null;
            if( isTraceOn() )
            	writeTraceIndication("setObject", obj.toString(), false);
            for (int i=0; ( i < maxReconnectAttempt ) && ( !m_successIndication ) ; ++i)  
            {
                try 
                {
                    super.setObject(session,obj); 
                    m_successIndication = true;
                }
            	catch (UamsOperationException oe)
        		{
            		if ( isRacException( oe ) )
            			m_message = oe;
            		else
            			throw oe;
        		}
            }
            if ( !m_successIndication )
                faildToConnectInforming(m_successIndication, m_message);
        }
		
		public UamsEnumeration getObjects(Object session, String filter, long max)
                throws UamsNotActiveException, UamsException 
        {
            boolean m_successIndication = false;
            UamsOperationException m_message = null;
            UamsEnumeration uamsEnum = null;
            // Passes true so that the trace line labels the argument as a filter.
            if( isTraceOn() )
            	writeTraceIndication("getObjects", filter, true);
            for (int i=0; ( i < maxReconnectAttempt ) && ( !m_successIndication ) ; ++i)  
            {
                try 
                {
                    // Each attempt runs the full query again with the same max, and nothing from a
                    // failed attempt is kept.
                    uamsEnum = super.getObjects(session,filter,max); 
                    m_successIndication = true;
                }
            	catch (UamsOperationException oe)
        		{
            		if ( isRacException( oe ) )
            			m_message = oe;
            		else
            			throw oe;
        		}
            }
            if ( !m_successIndication )
                faildToConnectInforming(m_successIndication, m_message);
            
            return uamsEnum;
        }
		
		public UamsEnumeration getNames(Object session, String filter, long max)
                throws UamsNotActiveException, UamsException 
        {
            boolean m_successIndication = false;
            UamsOperationException m_message = null;
            UamsEnumeration uamsEnum = null;
            if( isTraceOn() )
            	writeTraceIndication("getNames", filter, true);
            for (int i=0; ( i < maxReconnectAttempt ) && ( !m_successIndication ) ; ++i)  
            {
                try 
                {
                    uamsEnum = super.getNames(session,filter,max); 
                    m_successIndication = true;
                }
            	catch (UamsOperationException oe)
        		{
            		if ( isRacException( oe ) )
            			m_message = oe;
            		else
            			throw oe;
        		}
            }
            if ( !m_successIndication )
                faildToConnectInforming(m_successIndication, m_message);
            
            return uamsEnum;
        }
		
	 	/**
	 	 * Same loop; on each type-5 failure the whole filtered removal is called again.
	 	 */
	 	public void removeObjects( Object session, String filter ) throws UamsException
	 	{
            boolean m_successIndication = false;
            UamsOperationException m_message = null;
            if( isTraceOn() )
            	writeTraceIndication("removeObjects", filter, true);
            for (int i=0; ( i < maxReconnectAttempt ) && ( !m_successIndication ) ; ++i)  
            {
                try 
                {
                    super.removeObjects(session, filter); 
                    m_successIndication = true;
                }
            	catch (UamsOperationException oe)
        		{
            		if ( isRacException( oe ) )
            			m_message = oe;
            		else
            			throw oe;
        		}
            }
            if ( !m_successIndication )
                faildToConnectInforming(m_successIndication, m_message);
	 	}
	 	        
	 
	 	/**
	 	 * Same loop, applied to the idle-time reset of one session id.
	 	 */
	 	public void resetIdleTime(Object reserved, String sessionID) throws UamsException
	 	{
            boolean m_successIndication = false;
            UamsOperationException m_message = null;
            if( isTraceOn() )
            	writeTraceIndication("resetIdleTime", sessionID, false);
            for (int i=0; ( i < maxReconnectAttempt ) && ( !m_successIndication ) ; ++i)  
            {
                try 
                {
                    super.resetIdleTime(reserved, sessionID); 
                    m_successIndication = true;
                }
            	catch (UamsOperationException oe)
        		{
            		if ( isRacException( oe ) )
            			m_message = oe;
            		else
            			throw oe;
        		}
            }
            if ( !m_successIndication )
                faildToConnectInforming(m_successIndication, m_message);
	 	}     
	 	
	 	/**
	 	 * Always throws. The message reports maxReconnectAttempt, which equals the number of
	 	 * attempts made whenever the count is at least 1, and the new exception chains the last
	 	 * type-5 error, or null if none was caught.
	 	 */
	 	private void faildToConnectInforming(boolean successIndication, UamsOperationException message) throws UamsOperationException
	 	{
            throw new UamsOperationException( " Oracle RAC connection, unsuccessfully attempted to re-establish connection to DB " + maxReconnectAttempt + " times.", message );
	 	}
	 	
		private void writeTraceIndication(String caller, String param, boolean hasFilter)
		{
			// hasFilter only changes the wording, adding the word filter before the parameter.
			if( hasFilter )
				DebugLog.log( UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_SESSION_CONTROL, caller + ": filter " + param + ". case of Oracle RAC attempting to re-connect " + maxReconnectAttempt + " times." );
			else
				DebugLog.log( UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_SESSION_CONTROL, caller + ": " + param + ". case of Oracle RAC attempting to re-connect " + maxReconnectAttempt + " times." );
		}
		
		private boolean isRacException(UamsOperationException message) throws UamsOperationException
		{
			// 5 is the only error type treated as retryable.
			return ( message.getErrorType() == 5 );
		}
		
		/**
		 *  Tracing is always on.
		 */
		private boolean isTraceOn()
		{
			return true;
		}
	 			
	}


}
