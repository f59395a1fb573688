package mellano.uamsimpl.shared.utils.debug;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogEventImpl;
import mellano.uams.log.UamsLogService;
import mellano.uamsimpl.shared.log.UamsEvents;

import java.util.Hashtable;
import java.util.Map;

/**
 * <code>DebugLog</code> is a wrapper class for UAMS logging and exception handling.
 */
public class DebugLog
{
  public static final String PN_RUN_TIME_TRACE = "mellano.uams.trace";
  public static final String TRACE_HEADER = ">>>> UAMS_TRACE >>>> ";
  public static final String DEBUG_HEADER = ">>>> UAMS DEBUG >>>> ";
  public static final String DEBUG_NA     = "N/A ";

  private static UamsLogService debug_log = null;
  private static String NEW_LINE = System.getProperty("line.separator");
  public static UamsEvents debugBundle=null;
  /**
   * If the bundle cannot be loaded, only a console line is printed and debugBundle stays null;
   * class loading still succeeds.
   */
  static
  {
	    try {
	    	debugBundle=(UamsEvents)UamsLogEventBundle.getBundle("mellano.uamsimpl.shared.log.UamsEvents");
	    } catch (Exception ex) {
	    	
	    	System.out.println(" No Configuration for DebugLog Bundle in DEBUG_MODE");
	    }
  }

  /**
   * Sets the debug log service.
   * @param log_service
   */
  public static void setDebugLogService(UamsLogService log_service)
  {
    debug_log = log_service;
  }

  /**
   * Returns the debug log service, looking up the 'UamsDebugLog' service on first use.
   */
  public static UamsLogService getDebugLogService() throws UamsException
  {
    // The service is looked up once and cached. A service set through setDebugLogService is never
    // replaced by the lookup.
    if (debug_log == null)
      debug_log = (UamsLogService)UamsSystem.getService(null, "UamsDebugLog");

    return debug_log;
  }

  /**
   * Writes a debug message to the log.
   */
  public static void log(int severity, int facility, String message)
  {
    reportMessage(severity, facility, message, false, DEBUG_NA, DEBUG_NA, new Hashtable<>());
  }

  /**
   * Writes a debug message and its relevant parameters to the log.
   */
  public static void log(int severity, int facility, String message, Map params)
  {
    reportMessage(severity, facility, message, false, DEBUG_NA, DEBUG_NA, params);
  }

  /**
   * Writes a debug message to the log. It is possible to instruct whether a
   * call stack should be printed, control the severity and give extra information,
   * using the ticket, principal, and parametres. Each message will also contain
   * the source class name and method.
   */
  public static void log(int severity, int facility, String message, boolean stack,
    String ticket, String principal, Map params)
  {
    reportMessage(severity, facility, message, stack, ticket, principal, params);
  }

  private static void reportMessage(int severity, int facility, String message,
    boolean stack, String ticket, String principal, Map params)
  {
    String source = null;

    try
    {
      // Called to fill debug_log before reportEvent below. A lookup failure throws, so the message
      // goes to the console instead.
      getDebugLogService();

      ticket = (ticket != null) ? ticket.trim() : DEBUG_NA;
      principal = (principal != null) ? principal.trim() : DEBUG_NA;

      StringBuffer debugStack = new StringBuffer();
      // Index 0 is reportMessage and index 1 is the method that called it, so index 2 is one frame
      // further out. For the severity/facility overloads that is the user's code. For the uid
      // overloads going through write, it is a DebugLog.log method.
      StackTraceElement[] st = (new Exception("Debug Stack")).getStackTrace();
      int src_id = 2;
      source = st[src_id].getClassName().concat(".").concat(st[src_id].getMethodName());

      if (stack)
      {
        for (int i = 0; i < st.length; i++)
        {
          StackTraceElement stackTraceElement = st[i];
          debugStack.append("\t");
          debugStack.append(stackTraceElement.toString());
          debugStack.append(NEW_LINE);
        }
      }
      UamsLogEvent event = new UamsLogEventImpl(UamsEvents.EVENT_DEBUG_MESSAGE_ID, UamsLogEventBundle.getBundle(UamsEvents.class.getName()),principal, ticket, severity, facility, source);
      // Slot 13 carries the message, 14 the stack text or "N/A", and 15 the parameter map, which
      // is never null.
      event.setString(UamsEvents.ATTR_DEBUG_MSG_ID, message);
      if (stack)
      {
        event.setString(UamsEvents.ATTR_DEBUG_STACK_ID, debugStack.toString());
      }
      else
      {
        event.setString(UamsEvents.ATTR_DEBUG_STACK_ID, "N/A");
      }

      if (params == null)
      {
        event.setObject(UamsEvents.ATTR_DEBUG_PARAMS_ID, new Hashtable<>());
      }
      else
      {
        event.setObject(UamsEvents.ATTR_DEBUG_PARAMS_ID, params);
      }

      debug_log.reportEvent(event);
    }
    catch (Exception e)
    {
      System.out.println(DEBUG_HEADER + " Failed to report: " + message +
        ", source: " + source);
      e.printStackTrace();
    }
  }

