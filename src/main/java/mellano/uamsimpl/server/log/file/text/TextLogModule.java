/*
 * Writes log events as text records to numbered, size-limited files in a configured directory, in
 * one of two layouts. init reads the settings, checks that the directory is writable by creating
 * and deleting a throwaway file, and then opens the first numbered file that is empty or still
 * under the size limit. terminate closes that file. createService returns either the multi-line
 * block layout (TextLogService) or the two-line pipe-separated layout (FlattenTextLogService),
 * depending on the old-format flag. Both services use the module's output stream, current size,
 * file index and date formatter, and roll to the next numbered file when a record would push the
 * current one past the limit.
 */
package mellano.uamsimpl.server.log.file.text;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLog;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogEventInfo;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.module.UamsEnvironmentLoader;
import mellano.uamsimpl.shared.utils.text.ObjectToStringHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is a UAMS module that can write uams events into files.
 * The configuration parameters are stored under properties file.
 * Default Configurations Parameters are:
 * PN_LOG_FILE_NAME                -  defines the log file name.
 * DEFAULT_LOG_FILE_NAME           -  uams_text.
 * <p>
 * PN_LOG_FILE_MAX_SIZE            - defines the maximun log file size before rolling.
 * DEFAULT_LOG_FILE_MAX_SIZE       -  2048 KB.
 * <p>
 * PN_DEBUG_MODE                  - defines the debug mode.
 * DEFAULT_DEBUG_MODE             - true.
 * <p>
 * PN_DATE_FORMAT_PATTERN         - defines the format of the timestamp of uams event.
 * <p>
 * DEFAULT_DATE_FORMAT_PATTERN    - yyyy.MM.dd 'at' HH:mm:ss z
 * <p>
 * PN_LOG_FILE_EXT                - defines the log file extension.
 * DEFAULT_LOG_FILE_EXT           - log.
 * <p>
 * PN_LOG_DIR_NAME                - defines the directory of the log files,
 *                                 defaults to the mellano.security.home directory.
 * <p>
 * MAX_OPEN_TRY                    - defines how many log files to try.
 */

public class TextLogModule extends UamsAbstractModule
{
    /**
     * The log file directory name parameter name.
     */
    public final static String PN_LOG_DIR_NAME = "dir.name";

    /**
     * The log file name parameter name.
     */
    public final static String PN_LOG_FILE_NAME = "file.name";

    /**
     * The default log file name.
     */
    public final static String DEFAULT_LOG_FILE_NAME = "uams_text";

    /**
     * The log file extension parameter name.
     */
    public final static String PN_LOG_FILE_EXT = "file.extension";

    /**
     * The default log file extension.
     */
    public final static String DEFAULT_LOG_FILE_EXT = "log";

    /**
     * The log file maximum size parameter name.
     */
    public final static String PN_LOG_FILE_MAX_SIZE = "file.maxSize";

    /**
     * The default maximum log file size.
     */
    public final static int DEFAULT_LOG_FILE_MAX_SIZE = 2048;

    /**
     * The log file timestamp pattern parameter name.
     */
    public final static String PN_DATE_FORMAT_PATTERN = "date.format.pattern";

    /**
     * The default timestamp pattern.
     */
    public final static String DEFAULT_DATE_FORMAT_PATTERN = "yyyy.MM.dd 'at' HH:mm:ss z";

    /**
     * The default timestamp pattern for the new flatten log.
     */
    public final static String DEFAULT_FLATTEN_DATE_FORMAT_PATTERN = "yyyy.MM.dd-HH:mm:ss";

    /**
     * The debug mode parameter name.
     */
    public final static String PN_DEBUG_MODE = "debug.mode";

    /**
     * Whether to use the old log format/style.
     */
    public final static String PN_USE_OLD_LOG_FORMAT = "use.old.log.format";

    /**
     * The default debug mode.
     */
    public final static boolean DEFAULT_DEBUG_MODE = true;

    /**
     * The default old format/style.
     */
    public final static boolean DEFAULT_USE_OLD_LOG_FORMAT = false;

