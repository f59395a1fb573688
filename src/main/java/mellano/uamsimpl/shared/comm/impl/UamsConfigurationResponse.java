/*
 * Configuration response holding an array of service access info objects, supplied through the
 * constructor and read back through getAccessInfo.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uams.UamsServiceAccessInfo;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;

public class UamsConfigurationResponse implements UamsGenericResponse
{

    static final long serialVersionUID = -7814410378210812818L;

    /**
     * This is null when the no-argument constructor is used.
     */
    private UamsServiceAccessInfo[] uamsAccessInfo ;

    public UamsConfigurationResponse() {
    }

    public UamsConfigurationResponse(UamsServiceAccessInfo[] accessInfo) {
        uamsAccessInfo = accessInfo;
    }

    /**
     * This returns the stored array reference itself, so changes to its elements are visible to
     * every holder.
     */
    public UamsServiceAccessInfo[] getAccessInfo() {
        return uamsAccessInfo;
    }
}
