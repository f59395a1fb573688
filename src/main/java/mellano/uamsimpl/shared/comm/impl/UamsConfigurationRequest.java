/*
 * Configuration request that carries only a service index and dispatches to its own static handler
 * after writing a trace line. It has no per-method table: every id counts as idempotent, the
 * method id is always 0, and the service name is neither stored nor returned.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.utils.Tracer;

public class UamsConfigurationRequest extends UamsGenericRequest
{
    static final long serialVersionUID = -5212823168030181880L;

    /**
     * This defaults to 0 until setServiceIndex is called.
     */
    private int m_serviceIndex = 0;

    /**
     * Unlike the other request classes, this handler field is private, so only
     * setServerRequestHandler can change it.
     */
    private static UamsRequestHandler m_serverHandler = null;

    /**
     * This installs the handler and returns the one it replaced, null the first time.
     */
    public static UamsRequestHandler 
    setServerRequestHandler(UamsRequestHandler handler)
    {
        UamsRequestHandler old = m_serverHandler;
        m_serverHandler = handler;
        return old;
    }

    /**
     * This returns true for every id, including negative ones, since no table is consulted.
     */
    public boolean isIdempotent(int id) 
    {
        return true;
    }

    public void setServiceIndex(int serviceIndex) {
        m_serviceIndex = serviceIndex;
    }

    public int getServiceIndex() {
        return m_serviceIndex;
    }

    /**
     * The argument is discarded, so getServiceName still returns null afterwards.
     */
    public void setServiceName(String serviceName) {
    }

    public String getServiceName() {
        return null;
    }

    public int getMethodId() {
        return 0;
    }

    /**
     * This traces before dispatch and throws NullPointerException if no handler has been set.
     */
    public UamsGenericResponse invokeServerRequestHandler() 
    {    
        Tracer.TRACE("Did you get to handle of Req");
        return m_serverHandler.handle(this);
    }
}
