package mellano.uamsimpl.shared.obj.impl.resource;

import mellano.uams.storage.UamsObjectSpec;

/**
 * Spec of a typed resource; its parts are joined into the resource path with getDelim().
 */
public interface UamsResourceSpec extends UamsObjectSpec {
	public char getDelim();
}
