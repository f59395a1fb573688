/*
 * Exports stored objects into a series of XML files, either from a data manager service (file
 * mode) or from database tables through a JDBC pool (DB mode). init reads the configuration,
 * builds the list of object types to export and looks up the needed services, and activate opens
 * the export log. The inner service's exportObjects picks the properties file and target folder,
 * then readProperties loads per-type filters and attribute and property lists, and readObjects
 * walks each type through a helper, turning objects into XML nodes through the type's handler.
 * Output is split into files holding a fixed number of objects and directories holding a fixed
 * number of files. The current file's DOM document and type element are instance fields shared by
 * openNewFile, addObjectToFile and closeFile, so those must run in that order for each file.
 */
package mellano.uamsimpl.shared.obj.generator;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.tools.UamsExportService;
import mellano.uamsimpl.server.storage.rdbms.JDBCObjectPool;
import mellano.uamsimpl.shared.filter.HashSymbolTable;
import mellano.uamsimpl.shared.module.UamsEnvironmentLoader;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;
import mellano.uamsimpl.shared.obj.xml.Object2XmlHandler;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Module whose lifecycle runs init, then activate, then terminate; the service returned by
 * createService is an inner class that reads and overwrites this module's fields, so settings
 * changed by one export call carry over to the next.
 */
public class UamsObjectsExporterHelperModule extends UamsAbstractModule {

    /**
     * True makes init look up a UamsDataManager and readObjects use UamsExportFileHelper; false
     * makes init look up the JDBC pool and readObjects use UamsExportDBHelper.
     */
    protected boolean m_fileMode = false;

    /***************************************************************************************************************************
     * Parameters for all export types
     **************************************************************************************************************************/
    protected static final long PN_START_OBJECT_NUMBER = 1L;

    /**
     * After init this always ends with a separator, so relative paths are appended to it directly.
     */
    protected String m_uamsHomeDirectory = null;
    /**
     * Resolved against the home directory by setLogFile when it is relative and does not exist as
     * given.
     */
    protected String m_logFileLocation = null;
    protected String m_dtdFileLocation = null;
    protected boolean m_validateXml = false;
    /**
     * Overwritten by exportInput when positive, and the new value then stays for later export
     * calls.
     */
    protected int m_numberObjectsInFile = DEFAULT_NUMBER_OBJECTS_IN_FILE;
    /**
     * A value of zero or less turns off sub-directories, and every file goes straight into the
     * export folder.
     */
    protected int m_numberFilesInOneDirectory = DEFAULT_NUMBER_FILES_IN_ONE_DIRECTORY;

    protected Hashtable properties = null;
    /**
     * Null when no properties file is given; readProperties then exports every configured type
     * with no filter.
     */
    protected File propertiesFile = null;
    /**
     * Base folder for the output; readObjects writes files here or into sub-directories created
     * under it.
     */
    protected File exportFile = null;
    /**
     * Opened with autoflush by setLogFile during activate and closed in terminate; logExportInfo
     * writes to it.
     */
    protected PrintWriter m_exportLogger = null;
    /**
     * Names from the name attribute of each uamsObject element in the properties file, or null
     * when there is no file. Being static, it is shared by every instance of this class.
     */
    private static String[] objects;
    /**
     * This and the four lists below are indexed by position in the properties file (j in
     * readObjects), not by position in m_exportObjects.
     */
    private String[] filters;
    private Vector[] includedFields;
    private Vector[] excludedFields;
    private Vector[] excludedProperties;
    private Vector[] includedProperties;

    public static final int DEFAULT_EXPORT_START_INDEX = 0;
    public static final String PN_EXPORT_START_INDEX = "export.start.index";

    /**
     * Default row limit handed to the DB helper when max.block.size is not configured.
     */
    public static final int DEFAULT_MAX_BLOCK_SIZE = 500000;
    public static final String PN_MAX_BLOCK_SIZE = "max.block.size";
    private int m_maxBlockSize = 0;

    /***************************************************************************************************************************
     * Parameters for export of objects
     **************************************************************************************************************************/
    public static final String PN_NUMBER_OBJECTS_IN_FILE = "export.number.objects.file";
    /**
     * Default split size: a new file is opened after this many objects.
     */
    public static final int DEFAULT_NUMBER_OBJECTS_IN_FILE = 2500;

    public static final String PN_NUMBER_FILES_IN_ONE_DIRECTORY = "export.number.files.directory";
    public static final int DEFAULT_NUMBER_FILES_IN_ONE_DIRECTORY = 10;

    public static final String DEFAULT_TABLE_PREFIX = "SEC_";

    /**
     * Symbol Translation Handler
     */
    protected static final String PN_TRANSLATION_TABLE = "objects.name.map";

    /**
     * A null default means no symbol tables are built unless objects.name.map is configured.
     */
    protected static final String[] DEFAULT_TRANSLATION_TABLE = null;

    protected static final String PN_TABLE_PREFIX = "table.prefix";

    /**
     * Maps an object class name to its HashSymbolTable; get returns null for a class with no
     * entry, and that null is passed as is to the DB helper.
     */
    protected Hashtable<String, HashSymbolTable> m_symbolTable = new Hashtable<String, HashSymbolTable>();

    /***************************************************************************************************************************
     * Objects tag
     **************************************************************************************************************************/

    protected ExportUtils.ExportObject[] m_exportObjects = null;
    /**
     * The JDBC object pool.
     */
    protected JDBCObjectPool m_pool = null;
    protected String PN_JDBC_POOL_CLASS = "jdbc.pool.service";

    /**
     * Prepended to each table name in populateExportObjectsStructure, so init must read it before
     * that call.
     */
    protected String m_tablePrefix = "";

    /** Object Manager */
    protected UamsDataManager m_objectManager = null;

    /**
     * Service name for Object Manager.
     */
    protected String PN_OBJECT_MANAGER_SERVICE = "object.manager.service";

    /**
     * These four names are matched case-insensitively by getPropertyDBType and turned into 0 to 3.
     */
    public static final String ORACLE = "Oracle";
    public static final String DB2 = "DB2";
    public static final String MYSQL = "MySql";
    public static final String SQLSERVER = "SqlServer";

