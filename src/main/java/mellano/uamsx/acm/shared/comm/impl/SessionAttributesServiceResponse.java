/*
 * Response object that carries a single return value, stored in the inherited field by the
 * one-argument constructor.
 */
package mellano.uamsx.acm.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class SessionAttributesServiceResponse
    extends
        UamsAbstractAppResponse
{
    public SessionAttributesServiceResponse()
    {
        super();
    }

    public SessionAttributesServiceResponse(Object  ret)
    {
        this.m_obj = ret;
    }
}
