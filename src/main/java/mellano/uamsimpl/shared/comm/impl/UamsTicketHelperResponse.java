/*
 * Serializable response for ticket-helper calls; the one-argument constructor stores the call's
 * result in the inherited m_obj field.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsTicketHelperResponse extends UamsAbstractAppResponse
{

static final long serialVersionUID=2477786260485584866L;
private static final String timeLable="Mon Jun 19 15:15:00 IDT 2006";

public UamsTicketHelperResponse()
{
    super();
}

public UamsTicketHelperResponse(Object obj)
{
    this.m_obj=obj;
}


}