    public static final String PN_DB_TYPE = "db.type";
    public static final String DEFAULT_DB_TYPE = UamsObjectsExporterHelperModule.ORACLE;
    /**
     * 0 Oracle, 1 MySql, 2 DB2, 3 SqlServer; passed to the DB helper.
     */
    protected int m_dbType = 0;
    /**
     * Start object number. A value above 1 also seeds the running object counter in readObjects,
     * and exportObjects overwrites it whenever its input gives a positive number.
     */
    protected long m_startIndex = 0L;

    /**
     * The DOM document of the file that is open; created in openNewFile and cleared in closeFile.
     */
    Document m_document = null;

    /**
     * The type element of the open file, which collects one child node per exported object.
     */
    private Element typeNode = null;

    private static final String PN_EXPORT_OBJECTS = "export.objects";
    /**
     * An empty default gives zero export types, so the export loop does nothing.
     */
    private static final String[] DEFAULT_EXPORT_OBJECTS = new String[0];

    /**
     * Tag and attribute names used both when reading the properties file and when writing the
     * output.
     */
    public final static String TYPE = "type";
    public final static String ATTRIBUTE = "attribute";
    public final static String PROPERTY = "property";
    public final static String INCLUDED_ATTR = "includedAttributes";
    public final static String EXCLUDED_ATTR = "excludedAttributes";
    public final static String INCLUDED_PROP = "includedProperties";
    public final static String EXCLUDED_PROP = "excludedProperties";
    public final static String FILTER = "filter";
    public final static String OBJECT = "uamsObject";
    public final static String NAME = "name";

    protected UamsObjectFactory m_factory = null;

    // Enum for the return status of addObjectToFile method
    public enum ReturnStatus {
        /**
         * addObjectToFile returns success or nodeCreationError; readObjects ignores the returned
         * value and relies on m_failedObjects.
         */
        noHandlerDefined, nodeCreationError, success,
    }

    /**
     * When the failure count reaches exactly this value, addObjectToFile throws and the whole
     * export stops.
     */
    private int m_maxFailedObjects = 1000;
    /**
     * Reset to 0 at the start of every exportObjects call, and any non-zero value makes that call
     * return 8.
     */
    private int m_failedObjects = 0;
    private String m_exportPropertiesLocation = "";
    private String m_exportFilesLocation = "";
    /**
     * 0 means no end limit; it is only overwritten when the input gives a positive value.
     */
    private long m_endObjectNumber = 0L;

	/**
	 * Configured fallback for the properties file, used when the export input gives an empty
	 * string.
	 */
	private String m_propsFileLocation;
	/**
	 * Configured fallback for the export folder, used when the export input gives an empty string.
	 */
	private String m_fileLocationProp;

    /***************************************************************************************************************************
     * Parameters for export log
     **************************************************************************************************************************/
    public final static String PN_LOG_FILE_DEFINITION_LOCATION = "log.file.location";
    public final static String DEFAULT_LOG_FILE_DEFINITION_LOCATION = "uamsObjectsExporter.log";

    //Property name for object factory
    public final static String PN_OBJECT_FACTORY = "object.factory";

    public final static String PN_FILE_MODE = "file.mode";

    public final static String PN_PROPS_FILE_LOCATION = "props.file.location";
    /**
     * DEFAULT CONSTRUCTOR
     */
    public UamsObjectsExporterHelperModule() {
    }

    /**
     * Reads settings in a fixed order: the table prefix must be set before
     * populateExportObjectsStructure runs, and the mode flag decides which backend service must be
     * found. A missing service name or a failed lookup ends init with a configuration exception.
     */
    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException {
        super.init(ctx, props);
        m_logFileLocation = props.getString(PN_LOG_FILE_DEFINITION_LOCATION, DEFAULT_LOG_FILE_DEFINITION_LOCATION);
        // Each entry has the form className:spec and is split at its first colon by
        // populateObjsSymbolTables.
        String[] objectsSymbolTable = props.getStringArray(PN_TRANSLATION_TABLE, DEFAULT_TRANSLATION_TABLE);
        if (objectsSymbolTable != null) {
            populateObjsSymbolTables(objectsSymbolTable);
        }
        // Set number of files to put in one directory
        m_numberFilesInOneDirectory = props.getInt(PN_NUMBER_FILES_IN_ONE_DIRECTORY, DEFAULT_NUMBER_FILES_IN_ONE_DIRECTORY);
        // Set number of objects to put in one file
        m_numberObjectsInFile = props.getInt(PN_NUMBER_OBJECTS_IN_FILE, DEFAULT_NUMBER_OBJECTS_IN_FILE);

        // Set DB start index
        m_startIndex = props.getLong(PN_EXPORT_START_INDEX, DEFAULT_EXPORT_START_INDEX);

        // Set Max ResultSet size
        m_maxBlockSize = props.getInt(PN_MAX_BLOCK_SIZE, DEFAULT_MAX_BLOCK_SIZE);

        //Get the value for mellano.system.home (the environment loader resolves the home)
        m_uamsHomeDirectory = ((UamsEnvironmentLoader) ctx.lookup("system.properties")).getProperty("mellano.system.home", "");
        // Later code concatenates relative paths directly onto this value, so it must end with a
        // separator.
        if (!m_uamsHomeDirectory.endsWith("/")) {
            m_uamsHomeDirectory = m_uamsHomeDirectory + File.separatorChar;
        }

        // Get objects table prefix
        m_tablePrefix = props.getString(PN_TABLE_PREFIX, "");

        // File mode needs the object manager, while DB mode needs the JDBC pool; only one of them
        // is set.
        m_fileMode = props.getBoolean(PN_FILE_MODE, false);

        if (m_fileMode) {
            // file mode
            // init object manager
            String name = props.getString(PN_OBJECT_MANAGER_SERVICE, null);
            // File mode cannot work without a data manager, so a missing name stops init at once.
            if (name == null)
                throw new UamsConfigurationException("Service " + PN_OBJECT_MANAGER_SERVICE + " was not configured.");
            m_objectManager = (UamsDataManager) ctx.lookup(name);
            if (m_objectManager == null)
                throw new UamsConfigurationException("Service " + name + " was not found.");
        } else {
            // DB mode
            try {
                // Any exception from the lookup or from the cast is rewrapped as
                // UamsOperationException with the cause message appended.
                m_pool = (JDBCObjectPool) ctx.lookup(props.getString(PN_JDBC_POOL_CLASS, null));
            } catch (Exception oe) {
                throw new UamsOperationException("Failed to intialialize JDBC pool object."
                        + oe.getMessage());
            }
        }

        // Each entry is colon-separated with at least six fields; populateExportObjectsStructure
        // turns them into ExportObject records.
        String[] exportObjects = props.getStringArray(PN_EXPORT_OBJECTS, DEFAULT_EXPORT_OBJECTS);
        m_exportObjects = populateExportObjectsStructure(exportObjects);

        // get filters, including attribute and properties lists
        includedFields = new Vector[m_exportObjects.length];
        // Sized by the number of export types; readProperties replaces these arrays on every
        // export call.
        excludedFields = new Vector[m_exportObjects.length];
        includedProperties = new Vector[m_exportObjects.length];
        excludedProperties = new Vector[m_exportObjects.length];
        filters = new String[m_exportObjects.length];

        m_dbType = getPropertyDBType(props);

        //init object factory
        String name = props.getString(PN_OBJECT_FACTORY, null);
        // The factory is needed in both modes; it is only passed to the DB helper, but init fails
        // if it is missing.
        if (name == null)
            throw new UamsConfigurationException("Service " + PN_OBJECT_FACTORY + " was not configured.");
        m_factory = (UamsObjectFactory) ctx.lookup(name);
        if (m_factory == null)
            throw new UamsConfigurationException("Service " + name + " was not found.");

        // Both fallbacks are used only when the matching export input is an empty string.
        m_propsFileLocation = props.getString(PN_PROPS_FILE_LOCATION, null);
        m_fileLocationProp = props.getString("export.file.location", null);

    }

