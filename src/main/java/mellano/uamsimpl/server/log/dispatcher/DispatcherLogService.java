/*
 * Decouples log producers from the writer. reportEvent queues each event into a LogList by
 * severity and returns, while run, on its own thread, takes the oldest event of the
 * highest-priority non-empty queue and forwards it to m_logService. setProps sets the queue
 * capacity and an alert threshold given as a percentage of that capacity. When a queue's size
 * climbs to exactly that count, an audit failure event goes to m_alertService if alerts are
 * enabled. A full queue rejects the event, and with event emails on, the alert service gets a
 * notice plus the event itself.
 */
package mellano.uamsimpl.server.log.dispatcher;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

public class DispatcherLogService implements Runnable, UamsLogService
{
    protected LogList m_list;
    protected UamsLogService m_logService;
    /**
     * Volatile because another thread clears it to stop run.
     */
    protected volatile boolean toRun = true;
    protected UamsLogService m_alertService;
    public static final String PN_MAX_EVENTS = "max.events.per.queue";
    public static final int DEFAULT_MAX_EVENTS = 1024;
    protected boolean m_sendAlert;
    public static final String PN_SEND_ALERT = "send.alert.email";
    public static final boolean DEFAULT_SEND_ALERT = true;
    protected boolean m_sendEvent;
    public static final String PN_SEND_EVENT = "send.event.email";
    public static final boolean DEFAULT_SEND_EVENT = false;
    /**
     * Queue size at which an alert fires, derived in setProps from capacity and percentage.
     */
    protected long m_calculatedAlertThreshold;
    protected int m_alertThreshold;
    public static final String PN_ALERT_THRESHOLD = "alert.threshold";
    public static final int DEFAULT_ALERT_THRESHOLD = 95;
    /**
     * Size returned by the last insert, shared by all instances and guarded by the class lock; it
     * lets an alert fire only when the size went up.
     */
    protected static int PREV_EVENT_INDEX = 0;

    public DispatcherLogService()
    {
        init();
    }

    /**
     * Default setup: builds the queues, loads the writer class named by the system property, and
     * starts run on a daemon thread; any failure becomes an Error.
     */
    protected void init()
    {
        m_list = new LogList();
        try
        {
            m_logService = (UamsLogService)Class.forName(UamsSystem.getProperty(PN_WRITER_LOGSERVICE_CLASS, DEFAULT_WRITER_LOGSERVICE_CLASS)).newInstance();
            Thread th = new Thread(this);
            th.setDaemon(true);
            th.start();
        }
        catch(Exception e)
        {
            String msg = UamsException.getNestedMessage("Producer: Couldn't not instantiate writer log service", e);
            System.out.println(msg);
            throw new Error(msg);
        }
    }

    public static final String PN_WRITER_LOGSERVICE_CLASS = "log.dispatcher.class";
    public static final String DEFAULT_WRITER_LOGSERVICE_CLASS = "mellano.uamsimpl.server.log.multi.MultiLogService";

    public void reportEvent(UamsLogEvent event) throws UamsIllegalArgumentException, UamsOperationException
    {
        UamsEvents logEvents = (UamsEvents) UamsLogEventBundle.getBundle(UamsEvents.class.getName());
        try 
        {
        	int eventIndex;
        	boolean rising;
        	// The class lock makes the insert and the update of PREV_EVENT_INDEX one step, so
        	// rising compares against the previous insert's size.
        	synchronized (DispatcherLogService.class)
        	{
        		eventIndex = m_list.insert(event, event.getSource().getEventInfo(event.getEventID()).severity);
        		rising = eventIndex > PREV_EVENT_INDEX;
        		PREV_EVENT_INDEX = eventIndex;
        	}
            /*
             * Alert Manager
             */
            if (rising)
            {
	            // Equality makes the alert fire once per crossing: with threshold 973, the insert
	            // that brings a queue to 973 alerts and the one to 974 does not; after the size
	            // drops and climbs back to 973 it can fire again.
	            if (eventIndex == m_calculatedAlertThreshold)
	        	{
	        		if (m_sendAlert)
	        		{
	        			if (logEvents != null && m_alertService != null)
	        			{
	        				String alertMsg = "The log queue size is over " + m_alertThreshold + 
	        								"% of its maximum capacity";
	        				logEvents.reportAUDIT_REPORT_FAILUREEvent(null, null, "UAMS", 
	        						alertMsg, m_alertService);
	        			}
	        		}
	        	}
            }
		} 
        catch (WrongTypeException e) 
        {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Exception monitor: "+e);
		}
		catch (UamsOperationException oe) 
        {
        	if (logEvents != null && m_alertService != null && m_sendEvent) 
			{
				logEvents.reportAUDIT_REPORT_FAILUREEvent(null, null, "UAMS", 
						"The maximum events in log queue was exceeded", m_alertService);
				m_alertService.reportEvent(event);
			}
		}
    }

