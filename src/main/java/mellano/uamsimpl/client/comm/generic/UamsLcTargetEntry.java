/*
 * Target entry built on UamsTargetEntry. The one-argument constructor passes -1 as the service
 * index, and the three-argument one also sets a connection status on the inherited connection
 * reference. Equality compares only the server connection references of the two entries.
 */
package mellano.uamsimpl.client.comm.generic;

import mellano.uamsimpl.client.comm.impl.UamsTargetEntry;

public class UamsLcTargetEntry extends UamsTargetEntry {
    public UamsLcTargetEntry(Object ref) {
        super(ref, -1);
    }

    public UamsLcTargetEntry(Object ref, int serviceIndex) {
        super(ref, serviceIndex);
    }

    public UamsLcTargetEntry(Object ref, int serviceIndex, int status) {
        super(ref, serviceIndex);
        ((ObjectConnection)serverConnRef).setConnectionStatus(status);
    }

    public void setServiceID(int indx) {
        m_serviceID = indx;
    }

    public boolean equals(Object other) {
        return getServerConnRef().equals(((UamsLcTargetEntry)other).getServerConnRef());
    }
}
