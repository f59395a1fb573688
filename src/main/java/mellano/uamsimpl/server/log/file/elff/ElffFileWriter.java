/*
 * Writes log records as tab-separated lines into a rotating series of ELFF text files, each named
 * from a directory, base name, numeric index and extension. The constructor opens the first usable
 * file through openLogFile. That method scans indexes upward and either appends to a file still
 * under the size limit or starts an empty file with a three-line header. write encodes each
 * configured field through the LogFormatter into one line without holding the lock. Then, under
 * the lock on the writer, it compares the running counter m_currentSize with m_maxSize; when the
 * line would not fit, it pads, closes and moves to the next index before appending.
 */
package mellano.uamsimpl.server.log.file.elff;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.server.log.LogFormatter;
import mellano.uamsimpl.server.log.LogRecordFieldInfo;
import mellano.uamsimpl.server.log.LogWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ElffFileWriter implements LogWriter
{
    public static final char    VERSION_DELIMITER = '.';
    public static final char    DATE_DELIMITER = '-';
    public static final char    TIME_DELIMITER = ':';
    public static final char    FIELD_DELIMITER = '\t';
    public static final char    RECORD_DELIMITER = '\n';
    /**
     * Upper bound on how many successive file indexes one openLogFile call inspects before giving
     * up.
     */
    public static final int     MAX_OPEN_TRY = 10000;

    /**
     * Length of the platform line separator that BufferedWriter.newLine emits, 1 for \n or 2 for
     * \r\n. It is added to every line's character count so m_currentSize tracks what reached the
     * file.
     */
    public static final int     LINE_SEPARATOR_SIZE = System.getProperty("line.separator").length();


    public static final String ELFF_TITLE_VERSION = "#Version: 1.0";
    public static final String ELFF_TITLE_DATE = "#Date: ";
    public static final String ELFF_TITLE_FIELDS = "#Fields: ";




    /**
     * The size limit in characters (configured kilobytes times 1024), compared before each record
     * with m_currentSize, the count already written to the open file.
     */
    private long                        m_maxSize;
    private long                        m_currentSize;

    /**
     * Null whenever no file is open, after closeLogFile or after a failed open.
     */
    private BufferedWriter              m_outStream;

    private String                      m_fileName;
    private String                      m_dirName;
    /**
     * Numeric suffix of the current file. It starts at 0 and only grows, so with base uams and
     * extension log, rotation moves from uams0.log to uams1.log, uams2.log and so on.
     */
    private int                         m_index;
    private String                      m_extension;

    /**
     * Column layout of every record. Position i here is also the index passed to the formatter
     * getters and the position of that name in the #Fields header.
     */
    ElffEntryInfo[]                     m_storageInfo;


    /**
     * Trims the names, then opens a file at once, so construction either yields a writer ready to
     * write or fails with UamsOperationException.
     */
    public ElffFileWriter(   String dirName, String fileName, long maxSize, String extension, ElffEntryInfo[] storageInfo)
        throws
            UamsOperationException
    {
        m_dirName = dirName.trim();
        m_fileName = fileName.trim();
        m_maxSize = maxSize;
        m_index = 0;
        m_extension = extension.trim();
        m_storageInfo = storageInfo;
        openLogFile();
    }

    public LogRecordFieldInfo[] getStorageInfo()
    {
        return m_storageInfo;
    }

    /**
     * Creates the directory if it is missing and fails when the path names something other than a
     * directory. On success it leaves m_outStream and m_currentSize set for the chosen file.
     */
    protected void openLogFile()
        throws
                UamsOperationException
    {
        {
            File dir = new File(m_dirName);

            if (dir.exists())
            {
                if (!dir.isDirectory())
                    throw new UamsOperationException("Invalid directory path : " + dir.getPath());
            }
            else
            {
                try
                {
                    dir.mkdir();
                }
                catch (SecurityException ioe)
                {
                    throw new UamsOperationException("Can't create a new directory " + dir.getPath() + " : " + ioe.getMessage());
                }
            }
        }


        // Try to open new output file. If it fails, and the reason is not
        // a security problem, skip the file (continue to next one)
        for (int i = 0; i < MAX_OPEN_TRY; i ++ )
        {
            // Each attempt uses the current m_index, so rotation resumes from the last file rather
            // than from index 0.
            String fullName = getFullFileName();
            long length = 0;

            try
            {
                File file = new File(fullName);

                if (!file.exists())
                {
                    file.createNewFile();
                }

                // A non-writable file is not skipped: this exception is not an IOException, so it
                // leaves the loop and the method at once.
                if (!file.canWrite())
                    throw new UamsOperationException("<<< UAMS >>> Access denined: no write permission for " + file.getPath() + " file.");

                // An empty file, whether new or already present, is opened without append and
                // receives the header, whose characters are counted into m_currentSize.
                if ((length = file.length()) == 0)
                {
                    m_outStream = new BufferedWriter(new FileWriter(file)) ;
                    m_currentSize = 0;
                    writeTitle();
                    // new stream is opened
                    return;
                }

                // A non-empty file below the limit is appended to, with its byte length taken as
                // the starting size. A file at or over the limit falls through to the next index.
                if (length < m_maxSize)
                {
                    m_outStream = new BufferedWriter(new FileWriter(fullName, true)) ;
                    m_currentSize = length;
                    // new stream is opened
                    return;
                }
            }
            catch(IOException e)
            {
                // I/O failures are printed and any half-opened stream is discarded, so the next
                // index is tried.
                System.out.println("ElffWriter: Couldn't open log file: " + fullName + ". Reason: " + e.getMessage());
                e.printStackTrace();
                if (m_outStream != null)
                {
                    try
                    {
                        m_outStream.close();
                    }
                    catch (IOException ce)
                    {
                    }
                    m_outStream = null;
                }
            }

            // Max. file size is exceeded for current file.
            // Try next one

            m_index ++;
        }

        // Didn't find valid ELFF file to open
        m_outStream = null;
        // Reached only after MAX_OPEN_TRY indexes were full or failed, with m_outStream left null.
        throw new UamsOperationException("Maximal number of open log file is reached");
    }


    /**
     * Flushes before closing so buffered records reach the file. Calling it again with no open
     * stream does nothing.
     */
    protected void closeLogFile() throws UamsOperationException
    {
        try
        {
            // Close it only if there is any opened stream
            if (m_outStream != null) {
                m_outStream.flush();
                m_outStream.close();
                m_outStream = null;     // new stream is closed
            }
        }
        catch (IOException e)
        {
            throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
    }

    protected String getFullFileName()
    {
        // For example, directory logs, name uams, index 3 and extension log give logs/uams3.log,
        // joined with the platform separator.
        return m_dirName + File.separator + m_fileName + m_index + '.' + m_extension;
    }

    // File header support routines
    private void writeTitle() throws IOException
    {
        // The header runs version line, then creation date and time, then column names. Flushing
        // makes the header visible in the file before any record arrives.
        writeVersion();
        writeDate();
        writeFields();
        m_outStream.flush();
    }


    //
    //      #version
    //
    private void writeVersion() throws IOException
    {
        m_outStream.write(ELFF_TITLE_VERSION);
        m_outStream.newLine();
        m_currentSize += (ELFF_TITLE_VERSION.length() + LINE_SEPARATOR_SIZE);
    }

    //
    //  #Date := yyyy-mm-dd<SP>hh:mm:ss
    //
    private String getDate(Calendar c)
    {
        int day = c.get(Calendar.DATE);
        // Calendar.MONTH is zero-based, hence the increment. Month index 2 and day 5 come out as
        // 03 and 05 after zero padding.
        int month = c.get(Calendar.MONTH);
        month++;
        return("" + c.get(Calendar.YEAR) + DATE_DELIMITER + ((month < 10)? "0": "") + month + DATE_DELIMITER + ((day < 10)? "0": "") + c.get(Calendar.DATE));
    }

    private String getTime(Calendar c)
    {
        // Uses the 24-hour field and pads each part to two digits, so hour 9, minute 5, second 7
        // give 09:05:07.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        return("" + ((hour < 10)? "0" : "") + hour + TIME_DELIMITER + ((minute < 10)? "0" : "") + minute + TIME_DELIMITER + ((sec < 10)? "0" : "") + sec);
    }

    private void writeDate() throws IOException
    {
        // The header timestamp is the moment the file is started, in the default time zone.
        Calendar c = Calendar.getInstance();
        String s = ELFF_TITLE_DATE + getDate(c) + " " + getTime(c);
        m_outStream.write(s);
        m_outStream.newLine();
        m_currentSize += (s.length() + LINE_SEPARATOR_SIZE);
    }

    // #Fields: header line listing all field names
    private void writeFields() throws IOException
    {
        StringBuffer sb = new StringBuffer(ELFF_TITLE_FIELDS);

        // Each name is followed by a space, so the line ends with one trailing space, which is
        // counted as well.
        for (int i = 0; i < m_storageInfo.length; i++)
        {
            sb.append(m_storageInfo[i].getName()).append(' ');
        }

        String s = sb.toString();
        m_outStream.write(s);
        m_outStream.newLine();
        m_currentSize += (s.length() + LINE_SEPARATOR_SIZE);
    }











    @Override
    public void write(LogFormatter formatter) throws UamsOperationException
    {
        // encode all values before taking the lock on the stream

        Calendar c = new GregorianCalendar();
        // Each field's encoding is followed by a tab, including the last one, so a record of n
        // fields holds n tabs before the line separator.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m_storageInfo.length; i++)
        {
            try
            {
                // A type code outside the nine constants matches no case and leaves the field
                // empty apart from its tab.
                switch(m_storageInfo[i].getType())
                {
                    case (ElffEntryInfo.INTEGER):
                    {
                        sb.append(formatter.getLong(i));
                        break;
                    }

                    case (ElffEntryInfo.FIXED):
                    {
                        sb.append(formatter.getDouble(i));
                        break;
                    }

                    case (ElffEntryInfo.URI):
                    {
                        sb.append(formatter.getString(i));
                        break;
                    }

                    case (ElffEntryInfo.STRING):
                    {
                        // Quoted string; internal quotation marks are doubled
                        String s = formatter.getString(i);
                        // Quotes wrap the value and each inner quote is doubled, so a"b becomes
                        // "a""b".
                        sb.append('\"');
                        int length = s.length();
                        char ch;
                        for (int pos = 0; pos < length; pos ++)
                        {
                            sb.append(ch = s.charAt(pos));
                            if (ch == '\"')
                                sb.append(ch);
                        }

                        sb.append('\"');
                        break;
                    }

                    case (ElffEntryInfo.TEXT):
                    {
                        // Text is cut at the first field delimiter; empty text is written as '-'
                        String s = formatter.getString(i);
                        // ab<TAB>cd keeps only ab, and an empty string becomes -. A string
                        // starting with a tab raises UamsIllegalArgumentException, which also
                        // yields -.
                        int pos = s.indexOf(FIELD_DELIMITER);
                        if (pos == -1)
                        {
                            if (s.length() == 0)
                                sb.append('-');
                            sb.append(s);
                        }
                        else if (pos != 0)
                        {
                            sb.append(s.substring(0, pos));
                        }
                        else
                            throw new UamsIllegalArgumentException();

                        break;
                    }

                    case (ElffEntryInfo.NAME):
                    {
                        // Leading letter, then letters and dots

                        String s = formatter.getString(i);
                        int pos = 0;
                        int length = s.length();
                        char ch;

                        // The value must start with a letter or the field becomes -. Copying stops
                        // at the first character other than a letter or dot, so host1.x gives
                        // host.
                        if (length != 0 && Character.isLetter(ch = s.charAt(pos)))
                        {
                            sb.append(ch);
                            for (pos = 1; pos < length; pos++)
                            {
                                if(Character.isLetter(ch = s.charAt(pos)) || ch == '.')
                                {
                                    sb.append(ch);
                                }
                                else
                                {
                                    break;
                                }
                            }
                        }
                        else
                            throw new UamsIllegalArgumentException();

                        break;
                    }


                    // Leading digit, then digits, dots and colons

                    case (ElffEntryInfo.ADDRESS):
                    {

                        String s = formatter.getString(i);
                        int pos = 0;
                        int length = s.length();
                        char ch;

                        if (length != 0 && Character.isDigit(ch = s.charAt(pos)))
                        {
                            sb.append(ch);
                            for (pos = 1; pos < length; pos++)
                            {
                                if (Character.isDigit(ch = s.charAt(pos)) || ch == '.' || ch == ':')
                                {
                                    sb.append(ch);
                                }
                                else
                                {
                                    break;
                                }
                            }
                        }
                        else
                            throw new UamsIllegalArgumentException();

                        break;
                    }

                    case (ElffEntryInfo.DATE):
                    {
                        // The long is read as milliseconds since the epoch and formatted in the
                        // default time zone with the same helpers the header uses.
                        c.setTime(new Date(formatter.getLong(i)));
                        sb.append(getDate(c));
                        break;
                    }

                    case (ElffEntryInfo.TIME):
                    {
                        c.setTime(new Date(formatter.getLong(i)));
                        sb.append(getTime(c));
                        break;
                    }
                }
            }
            catch(UamsIllegalArgumentException ce)
            {
                // Any UamsIllegalArgumentException raised in this try, by the encoding or by a
                // formatter getter, marks just this field as - and keeps the rest of the record.
                sb.append('-');
            }

            sb.append(FIELD_DELIMITER);
        }

        // Size check, rotation and append happen under one lock, so concurrent callers cannot
        // interleave lines or race on m_currentSize and m_outStream.
        synchronized(this)
        {
            try
            {
                // Write to the stream
                String rec = sb.toString();
                int length = rec.length();

                // Current content doesn't fit into current file.
                //
                if ((m_currentSize + length + LINE_SEPARATOR_SIZE) > m_maxSize)
                {
                    // Spaces fill the file up to m_maxSize characters. When characters are single
                    // bytes, the file's length is then not below the limit when openLogFile
                    // inspects it, so the scan advances past it.
                    for (long i = m_currentSize; i < m_maxSize; i++)
                    {
                        m_outStream.write(' ');
                    }

                    closeLogFile();
                    // The record then goes into the newly opened file after its header, even if
                    // the record alone is longer than the limit.
                    openLogFile();
                }

                m_outStream.write(rec);
                m_outStream.newLine();
                // Flushing per record keeps the file current after every call.
                m_outStream.flush();

                m_currentSize += (length + LINE_SEPARATOR_SIZE);
            }
            catch(Exception e)
            {
                // Any failure here, including one from reopening, is rethrown as
                // UamsOperationException carrying the cause's nested message.
                throw new UamsOperationException(UamsException.getNestedMessage("Write log record error", e));
            }
        }
    }
}
