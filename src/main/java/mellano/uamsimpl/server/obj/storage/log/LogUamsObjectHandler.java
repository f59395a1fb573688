package mellano.uamsimpl.server.obj.storage.log;

import mellano.uams.UamsObject;

/**
 * Logs the operations defined in the LogObjectHandler interface for generic Uams objects.
 * <p/>
 * Only bringHistory and setObjectType are implemented here; the rest is inherited from LogObjectHandlerImpl.
 */
public class LogUamsObjectHandler extends LogObjectHandlerImpl {

    /**
     * Code that setObjectType stores in objectType, so events from this handler are tagged as
     * generic Uams objects.
     */
    public static final String UAMS_OBJECT_TYPE = "UO"; // Uams object code for events reporting.

    /**
     * Gets the bit mask of changes for the UamsObject.
     *
     * @param newObject the refresh object
     * @param currentObject    the old object
     * @return bit mask of the changes that occurred in the UamsObject; always 0 for generic objects.
     * @see #UAMS_OBJECT_TYPE
     */
    public long bringHistory(UamsObject newObject, UamsObject currentObject) {
        // Generic objects track no fields, so every event from this handler carries a change mask
        // of 0.
        return 0;
    }

    public void setObjectType() {
        objectType = UAMS_OBJECT_TYPE;
    }
}
