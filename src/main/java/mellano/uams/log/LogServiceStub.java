package mellano.uams.log;

import mellano.uams.UamsSystem;

// Default UamsLogService (UamsLog.DEFAULT_LOGSERVICE_CLASS): prints the events that pass the log.filter.* masks to the console.
public class LogServiceStub implements UamsLogService {
	private final int m_severityMask = UamsSystem.getPropertyInt(UamsLog.PN_LOGSERVICE_FILTER_SEVERITY, UamsLog.DEFAULT_LOGSERVICE_FILTER_SEVERITY);
	private final int m_facilityMask = UamsSystem.getPropertyInt(UamsLog.PN_LOGSERVICE_FILTER_FACILITY, UamsLog.DEFAULT_LOGSERVICE_FILTER_FACILITY);

	public void reportEvent(UamsLogEvent event) {
		if ((event.getSeverity() & m_severityMask) != 0 && (event.getFacility() & m_facilityMask) != 0)
			System.out.println(event);
	}
}
