package mellano.uams.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsVerificationException;

/** A view of a UAMS object: reads (get) and writes (set) a part of the object through its specification. */
public interface UamsObjectView extends UamsObject
{
	public UamsObjectSpec getSpec() throws UamsException;

	public UamsObject get(UamsObject obj) throws UamsIllegalArgumentException, UamsException;

	public UamsObject set(UamsObject obj) throws UamsIllegalArgumentException, UamsException;

	public void verify() throws UamsVerificationException;

	public Object clone() throws CloneNotSupportedException;
}
