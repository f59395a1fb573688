package mellano.uamsimpl.external.authz;

import mellano.uamsimpl.shared.obj.impl.UamsResourceImpl;

/**
 * A resource of one backend of a multi-backend setup: named &lt;multi&gt;.backend.resource.
 */
public class UamsMultibackendResourceImpl extends UamsResourceImpl
{
	static final long serialVersionUID = 1L;

	public UamsMultibackendResourceImpl(String backendName, String resource)
	{
		super(backendName.trim() + DEFAULT_DELIM + resource.trim(), "<multi>");
	}
}
