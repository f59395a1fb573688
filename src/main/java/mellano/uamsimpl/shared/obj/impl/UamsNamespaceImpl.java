/*
 * A named namespace with optional properties that compares equal only to other UamsNamespaceImpl
 * instances also accepted by the inherited equality.
 */
package mellano.uamsimpl.shared.obj.impl;

import mellano.uams.obj.UamsNamespace;

//
// example implementation of UamsNamespace
//
public class UamsNamespaceImpl extends AbstractPropertiesOwnerImpl implements UamsNamespace
{
	/** serialVersionUID */
	static final long serialVersionUID = 777786276707706322L;

	public UamsNamespaceImpl( String name )
	{
		super(name);
	}
	
    public boolean equals(Object another)
    {        
        if(!(another instanceof UamsNamespaceImpl))
        {
            return false;
        }
        return super.equals(another);
    }	
}
