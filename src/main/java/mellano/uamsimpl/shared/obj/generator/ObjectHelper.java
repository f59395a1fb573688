package mellano.uamsimpl.shared.obj.generator;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;

/**
 * Hands the exporter the objects of one type, one at a time.
 */
public interface ObjectHelper {
	public UamsObject getNext() throws UamsOperationException;

	public long getObjectsCount() throws UamsOperationException;
}
