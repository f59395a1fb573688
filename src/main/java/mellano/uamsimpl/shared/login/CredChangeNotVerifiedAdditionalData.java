/*
 * Login additional data carrying an optional message; writeExternal and readExternal frame it with
 * one type code, so a null message travels as TC_NULL and a present one as TC_INNEROBJ followed by
 * its UTF text.
 */
package mellano.uamsimpl.shared.login;

import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsObjectStreamConstans;

import java.io.EOFException;
import java.io.IOException;

/**
 * Additional data in the login response: the new credential did not pass verification.
 */
public class CredChangeNotVerifiedAdditionalData implements LoginAdditionalData {

    static final long serialVersionUID = 2750919402935836641L;

    protected String message = null;

    public CredChangeNotVerifiedAdditionalData() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void writeExternal(UamsObjectOutput out) throws IOException {
        // The code written here must match a case that readExternal switches on; a null message
        // writes the code alone, with no text after it.
        if (message != null) {
            out.writeCode(UamsObjectStreamConstans.TC_INNEROBJ);
            out.writeUTF(message);
        } else {
            out.writeCode(UamsObjectStreamConstans.TC_NULL);
        }
    }

    public Object readExternal(UamsObjectInput in) throws IOException {
        byte code = in.readCode();
        switch (code) {
        case UamsObjectStreamConstans.TC_INNEROBJ: message = in.readUTF(); break;
        case UamsObjectStreamConstans.TC_NULL: message = null; break;
        // Any other code means the stream is out of step with writeExternal, and this is reported
        // as an EOFException.
        default: throw new EOFException("Unexpected code : " + code);
        }
        return this;
    }

    public String toString() {
        return "Credential Change Not Verified Additional Data: " + message;
    }
}
