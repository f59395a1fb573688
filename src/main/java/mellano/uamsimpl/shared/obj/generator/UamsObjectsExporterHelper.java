/*
 * Writes the stored objects of selected types to one XML file. exportUamsObjects first calls init,
 * which reads file locations and builds a map from type class name to Object2XmlHandler. It then
 * opens the log and resolves the optional selection file and the export file against the home
 * directory. export reads the selection file, listing types with a filter and included or excluded
 * attributes and properties, into static parallel arrays. readObjects then queries UamsDataManager
 * per type and lets that type's handler turn each object into a DOM node. Each type element is
 * written in turn, with progress and errors going to the log writer.
 */
package mellano.uamsimpl.shared.obj.generator;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;
import mellano.uamsimpl.shared.obj.xml.Object2XmlHandler;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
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

public class UamsObjectsExporterHelper implements ErrorHandler {
    /**
     * Tag and attribute names: OBJECT, FILTER and the include and exclude names are read from the
     * selection file, while TYPE and NAME label each type element written to the export.
     */
    public static final String TYPE = "type";
    public static final String ATTRIBUTE = "attribute";
    public static final String PROPERTY = "property";
    public static final String INCLUDED_ATTR = "includedAttributes";
    public static final String EXCLUDED_ATTR = "excludedAttributes";
    public static final String INCLUDED_PROP = "includedProperties";
    public static final String EXCLUDED_PROP = "excludedProperties";
    public static final String FILTER = "filter";
    public static final String OBJECT = "uamsObject";
    public static final String NAME = "name";

    /**
     * Passed unchanged to getObjects for every exported type, together with that type's filter and
     * type id.
     */
    public static final int NUMBER_OF_OBJECTS = 10000000;

    public static final String PN_OBJECT_HANDLERS = "spec.handlers";

    /**
     * Default for spec.handlers. Each entry is "type class name : handler class name", and init
     * splits it on the colon and trims both halves.
     */
    private static final String[] DEFAULT_OBJECT_HANDLERS = {
            "mellano.uams.UamsUser : mellano.uamsimpl.shared.obj.xml.impl.UamsUser2XmlHandler",
            "mellano.uams.UamsRole : mellano.uamsimpl.shared.obj.xml.impl.UamsRole2XmlHandler",
            "mellano.uams.obj.UamsNamespace : mellano.uamsimpl.shared.obj.xml.impl.UamsNamespace2XmlHandler",
            "mellano.uams.obj.UamsResource : mellano.uamsimpl.shared.obj.xml.impl.UamsResource2XmlHandler",
            "mellano.uams.authz.policy.UamsPolicy : mellano.uamsimpl.shared.obj.xml.impl.UamsPolicy2XmlHandler",
            "mellano.uams.crypto.UamsCryptoKey : mellano.uamsimpl.shared.obj.xml.impl.UamsCryptoKey2XmlHandler",
            "mellano.uamsx.acm.shared.obj.ACMRole : mellano.uamsx.acm.shared.obj.xml.impl.ACMUamsRole2XmlHandler",
            "mellano.uamsx.acm.shared.obj.ACMEnvironmentItem : mellano.uamsx.acm.shared.obj.xml.impl.ACMUamsEnvItem2XmlHandler",
            "mellano.uamsx.acm.shared.obj.ACMEnvironment : mellano.uamsx.acm.shared.obj.xml.impl.ACMUamsEnvironment2XmlHandler",
            "mellano.uamsx.acm.shared.obj.ACMLogicEnvironment : mellano.uamsx.acm.shared.obj.xml.impl.ACMUamsLogicEnv2XmlHandler"
    };
    /**
     * Configuration keys and default locations read by init. The setters turn relative locations
     * into paths under the home directory.
     */
    public static final String PN_PROPS_FILE_LOCATION = "props.file.location";
    public static final String PN_EXPORT_FILE_LOCATION = "export.file.location";
    public static final String DEFAULT_EXPORT_FILE_LOCATION = "uams_export.xml";
    public static final String PN_LOG_FILE_DEFINITION_LOCATION = "log.file.location";
    public static final String DEFAULT_LOG_FILE_DEFINITION_LOCATION = "uamsObjectsExporter.log";


