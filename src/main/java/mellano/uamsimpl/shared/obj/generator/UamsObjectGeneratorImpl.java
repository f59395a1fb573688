/*
 * Creates and stores objects described in a DOM document. init must be called first: it supplies
 * the data manager, caller, per-class handler table and delete-first flag, and it creates the
 * default spec handler. generateObjects walks the uamsObject elements and lets the handler
 * registered for each className, or the default one, build a UamsObjectSpec from the element.
 * createObject then has the data manager build the object and add it, replacing or skipping an
 * object of the same name according to the delete-first flag.
 */
package mellano.uamsimpl.shared.obj.generator;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectSpec;

import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UamsObjectGeneratorImpl implements UamsObjectGenerator{

    protected UamsDataManager m_dataManager = null;
    protected UamsConfigProperties m_props = null;
    protected Object m_caller = null;
    protected boolean m_deleteFirst = false;

    protected Hashtable m_handlers = null;
    protected UamsObjectSpecGeneratorHandler specHandler = null;

    public UamsObjectGeneratorImpl() {

    }

    /**
     * Handlers map class names to UamsObjectSpecGeneratorHandler instances. A class name with no
     * entry is handled by the default spec handler.
     */
    public void init(UamsDataManager dataManager, Object caller, Hashtable handlers,
                        boolean deleteFirst) {
        m_handlers = handlers;
        m_dataManager = dataManager;
        m_caller = caller;
        m_deleteFirst = deleteFirst;

        specHandler = new UamsObjectSpecGeneratorHandlerImpl();
    }




    public void generateObjects(Document doc) throws UamsException {
        if (doc == null) {
            throw new UamsIllegalArgumentException("DOM of objects definitions cannot be null.");
        }
        Element objsE = doc.getDocumentElement();
        if (objsE == null) {
            throw new UamsIllegalArgumentException("Root element cannot be null.");
        }
        Node objN = null;
        // getElementsByTagName searches all descendants, so uamsObject elements at any depth are
        // processed in document order. An exception from any element stops the loop, and objects
        // stored before it stay stored.
        NodeList objNL = objsE.getElementsByTagName("uamsObject");

        if (objNL != null) {
            for (int objIdx = 0; objIdx < objNL.getLength(); objIdx++) {
                objN = objNL.item(objIdx);
                String className = getChildTagValue(objN, "className");
                String objName = getChildTagValue(objN, "objName");

                // A missing objName is not checked here; it reaches createObject as null.
                if (className == null) {
                    throw new UamsIllegalArgumentException("Class name of object " + objName + " is missing.");
                }
                UamsObjectSpecGeneratorHandler handler = (UamsObjectSpecGeneratorHandler) m_handlers.get(className);
                if (handler == null) {
                    handler = specHandler;
                }
                createObject(className, objName, handler.handleObjectSpecCreation(objN));
            }
        }
    }

    /**
     * Returns the text of the first child of the first descendant named tag. When the tag is
     * absent or has no child, it prints a message to standard output and returns null.
     */
    protected String getChildTagValue(Node n, String tag) {
        String value = null;
        try {
            value = ((Element) n).getElementsByTagName(tag).item(0)
                    .getFirstChild().getNodeValue();
        } catch (NullPointerException npe) {
            System.out.println("Missing value " + tag + " in node " + n.getFirstChild().getNodeName());
        }
        return value;
    }

    protected Object createObject(String className, String objName, UamsObjectSpec objSpec) throws UamsException {
        UamsObject obj = null;
        UamsObject tmpObj = null;
        int classType = -1;
        classType = m_dataManager.getTypeId(className);
        // The object is built before the existence check, so newObject runs even when the object
        // is then skipped.
        obj = m_dataManager.newObject(m_caller, objName, objSpec, classType);
        try {
            // If getObject returns without UamsNotFoundException, the name counts as existing.
            // Without delete-first the method then returns null and adds nothing; with
            // delete-first the stored object is removed and the new one is added. Only
            // UamsNotFoundException leads straight to adding.
            tmpObj = m_dataManager.getObject(m_caller, obj.getName(), classType);
            if (!m_deleteFirst) {
                return null;
            }
            m_dataManager.removeObject(m_caller, obj.getName(), classType);
            tmpObj = null;
        } catch (UamsNotFoundException e) {

        }
        if (tmpObj == null) {
            try {
                m_dataManager.addObject(m_caller, obj, classType);
            } catch (UamsException e) {
                throw e;
            }
        }
        return obj;
    }
}
