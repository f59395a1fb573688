package mellano.uamsimpl.shared.jolt;

import bea.jolt.Message;

/**
 * Result of a Tuxedo service called through a JoltAccessService.
 */
public interface JoltResult extends Message {
}
