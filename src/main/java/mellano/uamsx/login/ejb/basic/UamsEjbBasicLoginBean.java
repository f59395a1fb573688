/*
 * Turns the bean's login calls into UAMS login input data, and turns the login SP's response into
 * a ticket or one of several exceptions. Logout, ticket checks, profiles and sessions pass through
 * to services that UamsSystem looks up by name. Every login overload funnels into the
 * five-argument one, which builds the input table and flags, calls the login SP with a null
 * context, and then maps the returned context's status and user status bits. Apart from the
 * session context the container sets, no state is kept between calls.
 */
package mellano.uamsx.login.ejb.basic;

import mellano.uams.UamsException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.login.UamsProfileService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.client.login.LoginInputData;

import java.security.GeneralSecurityException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * Bean implementation class for Enterprise Bean: UamsEjbBasicLogin (remote) and UamsEjbBasicLoginLocal.
 * Serves logins, logouts, ticket checks, profiles and sessions from the UAMS login SP, profile service
 * and session control of the UamsSystem running in the container.
 */
public class UamsEjbBasicLoginBean implements SessionBean
{
	private SessionContext m_ctx;

	public void setSessionContext(SessionContext ctx) { m_ctx = ctx; }
	public void ejbCreate() { }
	public void ejbActivate() { }
	public void ejbPassivate() { }
	public void ejbRemove() { }

	/**
	 * This signature does not declare InvalidParameterSpecException, which the five-argument
	 * overload throws when user status bit 256 is set, so it is rethrown as LoginException.
	 */
	public String login(String user, char[] password)
		throws LoginException, FailedLoginException, CredentialExpiredException
	{
		try { return login(user, password, null, null, null); }
		catch (InvalidParameterSpecException e) { throw new LoginException(e.getMessage()); }
	}

	/**
	 * Wraps the exception the same way as the two-argument form; the ticket becomes the appId
	 * entry.
	 */
	public String login(String user, char[] password, String ticket)
		throws FailedLoginException, CredentialExpiredException, LoginException
	{
		try { return login(user, password, null, ticket, null); }
		catch (InvalidParameterSpecException e) { throw new LoginException(e.getMessage()); }
	}

	public String login(String user, char[] password, char[] newPassword, String ticket)
		throws FailedLoginException, LoginException, InvalidParameterSpecException
	{
		return login(user, password, newPassword, ticket, null);
	}

	/**
	 * ticket carries the caller's application id ("appId" of the login input data), extraData the
	 * client host. A new password is a credential change request (requested flag 1).
	 */
	public String login(String user, char[] password, char[] newPassword, String ticket, String extraData)
		throws FailedLoginException, LoginException, InvalidParameterSpecException
	{
		// Extra login inputs keyed by name; the table stays empty when neither a new password nor
		// a ticket is given.
		Hashtable indata = new Hashtable();
		long flags = 0L;
		// A new password is added as a password credential under new_credential and sets flag bit
		// 1, so flags is 1 with a new password and 0 without one.
		if (newPassword != null) {
			indata.put("new_credential", new UamsPasswordCredential(new String(newPassword)));
			flags |= 1L;
		}
		if (ticket != null)
			indata.put("appId", ticket);
		// A null password is passed on as a null credential; the third and sixth arguments stay
		// null.
		LoginInputData data = new LoginInputData(user,
			password == null ? null : new UamsPasswordCredential(new String(password)),
			null, flags, extraData, null, indata);
		// The response and its login context may each be null; each check below tests ctx for
		// null, and the final exception tests resp.
		UamsLoginSPResponse resp = getLoginSP().login(null, data);
		UamsLoginContext ctx = resp == null ? null : resp.getLoginCtx();
		// The checks run in this order and the first match wins: status 1 returns the ticket,
		// status 4 rejects, then user status bit 512 is tested before bit 256. For example, with
		// user status 768 (both bits) and a status other than 1 or 4, CredentialExpiredException
		// is thrown, not InvalidParameterSpecException.
		if (ctx != null && ctx.getStatus() == 1)
			return ctx.getTicket();
		if (ctx != null && ctx.getStatus() == 4)
			throw new FailedLoginException("Login rejected for user " + user);
		if (ctx != null && (ctx.getUserStatus() & 512L) != 0)
			throw new CredentialExpiredException("Credential of user " + user + " expired");
		if (ctx != null && (ctx.getUserStatus() & 256L) != 0)
			throw new InvalidParameterSpecException("New credential of user " + user + " not verified");
		// Reached with a null response or context, or with any other status and neither bit set;
		// the message ends with the response's interaction data, or the text null.
		throw new LoginException("Login failed for user " + user + ": " + (resp == null ? null : resp.getInteractionData()));
	}

	/**
	 * A failed login SP lookup and a failed logout both surface as LoginException and become
	 * false.
	 */
	public boolean logout(String token)
	{
		try { return getLoginSP().logout(token); }
		catch (LoginException e) { return false; }
	}

	/**
	 * As with logout, a missing login SP reads as an invalid ticket.
	 */
	public boolean isValid(String token)
	{
		try { return getLoginSP().isValidTicket(token); }
		catch (LoginException e) { return false; }
	}

	/**
	 * Never returns null: a UamsException or a null profile yields an empty table.
	 */
	public Hashtable getUserProfile(String token)
	{
		try {
			UamsProfileService ps = (UamsProfileService) UamsSystem.getService(null, "UamsProfileService");
			Hashtable profile = ps.getProfile(token);
			return profile == null ? new Hashtable() : profile;
		} catch (UamsException e) {
			return new Hashtable();
		}
	}

	/**
	 * The token is passed as both arguments of getSession; lookup or session failures become
	 * GeneralSecurityException carrying the nested message.
	 */
	public UamsSessionWrapper getLocalSession(String token) throws GeneralSecurityException
	{
		try {
			UamsSessionCtrlService sc = (UamsSessionCtrlService) UamsSystem.getService(null, "UamsSessionControl");
			return new SessionWrapper(sc.getSession(token, token));
		} catch (UamsException e) {
			throw new GeneralSecurityException(UamsException.getNestedMessage(e));
		}
	}

	/**
	 * Hands the session out as a plain Object through the UamsSessionWrapper interface.
	 */
	static class SessionWrapper implements UamsSessionWrapper
	{
		private final UamsSession m_session;
		SessionWrapper(UamsSession session) { m_session = session; }
		public Object getSession() { return m_session; }
	}

	/**
	 * Looked up on every call rather than kept in a field, so each login, logout and ticket check
	 * uses whatever UamsSystem binds under that name at that moment.
	 */
	protected UamsLoginSP getLoginSP() throws LoginException
	{
		try {
			return (UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP");
		} catch (UamsException e) {
			throw new LoginException(UamsException.getNestedMessage(e));
		}
	}
}
