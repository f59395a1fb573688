/*
 * Checks the dispatcher's per-severity queues and its capacity alerts. LogList keeps one queue per
 * severity, each limited by setMaxEventsNum; insert returns that queue's new size, and takeEvent
 * serves higher severities first and each queue oldest first. DispatcherLogService reads its
 * limits from properties and reports alerts and dropped events to the service given to
 * setEmailService.
 */
package mellano.uamsimpl.server.log.dispatcher;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogService;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.utils.UamsConfigProperitesImpl;

import org.junit.Test;

/** Each severity queue holds max.events.per.queue events; the alert goes out once a queue reaches alert.threshold percent. */
public class DispatcherQueueTest
{
	static UamsLogEvent event(int id) throws Exception
	{
		return new UamsEvents().getEvent(id, "u", null, null);
	}

	@Test
	public void testQueueCapacityPerSeverity() throws Exception
	{
		LogList list = new LogList();
		list.setMaxEventsNum(2);
		assertEquals(1, list.insert(event(UamsEvents.EVENT_AUDIT_START_ID), 512));   // LOW
		assertEquals(2, list.insert(event(UamsEvents.EVENT_AUDIT_START_ID), 512));
		// A third event of severity 512 exceeds the limit of 2 and is refused, while the queues
		// for 64 and 256 still accept events.
		try { list.insert(event(UamsEvents.EVENT_AUDIT_START_ID), 512); fail("queue over capacity"); } catch (UamsOperationException e) {}
		assertEquals(1, list.insert(event(UamsEvents.EVENT_LOGIN_FAILURE_ID), 64)); // HIGH has its own room
		assertEquals(1, list.insert(event(UamsEvents.EVENT_MM_STARTED_ID), 256));   // MIDLE
		int taken = 0;
		// Drains until isEmpty: 2 low, 1 high and 1 middle event, 4 in all, so the refused event
		// was never stored.
		while (!list.isEmpty()) { list.takeEvent(); taken++; }
		assertEquals(4, taken);
	}

	@Test
	public void testHighSeverityFirstThenOldestFirst() throws Exception
	{
		LogList list = new LogList();
		list.setMaxEventsNum(2);
		UamsLogEvent low = event(UamsEvents.EVENT_AUDIT_START_ID), high = event(UamsEvents.EVENT_LOGIN_FAILURE_ID), later = event(UamsEvents.EVENT_LOGIN_FAILURE_ID);
		list.insert(low, 512);
		list.insert(high, 64);
		list.insert(later, 64);
		assertEquals(2, list.size(64));
		// 64 comes out before 512, so a smaller severity number is served first, and the two 64
		// events leave in insertion order.
		assertSame(high, list.takeEvent());
		assertSame(later, list.takeEvent());
		assertSame(low, list.takeEvent());
	}

	@Test
	public void testAlertAtThresholdAndOverflow() throws Exception
	{
		// The anonymous subclass overrides init so the service runs on a plain LogList, and the
		// collector below stands in as the email service.
		DispatcherLogService d = new DispatcherLogService() { protected void init() { m_list = new LogList(); } };
		final List alerts = new ArrayList();
		d.setEmailService(new UamsLogService() { public void reportEvent(UamsLogEvent e) { alerts.add(e); } });
		UamsProperties p = new UamsProperties();
		p.put(DispatcherLogService.PN_MAX_EVENTS, "4");
		p.put(DispatcherLogService.PN_ALERT_THRESHOLD, "50");
		p.put(DispatcherLogService.PN_SEND_EVENT, "true");
		d.setProps(new UamsConfigProperitesImpl(p));
		// One event of 4 is 25%, below the 50% threshold, so no alert yet.
		d.reportEvent(event(UamsEvents.EVENT_MM_STARTED_ID));
		assertEquals(0, alerts.size());
		d.reportEvent(event(UamsEvents.EVENT_MM_STARTED_ID));      // 2 of 4 = 50%
		assertEquals(1, alerts.size());
		UamsLogEvent alert = (UamsLogEvent)alerts.get(0);
		assertEquals(UamsEvents.EVENT_AUDIT_REPORT_FAILURE_ID, alert.getEventID());
		assertEquals("The log queue size is over 50% of its maximum capacity", alert.getString(UamsEvents.ATTR_ERROR_MESSAGE_ID));
		// Events three and four raise no further alert; the count stays at 1 until the queue
		// overflows.
		d.reportEvent(event(UamsEvents.EVENT_MM_STARTED_ID));
		d.reportEvent(event(UamsEvents.EVENT_MM_STARTED_ID));
		UamsLogEvent lost = event(UamsEvents.EVENT_MM_STOPPED_ID);
		d.reportEvent(lost);                                           // queue full: failure report plus the event itself
		// The fifth event meets a queue holding 4 of 4. With send-event on, the failure report is
		// sent first and the dropped event itself second, at index 2.
		assertEquals(3, alerts.size());
		assertSame(lost, alerts.get(2));
	}
}