    /**
     * Splits each entry at its first colon: for "a.B:spec" the key is "a.B" and the text "spec"
     * builds the HashSymbolTable. An entry with no colon makes substring(0, -1) throw
     * StringIndexOutOfBoundsException, and a repeated class key replaces the earlier table.
     */
    private void populateObjsSymbolTables(String[] objectsSymbolTable) {
        int pos;
        int i;
        for (i = 0; i < objectsSymbolTable.length; i++) {
            pos = objectsSymbolTable[i].indexOf(':');
            m_symbolTable.put(objectsSymbolTable[i].substring(0, pos),
                    new HashSymbolTable(objectsSymbolTable[i].substring(pos + 1)));
        }
    }

    /**
     * Builds one ExportObject per entry: field 0 is the class name, field 1 is the table with
     * m_tablePrefix prepended and uppercased, field 2 is uppercased, and fields 3 to 5 are
     * trimmed. With prefix "SEC_", "a.B:users:id:x:y:z" gives table "SEC_USERS". An entry with
     * fewer than six fields throws ArrayIndexOutOfBoundsException.
     */
    private ExportUtils.ExportObject[] populateExportObjectsStructure(String[] exportObjects)
            throws UamsOperationException {
        ExportUtils.ExportObject[] expObjects = new ExportUtils.ExportObject[exportObjects.length];
        int i = 0;
        String[] tmp;
        while (i < exportObjects.length) {
            tmp = exportObjects[i].split(":");
            try {
                expObjects[i] = new ExportUtils.ExportObject(tmp[0].trim(), m_tablePrefix
                        + tmp[1].trim().toUpperCase(), tmp[2].trim().toUpperCase(), tmp[3].trim(),
                        tmp[4].trim(), tmp[5].trim());
                // i moves on only after a record is built, and any exception leaves the method, so
                // the loop cannot repeat an entry.
                i++;
            } catch (UamsOperationException uoe) {
                throw uoe;
            }
        }
        return expObjects;
    }

    /**
     * Compares without case, so "mysql" gives 1; an unknown name falls back to 0, the same as
     * Oracle.
     */
    private int getPropertyDBType(UamsConfigProperties props)
            throws UamsOperationException {
        String dbType = props.getString(PN_DB_TYPE, DEFAULT_DB_TYPE);
        int retDBType = 0;
        if (dbType.equalsIgnoreCase(UamsObjectsExporterHelperModule.ORACLE)) {
            retDBType = 0;
        } else if (dbType.equalsIgnoreCase(UamsObjectsExporterHelperModule.MYSQL)) {
            retDBType = 1;
        } else if (dbType.equalsIgnoreCase(UamsObjectsExporterHelperModule.DB2)) {
            retDBType = 2;
        } else if (dbType.equalsIgnoreCase(UamsObjectsExporterHelperModule.SQLSERVER)) {
            retDBType = 3;
        }
        return retDBType;
    }

    @Override
    public void activate() throws UamsOperationException {
        // Opens the export log before the base activation runs.
        setLogFile(m_logFileLocation, m_uamsHomeDirectory);
        super.activate();
    }

    @Override
    public void terminate() throws UamsOperationException {
        // Closes the log and drops the references; after this, logExportInfo only reaches
        // DebugLog, because writing to the null logger throws inside its catch.
        super.terminate();

        if (m_exportLogger != null) {
            m_exportLogger.close();
            m_exportLogger = null;
        }

        m_exportObjects = null;
        m_pool = null;
        m_exportObjects = null;
        m_factory = null;

        includedFields = null;
        excludedFields = null;
        includedProperties = null;
        excludedProperties = null;
        filters = null;
        m_symbolTable = null;
        m_objectManager = null;
    }

    @Override
    protected UamsService createService() throws UamsOperationException {
        // Each call returns a new inner service, but every instance shares this module's fields.
        return new UamsObjectsExporterService();
    }

