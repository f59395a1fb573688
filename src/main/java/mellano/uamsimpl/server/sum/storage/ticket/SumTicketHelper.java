package mellano.uamsimpl.server.sum.storage.ticket;

import mellano.uams.UamsException;
import mellano.uams.auth.UamsTicketHelper;

/**
 * Ticket helper of SUM tickets, which also carry the credential, environment and role.
 */
public interface SumTicketHelper extends UamsTicketHelper
{
	public String getCredentialString(Object secret, String ticket) throws UamsException;

	public String getVersion(Object secret, String ticket) throws UamsException;

	public String getEnvironment(Object secret, String ticket) throws UamsException;

	public String getRole(Object secret, String ticket) throws UamsException;
}
