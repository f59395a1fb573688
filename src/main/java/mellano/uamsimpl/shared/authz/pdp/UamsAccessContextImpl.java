/*
 * Access context type that adds no behaviour to the shared context implementation; its three
 * constructors forward an empty, copied or name-and-value form to the parent.
 */
package mellano.uamsimpl.shared.authz.pdp;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uamsimpl.shared.obj.impl.UamsContextImpl;

public class UamsAccessContextImpl extends UamsContextImpl
        implements UamsAccessContext
{

    public UamsAccessContextImpl()
    {
    }

    public UamsAccessContextImpl( UamsAccessContext ctx )
    {
        super( ctx );
    }

    /**
     * Names and values are handed to the parent, which may reject them with an illegal-argument
     * exception.
     */
    public UamsAccessContextImpl( String names[], Object values[] )
        throws UamsIllegalArgumentException
    {
        super( names, values );
    }

}
