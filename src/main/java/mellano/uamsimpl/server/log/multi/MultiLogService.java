package mellano.uamsimpl.server.log.multi;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogService;
import mellano.uamsimpl.server.log.LogFilter;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class provides a simple implemenatition of the 
 * UamsLogService  interface to
 * bypass a single invocation of the UamsLogService reportEvent method
 * to a list of loggers.
 */
public class MultiLogService implements UamsLogService
{
	/**
	 * The property name that holds an explicitly configured list of loggers.
	 *
	 */
	protected static final String PN_LOGGER_CLASSES = "multi.logging.classes";
	/**
	 * With no default, the no-arg constructor fails unless the property is set.
	 */
	protected static final String DEFAULT_LOGGERR_CLASSES = null;
	
	private final LogHandler[] m_handlers;

	/**
	 * General purpose constructor.
	 */
	public MultiLogService(LogHandler[] handlers)
	{
		m_handlers = handlers;
	}

	/**
	 * Build a MultiLogService instance from the comma separated logging
	 * classes list held by the PN_LOGGER_CLASSES property.
	 */
	public MultiLogService()
	{
		String str =
				UamsSystem.getProperty(
					PN_LOGGER_CLASSES,
					DEFAULT_LOGGERR_CLASSES);
		if (str == null)
		{
			throw new Error("MultiLogService: could not find a sub-loggers list.");
		}

		// Example: "p.DbLog:5,p.NetLog:p.MyFilter" builds two handlers, the first with severity 5
		// and facility -1.
		StringTokenizer st = new StringTokenizer(str, ",");
		m_handlers = new LogHandler[st.countTokens()];

		String classname;
		LogFilter filter;
		UamsLogService service;
		
		int i = 0;
		// The body runs at least once, so a value with no tokens, such as ",", fails on
		// st.nextToken and becomes a format Error.
		do
		{
			try
			{
				StringTokenizer tok =
					new StringTokenizer(st.nextToken(), ":", false);
				filter = null;
				classname = tok.nextToken().trim();

				try
				{
					// Logger and filter classes need a public no-arg constructor; a class of the
					// wrong type also ends as an Error.
					service = (UamsLogService) Class.forName(classname).newInstance();
				}
				catch (Exception e)
				{
					throw new Error(
						UamsException.getNestedMessage(
							"MultiLogService: could not create instance of logger: "
								+ classname,
							e));
				}
				
				if (tok.hasMoreTokens())
				{
					// check if the first parameter is a number or filter classname
					//
					String token = tok.nextToken().trim();
					if (token.length() > 0)
					{
						if (Character.isDigit(token.charAt(0)))
						{
							// Severity and facility are parsed the same way as in MultiLogModule.
							final int severity = Integer.parseInt(token);
							final int facility;
							if (tok.hasMoreTokens() != false
								&& (token = tok.nextToken().trim()).length() != 0
								&& Character.isDigit(token.charAt(0)))
							{
								facility = Integer.parseInt(token);
							}
							else
							{
								facility = -1;
							}
							filter = new LogFilter(severity, facility);
						}
						else
						{
							try
							{
								filter =
									(LogFilter) Class.forName(
										token).newInstance();
							}
							catch (Exception e)
							{
								throw new Error(
									UamsException.getNestedMessage(
										"MultiLogService: could not create instance of filter: "
											+ token,
										e));
							}
						}
					}
				}
				m_handlers[i] = new LogHandler(service,filter);
			}
			catch (NoSuchElementException e)
			{
				throw new Error(
					UamsException.getNestedMessage(
						"MultiLogService: argument format error",
						e));
			}
		}
		while (++i < m_handlers.length);
	}

	/**
	 * Used by uams clients to report an event by a facility.
	 *
	 * @param event info bean holding the relevant information
	 * @exception mellano.uams.UamsIllegalArgumentException under
	 * any invalid or unavailable information, if the event
	 * does not match the minimal requirements.
	 */
	public void reportEvent(UamsLogEvent event) throws UamsIllegalArgumentException
	{
		// A UamsOperationException from one logger is logged and the remaining loggers still
		// receive the event.
		for (int i = 0; i < m_handlers.length; ++i)
		{
			try
			{
				LogHandler ldr = m_handlers[i];
				if (ldr.filter == null
					|| ldr.filter.isLoggable(event) != false)
				{
					ldr.service.reportEvent(event);
				}
			}
			catch (UamsOperationException e)
			{
				DebugLog.log(event.getUser(), e);
			}
		}
	}

}