    /**
     * takeEvent blocks while all queues are empty; every failure is logged and the loop goes on,
     * so only toRun turning false ends it, checked after each take returns or throws.
     */
    public void run() 
    {
        while(toRun) 
        {
            try 
            {
                m_logService.reportEvent(m_list.takeEvent());
            }
            catch(UamsOperationException uoe)
            {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Consumer: report event failure: "+uoe);
                UamsEvents logEvents = (UamsEvents) UamsLogEventBundle.getBundle(UamsEvents.class.getName());
                if (logEvents != null && m_alertService != null && m_sendEvent)
                {
                   logEvents.reportAUDIT_REPORT_FAILUREEvent(null, null, "UAMS", uoe.getMessage(), m_alertService);
                }   
                
            }
            catch(UamsIllegalArgumentException uiae)
            {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Consumer: illegal argument: "+uiae);
            }
            catch (EmptyListException le) 
            {
                // An interrupt during shutdown lands here too, and is logged only while the loop
                // is still meant to run.
                if (toRun)
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Consumer: empty list exception: "+le);
            }
            catch(Throwable thr)
            {
            	DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Unexpected failure: "+thr);
            	UamsEvents logEvents = (UamsEvents) UamsLogEventBundle.getBundle(UamsEvents.class.getName());
  			    if (logEvents != null && m_alertService != null && m_sendEvent)
  			    {
  				   logEvents.reportAUDIT_REPORT_FAILUREEvent(null, null, "UAMS", thr.getMessage(), m_alertService);
  			    }
            }
         }
    }
    
    public void setProps(UamsConfigProperties props)
    {
    	// Must run before events arrive, because until then the capacity is zero and every insert
    	// is rejected. If a property read fails, that setting and the later ones keep their defaults.
    	int maxEventsNum = DEFAULT_MAX_EVENTS;
    	m_sendAlert = DEFAULT_SEND_ALERT;
    	m_sendEvent = DEFAULT_SEND_EVENT;
    	m_alertThreshold = DEFAULT_ALERT_THRESHOLD;
    	try
    	{
			maxEventsNum = props.getInt(PN_MAX_EVENTS, DEFAULT_MAX_EVENTS);
			m_sendAlert = props.getBoolean(PN_SEND_ALERT, DEFAULT_SEND_ALERT);
			m_sendEvent = props.getBoolean(PN_SEND_EVENT, DEFAULT_SEND_EVENT);
			m_alertThreshold = props.getInt(PN_ALERT_THRESHOLD, DEFAULT_ALERT_THRESHOLD);
    	}
    	catch (UamsOperationException e)
		{
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUDIT_SERVICE, "Config: property read failure: "+e);
		}
		m_list.setMaxEventsNum(maxEventsNum);
		// With capacity 1024 and 95 percent, 0.95 * 1024 = 972.8 rounds to 973.
		m_calculatedAlertThreshold = Math.round((m_alertThreshold/100.0)*maxEventsNum);
    }
    
    protected void setEmailService(UamsLogService emailService) throws UamsOperationException
    {
		m_alertService = emailService;
    }
}
