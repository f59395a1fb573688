/*
 * Resource spec naming a backend and a resource within it; the constructor sets both once, and
 * either may be null.
 */
package mellano.uamsimpl.shared.obj.impl.resource;

import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;

/**
 * Names a resource of one backend of a multi-backend setup.
 */
public class UamsMultiBackendResourceSpec implements UamsResourceSpec,
		UamsSerializable, Serializable {

	protected String backendName = null;

	protected String resource = null;

	public UamsMultiBackendResourceSpec(String backendName, String resource) {
		this.backendName = backendName;
		this.resource = resource;
	}

	public String getBackendName() {
		return backendName;
	}

	public String getResource() {
		return resource;
	}

	/**
	 * The delimiter is fixed at '.', so backend B and resource R join as B.R.
	 */
	public char getDelim() {
		return '.';
	}
}
