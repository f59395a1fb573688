package mellano.uams.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;

/** Constructs UAMS objects of one type from a specification. */
public interface UamsObjectConstructor
{
	public UamsObject newObject(String name, UamsObjectSpec spec) throws UamsIllegalArgumentException, UamsException;
}
