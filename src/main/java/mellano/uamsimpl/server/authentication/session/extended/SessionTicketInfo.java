package mellano.uamsimpl.server.authentication.session.extended;

/**
 * The information behind a session ticket: the session name and its byte form.
 */
public interface SessionTicketInfo
{
	public String getName();

	public byte[] toByteArray();
}
