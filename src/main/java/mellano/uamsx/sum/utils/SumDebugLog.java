/*
 * Appends timestamped error records for sum to a text file, using settings read through SumConfig,
 * so SumConfig.init must run first. init reads the debug flag and, when it is on, checks the
 * configured directory and probes it with a throwaway append-mode open. openLogFile then keeps one
 * buffered writer in static state. Both log overloads go through write, which formats a single
 * line including any cause chain and flushes it at once. terminate flushes and closes the shared
 * writer.
 */
package mellano.uamsx.sum.utils;

import mellano.uamsx.external.OperationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * an error logging mechanism for sum
 */
public class SumDebugLog
{
   public static final String PN_MELLANO_SYSTEM_HOME = "mellano.system.home";
   public static final String PN_SUM_LOG_DIR_NAME = "sum.log.dir.name";
   public static final String PN_SUM_LOG_FILE_NAME = "sum.log.file.name";
   public static final String DEFAULT_SUM_LOG_FILE_NAME = "sum_dbg.log";
   public static final String PN_SUM_DEBUG_MODE = "sum.debug.mode";  //default "true"
   public static final boolean DEFAULT_SUM_DEBUG_MODE = true;
   protected static boolean m_debugMode;
   protected static String m_logDirName;
   protected static String m_logFileName;
   /**
    * Shared writer, opened by openLogFile and released by terminate; write uses it only when debug
    * mode is on.
    */
   protected static BufferedWriter m_outStream = null;

   public static void init() throws OperationException {
      m_debugMode = SumConfig.getBoolean(PN_SUM_DEBUG_MODE, DEFAULT_SUM_DEBUG_MODE);

      // With debug off, no directory or file settings are read and no file is opened, which is why
      // write checks m_debugMode before touching m_outStream.
      if (!m_debugMode) return;

      m_logDirName = SumConfig.getString(PN_SUM_LOG_DIR_NAME, System.getProperty(PN_MELLANO_SYSTEM_HOME)).trim();
      // An empty directory name skips the directory check, and the file is then resolved by File's
      // own rules for an empty parent.
      if (!m_logDirName.equals("") ) {
         File dir = new File(m_logDirName);
         if (! dir.isDirectory()) {
            throw new OperationException("The configured log path " + m_logDirName + " is not a valid directory.");
         }
      }
      m_logFileName = SumConfig.getString(PN_SUM_LOG_FILE_NAME, DEFAULT_SUM_LOG_FILE_NAME);
      File file = new File(m_logDirName, m_logFileName);
      FileWriter writer = null;
      try {
         file = new File(m_logDirName, m_logFileName);
         // Append mode creates or touches the file without truncating earlier records; any
         // IOException here is reported as a read-only directory.
         writer = new FileWriter(file, true);
         writer.flush();
         writer.close();
      }
      catch (IOException e) {
         throw new OperationException("The configured path " + m_logDirName + " is read only. Please configure another log directory.");
      }
      openLogFile();
   }

   private static void openLogFile() throws OperationException {
      File file = new File(m_logDirName, m_logFileName);
      if (!file.exists()) {
         try {
            file.createNewFile();
         }
         catch (IOException e) {
            throw new OperationException("Cannot create log file: " + file.getPath() +
               ". The exception: " +  e.getMessage());
         }
      }
      // Checked after creation, so an existing file without write permission is rejected before
      // the writer is built.
      if (!file.canWrite()) {
         throw new OperationException("Cannot write to log file: " + file.getPath());
      }
      try {
         m_outStream = new BufferedWriter(new FileWriter(file, true));
      }
      catch (IOException e) {
         throw new OperationException("Cannot write to log file: " + file.getPath() +
            ". The exception: " +  e.getMessage());
      }
   }

   public static void log(String id, Throwable e) {
      // The record's message is the throwable's own message, which appears as "null" when it has
      // none.
      write(id, e.getMessage(), e);
   }

   public static void log(String id, String msg) {
      write(id, msg, null);
   }

   protected static void write(String id, String msg, Throwable e) {
      if (!m_debugMode) return;
      long curTime = System.currentTimeMillis();
      Date date = new Date(curTime);
      // A new formatter is built on each call; a record is the "yyyy-MM-dd HH:mm:ss" timestamp
      // followed directly by ">> SUM Error >>> Id : X >> Message : M".
      SimpleDateFormat dataFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      StringBuffer buf = new StringBuffer(dataFormatter.format(date));

      buf.append(">> SUM Error >>> Id : ");
      buf.append(id).append(" >> Message : ").append(msg);
      if (e != null) {
         buf.append(" The exception: " + stackTraceToString(e));
      }
      String rec = buf.toString();
      try {
         m_outStream.write(rec);
         m_outStream.newLine();
         // Flushing after each record keeps the file current even if terminate is never called.
         // Write failures are swallowed, so logging never throws to the caller.
         m_outStream.flush();
      }
      catch (IOException e1) {
      }
   }

   protected static String stackTraceToString(Throwable thr) {
      StringBuffer sb = new StringBuffer();
      // Causes are written before the outer throwable. For A caused by B caused by C, the order is
      // B's block, then C's block nested inside it, then both end markers, then A with
      // tab-indented frames.
      reportNestedException(sb, thr);
      sb.append(thr).append("\n");
      StackTraceElement[] st = thr.getStackTrace();
      for (int i = 0; i < st.length; i++) {
         StackTraceElement stackTraceElement = st[i];
         sb.append("\t").append(stackTraceElement.toString()).append("\n");
      }
      return sb.toString();
   }

   protected static void reportNestedException(StringBuffer sb, Throwable exception)
   {
      if (exception.getCause() != null)
      {
         sb.append("\nNested Exception/Error:\n\n");
         sb.append(exception.getCause()).append("\n");
         StackTraceElement[] st = exception.getCause().getStackTrace();
         for (int i = 0; i < st.length; i++) {
            StackTraceElement stackTraceElement = st[i];
            sb.append(stackTraceElement.toString()).append("\n");
         }
         // Recursion walks the whole getCause chain, so each end marker closes the innermost open
         // block first; unlike the outer trace, cause frames are not indented.
         reportNestedException(sb, exception.getCause());
         sb.append("\nEnd of Nested Exception/Error.\n\n");
      }
   }
   public static void terminate() {
      try {
         if (m_outStream != null) {
            m_outStream.flush();
            m_outStream.close();
            // Nulling the field makes a second terminate call do nothing.
            m_outStream = null;
         }
      }
      catch (IOException e) {
      }
   }
}
