package mellano.uamsimpl.server.obj.storage.policy.credential;

import java.io.Serializable;

/**
 * A digest of a credential, kept in the credential history instead of the credential itself.
 */
public interface UamsCredentialDigest extends Serializable, Cloneable {

    public boolean isEqual(UamsCredentialDigest digest);

    public Object clone() throws CloneNotSupportedException;
}
