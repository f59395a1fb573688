package mellano.uamsimpl.shared.login;

import mellano.uamscore.io.UamsExternalizable;

import java.io.Serializable;

/**
 * Interaction data a login SP returns with a 'continue' status.
 */
public interface LoginAdditionalData extends UamsExternalizable, Serializable
{
}
