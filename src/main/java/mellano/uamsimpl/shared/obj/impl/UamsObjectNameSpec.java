package mellano.uamsimpl.shared.obj.impl;

import mellano.uams.storage.UamsObjectSpec;
import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;

/**
  * Spec that gives only the name of the object to create.
  */
public class UamsObjectNameSpec implements UamsObjectSpec, UamsSerializable, Serializable
{
    protected String name = null;

    public UamsObjectNameSpec(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
