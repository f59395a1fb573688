/*
 * Standalone ELFF log service that configures itself in its constructor from UamsSystem properties
 * under the log.file.elff prefix, falling back to defaults. It initializes the inherited
 * writer-based service with an ElffFileWriter over a fixed twelve-column layout.
 */
package mellano.uamsimpl.server.log.file.elff;

import mellano.uams.UamsSystem;
import mellano.uamsimpl.server.log.LogFormatterFactoryImpl;
import mellano.uamsimpl.server.log.WriterLogService;

/**
 *  File logging service
 *  Stores all kinds of events in circular text files of ELFF format
 */

public class ElffLogService extends WriterLogService
{
    private static final String BASE_NAME = "log.file.elff";

    /**
     * Full property names, such as log.file.elff.file.maxSize, whose value is given in kilobytes.
     */
    public static final String          PN_AUDIT_DIR_NAME               = BASE_NAME + ".dir.name";
    public static final String          PN_AUDIT_FILE_NAME              = BASE_NAME + ".file.name";
    public static final String          PN_AUDIT_FILE_EXT               = BASE_NAME + ".file.extension";
    public static final String          PN_AUDIT_FILE_MAX_SIZE          = BASE_NAME + ".file.maxSize";

    // Default log file directory, name and extension
    public static final String          DEFAULT_AUDIT_DIR_NAME          = ".";
    public static final String          DEFAULT_AUDIT_FILE_NAME         = "uams";
    /**
     * With every default in place, the first file opened is uams0.log in the current directory,
     * limited to 1048576 characters.
     */
    public static final String          DEFAULT_AUDIT_FILE_EXT          = "log";
    // Maximal log file size
    public static final int             DEFAULT_AUDIT_FILE_MAX_SIZE     = 1024;         //  SIZE in kbytes

    /**
     * Column order here fixes both the #Fields header and the formatter positions 0 to 11. The
     * field initializer runs before the constructor body, so the array is set by the time it is
     * passed to the writer.
     */
    ElffEntryInfo[] si =
    {
        // ELFF fields specifications
        new ElffEntryInfo("date",  ElffEntryInfo.DATE),
        new ElffEntryInfo("time",  ElffEntryInfo.TIME),
        new ElffEntryInfo("s-bundle",  ElffEntryInfo.TEXT),
        new ElffEntryInfo("s-eventid",  ElffEntryInfo.INTEGER),



        new ElffEntryInfo("s-severity",  ElffEntryInfo.INTEGER),
        new ElffEntryInfo("s-facility", ElffEntryInfo.INTEGER),
        new ElffEntryInfo("s-host", ElffEntryInfo.NAME),
        new ElffEntryInfo("s-process", ElffEntryInfo.TEXT),
        new ElffEntryInfo("s-system", ElffEntryInfo.TEXT),


        new ElffEntryInfo("c-uid", ElffEntryInfo.STRING),
        new ElffEntryInfo("cs-user", ElffEntryInfo.STRING),
        new ElffEntryInfo("cs-data", ElffEntryInfo.STRING)
    };

    public ElffLogService()
    {
        try {
            String dirName = UamsSystem.getProperty(PN_AUDIT_DIR_NAME, DEFAULT_AUDIT_DIR_NAME);
            String fileName = UamsSystem.getProperty(PN_AUDIT_FILE_NAME, DEFAULT_AUDIT_FILE_NAME);
            String fileExt = UamsSystem.getProperty(PN_AUDIT_FILE_EXT, DEFAULT_AUDIT_FILE_EXT);
            // Widened to long before multiplying, so large kilobyte values do not overflow int.
            long maxSize =  (long)UamsSystem.getPropertyInt(PN_AUDIT_FILE_MAX_SIZE, DEFAULT_AUDIT_FILE_MAX_SIZE) * 1024;

            init(new ElffFileWriter(dirName, fileName, maxSize,  fileExt, si),
                new LogFormatterFactoryImpl(BASE_NAME), null);
        }

        catch (Exception e)
        {
               // Failures, such as an unusable directory, are only printed, so in that case init
               // is never called on this service.
               e.printStackTrace();
        }
    }
}
