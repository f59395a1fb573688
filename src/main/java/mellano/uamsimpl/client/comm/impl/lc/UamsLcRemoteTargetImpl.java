/*
 * Holds an ordered list of target entries for one named service and lets callers add, remove,
 * index into or look up an entry by its connection object. Lookup by connection walks the list and
 * returns the first entry whose server connection is the very same ObjectConnection instance. A
 * last-connection index is kept alongside the list; this class only stores and returns it, and it
 * starts at -1.
 */
package mellano.uamsimpl.client.comm.impl.lc;

import mellano.uamsimpl.client.comm.generic.ObjectConnection;
import mellano.uamsimpl.client.comm.generic.UamsGenericTargetEntry;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.ArrayList;

public class UamsLcRemoteTargetImpl extends UamsRemoteTarget {

    protected String serviceName = null;

    /**
     * Order is insertion order; getTargetEntry(int) indexes straight into this list and throws
     * IndexOutOfBoundsException for an index outside 0 to size-1.
     */
    protected ArrayList targetEntriesList;
    /**
     * Stays -1 until setLastConnIndx stores a value; nothing here checks it against the list size.
     */
    protected int lastConnIndx;

    protected UamsLcRemoteTargetImpl(String n) {
        this.targetEntriesList = new ArrayList();

        serviceName = n;
        lastConnIndx = -1;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public int getSize() {
        return targetEntriesList.size();
    }

    @Override
    public UamsGenericTargetEntry getTargetEntry(int ix)
            throws IndexOutOfBoundsException {
        return (UamsGenericTargetEntry) targetEntriesList.get(ix);
    }

    @Override
    public UamsGenericTargetEntry getTargetEntry(Object serverRef) {
        // A null or non-ObjectConnection reference is logged and yields null rather than throwing.
        if (serverRef == null) {
            DebugLog.log("N/A", getClass().getName(), "getTargetEntry()",
                    " Target entry was not found; serverRef is null ");
            return null;

        }
        if (!(serverRef instanceof ObjectConnection)) {

            DebugLog.log("N/A", getClass().getName(), "getTargetEntry()",
                    " Target entry was not found; " + serverRef.toString()
                            + " is not instance of ObjectConnection");
            return null;
        }

        UamsGenericTargetEntry entry;
        Object conn;
        for (int i = 0; i < targetEntriesList.size(); i++) {
            entry = (UamsGenericTargetEntry) targetEntriesList.get(i);
            conn = entry.getServerConnRef();
            // Compares references, not equals(): two distinct connection objects with the same
            // name do not match.
            if ((ObjectConnection) conn == (ObjectConnection) serverRef) {
                return entry;
            }
        }

        // Reached only when no entry holds this exact connection; the miss is logged with the
        // connection's name.
        DebugLog.log("N/A", getClass().getName(), "getTargetEntry()",
                " Target entry was not found "
                        + ((ObjectConnection) serverRef).getConnectionName());
        return null;
    }

    public boolean add(UamsGenericTargetEntry ute) {
        return targetEntriesList.add(ute);
    }

    public void clear() {
        targetEntriesList.clear();
    }

    public Object remove(int indx) {
        return targetEntriesList.remove(indx);
    }

    public boolean remove(Object entry) {
        return targetEntriesList.remove(entry);
    }

    public int getLastConnIndx() {
        return lastConnIndx;
    }

    public void setLastConnIndx(int lastConnIndx) {
        this.lastConnIndx = lastConnIndx;
    }

}