    protected String m_propsFileLocation = null;
    protected String m_logFileLocation = null;
    protected String m_exportFileLocation = null;
    protected String m_dtdFileLocation = null;
    protected boolean m_validateXml = false;
    /**
     * Type class name to handler instance, built by init; one handler instance serves every object
     * of its type.
     */
    protected Hashtable m_handlers = null;

    protected Hashtable properties = null;
    /**
     * Null means no selection file was configured, and every type known to the data manager is
     * exported.
     */
    protected File propertiesFile = null;
    protected File exportFile = null;
    /**
     * Opened by setLogFile and closed in the finally block of exportUamsObjects; logExportInfo
     * writes through it.
     */
    protected PrintWriter m_exportLogger = null;

    /**
     * Static, so shared by all instances. The six arrays are parallel: entry i of each describes
     * type objects[i]. readProperties either rebuilds them or sets objects to null on every
     * export.
     */
    private static String[] objects;
    private static String[] filters;
    private static Vector[] includedFields;
    private static Vector[] excludedFields;
    private static Vector[] excludedProperties;
    private static Vector[] includedProperties;

    /**
     * Rebuilds m_handlers on each call. A missing props.file.location leaves m_propsFileLocation
     * null, which later selects every type.
     */
    public void init(UamsConfigProperties props)
            throws mellano.uams.UamsOperationException {
        m_propsFileLocation = props.getString(PN_PROPS_FILE_LOCATION, null);
        m_exportFileLocation = props.getString(PN_EXPORT_FILE_LOCATION, DEFAULT_EXPORT_FILE_LOCATION);
        m_logFileLocation = props.getString(PN_LOG_FILE_DEFINITION_LOCATION, DEFAULT_LOG_FILE_DEFINITION_LOCATION);
        String[] obj_handlers = props.getStringArray(PN_OBJECT_HANDLERS, DEFAULT_OBJECT_HANDLERS);
        m_handlers = new Hashtable();

        for (int i = 0; i < obj_handlers.length; i++) {
            String[] parts = (obj_handlers[i]).split(":");

            // An entry with no colon, or with more than one, is rejected before any class is
            // loaded.
            if (parts.length != 2) {
                throw new UamsConfigurationException("Invalid object constructor configuration: " + obj_handlers[i]);
            }

            String objClassName = parts[0].trim();
            Object2XmlHandler handler = null;

            try {
                // The handler is loaded by name and created through its no-argument constructor.
                // Any failure, including a class that is not an Object2XmlHandler, becomes a
                // UamsOperationException with the class name appended.
                handler = (Object2XmlHandler) (Class.forName(parts[1].trim())).newInstance();
            } catch (Exception e) {
                throw new UamsOperationException(UamsException.getNestedMessage(e) + parts[1]);
            }
            // A later entry for the same type class replaces an earlier one.
            m_handlers.put(objClassName, handler);
        }
    }


