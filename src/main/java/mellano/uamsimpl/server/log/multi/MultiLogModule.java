package mellano.uamsimpl.server.log.multi;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModule;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.log.LogFilter;
import mellano.uamsimpl.shared.utils.Tracer;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This UAMS module exposes a single instance service type,
 * MultiLogService.  That service is essentialy a facade passover
 * point for a list of UAMS logging implementations, by submitting
 * each event to each of them.
 * <p>
 * The PN_LOGGER_CLASSES property holds a list of logging elements.
 * Each logging element specifies a UAMS logging service name and an
 * optional filter, separated by ':'.  The filter is either a severity
 * (optionally followed by ':' and a facility) or a filter name.
 * <p>
 * Each logger can be combined with its own filter, so that events can be
 * fed into different UAMS logging implementations. For example, all of
 * the critical events may be saved to a database, while all of the
 * regular events can be broadcast to a collector via a socket.
 *
 */ 
public class MultiLogModule extends UamsAbstractModule
	implements UamsModule
{
	/**
	 * The name of the property that defines a list of
	 * logging service names and filters that 
	 * specifies what loggers are to be used with the
	 * MultiLogService.
	 */
	protected static final String PN_LOGGER_CLASSES = "loggers";
	/** The instance object of the MultiLogService. */
	protected MultiLogService m_service = null;

	/**
	 * @see mellano.uams.module.UamsModule#introduce
	 */
	public UamsModuleDescriptor introduce()
	{
		// This module supplies no descriptor.
		return null;
	}

	/**
	 * @see mellano.uams.module.UamsModule#init
	 */
	public void init(
		UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
	{
		// Each entry is "service[:filter]", e.g. "dbLog:3:2" gives severity 3 and facility 2,
		// while "netLog:myFilter" looks up a filter by that name. A missing list is an Error, not
		// a UamsOperationException.
		String[] str = props.getStringArray(PN_LOGGER_CLASSES, null);
		if (str == null)
		{
			throw new Error("MultiLogModule: could not find a sub-loggers list.");
		}

		int i;
		LogHandler[] handlers = new LogHandler[str.length];
		LogFilter filter;
		UamsLogService service;
		for (i =  0; i < str.length; ++i)
		{		
			try
			{
				// StringTokenizer skips empty fields, so "dbLog::3" reads like "dbLog:3".
				StringTokenizer tok = new StringTokenizer(str[i], ":", false);
				String classname = tok.nextToken().trim();
				service = (UamsLogService) ctx.lookup(classname);
				filter = null;
				if (service == null)
				{
					Tracer.TRACE("MultiLogService: Failed to obtain logger: " +classname);
					// A service name the context cannot resolve aborts the whole init.
					throw new UamsConfigurationException("MultiLogService: Failed to obtain logger: " +classname);
				}

				if (tok.hasMoreTokens() == false)
				{
					filter = null;
				}
				else
				{
					// check if the first parameter is a number or filter classname
					//
					String token = tok.nextToken().trim();
					// A blank filter field means no filter.
					if (token.length() <= 0)
					{
						filter = null;
					}
					else
					{
						// A leading digit selects a numeric filter; a value like "3x" makes
						// parseInt throw NumberFormatException, which is not caught here and
						// leaves init.
						if (Character.isDigit(token.charAt(0)))
						{
							int severity = Integer.parseInt(token);
							int facility;
							if (tok.hasMoreTokens() != false
								&& (token = tok.nextToken().trim()).length() != 0
								&& Character.isDigit(token.charAt(0)))
							{
								facility = Integer.parseInt(token);
							}
							else
							{
								// Facility -1 is passed when the second field is absent, empty or
								// not numeric.
								facility = -1;
							}
							filter = new LogFilter(severity,
								facility);
						}
						else
						{
							try
							{
								filter =
									(LogFilter) ctx.lookup(token);
							}
							catch (Exception e)
							{
								// Lookup failures, including a wrong type in the cast, abort init
								// as an Error.
								throw new Error(
									UamsException.getNestedMessage(
										"MultiLogService: Failed to obtain filter: "
											+ token,
										e));
							}
						}
					}
				}
				handlers[i] = new LogHandler(service, filter);
			}
			catch (NoSuchElementException e)
			{
				// Reached when an entry has no service name, e.g. an empty or ":"-only entry.
				throw new Error(
					UamsException.getNestedMessage(
						"MultiLogService: argument format error",
						e));
			}
		}
		// Handlers keep configuration order, which is the order loggers receive events.
		m_service = new MultiLogService(handlers);
	}


	/**
	 * @see mellano.uams.module.UamsModule#terminate
	 */
	public void terminate() throws UamsOperationException
	{
		// After this, getService returns null.
		m_service = null;
	}

	/**
	 * @see mellano.uams.module.UamsModule#getService
	 */
	public UamsService getService()
	{
		return m_service;
	}

}
