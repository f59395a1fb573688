package mellano.uamsimpl.server.log.multi;

import mellano.uams.log.UamsLogService;
import mellano.uamsimpl.server.log.LogFilter;

/**
 * This class represents the pairing of the UAMS logging service, and its
 * associated filter. 
 *
 */

public class LogHandler
{
	/** The UAMS logging service. */
	public final UamsLogService service;
	/** 
	 * The filter used for each event entry submitted to this UAMS logging
	 * service. 
	 */
	public final LogFilter filter;

	/**
	 * build a logging handler based on the supplied UAMS Logging
	 * implementation, and the associated filter.
	 * @param service the UAMS Logging service to be used.
	 * @param filter the instance of a UAMS Filter implementation to be used
	 *               with the supplied UAMS logging service.
	 */
	public LogHandler(UamsLogService service, LogFilter filter)
	{
		// Either field may be null; a null filter makes MultiLogService pass every event to the
		// service.
		this.service = service;
		this.filter = filter;
	}
}
