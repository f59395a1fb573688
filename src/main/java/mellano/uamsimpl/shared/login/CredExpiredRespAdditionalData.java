/*
 * Marks a credential-expired login response with an object that has no fields. writeExternal
 * writes nothing, and readExternal reads nothing and returns this same instance.
 */
package mellano.uamsimpl.shared.login;

import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;

import java.io.IOException;

/**
 * Additional data in the login response.
 * <p>
 */
public class CredExpiredRespAdditionalData implements LoginAdditionalData {

    static final long serialVersionUID = -4899665525278669098L;

    @Override
    public void writeExternal(UamsObjectOutput out) throws IOException {
    }

    @Override
    public Object readExternal(UamsObjectInput in) throws IOException {

        return this;
    }

    @Override
    public String toString() {

        return "Credential Expired Additional Data.";
    }

}
