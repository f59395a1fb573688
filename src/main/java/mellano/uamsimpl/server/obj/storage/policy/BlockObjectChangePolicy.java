package mellano.uamsimpl.server.obj.storage.policy;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * Block changes to specified object
 *
 */
public class BlockObjectChangePolicy extends AbstractObjectPolicy 
implements InitializableObjectPolicy {
    
    /**
     * Sets if changes of objects in the 'objects' list should be blocked.
     * If not specified, then only removal is blocked for the given objects.
     */
    public static final String PN_BLOCK_OBJECT_UPDATE = "block.object.update";
    /**
     * With the default of false, only removal of the listed objects is blocked.
     */
    protected boolean blockUpdate = false;
    
    /**
     * List of object names that are blocked (remove or remove + update
     */
    public static final String PN_BLOCKED_OBJECT_NAMES = "blocked.object.names";
    protected String[] objects = null;
    
    /**
     * Reads the update flag and the list of blocked object names.
     * @param ctx the module context
     * @param p configuration properties
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties p) 
    throws UamsOperationException {
        // Both values come from the properties of the owning module. Without a name list, nothing
        // is blocked.
        blockUpdate = p.getBoolean(PN_BLOCK_OBJECT_UPDATE, false);
        objects     = p.getStringArray(PN_BLOCKED_OBJECT_NAMES , null);
    }
    
    /**
     * Returns the remove event, plus the set event when the
     * PN_BLOCK_OBJECT_UPDATE parameter is enabled.
     */
    public int getPolicyEvents()
    {
        // 4 | 16 = 20: the set and remove events.
        if(blockUpdate){
            return 
            4 | 
            16;
        }
        else {
            return 16;
        }
    }
    
    /**
     * Throws exception if the object name is in the block list
     * else - calls super
     */
    protected UamsObject onSetObject(
        Object session, 
        UamsObject newObject, 
        UamsObject oldObject)
        throws
        UamsVerificationException,
        UamsOperationException
    {
        // Set is checked by the new object's name, remove by the stored object's name.
        isBlocked(session, newObject);
        return super.onSetObject(session, newObject, oldObject);
    }
    
    /**
     * Throws exception if the object name is in the block list
     * else - calls super
     */
    protected UamsObject onRemoveObject(
        Object session,
        UamsObject oldObject)
        throws
        UamsVerificationException,
        UamsOperationException
    {
        isBlocked(session,oldObject);
        return super.onRemoveObject(session, oldObject);
    }

    /**
     * Check if an object is in the blocked list and throw if it is.
     * @throws UamsVerificationException
     * @throws UamsOperationException
     */
    protected void isBlocked(Object session, UamsObject object)
    throws UamsVerificationException, UamsOperationException {
        
        // No configured names means no object is blocked.
        if(objects == null)
            return;
        
        String name = object.getName();
        
        for(int i = 0; i < objects.length; ++i)
        {
            String s = objects[i];
            // Configured names are trimmed, but the object name is not. Matching is
            // case-sensitive, and null entries are skipped.
            if(s != null && s.trim().equals(name)){
                // Create a verification exception (code 900020)
                UamsVerificationException e = 
                    new UamsVerificationException(900020, new String[]{name});
                // The rejection is logged before it is thrown.
                DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_OBJECT_STORAGE, e);
                throw e;
            }
        }
    }
}
