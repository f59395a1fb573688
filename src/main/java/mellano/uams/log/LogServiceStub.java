package mellano.uams.log;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;

// Default UamsLogService (UamsLog.DEFAULT_LOGSERVICE_CLASS): hands the events on to the published UamsLog
// (whose own filters apply) when one is published, else prints those that pass the log.filter.* masks to the console.
public class LogServiceStub implements UamsLogService {
	private final int m_severityMask = UamsSystem.getPropertyInt(UamsLog.PN_LOGSERVICE_FILTER_SEVERITY, UamsLog.DEFAULT_LOGSERVICE_FILTER_SEVERITY);
	private final int m_facilityMask = UamsSystem.getPropertyInt(UamsLog.PN_LOGSERVICE_FILTER_FACILITY, UamsLog.DEFAULT_LOGSERVICE_FILTER_FACILITY);

	public void reportEvent(UamsLogEvent event) throws UamsIllegalArgumentException, UamsOperationException {
		UamsLogService published = null;
		try {
			published = (UamsLogService) UamsSystem.getService(null, UamsSystem.LN_UAMS_LOG);
		} catch (Exception e) {
		}
		if (published != null && published != this)
			published.reportEvent(event);
		else if ((event.getSeverity() & m_severityMask) != 0 && (event.getFacility() & m_facilityMask) != 0)
			System.out.println(event);
	}
}
