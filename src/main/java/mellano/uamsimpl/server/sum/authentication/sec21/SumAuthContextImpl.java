/*
 * Serializable holder of an authentication outcome, read through getters only.
 */
package mellano.uamsimpl.server.sum.authentication.sec21;

import mellano.uams.auth.UamsAuthenticationContext;

/**
 * Authentication context of the SUM scheme; SumAuthImpl fills its fields.
 */
public class SumAuthContextImpl implements UamsAuthenticationContext, java.io.Serializable
{
  /**
   * Until set, status and user status read -1 and ticket and data null; being protected, the
   * fields are set from this package or subclasses.
   */
  protected int m_status = -1;
  protected long m_userStatus = -1L;
  protected String m_ticket = null;
  protected Object m_data = null;

  public int getStatus() { return m_status; }

  public long getUserStatus() { return m_userStatus; }

  public String getTicket() { return m_ticket; }

  public Object getOutData() { return m_data; }
}
