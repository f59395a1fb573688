package mellano.uamsimpl.shared.comm.generic;

/**
 * Abstract implementation of UamsAppResponse interface
 *
 */
public abstract class UamsAbstractAppResponse implements UamsAppResponse {

    static final long serialVersionUID = -2993334016533641767L;

    /**
     * Public flag that setUamsFailure only ever sets to true; nothing here resets it.
     */
    public boolean UAMS_FAILURE = false;
    
    protected Object m_obj = null;
    
    public void setUamsFailure()
    {
        UAMS_FAILURE = true;
    }
    
    /**
     * Get the Implementation specific response object
     * 
     * @return Implementation specific response object
     */
    public Object getResponse()
    {
        return m_obj;
    }

    /**
     * Compare this UamsAbstractAppResponse with another Object for equality.
     * Two UamsAbstractAppResponse's are equal if their response objects are equal
     * 
     * @param obj to be compaered against this UamsAbstractAppResponse
     * @return true if equal false otherwise
     */
    
    public boolean equals(Object obj)
    {
        // Compare for identical object
        if (this == obj)
            return true;
        
        // Equality uses only the response object, so two responses of different subclasses with
        // equal objects are equal and the failure flag is ignored.
        if ((obj instanceof UamsAbstractAppResponse) == false)
            return false;
        
        UamsAppResponse other = (UamsAppResponse)obj;
        
        // Compare obj by obj
        if (m_obj == null)
            if (other.getResponse() == null)
                return true;
            else
                return false;
        else
            return m_obj.equals(other.getResponse());
    }

    /**
     * Hash code consistent with equals, based on the response object.
     * 
     * @return hash code of the response object, or 0 if it is null
     */
    public int hashCode()
    {
        return (m_obj == null) ? 0 : m_obj.hashCode();
    }
}
