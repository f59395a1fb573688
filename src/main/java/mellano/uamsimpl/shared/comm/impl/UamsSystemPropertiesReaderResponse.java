/*
 * Serializable response for system-property reads; the one-argument constructor stores the value
 * read in the inherited m_obj field.
 */
package mellano.uamsimpl.shared.comm.impl;

import mellano.uamsimpl.shared.comm.generic.UamsAbstractAppResponse;

public class UamsSystemPropertiesReaderResponse extends UamsAbstractAppResponse
{

static final long serialVersionUID=-863824800848676018L;
private static final String timeLable="Thu Aug 14 18:05:52 IDT 2003";

public UamsSystemPropertiesReaderResponse()
{
    super();
}

public UamsSystemPropertiesReaderResponse(Object obj)
{
    this.m_obj=obj;
}


}
