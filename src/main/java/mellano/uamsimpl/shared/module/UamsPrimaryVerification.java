package mellano.uamsimpl.shared.module;

import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;

/**
 * Verifies module classes before they are instantiated.
 */
public interface UamsPrimaryVerification extends UamsService {
	public void verify(String className) throws UamsVerificationException;
}
