/*
 * Serializable holder for the outcome of a credential authentication, read back through the
 * UamsAuthenticationContext getters.
 */
package mellano.uamsimpl.server.authentication.cred;

import mellano.uams.auth.UamsAuthenticationContext;

/**
 * Authentication context of the credential based scheme; CredAuthImpl fills its fields.
 */
public class CredAuthContextImpl implements UamsAuthenticationContext, java.io.Serializable {

    static final long serialVersionUID = -2161290385914203417L;

    /**
     * Until the fields are filled, a context reports status -1, user status -1, and null ticket
     * and out data.
     */
    protected int m_status = -1;
    protected long m_userStatus = -1L;
    protected String m_ticket = null;
    protected Object m_data = null;

    public int getStatus() {
        return m_status;
    }

    public long getUserStatus() {
        return m_userStatus;
    }

    public String getTicket() {
        return m_ticket;
    }

    public Object getOutData() {
        return m_data;
    }
}
