/*
 * Implements the UamsManager operations by forwarding each user and role call to a remote
 * ObjectManager EJB found through JNDI. openUamsSession must run first: it builds a context
 * authenticated with the ticket's name, creates the bean, and stores both in fields that every
 * later call shares. closeUamsSession clears those fields. The session argument passed to the
 * other methods is never read, so one instance holds one session at a time. A RemoteException from
 * the bean is rewrapped as UamsOperationException.
 */
package mellano.uamsimpl.client.manager.wl;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.server.ejb.admin.ObjectManager;
import mellano.uamsimpl.server.ejb.admin.ObjectManagerHome;

import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * UamsManager implementation using EJB protocol The communication with the
 * remote UamsManager is done through the remote EJB ObjectManager
 */

public class WLObjectManager implements UamsManager {

	/**
	 * This is the default provider address. getInitialContext overwrites it with the
	 * weblogic.server.url system property when that property is set, and the new value stays for
	 * later sessions.
	 */
	protected String url = "t3://127.0.0.1:7001";
	/**
	 * This field is set by openUamsSession and cleared by closeUamsSession. Every operation method
	 * calls through it.
	 */
	private ObjectManager om;
	private Context context;

	/**
	 * Constructs an UamsManager that works using WL EJB, using embodied url for the
	 * communication.
	 */
	public WLObjectManager() {
	}

	@Override
	public Object openUamsSession(java.security.Principal ticket) throws UamsException {

		// A null ticket is rejected before the earlier context is closed, so the current session
		// survives this failure.
		if (ticket == null) {
			throw new UamsOperationException("Can not open session for null ticket");
		}
		Context ctx = null;
		try {
			String ticket_str = ticket.getName();
			// Any previous context is closed first, so reopening replaces the earlier session
			// instead of leaving its connection open.
			closeContext(context);
			context = null;
			ctx = getInitialContext(ticket_str);
			ObjectManagerHome omHome = (ObjectManagerHome) ctx.lookup("uams.ObjectManagerHome");

			om = omHome.create();
			// The context field is assigned only after create succeeds. On failure the new ctx is
			// closed in the catch block and the field stays null.
			context = ctx;
		} catch (Exception e) {
			closeContext(ctx);
			String msg = UamsException.getNestedMessage(null, e);
			throw new UamsOperationException(msg);
		}

		// Returns null. The operation methods ignore their session argument and use the shared
		// fields instead.
		return null;
	}

	/**
	 * Close failures are swallowed, so a failing close never stops a session from being opened or
	 * closed.
	 */
	private void closeContext(Context c) {
		if (c != null) {
			try {
				c.close();
			} catch (NamingException e) {
				// ignore
			}
		}
	}

	private Context getInitialContext(String ticket) throws Exception {
		Properties p = new Properties();
		// Builds the JNDI properties, with the ticket name supplied as the security principal.
		p.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.TengahInitialContextFactory");
		url = System.getProperty("weblogic.server.url", url);
		p.put(Context.PROVIDER_URL, url);
		p.put(Context.SECURITY_PRINCIPAL, ticket);
		p.put(Context.SECURITY_CREDENTIALS, "");
		Context ctx = new InitialContext(p);
		return ctx;
	}

	@Override
	public void closeUamsSession(Object session) throws UamsException {
		// Clears both fields, so later operations need a new openUamsSession call.
		closeContext(context);
		context = null;
		om = null;
	}

	@Override
	public void addUser(Object session, UamsUser user)
			throws UamsDuplicationException, UamsVerificationException, UamsException {
		try {
			// Only RemoteException is caught and rewrapped here. Any other exception from the bean
			// propagates as thrown.
			om.addObject(user);
		} catch (RemoteException e) {
			String msg = UamsException.getNestedMessage(null, e);
			throw new UamsOperationException(msg);
		}
	}

	@Override
	public void removeUser(Object session, String identity) throws UamsNotFoundException, UamsException {
		try {
			// Only the name is sent, wrapped in a new UamsUserImpl, for the bean to find the user
			// to remove.
			om.removeObject(new UamsUserImpl(identity));
		} catch (RemoteException e) {
			String msg = UamsException.getNestedMessage(null, e);
			throw new UamsOperationException(msg);
		}
	}

