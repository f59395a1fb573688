/*
 * Carries an error text as a generic response; built with no argument, its message stays null and
 * getMessage returns null.
 */
package mellano.uamsimpl.shared.comm.generic;

public class UamsErrorResponse implements UamsGenericResponse {

    static final long serialVersionUID = 6229643245587750383L;

    protected String    m_message = null;

    public UamsErrorResponse() {
    }

    public UamsErrorResponse(String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }
}
