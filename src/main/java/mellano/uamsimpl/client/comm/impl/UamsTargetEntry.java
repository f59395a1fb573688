/*
 * Holds one remote service target: an opaque server connection reference and a numeric service ID,
 * both set once in the constructor and only read afterwards through the getters.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uamsimpl.client.comm.generic.UamsGenericTargetEntry;

/**
 * Generic service target descriptor.
 * 
 */
public class UamsTargetEntry extends UamsGenericTargetEntry
{
	protected Object serverConnRef; //<! communication related. e.g. socket connection
	protected int m_serviceID;

	public UamsTargetEntry(Object ref,int serviceID) {
		super();
		serverConnRef = ref;
		m_serviceID = serviceID;
	}

	public int getServiceID() {
		return m_serviceID;
	}

	public Object getServerConnRef() {
		return serverConnRef;
	}
}