	@Override
	public void removeUser(Object session, Principal identity) throws UamsNotFoundException, UamsException {
		removeUser(session, identity.getName());
	}

	@Override
	public UamsUser getUser(Object session, String targetIdentity) throws UamsNotFoundException, UamsException {
		UamsUser user = null;
		try {
			// The result is cast to UamsUser because the lookup key was built as a user object.
			user = (UamsUser) om.getObject(new UamsUserImpl(targetIdentity));
		} catch (RemoteException e) {
			String msg = UamsException.getNestedMessage(null, e);
			throw new UamsOperationException(msg);
		}
		return user;
	}

	@Override
	public UamsUser getUser(Object session, Principal targetIdentity) throws UamsNotFoundException, UamsException {
		return getUser(session, targetIdentity.getName());
	}

	@Override
	public void setUser(Object session, UamsUser uamsObject)
			throws UamsNotFoundException, UamsVerificationException, UamsException {
		try {
			om.setObject(uamsObject);
		} catch (RemoteException e) {
			String msg = UamsException.getNestedMessage(null, e);
			throw new UamsOperationException(msg);
		}
	}

	@Override
	public UamsEnumeration getUsers(Object session, String regexp, long maxAmount) throws UamsException {
		UamsEnumeration users = null;
		try {
			// The "user" tag tells the bean which kind of object to enumerate. regexp and
			// maxAmount are passed through unchanged.
			users = om.getObjects("user", regexp, maxAmount);
		} catch (RemoteException e) {
			String msg = UamsException.getNestedMessage(null, e);
			throw new UamsOperationException(msg);
		}
		return users;
	}

	@Override
	public void addRole(Object session, UamsRole uamsObject)
			throws UamsDuplicationException, UamsVerificationException, UamsException {
		try {
			om.addObject(uamsObject);
		} catch (RemoteException e) {
			String msg = UamsException.getNestedMessage(null, e);
			throw new UamsOperationException(msg);
		}
	}

	@Override
	public void removeRole(Object session, Principal identity) throws UamsNotFoundException, UamsException {
		removeRole(session, identity.getName());
	}

	@Override
	public void removeRole(Object session, String identity) throws UamsNotFoundException, UamsException {
		try {
			// As with users, the role is identified only by a UamsRoleImpl built from the name.
			om.removeObject(new UamsRoleImpl(identity));
		} catch (RemoteException e) {
			String msg = UamsException.getNestedMessage(null, e);
			throw new UamsOperationException(msg);
		}
	}

	@Override
	public UamsRole getRole(Object session, Principal targetIdentity) throws UamsNotFoundException, UamsException {
		return getRole(session, targetIdentity.getName());
	}

	@Override
	public UamsRole getRole(Object session, String roleIdentity) throws UamsNotFoundException, UamsException {
		UamsRole role = null;
		try {
			role = (UamsRole) om.getObject(new UamsRoleImpl(roleIdentity));
		} catch (RemoteException e) {
			String msg = UamsException.getNestedMessage(null, e);
			throw new UamsOperationException(msg);
		}
		return role;
	}

	@Override
	public void setRole(Object session, UamsRole uamsObject) throws UamsNotFoundException, UamsException {
		try {
			om.setObject(uamsObject);
		} catch (RemoteException e) {
			String msg = UamsException.getNestedMessage(null, e);
			throw new UamsOperationException(msg);
		}
	}

	@Override
	public UamsEnumeration getRoles(Object session, String regexp, long maxAmount) throws UamsException {
		UamsEnumeration roles = null;
		try {
			// The "role" tag selects role objects. The filter and limit go to the bean unchanged.
			roles = om.getObjects("role", regexp, maxAmount);
		} catch (RemoteException e) {
			String msg = UamsException.getNestedMessage(null, e);
			throw new UamsOperationException(msg);
		}
		return roles;
	}
}