    /**
     * Set by init from the dev.env system property; when true, both services also print every
     * record to standard output.
     */
    private boolean m_devEnv = false;

    /**
     * The maximum file changing tries.
     */
    public final static int MAX_OPEN_TRY = 10000;

    /**
     * Base name of the log files; openLogFile places the file index between this and the
     * extension.
     */
    protected String m_fileName = null;
    /**
     * Directory for the log files; a blank value makes logFile resolve names against the process
     * working directory.
     */
    protected String m_dirName = null;
    /**
     * Roll-over limit; init stores it in bytes (KB setting times 1024), so the initializer value
     * is only a placeholder until init runs.
     */
    protected long m_maxSize = DEFAULT_LOG_FILE_MAX_SIZE;
    protected String m_extension = null;
    protected SimpleDateFormat m_dateFormat = null;
    protected boolean m_debugMode = DEFAULT_DEBUG_MODE;
    /**
     * Suffix of the file now being written. It is not reset when files roll, so openLogFile
     * resumes scanning from the current file.
     */
    private int m_index = 0;
    /**
     * Characters counted into the current file, seeded from the file length when an existing file
     * is reopened for appending.
     */
    private long m_currentSize = 0;

    /**
     * Null before openLogFile succeeds, after closeLogFile, and after openLogFile runs out of file
     * names.
     */
    private BufferedWriter m_outStream = null;

    /**
     * Picks which service createService builds and which default date pattern init uses.
     */
    private boolean m_useOldFormat;

    /**
     * Delimiters used around attribute names and map entries; TextLogService replaces them inside
     * values so that a bracketed header line cannot be confused with value text.
     */
    private static final String LEFT_BRACKET = "[";
    private static final String RIGHT_BRACKET = "]";


    /**
     * Initialized the log text module from the properties.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
    {
        // Reading the property once at init means changing dev.env later has no effect on echoing.
        if (System.getProperty("dev.env") != null && System.getProperty("dev.env").equals("true"))
        {
            m_devEnv = true;
        }
        // The home directory from the environment is only the fallback for dir.name.
        UamsEnvironmentLoader env = (UamsEnvironmentLoader) ctx.lookup("system.environment");
        String uamsHome = env.getProperty("mellano.security.home");
        m_dirName = props.getString(PN_LOG_DIR_NAME, uamsHome);

        // A blank directory setting skips the check, and logFile then uses bare file names.
        if (!m_dirName.trim().equals(""))
        {

            File dir = new File(m_dirName);
            if (!dir.isDirectory())
            {
                throw new UamsConfigurationException("The configured path " + m_dirName + " is not a valid " + "directory.");
            }
        }

        m_useOldFormat = props.getBoolean(PN_USE_OLD_LOG_FORMAT, DEFAULT_USE_OLD_LOG_FORMAT);
        m_fileName = props.getString(PN_LOG_FILE_NAME, DEFAULT_LOG_FILE_NAME);
        m_extension = props.getString(PN_LOG_FILE_EXT, DEFAULT_LOG_FILE_EXT);
        // The setting is in kilobytes, for example the default 2048 gives 2,097,152.
        m_maxSize = 1024L * props.getInt(PN_LOG_FILE_MAX_SIZE, DEFAULT_LOG_FILE_MAX_SIZE);

        // The format flag must be read before this line because it selects the fallback pattern:
        // the block layout uses the long date with zone, and the flat layout uses the compact
        // date-time.
        String datePattern = props.getString(PN_DATE_FORMAT_PATTERN,
                 m_useOldFormat ? DEFAULT_DATE_FORMAT_PATTERN : DEFAULT_FLATTEN_DATE_FORMAT_PATTERN );
        m_dateFormat = new SimpleDateFormat(datePattern);
        m_debugMode = props.getBoolean(PN_DEBUG_MODE, DEFAULT_DEBUG_MODE);

        // All fields, including the flag that createService reads, are set before the base
        // initialization runs.
        super.init(ctx, props);

        File file = null;
        FileWriter writer = null;

        // Probe for write access. The probe name has no index (for example uams_text.log rather
        // than uams_text0.log), so truncating and deleting it never touches a real log file. Any
        // IOException is reported as a read-only directory.
        try
        {
            file = logFile(m_fileName + "." + m_extension);
            writer = new FileWriter (file,false);
            writer.flush();
            writer.close();
            file.delete();
        }
        catch (IOException e)
        {
            throw new UamsConfigurationException("The configured path " + m_dirName +
                " is read only. Please configure another log directory.");
        }
        // Opening is done only after the probe passes, so a failure here comes from the numbered
        // files themselves.
        openLogFile();
    }

    /**
     * Flushes and closes the current file; later writes would find a null stream.
     */
    public void terminate() throws UamsOperationException
    {
        closeLogFile();
    }

