package mellano.uamsimpl.shared.obj.generator;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.xml.Object2XmlHandler;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an XML file in the exporter's format (uamsObjects/type/uamsObject) and adds each object
 * that does not exist yet through the "UamsDataManager" of the services table. Existing objects
 * are left as they are.
 */
public class UamsObjectsImporterHelper {
    public static final String OBJECT = "uamsObject";

    public static final String PN_OBJECT_HANDLERS = "spec.handlers";
    public static final String PN_IMPORT_FILE_LOCATION = "import.file.location";
    public static final String DEFAULT_IMPORT_FILE_LOCATION = "uams_export.xml";
    public static final String PN_LOG_FILE_DEFINITION_LOCATION = "log.file.location";
    public static final String DEFAULT_LOG_FILE_DEFINITION_LOCATION = "uamsObjectsImporter.log";

    private static final String[] DEFAULT_OBJECT_HANDLERS = {
            "mellano.uams.UamsUser : mellano.uamsimpl.shared.obj.xml.impl.UamsUser2XmlHandler",
            "mellano.uams.UamsRole : mellano.uamsimpl.shared.obj.xml.impl.UamsRole2XmlHandler",
            "mellano.uams.obj.UamsNamespace : mellano.uamsimpl.shared.obj.xml.impl.UamsNamespace2XmlHandler",
            "mellano.uams.obj.UamsResource : mellano.uamsimpl.shared.obj.xml.impl.UamsResource2XmlHandler",
            "mellano.uams.authz.policy.UamsPolicy : mellano.uamsimpl.shared.obj.xml.impl.UamsPolicy2XmlHandler",
            "mellano.uams.crypto.UamsCryptoKey : mellano.uamsimpl.shared.obj.xml.impl.UamsCryptoKey2XmlHandler"
    };

    protected Hashtable m_handlers = new Hashtable();
    protected PrintWriter m_importLogger = null;

    public void importUamsObjects(UamsProperties uamsServicesTable, UamsConfigProperties props)
            throws UamsOperationException, UamsSecurityException {
        UamsDataManager dm = (UamsDataManager) uamsServicesTable.get("UamsDataManager");
        if (dm == null)
            throw new UamsConfigurationException("Failed to obtain UAMS Data Manager.");
        String home = System.getProperty("mellano.system.home", ".");
        if (!home.endsWith("/"))
            home = home + "/";
        File importFile = resolve(props.getString(PN_IMPORT_FILE_LOCATION, DEFAULT_IMPORT_FILE_LOCATION), home);
        File logFile = resolve(props.getString(PN_LOG_FILE_DEFINITION_LOCATION, DEFAULT_LOG_FILE_DEFINITION_LOCATION), home);
        try {
            m_importLogger = new PrintWriter(new FileWriter(logFile), true);
        } catch (IOException e) {
            throw new UamsConfigurationException("Problem with log file: " + logFile + " : " + e);
        }
        String[] objHandlers = props.getStringArray(PN_OBJECT_HANDLERS, DEFAULT_OBJECT_HANDLERS);
        for (int i = 0; i < objHandlers.length; i++) {
            String[] parts = objHandlers[i].split(":");
            if (parts.length != 2)
                throw new UamsConfigurationException("Invalid object handler configuration: " + objHandlers[i]);
            try {
                Object2XmlHandler handler = (Object2XmlHandler) Class.forName(parts[1].trim()).newInstance();
                handler.setLogger(m_importLogger);
                handler.setServicesTable(uamsServicesTable);
                m_handlers.put(parts[0].trim(), handler);
            } catch (Exception e) {
                throw new UamsOperationException(UamsException.getNestedMessage(e) + parts[1]);
            }
        }
        try {
            int added = 0, failed = 0;
            NodeList objNodes = parse(importFile).getElementsByTagName(OBJECT);
            logImportInfo("Import file: " + importFile.getPath());
            for (int i = 0; i < objNodes.getLength(); i++) {
                Element elem = (Element) objNodes.item(i);
                // nested uamsObject elements (array values) belong to their parent object
                if (!"type".equals(elem.getParentNode().getNodeName()))
                    continue;
                try {
                    if (importObject(dm, elem))
                        added++;
                } catch (Exception e) {
                    failed++;
                    logImportInfo(e);
                }
            }
            logImportInfo(added + " objects imported, " + failed + " failed");
        } catch (Exception e) {
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TOOLS, "UamsObjectImporter: " + e);
            logImportInfo(e);
            throw new UamsOperationException(UamsException.getNestedMessage("Import of " + importFile + " failed.", e));
        } finally {
            m_importLogger.close();
        }
    }

    protected boolean importObject(UamsDataManager dm, Element elem) throws UamsException {
        String className = text(elem, "className");
        String objName = text(elem, "objName");
        Object2XmlHandler handler = (Object2XmlHandler) m_handlers.get(className);
        if (handler == null) {
            logImportInfo("Object2XmlHandler for " + className + " was not defined, " + objName + " skipped");
            return false;
        }
        int type = dm.getTypeId(className);
        UamsObjectSpec spec = handler.importObject(elem);
        UamsObject obj = dm.newObject(null, objName, spec, type);
        try {
            dm.getObject(null, obj.getName(), type);
            logImportInfo(className + " " + obj.getName() + " exists, skipped");
            return false;
        } catch (UamsNotFoundException e) {
            dm.addObject(null, obj, type);
            return true;
        }
    }

    protected Document parse(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setIgnoringElementContentWhitespace(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(f);
    }

    protected String text(Element elem, String tag) {
        NodeList nl = elem.getElementsByTagName(tag);
        if (nl.getLength() == 0 || nl.item(0).getFirstChild() == null)
            return null;
        return nl.item(0).getFirstChild().getNodeValue().trim();
    }

    private File resolve(String location, String home) {
        File f = new File(location);
        return f.isAbsolute() ? f : new File(home + location);
    }

    private void logImportInfo(Object msg) {
        if (msg instanceof Throwable) {
            StringWriter sw = new StringWriter();
            ((Throwable) msg).printStackTrace(new PrintWriter(sw));
            msg = sw.getBuffer().toString();
        }
        m_importLogger.println(msg.toString());
    }
}
