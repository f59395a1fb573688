/*
 * Serializable response for updatable session-storage calls, carrying the call's result in the
 * inherited m_obj field set by the one-argument constructor.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsSessionUpdatableStorageServiceResponse extends UamsAbstractAppResponse
{

static final long serialVersionUID=5064146513368530836L;
private static final String timeLable="Wed Nov 10 10:29:24 IST 2010";

public UamsSessionUpdatableStorageServiceResponse()
{
    super();
}

public UamsSessionUpdatableStorageServiceResponse(Object obj)
{
    this.m_obj=obj;
}


}