    /**
     * Order matters. init must fill the locations before the files are resolved, and the log file
     * is opened first so the other setters can log. The mellano.system.home system property must be
     * set.
     */
    public void exportUamsObjects(UamsProperties uamsServicesTable, UamsConfigProperties props)
            throws UamsOperationException, UamsSecurityException {
        init(props);
        String uamsHomeDirectory = System.getProperty("mellano.system.home");
        // Adds a trailing separator so the setters can join paths by plain concatenation. For
        // example "/opt/home" becomes "/opt/home/", and a relative log name "x.log" that is not
        // found becomes "/opt/home/x.log".
        if (!uamsHomeDirectory.endsWith("/"))
            uamsHomeDirectory = uamsHomeDirectory + "/";

        setLogFile(m_logFileLocation, uamsHomeDirectory);
        setPropertiesFile(m_propsFileLocation, uamsHomeDirectory);
        setExportFile(m_exportFileLocation, uamsHomeDirectory);

        try {
            export();
        } finally {
            try {
                m_exportLogger.flush();
                m_exportLogger.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A relative location that does not exist as given is taken relative to the home directory. FileWriter
     * truncates the file, and the writer flushes on every println.
     */
    private void setLogFile(String m_logFileLocation, String uamsHomeDirectory) throws UamsOperationException {
        File logFile = new File(m_logFileLocation);
        if (!logFile.exists() && !logFile.isAbsolute()) {
            logFile = new File(uamsHomeDirectory + m_logFileLocation);
        }
        try {
            m_exportLogger = new PrintWriter(new FileWriter(logFile), true);
        } catch (IOException e) {
            throw new UamsConfigurationException("Problem with log file: " + m_logFileLocation + " : " + e);
        }
    }

    private void setExportFile(String exportFileLocation, String currentDir) throws UamsOperationException {
        // Unlike the selection file, the export location is required, and an empty string is a
        // configuration error.
        if ((exportFileLocation != null) && (!exportFileLocation.equals(""))) {
            try {
                exportFile = new File(exportFileLocation);
                // Unlike the log file, a relative export path is always placed under the home
                // directory, even if it exists relative to the working directory. The file itself
                // is not checked or created here.
                if (!exportFile.isAbsolute()) {
                    exportFile = new File(currentDir + exportFileLocation);
                }
                logExportInfo("Export file: " + exportFile.getPath());
            } catch (Exception e) {
                throw new UamsConfigurationException("Invalid export properties file: "
                        + exportFileLocation + " : " + e);
            }
        } else {
            throw new UamsConfigurationException("Export file location parameter is misiing");
        }
    }

    private void setPropertiesFile(String propsFileLocation, String currentDir) throws UamsOperationException {
        if ((propsFileLocation != null) && (!propsFileLocation.equals(""))) {
            try {
                propertiesFile = new File(propsFileLocation);
                // The selection file is tried first as given and then with the home directory
                // prefixed; if neither exists, the export stops.
                if (!propertiesFile.exists()) {
                    propertiesFile = new File(currentDir + propsFileLocation);
                    if (!propertiesFile.exists()) {
                        // The catch just below catches this and rethrows a new
                        // UamsConfigurationException whose message contains this one.
                        throw new UamsConfigurationException("Invalid export properties file: " + propsFileLocation);
                    }
                }
                logExportInfo("Properties file: " + propertiesFile.getAbsolutePath());
            } catch (Exception e) {
                throw new UamsConfigurationException("Invalid export properties file: "
                        + propsFileLocation + " : " + e);
            }
        }
        else
            propertiesFile = null;
    }

    /**
     * readProperties must run first because it fills or clears the static arrays that readObjects
     * indexes.
     */
    private void export() throws UamsOperationException {
        /* Read properties */
        readProperties();

        /* Read objects */
        readObjects();
    }

    private void readObjects() throws UamsOperationException {

        // The context class loader is set to this class's loader while the JAXP factories below
        // are created and used. It is restored in the finally block, even on failure.
        ClassLoader savedClassloader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

        OutputStreamWriter fileWriter = null;
        try {
            // Read object lists - either from properties file or from our internal list
            UamsDataManager um = (UamsDataManager) UamsSystem.getService(null,
                    "UamsDataManager");

            // objects is null only when no selection file was read. Then every type is exported,
            // with null filters and null include and exclude lists.
            if (objects == null) {
                objects = um.getTypes();
                includedFields = new Vector[objects.length];
                excludedFields = new Vector[objects.length];

                includedProperties = new Vector[objects.length];
                excludedProperties = new Vector[objects.length];

                filters = new String[objects.length];
            }

            // Logs every type known to the data manager, whether or not it is exported.
            String[] typeNames = um.getTypes();
            for (int i = 0; i < typeNames.length; i++) {
                logExportInfo(typeNames[i]);
            }

            // One transformer serializes each type element separately. Because the XML declaration
            // is omitted, each fragment can follow the header written by hand below.
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            // Always omit the XML Declaration
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");

            // FileOutputStream replaces any existing export file. The UTF-8 writer matches the
            // encoding named in the declaration written next.
            fileWriter = new OutputStreamWriter(new FileOutputStream(exportFile), "UTF-8");
            fileWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            // An internal DTD declares the layout the loop fills: a uamsObjects root holding type
            // elements, each holding uamsObject elements.
            fileWriter.write("<!DOCTYPE uamsObjects[\n" +
                    "<!ELEMENT uamsObjects (type+)>\n" +
                    "<!ELEMENT type (uamsObject+)>\n" +
                    "<!ELEMENT uamsObject (objName, className, attributeList?, propertyList?)>\n" +
                    "<!ELEMENT propertyList (property*)>\n" +
                    "<!ELEMENT attributeList (attribute*)>\n" +
                    "<!ELEMENT attribute (key, datatype, value)>\n" +
                    "<!ELEMENT property (key, datatype, value)>\n" +
                    "<!ELEMENT value (#PCDATA | array | uamsObject)*>\n" +
                    "<!ELEMENT key (#PCDATA)>\n" +
                    "<!ELEMENT className (#PCDATA)>\n" +
                    "<!ELEMENT objName (#PCDATA)>\n" +
                    "<!ELEMENT datatype (#PCDATA)>\n" +
                    "<!ELEMENT array (array-entry*)>\n" +
                    "<!ELEMENT array-entry (value*)>\n" +
                    "<!ATTLIST type name CDATA #REQUIRED>\n" +
                    "<!ATTLIST property mandatory (true | false) \"true\">\n" +
                    "<!ATTLIST attribute mandatory (true | false) \"true\">\n" +
                    "<!ATTLIST property trim (true | false) \"true\">\n" +
                    "]>\n");
            fileWriter.write("<uamsObjects>\n");

            // Each type is handled on its own: an exception for one type is logged by the catch at
            // the end of the loop body, and the loop moves on to the next type.
            for (int i = 0; i < objects.length; i++) {
                int counter = 0;  // counter number of exported objects
                try {
                    String object = objects[i];
                    // create context for handler
                    Object2XmlContext context = new Object2XmlContext(includedFields[i], excludedFields[i], includedProperties[i], excludedProperties[i]);
                    int objectType = um.getTypeId(object);

                    // check handler
                    Object2XmlHandler handler;
                    // A type with no handler is logged and skipped, so nothing is written for it.
                    Object handlerEntry = m_handlers.get(object);
                    if (handlerEntry == null) {
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TOOLS, "UamsObjectExporter: Object2XmlHandler for " + object + " was not defined");
                        logExportInfo("Object2XmlHandler for " + object + " was not defined");
                    } else {
                        handler = (Object2XmlHandler) handlerEntry;

                        // When objects came from getTypes, every filter is null, and an empty
                        // string is passed instead.
                        if (filters[i] == null) {
                            filters[i] = "";
                        }
                        UamsEnumeration en = um.getObjects(null, filters[i], NUMBER_OF_OBJECTS, objectType);

                        // A new document for each type owns the nodes that the handler creates.
                        // typeNode is never made the document root; DOMSource serializes it
                        // directly.
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        Document doc = builder.newDocument();
                        Element typeNode = doc.createElement(TYPE);
                        typeNode.setAttribute(NAME, object);

                        // Each object is counted as soon as it is fetched, before its export runs.
                        // An object whose export throws is logged and skipped without stopping its
                        // type.
                        while (en.hasMore()) {
                            try { //isolating errors in objects nodes
                                UamsObject uo = (UamsObject) en.next();
                                counter++;
                                // create node for some object
                                Node node = handler.exportObject(uo, doc, context);
                                typeNode.appendChild(node);
                            } catch (Exception e) {
                                logExportInfo(e);
                            }
                        }

                        // A type whose enumeration yielded nothing writes no type element at all.
                        if (counter > 0) {
                            StringWriter sw = new StringWriter();
                            // The type element is first serialized into memory and then written,
                            // so a transform failure adds nothing to the file.
                            transformer.transform(new DOMSource(typeNode), new StreamResult(sw));
                            fileWriter.write(sw.getBuffer().toString());
                        }
                        logExportInfo(object + " - " + counter + " objects exported");
                    }
                } catch (Exception e) {
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TOOLS, "UamsObjectExporter: " + e);
                    logExportInfo(e);
                }
            }

            // Per-type failures are caught inside the loop, so the closing tag is written unless a
            // write to the file fails.
            fileWriter.write("</uamsObjects>\n");
            fileWriter.flush();
            fileWriter.close();

        } catch (Exception e) {
            logExportInfo(e);
            throw new UamsOperationException(UamsException.getNestedMessage(e));
        } finally {
            // Closing an OutputStreamWriter that is already closed has no effect. This close
            // covers the paths where an exception skipped the close above.
            Thread.currentThread().setContextClassLoader(savedClassloader);
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    logExportInfo(e);
                }
            }
        }
    }

    /**
     * Fills the static selection arrays with one entry per uamsObject element, in document order,
     * or clears objects when there is no selection file.
     */
    private void readProperties() throws UamsOperationException {
        properties = new Hashtable();
        if (propertiesFile == null) {
            objects = null;
            return;
        }

        ClassLoader savedClassloader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(propertiesFile);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            dbf.setIgnoringElementContentWhitespace(true);
            // Validation against the file's DTD is on. With this class as error handler, error and
            // fatalError end the parse, while warnings are only logged.
            dbf.setValidating(true);
            // external general entities are not resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);

            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(this); // set application error handler

            Document document = db.parse(fis);

            NodeList objectNodes = document.getElementsByTagName(OBJECT);
            objects = new String[objectNodes.getLength()];
            filters = new String[objectNodes.getLength()];
            includedFields = new Vector[objectNodes.getLength()];
            excludedFields = new Vector[objectNodes.getLength()];

            includedProperties = new Vector[objectNodes.getLength()];
            excludedProperties = new Vector[objectNodes.getLength()];


            for (int i = 0; i < objectNodes.getLength(); i++) {
                NamedNodeMap attributes = objectNodes.item(i).getAttributes();
                // A uamsObject element without a name attribute makes getNamedItem return null.
                // The resulting NullPointerException is reported by the catch below as a
                // configuration error.
                String objectName = attributes.getNamedItem(NAME).getNodeValue();
                objects[i] = objectName;

                NodeList filterNode = ((Element) (objectNodes.item(i))).getElementsByTagName(FILTER);

                // Without a filter element the filter is empty. Otherwise it is the trimmed text
                // of the first filter element's first child.
                if (filterNode.getLength() == 0) {
                    filters[i] = "";
                } else {
                    filters[i] = filterNode.item(0).getChildNodes().item(0).getNodeValue().trim();
                }

                // Only the first includedAttributes element is read. Its attribute names are
                // trimmed and upper-cased, so " cn " becomes "CN". The three lists below follow
                // the same pattern.
                NodeList includedAttrNodes = ((Element) (objectNodes.item(i))).getElementsByTagName(INCLUDED_ATTR);
                // A missing section still yields an empty Vector, never null.
                includedFields[i] = new Vector();
                if (includedAttrNodes.getLength() != 0) {
                    NodeList includedAttrList = ((Element) (includedAttrNodes.item(0))).getElementsByTagName(ATTRIBUTE);
                    for (int j = 0; j < includedAttrList.getLength(); j++) {
                        String fieldName = includedAttrList.item(j).getChildNodes().item(0).getNodeValue().trim();
                        includedFields[i].addElement(fieldName.toUpperCase());
                    }
                }

                NodeList excludedAttrNodes = ((Element) (objectNodes.item(i))).getElementsByTagName(EXCLUDED_ATTR);
                excludedFields[i] = new Vector();
                if (excludedAttrNodes.getLength() != 0) {
                    NodeList excludedAttrList = ((Element) (excludedAttrNodes.item(0))).getElementsByTagName(ATTRIBUTE);
                    for (int j = 0; j < excludedAttrList.getLength(); j++) {
                        String fieldName = excludedAttrList.item(j).getChildNodes().item(0).getNodeValue().trim();
                        excludedFields[i].addElement(fieldName.toUpperCase());
                    }
                }

                NodeList includedPropNodes = ((Element) (objectNodes.item(i))).getElementsByTagName(INCLUDED_PROP);
                includedProperties[i] = new Vector();
                if (includedPropNodes.getLength() != 0) {
                    NodeList includedPropList = ((Element) (includedPropNodes.item(0))).getElementsByTagName(PROPERTY);
                    for (int j = 0; j < includedPropList.getLength(); j++) {
                        String fieldName = includedPropList.item(j).getChildNodes().item(0).getNodeValue().trim();
                        includedProperties[i].addElement(fieldName.toUpperCase());
                    }
                }

                NodeList excludedPropNodes = ((Element) (objectNodes.item(i))).getElementsByTagName(EXCLUDED_PROP);
                excludedProperties[i] = new Vector();
                if (excludedPropNodes.getLength() != 0) {
                    NodeList excludedPropList = ((Element) (excludedPropNodes.item(0))).getElementsByTagName(PROPERTY);
                    for (int j = 0; j < excludedPropList.getLength(); j++) {
                        String fieldName = excludedPropList.item(j).getChildNodes().item(0).getNodeValue().trim();
                        excludedProperties[i].addElement(fieldName.toUpperCase());
                    }
                }
            }
        } catch (Exception e) {
            // Any I/O, parse, validation or structure failure while reading becomes a
            // UamsConfigurationException that names the file.
            throw new UamsConfigurationException("Problem with export properties file: "
                    + propertiesFile + " : " + e);

        } finally {
            Thread.currentThread().setContextClassLoader(savedClassloader);
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logExportInfo(e);
                }
            }
        }
    }


    @Override
    public void error(SAXParseException exception) throws SAXException {
        logExportInfo(exception + " LineNumber:" + exception.getLineNumber() + ", ColumnNumber:" + exception.getColumnNumber());
        // Rethrowing stops the parse, so a validation error makes readProperties fail.
        throw exception;
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        logExportInfo(exception + " LineNumber:" + exception.getLineNumber() + ", ColumnNumber:" + exception.getColumnNumber());
        throw exception;
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
        // Warnings are logged with their position, and parsing goes on.
        logExportInfo(exception + " LineNumber:" + exception.getLineNumber() + ", ColumnNumber:" + exception.getColumnNumber());
    }

    /**
     * Throwables are logged with their full stack trace, and anything else through toString. A
     * failure while logging, including a call before setLogFile while the writer is still null, is
     * caught and printed to standard error, so logging never interrupts the export.
     */
    private void logExportInfo(Object msg)
    {
        try{
            if (msg instanceof Throwable){
                StringWriter sw = new StringWriter();
                ((Throwable)msg).printStackTrace(new PrintWriter(sw));
                m_exportLogger.println(sw.getBuffer().toString());
            }
            else
                m_exportLogger.println(msg.toString());
        }catch(Exception e){e.printStackTrace();}
    }

}
