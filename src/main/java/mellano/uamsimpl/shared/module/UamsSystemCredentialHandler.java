package mellano.uamsimpl.shared.module;

import mellano.uams.UamsCredential;
import mellano.uams.UamsService;

/**
 * Checks the UAMS system credential: 0 means accepted, anything else rejected.
 */
public interface UamsSystemCredentialHandler extends UamsService {
	public int checkSystemCredential(UamsCredential cred);
}
