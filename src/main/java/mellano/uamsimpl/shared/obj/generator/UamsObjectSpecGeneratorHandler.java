package mellano.uamsimpl.shared.obj.generator;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.storage.UamsObjectSpec;

import org.w3c.dom.Node;

/**
 * Builds the spec of one object from its <uamsObject> node.
 */
public interface UamsObjectSpecGeneratorHandler {
	public UamsObjectSpec handleObjectSpecCreation(Node objN) throws UamsIllegalArgumentException;
}
