package mellano.uams.obj;

import mellano.uams.UamsObject;
import mellano.uams.UamsPropertiesOwner;

/** A namespace of UAMS object names. */
public interface UamsNamespace extends UamsObject, UamsPropertiesOwner
{
}
