/*
 * Serializable response for session-storage calls; the one-argument constructor keeps the result
 * in the inherited m_obj field.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsSessionStorageResponse extends UamsAbstractAppResponse
{

static final long serialVersionUID=-1194107068198580909L;

public UamsSessionStorageResponse()
{
    super();
}

public UamsSessionStorageResponse(Object obj)
{
    this.m_obj=obj;
}


}
