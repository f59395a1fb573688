/*
 * Serializable response for session-factory calls; the one-argument constructor stores the call's
 * result in the inherited m_obj field.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsSessionFactoryResponse extends UamsAbstractAppResponse
{

static final long serialVersionUID=1133972988041982461L;
private static final String timeLable="Mon Jul 17 08:20:01 IDT 2006";

public UamsSessionFactoryResponse()
{
    super();
}

public UamsSessionFactoryResponse(Object obj)
{
    this.m_obj=obj;
}


}
