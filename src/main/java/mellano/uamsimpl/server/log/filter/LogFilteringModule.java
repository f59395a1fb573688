/*
 * Routes log events through a filter before passing them to another log service, and sets up
 * java.util.logging file loggers. init looks up the target UamsLogService by its configured name,
 * reads severity and facility masks into static fields and builds the filter. It then either
 * attaches a file handler to the "uams.forms" logger or switches that logger off, depending on the
 * debug bit. The service from createService checks each event against the filter and forwards only
 * the accepted ones, so init must run before any event is reported. The static initiateJavaLogger
 * overloads read the mask left by the latest init.
 */
package mellano.uamsimpl.server.log.filter;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsSystem;
import mellano.uams.log.UamsLog;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.log.LogFilter;
import mellano.uamsimpl.shared.utils.UamsStringHelper;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogFilteringModule extends UamsAbstractModule {
	public static final String PN_LOGGER = "logger";
	public static final String PN_FILTER = "filter";
	public static final String PN_FILTER_SEVERITY = "filter.severity";
	public static final String PN_FILTER_FACILITY = "filter.facility";
	
	private UamsLogService logger = null;
	private LogFilter filter = null;
	/**
	 * Static, so every instance shares one value and each init overwrites what the static
	 * initiateJavaLogger overload reads; before any init it is 0.
	 */
	private static int severity;
	private static int facility;

	@Override
	public void init(UamsModuleManagmentContext ctx,
			UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
		String name = props.getString(PN_LOGGER, null);
		if (name == null)
			throw new UamsConfigurationException("Service logger was not configured.");
		
		logger = (UamsLogService)ctx.lookup(name);
		if (logger == null)
			throw new UamsConfigurationException("Service " +name+ " was not found.");
		
		// A missing property defaults to Integer.MAX_VALUE, which has every bit but the sign bit
		// set, so bit tests with non-negative masks pass.
		severity = props.getInt(PN_FILTER_SEVERITY, Integer.MAX_VALUE);
		facility = props.getInt(PN_FILTER_FACILITY, Integer.MAX_VALUE);
		
		name = props.getString(PN_FILTER, null);
		if (name == null){
			filter = new LogFilter(severity, facility);
		}
		else {
			try {
				// A custom filter class needs a public no-argument constructor and receives
				// neither mask; any failure here, a ClassCastException included, becomes a
				// configuration error and the original exception is not chained.
				filter = (LogFilter)Class.forName(name).newInstance();
			}
			catch (Exception e) {
				throw new UamsConfigurationException(
						"Failed to create " +name+ " log filter.");
			}
		}		
		// forms logger is enabled only when the severity mask has the debug bit set
		String formsLoggerName = "uams.forms";
		// This local Logger hides the logger field for the rest of init, so from here on it is the
		// java.util.logging logger, not the target service.
		Logger logger = Logger.getLogger(formsLoggerName);
		if((severity & UamsLog.S_UAMS_DEBUG) == UamsLog.S_UAMS_DEBUG)
			initiateJavaLogger(formsLoggerName, "uamsForms.log");
		else
			logger.setLevel(Level.OFF);
	}

	/**
	 * Configures the named logger only when every bit of uamsLoggerMask is in the static severity
	 * set by init; example: mask 0b0100 with severity 0b0110 passes, while with 0b0010 the logger
	 * is switched off. Before any init severity is 0, so only a zero mask passes.
	 */
	public static void initiateJavaLogger(String loggerName, String file, boolean printCodeOrigin, int uamsLoggerMask){
		Logger logger = Logger.getLogger(loggerName);
		if((severity & uamsLoggerMask) == uamsLoggerMask)
			initiateJavaLogger(loggerName, file, printCodeOrigin);
		else
			logger.setLevel(Level.OFF);
	}

	public static void initiateJavaLogger(String loggerName, String file, boolean printCodeOrigin){
		Logger logger = Logger.getLogger(loggerName);		
		// The home property is prepended with no separator added, so the file lands inside that
		// directory only if the value ends with one; if it is unset, concatenation yields the
		// prefix "null".
		String loggerFileName = UamsSystem.getProperty(
				"mellano.system.home", null) + file;
		
		try {
			// The handler is created first, so if opening the file fails the logger keeps its
			// existing handlers and level and the error is only reported through DebugLog.
			Handler handler = new FileHandler(loggerFileName);			
			handler.setFormatter(new SimpleLogFormatter(printCodeOrigin));
			// FINEST lets the logger pass every level, so the file receives all records.
			logger.setLevel(Level.FINEST);
			//remove old defaults
			Handler[] handlers = logger.getHandlers();
			// Removing and closing the earlier handlers keeps a repeated call for the same name
			// from writing each record twice or leaving files open.
			for (Handler handlerToRemove : handlers) {
				logger.removeHandler(handlerToRemove);
				handlerToRemove.close();
			}
			
			logger.addHandler(handler);
			logger.log(Level.FINEST, "Logger " + loggerName + " initialized");			
		} catch (Exception e) {
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SYSTEM,
					new Exception("Failed to initiate uams log file " 
							+ loggerFileName, e));
		
		}
	}

	public static void initiateJavaLogger(String loggerName, String file){
		initiateJavaLogger(loggerName, file, true);
	}
	
	/**
	 * Produces one line per record: padded level, timestamp to the second, a bracket with the
	 * thread id and optionally the simple class and method name, then the message and any stack
	 * trace.
	 */
	public static class SimpleLogFormatter extends Formatter{
		private String lineSeparator = System.getProperty("line.separator");
		private SimpleDateFormat m_dateFormater =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		protected boolean m_printCodeOrigin = true; 
		
		public SimpleLogFormatter(boolean printCodeOrigin){
			m_printCodeOrigin = printCodeOrigin;
		}
	
		@Override
		public synchronized String format(LogRecord record) {
			
			StringBuffer sb = new StringBuffer();
			sb.append(UamsStringHelper.rightPad(record.getLevel().toString(), 7)).append(" ");
			sb.append(m_dateFormater.format(new Date(record.getMillis())));
			sb.append(" ");
			sb.append("[");
			// The id comes from the thread calling format, not from the record.
			sb.append(UamsStringHelper.rightPad(String.valueOf(Thread.currentThread().getId()), 3));
			if(m_printCodeOrigin){
				sb.append("|");
				if (record.getSourceClassName() != null) {
					// Keeps only the last dotted segment; example: a.b.Foo gives Foo.
					String[] classParh = record.getSourceClassName().split("\\.");
					sb.append(classParh[classParh.length-1]);
				}
				if (record.getSourceMethodName() != null) {
					sb.append(".");
					sb.append(record.getSourceMethodName());
				}
			}
			sb.append("]");
			
			String message = formatMessage(record);

			sb.append("  " + message);
			sb.append(lineSeparator);
			if (record.getThrown() != null) {
				// Failures while rendering the stack trace are ignored, so the line itself is
				// still returned.
				try {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					record.getThrown().printStackTrace(pw);
					pw.close();
					sb.append(sw.toString());
				} catch (Exception ex) {
				}
			}
			return sb.toString();
		}

	}

	@Override
	protected UamsService createService() throws UamsOperationException {
		return new LogFilteringService();
	}
	
	/**
	 * Reads the outer filter and logger fields, so reportEvent throws NullPointerException if it
	 * is called before init has set them.
	 */
	protected class LogFilteringService 
	implements UamsLogService {

		@Override
		public void reportEvent(UamsLogEvent event)
		throws UamsIllegalArgumentException, UamsOperationException {
			if (filter.isLoggable(event))
				logger.reportEvent(event);
		}		
	}

}