    /**
     * Returns the service to register.
     * Factory method.
     */
    protected UamsService createService()
    {
        // Chosen by the flag that init reads; see the class fields for the two layouts.
        if ( m_useOldFormat)
            return new TextLogService();
        else
            return new FlattenTextLogService();
    }

    /**
     * Scans file names starting at the current index and stops at the first usable one. An empty
     * file is opened for overwrite with size 0. A file shorter than m_maxSize is opened for append
     * with the size seeded from its length. A full file advances the index. For example, with a 2
     * MB limit, a full uams_text0.log and a 500-byte uams_text1.log leave the index at 1 and the
     * size at 500. After MAX_OPEN_TRY names the stream is cleared and an exception is thrown.
     */
    protected void openLogFile() throws UamsOperationException
    {
        while (m_index < MAX_OPEN_TRY)
        {
            String fullName = m_fileName + m_index + "." + m_extension;

            try
            {
                File file = logFile(fullName);

                // Missing files are created so that the length and permission checks below apply
                // uniformly.
                if (!file.exists())
                {
                    file.createNewFile();
                }

                if (!file.canWrite())
                {
                    throw new UamsOperationException("<<< UAMS >>> Access denined: no write permission for " +
                                                     file.getPath() + " file.");
                }

                long length;
                // Length 0 covers both a freshly created file and an existing empty one.
                if ((length = file.length()) == 0)
                {
                    m_outStream = new BufferedWriter(new FileWriter(file, false));
                    m_currentSize = 0;
                    return;
                }

                // A file at or above the limit, including one padded by a roll, falls through to
                // the next index.
                if (length < m_maxSize)
                {
                    m_outStream = new BufferedWriter(new FileWriter(file, true));
                    m_currentSize = length;
                    return;
                }
            }
            catch (IOException e)
            {
                // An I/O failure on one name aborts the scan instead of trying the next index.
                throw new UamsOperationException(UamsException.getNestedMessage(e));
            }

            m_index++;
        }

        m_outStream = null;
        throw new UamsOperationException("Maximum number of open log files is reached");
    }

    /**
     * Joins a name to the configured directory, or returns it bare when the directory is blank.
     */
    private File logFile(String name)
    {
        return m_dirName.trim().equals("") ? new File(name) : new File(m_dirName, name);
    }