  /**
   * Writes the exception, with the call stack, to the log.
   */
  public static void log(int severity, int facility, Throwable exception)
  {
    reportError(severity, facility, exception);
  }

  private static void reportError(int severity, int facility, Throwable exception)
  {
    String source = null;

    try
    {
      getDebugLogService();

      StringBuffer debugStack = new StringBuffer();
      StackTraceElement[] st = exception.getStackTrace();
      // The source is the frame where the exception was thrown. An exception with an empty stack
      // trace fails here and is only printed to the console.
      source = st[0].getClassName().concat(".").concat(st[0].getMethodName());

      for (int i = 0; i < st.length; i++)
      {
        StackTraceElement stackTraceElement = st[i];
        debugStack.append("\t");
        debugStack.append(stackTraceElement.toString());
        debugStack.append(NEW_LINE);
      }

      reportedNestedException(debugStack, exception);
      UamsLogEventBundle bundle = UamsLogEventBundle.getBundle(UamsEvents.class.getName());
      UamsLogEvent event = bundle.getEvent(UamsEvents.EVENT_DEBUG_MESSAGE_ID, DEBUG_NA, DEBUG_NA, source, severity, facility);
      event.setString(UamsEvents.ATTR_DEBUG_MSG_ID, exception.getMessage());
      event.setString(UamsEvents.ATTR_DEBUG_STACK_ID, debugStack.toString());
      event.setObject(UamsEvents.ATTR_DEBUG_PARAMS_ID, new Hashtable<>());
      debug_log.reportEvent(event);
    }
    catch (Exception e)
    {
      System.out.println(DEBUG_HEADER + " Failed to report: " + exception.getMessage() +
        ", source: " + source);
      exception.printStackTrace();
      e.printStackTrace();
    }
  }

  /**
   * Appends the cause chain depth-first. Each cause's end marker comes after its own causes, so
   * the markers nest like brackets.
   */
  private static void reportedNestedException(StringBuffer debugStack, Throwable exception)
  {
    if ((exception.getCause() != null))
    {
      debugStack.append("\nNested Exception/Error:\n\n").append(exception.getCause()).append("\n");

      StackTraceElement[] st = exception.getCause().getStackTrace();

      for (int i = 0; i < st.length; i++)
      {
        StackTraceElement stackTraceElement = st[i];
        debugStack.append("\t");
        debugStack.append(stackTraceElement.toString());
        debugStack.append(NEW_LINE);
      }

      reportedNestedException(debugStack, exception.getCause());

      debugStack.append("\nEnd of Nested Exception/Error.\n\n");
    }
  }

  /**
   * Always reports logging as enabled, whatever the severity and facility.
   */
  public static boolean isLoggable(int severity, int facility)
  {
  	return true;
  }
  
  /**
   * Writes the following message to the log server.
   */
  private static void write(String uid, String msg)
  {
    try
    {
      if ((uid == null) || (uid.trim().length() == 0))
        uid = DEBUG_NA;

      reportMessage(32, 4096, msg, false, uid, uid, new Hashtable<>());
    }
    catch (Exception e)
    {
      System.out.println(uid + "\t" + msg);
    }
  }

  /**
   * Dumps the state of an object to log server.
   * Example: DebugLog.log(Thread.currentThread().getName(), this, "abc", collection);
   */
  public static void log(String uid, Object source, String method, Object obj)
  {
    log(uid, source.getClass().getName(), method, obj);
  }

  /**
   * Dumps the state of an object to the log server.
   * Example: DebugLog.log(Thread.currentThread().getName(), "my.package.MyClass", "abc", collection);
   */
  public static void log(String uid, String className, String method, Object obj)
  {
    String msg = TRACE_HEADER + className + " :: " + method + " >>>\n" + obj.toString();
    write(uid, msg);
  }

  /**
   * Writes the message to the log server.
   * Example: DebugLog.log(Thread.currentThread().getName(), "This method was called.");
   */
  public static void log(String uid, String msg)
  {
    write(uid, TRACE_HEADER + msg);
  }

  /**
   * Writes the exception to the log server.
   * Example: DebugLog.log(Thread.currentThread().getName(), e);
   */
  public static void log(String uid, Throwable e)
  {
    write(uid, TRACE_HEADER + "Thrown: " + UamsException.getNestedMessage(e));
  }

  /**
   * Informs the caller whether DebugLog is currently Enabled or Disabled.
   * Example: if (DebugLog.isEnabled())
   *            ...
   */
  public static boolean isEnabled()
  {
    try
    {
      // True once the service has been found or set. It is false only when the lookup throws.
      return (getDebugLogService() != null);
    }
    catch (UamsException e)
    {
      return false;
    }
  }
}