    /**
     * Also acts as the SAX ErrorHandler that readProperties sets on its parser, so problems in the
     * properties file reach the export log.
     */
    protected class UamsObjectsExporterService implements UamsExportService, UamsService,
            ErrorHandler {

        /**
         * Object export method
         *
         * @param ticket
         * @param exportInput
         */
        public int exportObjects(String ticket, ExportUtils.ExportInput exportInput)
                throws UamsOperationException {

            // Returns 0 when every object was exported and 8 when the export threw or any object
            // failed.
            int status = 0;
            m_failedObjects = 0;

            // A non-empty input wins; an empty string falls back to the configured location; null
            // leaves the value from the previous call, so a file used once stays in use.
            if (exportInput.getExportProperties() != null) {
                if (!"".equals(exportInput.getExportProperties())) {
                    m_exportPropertiesLocation = exportInput.getExportProperties();
                } else if (m_propsFileLocation != null && !"".equals(m_propsFileLocation)) {
                    m_exportPropertiesLocation = m_propsFileLocation;
                }
            }
            // Resolves the chosen path to a File, or to null when none was given.
            setPropertiesFile(m_exportPropertiesLocation, m_uamsHomeDirectory);

            // A null input here sets the location to null, and setExportFile then falls back to
            // the home directory.
            if (!"".equals(exportInput.getExportFilesLocation())) {
                m_exportFilesLocation = exportInput.getExportFilesLocation();
            } else if (m_fileLocationProp != null && !"".equals(m_fileLocationProp)) {
                m_exportFilesLocation = m_fileLocationProp;
            }

            setExportFile(m_exportFilesLocation, m_uamsHomeDirectory);

            // Each override applies only when positive and is stored in a module field, so it also
            // affects later calls that give no value.
            if (exportInput.getNumberObjectsInFile() > 0) {
                m_numberObjectsInFile = exportInput.getNumberObjectsInFile();
            }
            if (exportInput.getNumberFilesInOneDirectory() > 0) {
                m_numberFilesInOneDirectory = exportInput.getNumberFilesInOneDirectory();
            }
            if (exportInput.getStartObjectNumber() > 0L) {
                m_startIndex = exportInput.getStartObjectNumber();
            }
            if (exportInput.getEndObjectNumber() > 0L) {
                m_endObjectNumber = exportInput.getEndObjectNumber();
            }

            try {
                // Reads the properties file first so readObjects sees the filters for this call.
                export(m_exportFilesLocation, m_numberObjectsInFile,
                        m_numberFilesInOneDirectory, m_startIndex,
                        m_endObjectNumber);
            } catch (UamsOperationException e1) {
                // Any operation failure, including reaching the failure limit, ends here with
                // status 8 rather than an exception.
                DebugLog.log(UamsLog.S_UAMS_ERROR,
                        UamsLog.F_UAMS_TOOLS,
                        "Export Finished With Errors: " + e1);
                // The export log stays open until the module terminates; each println flushes it.
                return 8;
            }

            // set failure status in case that part of the objects weren't exported
            if (m_failedObjects != 0) {
                // Objects whose XML conversion failed were skipped, so the export is reported as
                // partial.
                status = 8;
            }

            return status;
        }

        /**
         * An empty location falls back to the home directory, and if that is empty as well a
         * configuration exception is thrown. A relative path is appended to the home directory:
         * home "/opt/u/" and "out" give "/opt/u/out".
         */
        private void setExportFile(String exportFileLocation, String currentDir)
                throws UamsOperationException {
            if (exportFileLocation == null || exportFileLocation.equals("")) {
                if (currentDir == null || currentDir.equals("")) {
                    throw new UamsConfigurationException(
                            1700216);
                } else {
                    exportFileLocation = currentDir;
                }
            }
            try {
                exportFile = new File(exportFileLocation);
                if (!exportFile.isAbsolute()) {
                    exportFile = new File(currentDir + exportFileLocation);
                }
                logExportInfo("Export file: " + exportFile.getPath());
            } catch (Exception e) {
                String[] params = {exportFileLocation};
                throw new UamsConfigurationException(
                        1700217,
                        params);
            }
        }

        /**
         * Tries the path as given first, then under the home directory; if neither exists, or
         * anything else fails, a configuration exception naming the given path is thrown. An empty
         * path clears the file, which means no filtering.
         */
        private void setPropertiesFile(String propsFileLocation, String currentDir)
                throws UamsOperationException {
            if (propsFileLocation == null || propsFileLocation.equals("")) {
                propertiesFile = null;
            } else {
                try {
                    propertiesFile = new File(propsFileLocation);
                    if (!propertiesFile.exists()) {
                        propertiesFile = new File(currentDir + propsFileLocation);
                        if (!propertiesFile.exists()) {
                            String[] params = {propsFileLocation};
                            throw new UamsConfigurationException(
                                    1700217,
                                    params);
                        }
                    }
                    logExportInfo("Properties file: " + propertiesFile.getAbsolutePath());
                } catch (Exception e) {
                    String[] params = {propsFileLocation};
                    throw new UamsConfigurationException(
                            1700217,
                            params);
                }
            }
        }

        /**
         * Export of objects
         *
         * @param exportFilesLocation
         * @param numberObjectsInFile
         * @param numberFilesInOneDirectory
         * @param startObjectNumber
         * @throws UamsOperationException
         */
        private void export(String exportFilesLocation, int numberObjectsInFile,
                int numberFilesInOneDirectory, long startObjectNumber, long endObjectNumber)
                throws UamsOperationException {
            // read properties from file
            readProperties();

            // read objects
            readObjects(numberObjectsInFile, numberFilesInOneDirectory, startObjectNumber, endObjectNumber);
        }

        /**
         * Export data objects
         *
         * @param numberFilesInOneDirectory
         * @param startObjectNumber
         * @throws UamsOperationException
         */
        private void readObjects(int numberObjectsInFile,
                int numberFilesInOneDirectory, long startObjectNumber, long endObjectNumber)
                throws UamsOperationException {
            // filesCounter numbers the files of the current type, objectsInFileCounter counts
            // objects in the open file, tmp holds the type's object count, and
            // commonObjectsCounter is the running object number used in logs and failure messages.
            long filesCounter = 0, objectsInFileCounter = 0, tmp = 0, commonObjectsCounter = 0;
            boolean isKeyTable = false;
            String fileName = null;
            String curFilter = null;

            // Taken once per run, so every file and directory of this export carries the same
            // timestamp.
            String startProcessTimeString = getStartProcessTime();
            // When sub-directories are turned off, files are written directly into the export
            // folder.
            File tmpTartgetDir = exportFile;

            UamsObject obj = null;
            OutputStreamWriter tmpFile = null;
            ObjectHelper objHelper = null;

            // A start above 1 seeds the running counter with that number; otherwise counting
            // starts at 0.
            if (startObjectNumber > PN_START_OBJECT_NUMBER) {
                commonObjectsCounter = startObjectNumber;
            }

            // Get current thread's context classloader
            ClassLoader savedClassloader = Thread.currentThread()
                    .getContextClassLoader();
            // Get the current classloader; use this as the context classloader
            // for the thread
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

            // The context class loader is this class's loader for the whole export and is restored
            // in finally.
            try {
                // go over objects
                objectsLoop:
                for (int i = 0; i < m_exportObjects.length; i++) {

                    // Starts true so that, with no properties file, every configured type is
                    // exported.
                    boolean found = true;
                    // Declared outside the matching loop because the matched index is used later
                    // for the filter and for addObjectToFile; it stays 0 when there is no
                    // properties file.
                    int j = 0;
                    // verify that object has a definition in properties file
                    if (objects != null) {
                        // A type missing from the properties file is skipped entirely, and a
                        // listed type takes the filter at the same index j.
                        for (j = 0; j < objects.length; j++) {
                            found = false;
                            if (m_exportObjects[i].getObjClass().equals(objects[j])) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            continue;
                        } else {
                            if (filters.length > 0 && filters[j] != null) {
                                curFilter = filters[j];
                            }
                        }
                    }

                    // Marks crypto-key exports, which the DB helper is told about separately.
                    isKeyTable = m_exportObjects[i].getObjClass().equals(
                            UamsCryptoKey.class.getName());

                    String className = m_exportObjects[i].getObjClass();

                    // The helper supplies the object count and the objects one at a time; only the
                    // DB helper receives the start and end numbers and the block size.
                    if (m_fileMode) {
                        // file mode
                        objHelper = new UamsExportFileHelper(m_objectManager, className, curFilter);
                    } else {
                        // DB mode
                        objHelper = new UamsExportDBHelper(
                                m_symbolTable.get(className),
                                m_factory,
                                m_pool,
                                m_exportObjects[i].getObjTable(),
                                startObjectNumber, // the start index to start export from
                                endObjectNumber,
                                m_maxBlockSize,
                                curFilter,
                                m_exportObjects[i].getObjOrderField(),
                                m_dbType,
                                isKeyTable,
                                m_exportObjects[i].getObjBlobField());
                    }

                    // Used both to decide whether this type holds the start object and to shrink
                    // the start and end numbers for the next type.
                    tmp = objHelper.getObjectsCount();

                    // The start number is used up across types: with counts 100 and 50 and start
                    // 120, the first type is skipped and start becomes 20, so export begins at
                    // object 20 of the second type. A start of 0 is always within range.
                    if (startObjectNumber <= tmp) {
                        // create new file
                        startObjectNumber = 1;
                        // create dir if needed
                        if (numberFilesInOneDirectory > 0) {
                            // The first directory of every type has index 0.
                            tmpTartgetDir = createExportDir(m_exportObjects[i].getObjShortName(),
                                    0, startProcessTimeString);
                        }
                        fileName = generateFileName(tmpTartgetDir, filesCounter,
                                m_exportObjects[i].getObjShortName(), startProcessTimeString);
                        // Must run before addObjectToFile, since it creates the document and type
                        // element the objects are added to.
                        tmpFile = openNewFile(fileName, m_exportObjects[i].getObjClass());
                        filesCounter++;

                        while (true) {
                            obj = objHelper.getNext();
                            // no more objs
                            if (obj!= null) {
                                // The returned status is not checked; failures are counted in
                                // m_failedObjects instead.
                                addObjectToFile(tmpFile, obj, i,
                                        commonObjectsCounter, j);

                                objectsInFileCounter++;
                                commonObjectsCounter++;
                            } else {
                                // close the last file
                                closeFile(tmpFile, commonObjectsCounter);
                                // reset objects in file counter
                                objectsInFileCounter = 0;
                                // reset files counter
                                filesCounter = 0;
                                // end object reached, stop the export
                                if (((endObjectNumber > 0L)
                                        && (endObjectNumber <= tmp))) {
                                    break objectsLoop;
                                }
                                endObjectNumber = endObjectNumber
                                        - tmp;
                                // Leaves only the while loop, so the for loop moves on to the next
                                // type.
                                break;
                            }

                            // Create and close a new file in case that the max
                            // number of objects in a file has reached
                            if (objectsInFileCounter >= numberObjectsInFile) {
                                // close old file
                                closeFile(tmpFile, commonObjectsCounter);

                                // create new directory for export files if needed
                                if (numberFilesInOneDirectory > 0
                                        && (filesCounter % numberFilesInOneDirectory) == 0) {
                                    tmpTartgetDir = createExportDir(
                                            m_exportObjects[i].getObjShortName(), filesCounter
                                                    / numberFilesInOneDirectory,
                                            startProcessTimeString);
                                }
                                fileName = generateFileName(tmpTartgetDir, filesCounter,
                                        m_exportObjects[i].getObjShortName(), startProcessTimeString);
                                // reset objects in file counter
                                objectsInFileCounter = 0;
                                // create a new file
                                tmpFile = openNewFile(fileName, m_exportObjects[i].getObjClass());

                                // increase number of files
                                filesCounter++;
                            }
                        }// end of 'while' exporting objects
                    } else {
                        // skip the objects of this type
                        startObjectNumber = startObjectNumber - tmp;
                        // A skipped type's DB helper is closed here because the loop moves on
                        // without reading it.
                        if (objHelper instanceof UamsExportDBHelper) {
                            ((UamsExportDBHelper) objHelper).close();
                        }
                    }
                }// end of 'for' exporting objects
            } catch (UamsOperationException uoe) {
                // Recorded in the export log before exportObjects turns it into status 8.
                logExportInfo(uoe);
                throw uoe;
            } finally {
                // The writer may already be closed by closeFile; closing an OutputStreamWriter a
                // second time has no effect.
                if (tmpFile != null) {
                    try {
                        tmpFile.close();
                    } catch (IOException ioe) {
                        // already reported by the export flow
                    }
                }
                // Closes the DB helper of the last type that was handled, whether the loop ended
                // normally or by exception.
                if (objHelper instanceof UamsExportDBHelper) {
                    ((UamsExportDBHelper) objHelper).close();
                }
                // Reset the classloader for the thread to initial state
                Thread.currentThread().setContextClassLoader(savedClassloader);
            }
        }

        /**
         * Opens and initialize new file
         *
         * @param fileName    the name of the file
         * @param object
         * @return OutputStreamWriter object
         * @throws UamsOperationException
         */
        private OutputStreamWriter openNewFile(String fileName, String object)
                throws UamsOperationException {

            OutputStreamWriter fileWriter = null;
            try {
                // UTF-8 matches the encoding named in the XML declaration written below.
                fileWriter = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                String[] params = {fileName};
                UamsOperationException uoe = new UamsOperationException(
                        1700225,
                        1,
                        params,
                        e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TOOLS, uoe);
                throw uoe;
            } catch (FileNotFoundException e) {
                String[] params = {fileName};
                UamsOperationException uoe = new UamsOperationException(
                        1700226,
                        1,
                        params,
                        e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TOOLS, uoe);
                throw uoe;
            }

            try {
                // Writes the declaration, an inline DTD and the opening root tag; closeFile writes
                // the type element and the closing root tag.
                fileWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                fileWriter
                        .write("<!DOCTYPE uamsObjects[\n"
                                + "<!ELEMENT uamsObjects (type+)>\n"
                                + "<!ELEMENT type (uamsObject+)>\n"
                                + "<!ELEMENT uamsObject (objName, className, attributeList?, propertyList?)>\n"
                                + "<!ELEMENT propertyList (property*)>\n"
                                + "<!ELEMENT attributeList (attribute*)>\n"
                                + "<!ELEMENT attribute (key, datatype, value)>\n"
                                + "<!ELEMENT property (key, datatype, value)>\n"
                                + "<!ELEMENT value (#PCDATA | array | uamsObject)*>\n"
                                + "<!ELEMENT key (#PCDATA)>\n"
                                + "<!ELEMENT className (#PCDATA)>\n"
                                + "<!ELEMENT objName (#PCDATA)>\n"
                                + "<!ELEMENT datatype (#PCDATA)>\n"
                                + "<!ELEMENT array (array-entry*)>\n"
                                + "<!ELEMENT array-entry (value*)>\n"
                                + "<!ATTLIST type name CDATA #REQUIRED>\n"
                                + "<!ATTLIST property mandatory (true | false) \"true\">\n"
                                + "<!ATTLIST attribute mandatory (true | false) \"true\">\n"
                                + "<!ATTLIST property trim (true | false) \"true\">\n" + "]>\n");

                fileWriter.write("<uamsObjects>\n");
            } catch (IOException e) {
                String[] params = {fileName};
                UamsOperationException uoe = new UamsOperationException(
                        1700227,
                        1,
                        params,
                        e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TOOLS, uoe);
                throw uoe;
            }
            // Use the factory to create a new DocumentBuilder
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = null;

            try {
                builder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                String[] params = {fileName};
                UamsOperationException uoe = new UamsOperationException(
                        1700228,
                        1,
                        params,
                        e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TOOLS, uoe);
                throw uoe;
            }
            // Create a new Document
            if (builder != null) {
                // The type element is created by this document but never appended to it; closeFile
                // serializes that element on its own.
                m_document = builder.newDocument();
                // Create the type node holding the exported objects
                typeNode = m_document.createElement(TYPE);
                typeNode.setAttribute(NAME, object);
            }
            logExportInfo("New file " + fileName + " has been created.");
            return fileWriter;
        }

        /**
         * Adds object as XML node in XML tree
         *
         * @param fileWriter
         * @param obj
         * @param i
         * @throws UamsOperationException
         */
        protected ReturnStatus addObjectToFile(OutputStreamWriter fileWriter, UamsObject obj,
                int i, long objNumber, int j)
                throws UamsOperationException {

            Vector<String> includedFlds = new Vector<String>();
            Vector<String> excludedFlds = new Vector<String>();
            Vector<String> includedProps = new Vector<String>();
            Vector<String> excludedProps = new Vector<String>();

            // Takes the lists at the properties-file index j when present, and keeps the empty
            // lists when j is past the end.
            if (includedFields.length > j) {
                includedFlds = includedFields[j];
            }
            if (excludedFields.length > j) {
                excludedFlds = excludedFields[j];
            }
            if (includedProperties.length > j) {
                includedProps = includedProperties[j];
            }
            if (excludedProperties.length > j) {
                excludedProps = excludedProperties[j];
            }

            Object2XmlContext context = new Object2XmlContext(includedFlds,
                    excludedFlds, includedProps, excludedProps);

            // Each export type has its own handler; an object that is not an Object2XmlHandler
            // fails the cast with ClassCastException.
            Object temp = m_exportObjects[i].getObjXmlHandler();

            Object2XmlHandler handler = (Object2XmlHandler) temp;

            Node node = null;
            try {
                // The node is built in m_document because DOM only lets typeNode take children
                // owned by the same document.
                node = handler.exportObject(obj, m_document, context);
            } catch (UamsException ue) {
                // The message names the object, its type short name in uppercase and its running
                // number.
                String[] params = {obj.getName(),
                        m_exportObjects[i].getObjShortName().toUpperCase(),
                        ((Long) objNumber).toString()};
                UamsOperationException uoe = new UamsOperationException(
                        1700234,
                        params, ue);
                logExportInfo(uoe);
                m_failedObjects++;
                // Checked for equality after each increment, so the exception is thrown exactly
                // once, at the limit; the counter starts again at 0 on the next exportObjects
                // call.
                if (m_failedObjects == m_maxFailedObjects) {
                    String[] params1 = {Long.valueOf(m_failedObjects).toString()};
                    UamsOperationException uoe1 = new UamsOperationException(
                            1700235, params1);
                    throw uoe1;
                }
                // The object is left out of the file and the export goes on.
                return ReturnStatus.nodeCreationError;
            }

            typeNode.appendChild(node);

            return ReturnStatus.success;
        }

        /**
         * Closes current file
         *
         * @param fileWriter
         * @param lastObjectInFile
         *          last object number in file
         * @throws UamsOperationException
         */
        protected void closeFile(OutputStreamWriter fileWriter, long lastObjectInFile)
                throws UamsOperationException {
            // A new transformer is made for each file close.
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = null;

            try {
                transformer = tFactory.newTransformer();
            } catch (TransformerConfigurationException e) {
                UamsOperationException uoe = new UamsOperationException(
                        1700229, e);
                logExportInfo(uoe);
                throw uoe;
            }
            // No declaration, because openNewFile already wrote one together with the DTD; no
            // indentation, so the type element is written on one line.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");

            // write DOM into the file
            StringWriter sw = new StringWriter();
            // Serializes only the type element and its objects into a string buffer.
            DOMSource dom = new DOMSource(typeNode);
            StreamResult sr = new StreamResult(sw);
            try {
                transformer.transform(dom, sr);
            } catch (TransformerException e) {
                UamsOperationException uoe = new UamsOperationException(
                        1700230, e);
                logExportInfo(uoe);
                throw uoe;
            }

            try {
                // The type content must go before the closing root tag written next; the writer is
                // then flushed and closed.
                fileWriter.write(sw.getBuffer().toString());
                fileWriter.write("</uamsObjects>\n");
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                UamsOperationException uoe = new UamsOperationException(
                        1700231, e);
                logExportInfo(uoe);
                throw uoe;
            }
            logExportInfo("File closed, last object number in file: " + lastObjectInFile);
            // Cleared so the next file starts with a new document; openNewFile must run before the
            // next addObjectToFile.
            m_document = null;
            typeNode = null;
        }

        /**
         * Reads properties objects location
         * from property file
         *
         * @throws UamsOperationException
         */
        private void readProperties()
                throws UamsOperationException {
            // The properties table is replaced with an empty one on every call.
            properties = new Hashtable();
            if (propertiesFile == null) {
                // With no file, objects is null so every type is exported, and the lists are reset
                // to arrays of nulls sized by the number of export types.
                objects = null;
                filters = new String[m_exportObjects.length];
                includedFields = new Vector[m_exportObjects.length];
                excludedFields = new Vector[m_exportObjects.length];
                includedProperties = new Vector[m_exportObjects.length];
                excludedProperties = new Vector[m_exportObjects.length];
                return;
            }

            // Get current thread's context classloader
            ClassLoader savedClassloader = Thread.currentThread()
                    .getContextClassLoader();
            // Get the current classloader; use this as the context classloader
            // for the thread
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

            FileInputStream fis = null;
            try {
                // Open the properties file
                fis = new FileInputStream(propertiesFile);

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Ignoring whitespace only takes effect on a validating parser, so validation is
                // switched on as well, against the DTD the file declares.
                dbf.setIgnoringElementContentWhitespace(true);
                dbf.setValidating(true);
                // do not resolve external entities
                try {
                    // A parser that does not support these features throws
                    // ParserConfigurationException, which is ignored so parsing can go on.
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException pce) {
                    // feature not supported by the parser
                }
                DocumentBuilder db = dbf.newDocumentBuilder();

                // error and fatalError rethrow after logging, so an invalid file aborts the parse;
                // warnings are only logged.
                db.setErrorHandler(this);
                Document document = db.parse(fis);

                // Returns every uamsObject element in document order, at any depth.
                NodeList objectNodes = document.getElementsByTagName(OBJECT);

                // All six arrays share the index i here, which readObjects later uses as j.
                objects = new String[objectNodes.getLength()];
                filters = new String[objectNodes.getLength()];
                includedFields = new Vector[objectNodes.getLength()];
                excludedFields = new Vector[objectNodes.getLength()];
                includedProperties = new Vector[objectNodes.getLength()];
                excludedProperties = new Vector[objectNodes.getLength()];
                for (int i = 0; i < objectNodes.getLength(); i++) {
                    NamedNodeMap attributes = objectNodes.item(i).getAttributes();
                    // The name attribute is required; if it is missing, the NullPointerException
                    // is caught below and becomes a configuration exception.
                    String objectName = attributes.getNamedItem(NAME).getNodeValue();
                    objects[i] = objectName;

                    // get filter node, if it exists for current object
                    NodeList filterNode = ((Element) objectNodes.item(i)).getElementsByTagName(FILTER);
                    // A missing filter element gives "", and readObjects then passes that empty
                    // filter on.
                    if (filterNode.getLength() == 0) {
                        filters[i] = "";
                    } else {
                        // The filter text is the trimmed value of the first child of the first
                        // filter element.
                        filters[i] = filterNode.item(0).getChildNodes().item(0).getNodeValue().trim();
                    }

                    // get included attribute list node, if it exists for current object
                    NodeList includedAttrNodes = ((Element) objectNodes.item(i)).getElementsByTagName(INCLUDED_ATTR);

                    // Only the first includedAttributes element is read; each attribute inside it
                    // is trimmed and stored in uppercase.
                    includedFields[i] = new Vector();

                    if (includedAttrNodes.getLength() != 0) {
                        NodeList includedAttrList = ((Element) includedAttrNodes.item(0))
                                .getElementsByTagName(ATTRIBUTE);
                        for (int j = 0; j < includedAttrList.getLength(); j++) {
                            String fieldName = includedAttrList.item(j).getChildNodes().item(0).
                                    getNodeValue().trim();
                            includedFields[i].addElement(fieldName.toUpperCase());
                        }
                    }

                    // get excluded attribute list node, if it exists for current object
                    NodeList excludedAttrNodes = ((Element) objectNodes.item(i)).getElementsByTagName(EXCLUDED_ATTR);

                    // The excluded attributes are read the same way as the included ones: from the
                    // first element only, trimmed and uppercased.
                    excludedFields[i] = new Vector();
                    if (excludedAttrNodes.getLength() != 0) {
                        NodeList excludedAttrList = ((Element) excludedAttrNodes.item(0))
                                .getElementsByTagName(ATTRIBUTE);
                        for (int j = 0; j < excludedAttrList.getLength(); j++) {
                            String fieldName = excludedAttrList.item(j).getChildNodes().item(0).
                                    getNodeValue().trim();
                            excludedFields[i].addElement(fieldName.toUpperCase());
                        }
                    }

                    // get included properties node, if it exists for current object
                    NodeList includedPropNodes = ((Element) objectNodes.item(i)).getElementsByTagName(INCLUDED_PROP);

                    // The property lists are read the same way as the attribute lists, with
                    // property children.
                    includedProperties[i] = new Vector();

                    if (includedPropNodes.getLength() != 0) {
                        NodeList includedPropList = ((Element) includedPropNodes.item(0))
                                .getElementsByTagName(PROPERTY);
                        for (int j = 0; j < includedPropList.getLength(); j++) {
                            String fieldName = includedPropList.item(j).getChildNodes().item(0).
                                    getNodeValue().trim();
                            includedProperties[i].addElement(fieldName.toUpperCase());
                        }
                    }

                    // get excluded properties node, if it exists for current object
                    NodeList excludedPropNodes = ((Element) objectNodes.item(i)).getElementsByTagName(EXCLUDED_PROP);

                    excludedProperties[i] = new Vector();
                    if (excludedPropNodes.getLength() != 0) {
                        NodeList excludedPropList = ((Element) excludedPropNodes.item(0))
                                .getElementsByTagName(PROPERTY);
                        for (int j = 0; j < excludedPropList.getLength(); j++) {
                            String fieldName = excludedPropList.item(j).getChildNodes().item(0).
                                    getNodeValue().trim();
                            excludedProperties[i].addElement(fieldName.toUpperCase());
                        }
                    }
                }// end of 'for' all object nodes
            } catch (Exception e) {
                String[] params = {propertiesFile.getAbsolutePath()};
                throw new UamsConfigurationException(
                        1700218,
                        params);
            } finally {
                // The stream is closed even when parsing failed, and the class loader is restored
                // last.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                        // the properties are already read
                    }
                }

                // Reset the classloader for the thread to initial state
                Thread.currentThread().setContextClassLoader(savedClassloader);
            }
        }

        /**
         * Logs the position and rethrows, so a validation error stops readProperties.
         */
        public void error(SAXParseException exception) throws SAXException {
            logExportInfo(exception + " LineNumber:" + exception.getLineNumber()
                    + ", ColumnNumber:" + exception.getColumnNumber());
            throw exception;
        }

        /**
         * Logs the position and rethrows, so the parse stops.
         */
        public void fatalError(SAXParseException exception) throws SAXException {
            logExportInfo(exception + " LineNumber:" + exception.getLineNumber()
                    + ", ColumnNumber:" + exception.getColumnNumber());
            throw exception;
        }

        /**
         * Only logs, so parsing continues after a warning.
         */
        public void warning(SAXParseException exception) throws SAXException {
            logExportInfo(exception + " LineNumber:" + exception.getLineNumber()
                    + ", ColumnNumber:" + exception.getColumnNumber());
        }

        /**
         * Writes info into the export log
         *
         * @param msg
         */
        private void logExportInfo(Object msg) {
            // A Throwable is logged with its full stack trace and anything else through toString;
            // any failure while writing, such as a null logger after terminate, goes only to
            // DebugLog.
            try {
                if (msg instanceof Throwable) {
                    StringWriter sw = new StringWriter();
                    ((Throwable) msg).printStackTrace(new PrintWriter(sw));
                    m_exportLogger.println(sw.getBuffer().toString());
                } else {
                    m_exportLogger.println(msg.toString());
                }
            } catch (Exception e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TOOLS, "Error writing exporter log file.");
            }
        }

        /**
         * Builds dir/export_<number>_<shortName>_<timestamp>.xml; with directory D, number 3 and
         * short name "usr" this gives D/export_3_usr_<timestamp>.xml.
         */
        private String generateFileName(File dirToWrite, long fileNumber,
                String objectTypeShortName, String startProcessDate) {
            StringBuffer fileNameBuff = new StringBuffer();
            fileNameBuff.append("export_");
            fileNameBuff.append(fileNumber + "_");
            fileNameBuff.append(objectTypeShortName + "_");
            fileNameBuff.append(startProcessDate);
            String fileName = dirToWrite.getPath() + File.separatorChar + fileNameBuff.toString()
                    + ".xml";
            return fileName;
        }

        /**
         * Builds the path exportFile/<shortName>_export_dir_<n>_<timestamp>; mkdirs returns false
         * when the directory already exists or cannot be made, and that is only logged, so the
         * File is returned either way.
         */
        private File createExportDir(String containsObjects, long dirNumber,
                String startProcessTime) {
            String dirName = exportFile.getPath() + File.separatorChar + containsObjects
                    + "_export_dir_" + dirNumber + "_" + startProcessTime;
            File createdDir = new File(dirName);
            boolean success = createdDir.mkdirs();
            String msg = "";
            if (success) {
                msg = "Directory created: " + dirName;
            } else {
                msg = "Directory " + dirName + " creation failure.";
            }
            logExportInfo(msg);
            return createdDir;
        }

        private String getStartProcessTime() {
            long startProcessTimeLong = System.currentTimeMillis();
            // Pattern is day-month-year, then hour of day 1 to 24 (kk), minutes without zero
            // padding (single m) and seconds, using only hyphens and an underscore so the result
            // works inside file names.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_kk-m-ss");
            String startProcessTimeString = dateFormat.format(new Date(startProcessTimeLong));
            return startProcessTimeString;
        }
    }

    /**
     * The path is used as given if it exists, otherwise a relative one is resolved relative to the home
     * directory. FileWriter truncates the log on each activation, and println flushes
     * automatically.
     */
    private void setLogFile(String logFileLocation, String currentDir)
            throws UamsOperationException {
        File logFile = new File(logFileLocation);
        // An absolute path, or a relative one that already exists, is used as given.
        if (!logFile.exists() && !logFile.isAbsolute()) {
            logFile = new File(currentDir + logFileLocation);
        }
        // Closes any earlier log so a repeated activate does not leave a writer open.
        if (m_exportLogger != null) {
            m_exportLogger.close();
        }
        try {
            m_exportLogger = new PrintWriter(new FileWriter(logFile), true);
        } catch (IOException e) {
            // The configuration exception names the configured location, not the resolved path.
            String[] params = {logFileLocation};
            throw new UamsConfigurationException(
                    1700215, params);
        }
    }
}
