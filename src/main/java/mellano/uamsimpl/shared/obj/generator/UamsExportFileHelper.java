/*
 * Supplies, through a UamsDataManager, the objects of one class that match a filter. The
 * constructor counts the matching names and then fetches that many objects, and getNext hands them
 * out one at a time until it returns null. A lookup failure in the constructor is only logged: it
 * sets m_failed, and getNext and getObjectsCount then throw instead of returning.
 */
package mellano.uamsimpl.shared.obj.generator;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/** Retrieves objects to export through the data manager.
 */
public class UamsExportFileHelper implements ObjectHelper {

    protected long m_objectsCount = 0;
    protected UamsEnumeration m_objects = null;
    private boolean m_failed = false;

    /** Constructor */
    public UamsExportFileHelper(UamsDataManager objectManager, String objClass, String filter) {
        int objType = 0;
        try {
            objType = objectManager.getTypeId(objClass);
            // Names are enumerated with a Long.MAX_VALUE limit only to count them, and that count
            // is the limit passed to getObjects. A null enumeration leaves the count at 0.
            UamsEnumeration names = objectManager.getNames(null, filter, Long.MAX_VALUE, objType);
            if (names != null) {
                while (names.hasMore()) {
                    m_objectsCount++;
                    names.next();
                }
            }
            m_objects = objectManager.getObjects(null, filter, m_objectsCount, objType);
        } catch (UamsException e) {
            // Lookup errors are logged and recorded; getNext and getObjectsCount then throw.
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TOOLS, e);
            m_failed = true;
        }
    }

	/** gets next UamsObject */
    public UamsObject getNext() throws UamsOperationException {
        if (m_failed) {
            throw new UamsOperationException("Next object can't be obtained.");
        }
        // A null enumeration from getObjects ends iteration at once.
        if (m_objects == null) {
            return null;
        } else {
            try {
                if (!m_objects.hasMore()) {
                    return null;
                }
            } catch (UamsException e) {
                throw new UamsOperationException("Next object can't be obtained.");
            }
        }
        try {
            return (UamsObject) m_objects.next();
        } catch (UamsException e) {
            throw new UamsOperationException("Next object can't be obtained.");
        }
    }// end getNext

    /** Returns objects count */
	public long getObjectsCount() throws UamsOperationException {
        if (m_failed) {
            throw new UamsOperationException("Objects count can't be obtained.");
        }
        return m_objectsCount;
    }
}// end UamsExportFileHelper
