package mellano.uamsimpl.server.log.dispatcher;

import mellano.uams.UamsOperationException;
import mellano.uams.log.UamsLog;
import mellano.uams.log.UamsLogEvent;

import java.util.ArrayList;

/**
 * Holds three bounded queues indexed LOW, MIDLE and HIGH. The lists array is also the monitor that
 * pairs insert with takeEvent.
 */
public class LogList
{
    public static final int HIGH = 2;
    public static final int MIDLE = 1;
    public static final int LOW = 0;
    final static int COUNT_LISTS = 3;
    private Object modify = new Object();
    int m_maxEventsNum;
    ArrayList[] lists = new ArrayList[COUNT_LISTS];
        
    public LogList()
    {
        for(int i =0; i< COUNT_LISTS; i++)
        lists[i] = new ArrayList();
    }
    
    public synchronized boolean isEmpty()
    {
        synchronized(lists)
        {
            return (getIndex() == -1);
        }
    }
    
    /**
     * Returns the highest index whose queue is not empty, or -1 when all are empty.
     */
    protected int getIndex()
    {
        for(int i = COUNT_LISTS - 1; i >= 0; i--)
        {
            if (!lists[i].isEmpty())
                return i;
        }
        return -1;
    }
    
    public class Element
    {
        UamsLogEvent m_event;
        int m_priority;
    }

    boolean check;
    Class type;
    public int size(int severity)
    {
            return lists[queueIndexFor(severity)].size();
    }

    // maps an event severity to the index of its queue
    protected int queueIndexFor(int priority)
    {
        // Unlisted severities, including zero and negative values, go to LOW.
        switch(priority)
        {
        case UamsLog.S_UAMS_ERROR:
        case UamsLog.S_UAMS_TRACE:
        case UamsLog.S_UAMS_DEBUG:
        case UamsLog.S_AUDIT_CRITICAL:
        case UamsLog.S_AUDIT_HIGH:
                return HIGH;
        case UamsLog.S_UAMS_WARNING:
        case UamsLog.S_AUDIT_MEDIUM:
                return MIDLE;
        default:
                return LOW;
        }
    }
    
    private int getPriority(Element listElement)  
    {
        return listElement.m_priority;
    }
    
    public int insert(UamsLogEvent newEvent, int priority) throws WrongTypeException, UamsOperationException
    {
    	return insertIntoQueue(newEvent, priority);
    }

    private int insertIntoQueue(UamsLogEvent newEvent, int priority) throws WrongTypeException, UamsOperationException
    {		        	
        int p = queueIndexFor(priority); 
        Element element2Add = new Element();
        element2Add.m_event = newEvent ;
        // Stores the raw severity, not the queue index.
        element2Add.m_priority = priority;

        synchronized(lists)
        {
        	// Capacity is counted per queue, so up to three times m_maxEventsNum events can be held in
        	// total.
        	if (lists[p].size() >= m_maxEventsNum)
        		throw (new UamsOperationException("Number of events in queues exceeds its maximum value"));
        	lists[p].add(element2Add);
        	lists.notify();
        	// Returns the queue size after the add, which the dispatcher compares with its alert
        	// threshold.
        	return lists[p].size();
        }
    }

    
    public UamsLogEvent takeEvent() throws EmptyListException
    {
        UamsLogEvent event;
        synchronized(lists)
        {
            int i = getIndex();
            if(i == -1)
            {
                // Loops because wait can return without an insert. An interrupt ends the wait with
                // EmptyListException, so a consumer that is being stopped can leave its loop.
                do
                {
                    try { lists.wait(); } catch(InterruptedException ie) { throw new EmptyListException(); }
                }
                while( (i = getIndex()) <= -1);
            }
            // Takes the oldest element of the chosen queue.
            Element currentElement = (Element)lists[i].get(0);
            lists[i].remove(0);
            event = currentElement.m_event;
        }
        return event;
    }

	public void setMaxEventsNum(int i)
	{
		m_maxEventsNum = i;
	}
}
