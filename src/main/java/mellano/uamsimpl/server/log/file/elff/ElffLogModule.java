/*
 * Plugs ELFF file logging into the module framework. init reads directory, file name, extension,
 * size limit and field layout from the module properties, then builds an ElffFileWriter and a
 * formatter factory and hands both to a new log service. getService exposes that service until
 * terminate drops it.
 */
package mellano.uamsimpl.server.log.file.elff;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModule;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.log.LogFormatterFactoryImpl;
import mellano.uamsimpl.server.log.WriterLogService;
import mellano.uamsimpl.shared.module.UamsEnvironmentLoader;

/**
 *
 *  Log service module
 *  Stores all kinds of events in circular text file of ELFF (Extended Log File Format) files
 */

public class ElffLogModule extends UamsAbstractModule implements UamsModule
{
    @Override
    public UamsModuleDescriptor introduce()
    {
        return null;
    }
    /**
     * Keys read from the module's configuration properties. The file name and extension keys are
     * required.
     */
    public static final String          PN_AUDIT_DIR_NAME               = "dir.name";
    public static final String          PN_AUDIT_FILE_NAME              = "file.name";
    public static final String          PN_AUDIT_FILE_EXT               = "file.extension";
    public static final String          PN_AUDIT_FILE_MAX_SIZE          = "file.maxSize";
    protected UamsEnvironmentLoader     env = null;
    /**
     * Name of the environment property that holds the fallback directory, not a directory itself.
     */
    public static final String          DEFAULT_AUDIT_DIR_NAME         = "mellano.system.home";
    /**
     * Size limit in kilobytes.
     */
    public static final int             DEFAULT_AUDIT_FILE_MAX_SIZE     = 1024;
    protected ElffLogService            service = null;

    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
    {
        // Inside this class the name resolves to the nested ElffLogService declared below, a bare
        // WriterLogService subclass, not to the package-level class whose constructor opens its
        // own writer.
        service = new ElffLogService();

        try
        {
            String dirName = props.getString(PN_AUDIT_DIR_NAME, null);

            // With no configured directory, the directory comes from the environment loader found
            // under system.properties. A non-empty value gets a trailing slash when it lacks one.
            if (dirName == null) {
                env = (UamsEnvironmentLoader)ctx.lookup("system.properties");
                // Get directory name from system property
                dirName = env.getProperty(DEFAULT_AUDIT_DIR_NAME, "");

                if (!dirName.equals(""))
                    if ( !dirName.endsWith("/") &&
                                    !dirName.endsWith("\\"))
                        dirName += "/";
            }

            String fileName = props.getString(PN_AUDIT_FILE_NAME, null);
            if (fileName == null)
                throw new UamsOperationException("Not configured: " + PN_AUDIT_FILE_NAME);

            String fileExt = props.getString(PN_AUDIT_FILE_EXT, null);
            if (fileExt == null)
                throw new UamsOperationException("Not configured: " + PN_AUDIT_FILE_EXT);

            // Widened to long before multiplying, so 1024 kilobytes gives 1048576 characters.
            long maxSize =  (long)props.getInt(PN_AUDIT_FILE_MAX_SIZE, DEFAULT_AUDIT_FILE_MAX_SIZE) * 1024;

            // Read storage field configuration
            ElffLogStorageConfig cfg = new ElffLogStorageConfig(props);

            // The cast needs the field array to be an ElffEntryInfo[] at runtime, which
            // ElffLogStorageConfig.createFieldInfoArray supplies. The same config also supplies
            // the position map given to the formatter factory.
            service.init(new ElffFileWriter(dirName, fileName, maxSize,  fileExt,
                (ElffEntryInfo[])cfg.getStorageFields()),
                new LogFormatterFactoryImpl("ELFF", cfg.getPosToAttrMap()), null);
        }

        catch (Exception e)
        {
               // Errors are printed, the service is dropped and init reports the failure.
               e.printStackTrace();
               // After a failed init, getService returns null. Exceptions that are not
               // UamsOperationException are wrapped using their toString text.
               service = null;
               throw (e instanceof UamsOperationException) ? (UamsOperationException)e
                   : new UamsOperationException(e.toString());
        }
    }

    @Override
    public void terminate() throws UamsOperationException
    {
        // Only drops the service reference, so getService returns null afterwards.
        service = null;
    }

    @Override
    public UamsService getService()
    {
        return service;
    }

    public  class  ElffLogService extends WriterLogService
    {
    }

}
