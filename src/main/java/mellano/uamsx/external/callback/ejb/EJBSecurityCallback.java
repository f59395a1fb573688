/*
 * Remote EJB view of a security backend. It declares the same methods as SecurityCallback, with
 * the same parameters and checked exceptions, each also throwing RemoteException as remote
 * interfaces need. Clients obtain one through EJBSecurityCallbackHome.create. Arguments and
 * results cross a remote call and are passed by value, so changes the bean makes to a passed
 * char[] password or Map do not reach the caller.
 */
package mellano.uamsx.external.callback.ejb;

import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.SecurityViolationException;
import mellano.uamsx.external.authz.AuthorizationResult;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.external.sess.SessionValidationException;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBObject;

/**
 * Remote interface for Enterprise Bean: EJBSecurityCallback (the SecurityCallback methods, called remotely).
 */
public interface EJBSecurityCallback extends EJBObject {
	void init(String name, Properties props) throws OperationException, RemoteException;

	void terminate() throws OperationException, RemoteException;

	/**
	 * Declares only RemoteException, so failing to reach the bean is the one checked failure this
	 * call can report.
	 */
	boolean checkSupportedActivities(long activities) throws RemoteException;

	boolean isTokenValid(String token) throws OperationException, RemoteException;

	/**
	 * The session object travels back over the remote call, so the bean must return a serializable
	 * value.
	 */
	Object getSessionObject(String token) throws SessionValidationException, OperationException, RemoteException;

	String bind(String token, String ticket) throws SessionValidationException, OperationException, RemoteException;

	String getUserName(String token) throws SessionValidationException, OperationException, RemoteException;

	/**
	 * As in the local interface, login and logout declare ActivityNotSupportedException and no
	 * backend operation exceptions.
	 */
	SecurityLoginResponse login(SecurityLoginContext ctx, SecurityLoginInputData data) throws ActivityNotSupportedException, RemoteException;

	boolean logout(String token) throws ActivityNotSupportedException, RemoteException;

	AuthorizationResult getAuthzDecision(String token, String resource, Map accessContext)
			throws SessionValidationException, ActivityNotSupportedException, OperationException, RemoteException;

	boolean validatePassword(String token, String user, char[] oldPassword, char[] newPassword)
			throws SessionValidationException, SecurityViolationException, ActivityNotSupportedException, OperationException, RemoteException;

	/**
	 * Still declares the unchecked IllegalArgumentException, as SecurityCallback does, so callers
	 * see the same contract.
	 */
	void changePassword(String token, String user, char[] oldPassword, char[] newPassword) throws SessionValidationException,
			SecurityViolationException, IllegalArgumentException, ActivityNotSupportedException, OperationException, RemoteException;

	Map getUserProfile(String token) throws SessionValidationException, ActivityNotSupportedException, OperationException, RemoteException;

	void refreshSession(String token) throws SessionValidationException, ActivityNotSupportedException, OperationException, RemoteException;
}
