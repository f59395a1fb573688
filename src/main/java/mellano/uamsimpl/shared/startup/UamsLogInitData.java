package mellano.uamsimpl.shared.startup;

import mellano.uams.log.UamsLog;

/**
   This class is used as wrapper for initiation messages before the setup of UamsLogService. Those messages are logged when the UamsLogService is configured in runtime
 */
 public class UamsLogInitData
 {
 	private String m_message = null;
	/**
	 * These defaults are always overwritten, since the only constructor sets all three fields.
	 */
	private int m_facility = UamsLog.F_UAMS_STARTUP;
	private int m_severity = UamsLog.S_UAMS_INFO;
	
	public UamsLogInitData(String message, int facility, int severity)
	{
		m_facility = facility;
		m_severity = severity;
		m_message = message;
	}
	
	public String getMessage()
	{
		return m_message;
	}

	public int getFacility()
	{
		return m_facility;
	}

	public int getSeverity()
	{
		return m_severity;
	}
}
