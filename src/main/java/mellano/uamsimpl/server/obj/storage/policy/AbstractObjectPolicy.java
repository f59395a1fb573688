/*
 * Base policy that routes each verification call to a per-event hook chosen by its event code;
 * subclasses override only the hooks they need. Every default hook accepts the operation. Add and
 * set return the new object, get and remove return the old object, and the two enumerations return
 * null.
 */
package mellano.uamsimpl.server.obj.storage.policy;

import mellano.uams.UamsObject;
import mellano.uams.UamsObjectPolicy;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;

public abstract class AbstractObjectPolicy implements UamsObjectPolicy {

    public int getPolicyEvents()
    {
        // 126 is 2|4|8|16|32|64, the union of every event code that verify handles, so by default
        // a policy is consulted on all six operations.
        return 126;
    }
    
    public UamsObject verify(
        Object session, 
        UamsObject newObject, 
        UamsObject oldObject,
        int policyEvent)
        throws UamsVerificationException, UamsOperationException
    {
        // Only single codes match a case. A combined mask such as 6, or any unlisted code, reaches
        // the default branch and throws.
        switch(policyEvent){
            case 2:    return onAddObject(session, newObject);
            case 4:    return onSetObject(session, newObject, oldObject);
            case 8:    return onGetObject(session, oldObject);
            case 16: return onRemoveObject(session, oldObject);
            case 32: return onEnumObjects(session);
            case 64:   return onEnumNames(session);
            default:
                throw new UamsOperationException("Unexpected policy event");
        }
    }
    
    protected UamsObject onEnumNames(Object session) {
        return null;
    }

    protected UamsObject onEnumObjects(Object session) {
        return null;
    }

    protected UamsObject onAddObject(Object session, UamsObject newObject)
        throws UamsVerificationException, UamsOperationException
    {
        return newObject;
    }
    
    protected UamsObject onSetObject(
        Object session, UamsObject newObject, UamsObject oldObject)
        throws UamsVerificationException, UamsOperationException
    {
        return newObject;
    }
    
    protected UamsObject onRemoveObject(Object session, UamsObject oldObject)
        throws UamsVerificationException, UamsOperationException
    {
        return oldObject;
    }
    
    protected UamsObject onGetObject(Object session, UamsObject oldObject)
        throws UamsVerificationException, UamsOperationException
    {
        return oldObject;
    }
    
}