    /**
     * The null check makes a second call, or a call after a failed open, do nothing.
     */
    protected void closeLogFile() throws UamsOperationException
    {
        try
        {
            if (m_outStream != null)
            {
                m_outStream.flush();
                m_outStream.close();
                // Clearing the field marks the module as having no open file for later calls.
                m_outStream = null;
            }
        }
        catch (IOException e)
        {
            throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
    }


    /**
     * Formats a timestamp of the given event.
     * May be customized by derived implementations.
     *
     * @param evt the event which timestamp desired.
     * @return the formattest timestamp.
     */
    protected String formatEventTimestamp(UamsLogEvent evt)
    {
        // The event timestamp is taken as milliseconds for Date.
        Date d = new Date(evt.getTimestamp());
        // SimpleDateFormat keeps mutable state, and this single instance is used by both services,
        // so formatting is serialized on it.
        synchronized (m_dateFormat)
        {
            return m_dateFormat.format(d);
        }
    }

    /**
     * Renders each event as a multi-line block: a banner, aligned header fields, then one
     * bracketed name line per attribute with its value indented beneath.
     */
    protected class TextLogService implements UamsLogService, UamsService
    {

        /**
         * Writes the given event to the log file.
         */
        public void reportEvent (UamsLogEvent event)
            throws UamsIllegalArgumentException, UamsOperationException
        {
            StringBuffer sb = new StringBuffer();
            sb.append("\n======================= U a m s  L o g  E v e n t ======================= \n\n");

            long timestamp = event.getTimestamp();
            sb.append("   Timestamp : " + timestamp);
            // Pads so the second column starts at a fixed position; a 13-digit timestamp gets 25 -
            // 13 = 12 spaces.
            appendIndent(sb, Long.toString(timestamp).length());
            sb.append(" Date        : " + formatEventTimestamp(event) + "\n");

            sb.append("   Event Id  : " + event.getEventID());
            appendIndent(sb, Integer.toString(event.getEventID()).length());

            sb.append(" Event Bundle: " + event.getSourceName() + "\n");

            String severity_str = UamsLog.getSeverityDisplayableName(event.getSeverity());
            sb.append("   Severity  : " + severity_str);
            appendIndent(sb, severity_str.length());
            sb.append(" Facility    : " + UamsLog.getFacilityDisplayableName(event.getFacility()) + "\n");

            sb.append("   Host      : " + event.getHost() + "\n");
            sb.append("   Principal : " + event.getUser() + "\n");
            sb.append("   Session Id: " + event.getSessionID() + "\n");
            sb.append("   Process   : " + event.getProcess() + "\n");
            sb.append("   System    : " + event.getSystem() + "\n");

            setEventAttributes (sb, event);

            // Serializes the size check, roll and write on this service instance, because they
            // read and update the module's stream and counters together.
            synchronized (this)
            {
                try
                {
                    String rec = sb.toString();
                    // Size is counted in characters plus the separator that newLine adds below.
                    int length = rec.length() + System.getProperty("line.separator").length();

                    // On overflow the current file is padded with spaces up to exactly m_maxSize,
                    // so that openLogFile, which still starts at the same index, sees it as full
                    // and moves to the next file. For example, at 2,097,000 of 2,097,152 with a
                    // 300-char record, 152 spaces are written and the record goes to the next
                    // file.
                    if (m_currentSize + length > m_maxSize)
                    {
                        for (long i = m_currentSize; i < m_maxSize; i++)
                        {
                            m_outStream.write(' ');
                        }

                        closeLogFile();
                        openLogFile();
                    }

                    // After a roll the record is written whole to the new file, even when it is
                    // longer than the limit by itself.
                    m_outStream.write(rec);
                    if (m_devEnv)
                    {
                        System.out.println(rec);
                    }
                    m_outStream.newLine();
                    m_outStream.flush();
                    // The counter only grows when the write succeeded; any exception is rewrapped
                    // as an operation error.
                    m_currentSize += length;
                }
                catch (Exception e)
                {
                    throw new UamsOperationException(UamsException.getNestedMessage("Write log record error", e));
                }
            }
        }

        /**
         * Right-pads to 25 characters; values of 25 or more characters get no padding.
         */
        protected void appendIndent (StringBuffer sb, int length)
        {
            int nIndent = 25 - length;
            if (nIndent > 0)
            {
                char[] c = new char[nIndent];
                Arrays.fill(c, ' ');
                sb.append(c);
            }
        }

        /**
         * Walks the attribute ids set in the event's mask, starting from -1, until nextAttrId
         * returns -1.
         */
        protected void setEventAttributes (StringBuffer sb, UamsLogEvent event)
        {
            UamsLogEventBundle bundle = event.getSource();
            UamsLogEventInfo info = bundle.getEventInfo(event.getEventID());

            sb.append("\n");
            for (int attrId = UamsLogEventBundle.nextAttrId(info.attrMask, -1);
                 attrId != -1;
                 attrId = UamsLogEventBundle.nextAttrId(info.attrMask, attrId))
            {
                String attr_name = bundle.getAttributeInfo(attrId).name;

                boolean handled = false;
                // Object and object-array types are offered to handleObjectAttribute first. Only an object holding
                // a Map is consumed there, and everything else falls through to the plain
                // name/value output.
                if ((bundle.getAttributeInfo(attrId).type == UamsLogEventBundle.ATTR_TYPE_OBJECT ||
                    bundle.getAttributeInfo(attrId).type == UamsLogEventBundle.ATTR_TYPE_OBJECT_ARRAY) &&
                    (handled = handleObjectAttribute(sb, event, attrId)))
                {
                    continue;
                }

                // The name header is written before the value is fetched, so a value that fails to
                // load leaves a header with nothing under it.
                sb.append("\t" +LEFT_BRACKET+ attr_name +RIGHT_BRACKET + "\n");

                try
                {
                    String temp =  bundle.getStringAttributeValue(event, attrId);

                    if (temp != null)
                    {
                        // Continuation lines are indented two tabs to stay under their header.
                        temp = temp.replaceAll("\n", "\n\t\t");
                        // "[" must be escaped because replaceAll treats it as a regex class
                        // opener; a lone "]" on the next line is already literal.
                        temp = temp.replaceAll("\\" + LEFT_BRACKET, "(");
                        temp = temp.replaceAll(RIGHT_BRACKET, ")");
                        sb.append("\t\t" + temp + "\n");
                    }
                }
                catch (UamsIllegalArgumentException e)
                {
                    // The failure is printed and the loop goes on to the next attribute.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns true when the attribute was written here: only a plain object attribute whose
         * value is a Map qualifies. Object arrays, non-Map values and lookup errors return false
         * so that the caller writes them in the plain way. An empty Map returns true and adds
         * nothing.
         */
        protected boolean handleObjectAttribute(StringBuffer sb, UamsLogEvent event, int attrId)
        {
            UamsLogEventBundle bundle = event.getSource();
            if (bundle.getAttributeInfo(attrId).type == UamsLogEventBundle.ATTR_TYPE_OBJECT)
            {
                try
                {
                    Object obj = event.getObject(attrId);
                    if (!(obj instanceof Map))
                    {
                        return false;
                    }

                    Map map = (Map) obj;

                    if (map.isEmpty())
                    {
                        return true;
                    }

                    Iterator iter = map.entrySet().iterator();

                    while (iter.hasNext())
                    {
                        Map.Entry entry = (Map.Entry) iter.next();

                        // Each entry becomes a bracketed key line with its value on the indented
                        // line below, using the same layout as plain attributes.
                        String key = entry.getKey().toString();
                        String val = ObjectToStringHelper.toString(entry.getValue());
                        sb.append("\t" +LEFT_BRACKET+ key +RIGHT_BRACKET + "\n");
                        val = val.replaceAll("\n", "\n\t\t");
                        sb.append("\t\t" + val + "\n");
                    }
                    return true;
                }
                catch (UamsIllegalArgumentException e)
                {
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * The flatten text service that implements the flatten style for the new log format
     */
    private class FlattenTextLogService implements UamsLogService, UamsService
    {

        private static final String SEPARATOR = "|";
        /**
         * Width that formatEventSeverity pads shorter severity names to.
         */
        private short SEVERITY_PADDING_LENGTH = 5;
        /**
         * Read once per service instance; also used to break multi-entry map attributes onto
         * separate lines.
         */
        private String NEW_LINE = System.getProperty("line.separator");

        /**
         * 1. Get the last 2 parts of the class path. Ex: system==com.example.foo.Outer$Inner
         * gives Outer$Inner.
         * 2. Check if the result contains a '$' char (which signifies an inner class) before
         * its last three chars. If so, return the part after it (the inner class name, Inner).
         */
        private String formatCallerClass(UamsLogEvent event)
        {
            // Traced through the code, a.b.Outer$Inner keeps the last two dot parts, b.Outer$Inner
            // (13 chars, "$" at 7), and since 7 < 10 it returns Inner. Outer$1 keeps its full form
            // because fewer than three characters follow the "$". A name with no dots is returned
            // unchanged.
            String fullPath = event.getSystem();
            String retVal = "";

            String []pathParts = fullPath.split("\\.");
            if(pathParts.length > 1)
            {
                retVal = pathParts[pathParts.length-2] + ".";
            }

            if(pathParts.length > 0)
            {
                retVal = retVal + pathParts[pathParts.length-1];
            }

            int indexOfInnerClass = retVal.indexOf("$");
            if(indexOfInnerClass != -1 && indexOfInnerClass < (retVal.length()-3))
            {
                retVal = retVal.substring(retVal.indexOf("$") + 1, retVal.length());
            }

            return retVal;
        }

        /**
         * Get the event severity without the UAMS_ prefix.
         * NOTE: shorter severities are padded with spaces to SEVERITY_PADDING_LENGTH chars,
         * to fit the rest of the flatten log format
         */
        private String formatEventSeverity(UamsLogEvent event)
        {
            String severity = UamsLog.getSeverityDisplayableName(event.getSeverity());
            // replace removes every occurrence of the text, not only a leading one. A
            // four-character remainder gets one trailing space, and five or more characters are
            // left as they are.
            severity = severity.replace("UAMS_", "");
            if(severity.length() < SEVERITY_PADDING_LENGTH)
            {
                severity =  String.format("%1$-" + SEVERITY_PADDING_LENGTH + "s", severity);
            }
            return severity;
        }

        /**
         * Get the events facility.
         * NOTE: the field is written with the F_ sign, this removes it
         */
        private String formatEventFacility(UamsLogEvent event)
        {
            String facility = UamsLog.getFacilityDisplayableName(event.getFacility());
            // Like the severity, every occurrence of F_ is removed wherever it appears in the
            // name.
            facility = facility.replace("F_", "");
            return facility;
        }

        /**
         * Writes the given event to the log file.
         */
        public void reportEvent (UamsLogEvent event)
            throws UamsIllegalArgumentException, UamsOperationException
        {
            //timestamp |host|THD:process|facility|class[|session][|user]
            // |severity| attributes
            StringBuilder sb = new StringBuilder();

            sb.append(formatEventTimestamp(event));

            sb.append(" ");
            sb.append(SEPARATOR);
            sb.append(event.getHost());

            sb.append(SEPARATOR);
            sb.append("THD:");
            sb.append(event.getProcess());

            sb.append(SEPARATOR);
            sb.append(formatEventFacility(event));

            sb.append(SEPARATOR);
            sb.append(formatCallerClass(event));

            // Session and user columns are left out entirely, separator included, when their value
            // begins with N/A, so header lines can have five to seven fields.
            if(!event.getSessionID().startsWith("N/A"))
            {
                sb.append(SEPARATOR);
                sb.append(event.getSessionID());
            }

            if(!event.getUser().startsWith("N/A"))
            {
                sb.append(SEPARATOR);
                sb.append(event.getUser());
            }

            // The second line starts with a space and the padded severity between separators, so
            // attribute text lines up after it.
            sb.append(NEW_LINE);
            sb.append(" ");
            sb.append(SEPARATOR);
            sb.append(formatEventSeverity(event));
            sb.append(SEPARATOR);
            sb.append(" ");

            setEventAttributes (sb, event);

            // The record already ends in NEW_LINE, and newLine below adds another, so each record
            // is followed by an empty line.
            sb.append(NEW_LINE);

            synchronized (this)
            {
                try
                {
                    String rec = sb.toString();
                    // Counts characters plus the separator from newLine only, not the record's own
                    // trailing separator, which is already part of rec.
                    int length = rec.length() + System.getProperty("line.separator").length();

                    // Same roll rule as the block layout: pad the current file to m_maxSize so
                    // that openLogFile skips past it.
                    if (m_currentSize + length > m_maxSize)
                    {
                        for (long i = m_currentSize; i < m_maxSize; i++)
                        {
                            m_outStream.write(' ');
                        }

                        closeLogFile();
                        openLogFile();
                    }

                    m_outStream.write(rec);
                    if (m_devEnv)
                    {
                        System.out.println(rec);
                    }
                    m_outStream.newLine();
                    m_outStream.flush();
                    m_currentSize += length;
                }
                catch (Exception e)
                {
                    throw new UamsOperationException(UamsException.getNestedMessage("Write log record error", e));
                }
            }
        }

        /**
         * Attribute values are gathered into a separate buffer and appended as one run with no
         * separator between them. The stack-trace attribute is held back so that it can go on its
         * own line at the end.
         */
        protected void setEventAttributes (StringBuilder sb, UamsLogEvent event)
        {
            StringBuilder sb2 = new StringBuilder();
            StringBuilder stackTrace = null;
            UamsLogEventBundle bundle = event.getSource();
            UamsLogEventInfo info = bundle.getEventInfo(event.getEventID());
            for (int attrId = UamsLogEventBundle.nextAttrId(info.attrMask, -1);
                 attrId != -1;
                 attrId = UamsLogEventBundle.nextAttrId(info.attrMask, attrId))
            {
                String attr_name = bundle.getAttributeInfo(attrId).name;

                boolean handled = false;
                // Map-valued attributes of object type are written by handleObjectAttribute. Other
                // values fall through to the inline output below.
                if ((bundle.getAttributeInfo(attrId).type == UamsLogEventBundle.ATTR_TYPE_OBJECT ||
                                bundle.getAttributeInfo(attrId).type == UamsLogEventBundle.ATTR_TYPE_OBJECT_ARRAY) &&
                        (handled = handleObjectAttribute(sb2, event, attrId)))
                {
                    continue;
                }

                // The name test is made against the fixed text DEBUG_STACK; a matching attribute's
                // value becomes the held stack trace and is not appended inline.
                if("DEBUG_STACK".endsWith(attr_name))
                {
                    // the stack trace is appended on its own line after the other attributes
                    try
                    {
                        stackTrace = new StringBuilder(bundle.getStringAttributeValue(event, attrId));
                    }
                    catch (UamsIllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    String temp = null;
                    try
                    {
                        temp = bundle.getStringAttributeValue(event, attrId);
                    }
                    catch (UamsIllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    // Inline values are appended directly, without the bracket headers used by the
                    // block layout.
                    sb2.append(temp);
                }
            }
            sb.append(sb2.toString());

            // The held trace is written only when it is non-empty and is not the text N/A in any
            // letter case.
            if(stackTrace != null && !"N/A".equalsIgnoreCase(stackTrace.toString()) && stackTrace.length() > 0)
            {
                sb.append("\n").append(stackTrace);
            }
        }

        /**
         * Same eligibility as the block layout's handler: only a Map held in a plain object
         * attribute. Entries are written as [key := value] with newlines and tabs in the value
         * turned into spaces. One entry stays inline; with two or more, each entry starts a new
         * tab-indented line, for example "\n\t[a := 1]\n\t[b := 2]".
         */
        protected boolean handleObjectAttribute(StringBuilder sb, UamsLogEvent event, int attrId)
        {
            UamsLogEventBundle bundle = event.getSource();
            if (bundle.getAttributeInfo(attrId).type == UamsLogEventBundle.ATTR_TYPE_OBJECT)
            {
                try
                {
                    Object obj = event.getObject(attrId);
                    if (!(obj instanceof Map))
                    {
                        return false;
                    }

                    Map map = (Map) obj;

                    if (map.isEmpty())
                    {
                        return true;
                    }

                    Iterator iter = map.entrySet().iterator();

                    while (iter.hasNext())
                    {
                        Map.Entry entry = (Map.Entry) iter.next();

                        String key = entry.getKey().toString();
                        if(map.size() > 1)
                        {
                            sb.append(NEW_LINE);
                            sb.append("\t");
                        }
                        // String.valueOf writes a null value as null instead of throwing.
                        String value = String.valueOf(entry.getValue()).replaceAll("\n|\t", " ");
                        sb.append("[").append(key).append(" := ").append(value).append("]");
                    }
                    return true;
                }
                catch (UamsIllegalArgumentException e)
                {
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Objects converter into string representation.
     */
    private static class FlattenObjectToStringHelper
    {
        public static final String TABBING = "";

        /**
         * Converts an object or arrray of objects into string representation.
         *
         * @param obj the object of objects array to convert.
         * @return the converted object.
         */
        public static String toString(Object obj)
        {
            // Delegates to the two-argument form without indentation.
            return toString(obj, "");
        }

        /**
         * Converts an object or arrray of objects into string representation.
         *
         * @param obj the object of objects array to convert.
         * @param tabbing the indentation.
         * @return the converted object.
         */
        public static String toString(Object obj, String tabbing)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(objToString(obj, tabbing));
            return sb.toString();
        }

        /**
         * A null gives [null]. A Map gives one [key=value] group per entry with no separator
         * between groups. Object arrays and the six handled primitive array types give a bracketed
         * list with a comma after every element, for example {1, 2} gives [1,2,]. Anything else,
         * including float and double arrays, falls back to its own toString.
         */
        private static String objToString(Object obj, String tabbing)
        {
            if (obj == null)
            {
                return "[null]";
            }

            StringBuffer sb = new StringBuffer();

            if (obj instanceof Map)
            {
                Map map = (Map) obj;
                Iterator iter = map.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iter.next();
                    // Keys and values are converted with no indentation, whatever tabbing the map
                    // itself received.
                    sb.append("[").append(objToString(entry.getKey(), "")).append("=").append(objToString(entry.getValue(), "")).append("]");
                }
                return sb.toString();
            }

            if (obj instanceof Object[])
            {
                sb.append(tabbing);
                Object[] array = (Object[]) obj;
                sb.append("[");
                for (int i = 0; i < array.length; i++)
                {
                    // Nested arrays receive the same tabbing, which is placed before each inner
                    // opening bracket.
                    sb.append(objToString(array[i], tabbing)).append(",");
                }
                sb.append("]");
                return sb.toString();
            }

            if (obj.getClass().isArray())
            {
                sb.append(tabbing);
                sb.append("[");
                int length = Array.getLength(obj);

                // an empty array, to get the class of a primitive
                int[] int_arr = {};
                long[] long_arr = {};
                short[] short_arr = {};
                byte[] byte_arr = {};
                boolean[] boolean_arr = {};
                char[] char_arr = {};

                // For primitive component types isAssignableFrom holds only for the identical
                // type, so each branch matches exactly one array kind.
                if (obj.getClass().getComponentType().isAssignableFrom(int_arr.getClass().getComponentType()))
                {
                    for (int i = 0; i < length; i++)
                    {
                        sb.append(Array.getInt(obj, i)).append(",");
                    }
                    return sb.append("]").toString();
                }

                if (obj.getClass().getComponentType().isAssignableFrom(long_arr.getClass().getComponentType()))
                {
                    for (int i = 0; i < length; i++)
                    {
                        sb.append(Array.getLong(obj, i)).append(",");
                    }
                    return sb.append("]").toString();
                }

                if (obj.getClass().getComponentType().isAssignableFrom(boolean_arr.getClass().getComponentType()))
                {
                    for (int i = 0; i < length; i++)
                    {
                        sb.append(Array.getBoolean(obj, i)).append(",");
                    }
                    return sb.append("]").toString();
                }

                if (obj.getClass().getComponentType().isAssignableFrom(char_arr.getClass().getComponentType()))
                {
                    for (int i = 0; i < length; i++)
                    {
                        sb.append(Array.getChar(obj, i)).append(",");
                    }
                    return sb.append("]").toString();
                }

                if (obj.getClass().getComponentType().isAssignableFrom(short_arr.getClass().getComponentType()))
                {
                    for (int i = 0; i < length; i++)
                    {
                        sb.append(Array.getShort(obj, i)).append(",");
                    }
                    return sb.append("]").toString();
                }

                if (obj.getClass().getComponentType().isAssignableFrom(byte_arr.getClass().getComponentType()))
                {
                    for (int i = 0; i < length; i++)
                    {
                        sb.append(Array.getByte(obj, i)).append(",");
                    }
                    return sb.append("]").toString();
                }

            }
            // Reached for non-array objects and for primitive arrays whose element type none of
            // the branches above handles.
            return obj.toString();
        }
    }
}
