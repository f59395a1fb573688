package mellano.uamsimpl.client.comm.impl;

import mellano.uamsimpl.client.comm.generic.UamsGenericTargetEntry;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;

/**
 * Remote target holding an array of target entries.
 */
public class UamsRemoteTargetImpl extends UamsRemoteTarget
{
    /** target entries */
    protected UamsTargetEntry targetEntries[];

    /**
     * Creates target descriptor
     * 
     * @param targetEntries
     */
    public UamsRemoteTargetImpl(UamsTargetEntry targetEntries[])
    {
        super();
        // The array is stored as given, so later changes by the caller are visible here.
        this.targetEntries = targetEntries;
    }
    
    /**
     * Retrieves an target entry
     *  
     * @param serverRef
     * @return target entry
     */
    public UamsGenericTargetEntry getTargetEntry(Object serverRef)
    {
    	// A null array or a null element throws NullPointerException.
    	for (int i = 0; i < targetEntries.length ; i++) {
            UamsTargetEntry res = targetEntries[i];
            // The match is by reference identity, not equals. The first matching entry wins, and
            // null is returned when none match.
            if (res.getServerConnRef() == serverRef) {
                return res;
            }
        }
        return null;
    }
    
    /**
     * @return targetEntries array size
     */
    public int getSize()
    {
    	return targetEntries.length;
    }
    
    /**
     * Gets a targetEntries array element according to given index.
     * @param ix
     * @return entry
     * @throws IndexOutOfBoundsException	in case of invalid index
     */
    public UamsGenericTargetEntry getTargetEntry(int ix) throws IndexOutOfBoundsException
    {
        // Valid indexes run from 0 to getSize() - 1. Anything else throws
        // ArrayIndexOutOfBoundsException.
        return targetEntries[ix];
    }
}
