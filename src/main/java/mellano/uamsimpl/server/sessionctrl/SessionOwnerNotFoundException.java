package mellano.uamsimpl.server.sessionctrl;

import java.io.IOException;

/**
 * Checked IOException that carries the session and owner names in public final fields. Both
 * constructors set both fields.
 */
public class SessionOwnerNotFoundException extends IOException {

    /**
     * The owner name that does not exist
     */
    public final String ownerName;

    /**
     * The session name that referens to non existing users
     */
    public final String sessionName;

    /**
     * Constructor
     *
     * @param i_sessionName - session name
     * @param i_owner - owner name
     */
    public SessionOwnerNotFoundException(String i_sessionName, String i_owner) {
        super("Session owner not found: Owner: " + i_owner + "  Session: " + i_sessionName);
        ownerName = i_owner;
        sessionName = i_sessionName;
    }

    /**
     * Constructor
     *
     * @param i_sessionName - session name
     * @param msg - exception message
     * @param i_owner - owner name
     */
    public SessionOwnerNotFoundException(String i_sessionName, String msg, String i_owner) {
        // With a custom message, the names are kept only in the fields and may not appear in the
        // text.
        super(msg);
        ownerName = i_owner;
        sessionName = i_sessionName;
    }
}
