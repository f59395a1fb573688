/*
 * Holds a request's routing data (service index or name, method id) and its parameter array, on
 * top of the generic request type; the values are only stored and returned.
 */
package mellano.uamsimpl.shared.comm.generic;

/**
 * Abstract implementation of UamsSrvGenericRequest
 *
 */
public abstract class UamsAbstractRequest extends UamsSrvGenericRequest
{
    protected Object[]      m_params = null;
    /**
     * A value of -1 here and in m_methodId means not yet set; null does the same for
     * m_serviceName.
     */
    protected int           m_serviceIndex = -1;
    protected int           m_methodId = -1;
    protected String        m_serviceName = null;

    public void setMethodId(int methodId) {
        m_methodId = methodId;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public Object[] getParams()
    {
        return m_params;
    }

    public void setServiceIndex(int serviceIndex)
    {
        m_serviceIndex = serviceIndex;
    }

    public int getServiceIndex()
    {
        return m_serviceIndex;
    }

    public void setServiceName(String serviceName) {
        m_serviceName = serviceName;
    }

    public String getServiceName() {
        return m_serviceName;
    }

    public int getMethodId()
    {
        return m_methodId;
    }
}
