package mellano.uamsx.external.callback.ejb;

import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.SecurityViolationException;
import mellano.uamsx.external.authz.AuthorizationResult;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.external.sess.SessionValidationException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class EJBSecurityCallbackProxy implements SecurityCallback, Serializable {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 8714674595347026490L;

	/**
	 * Backend URL
	 */
	public static final String PN_BACKEND_URL = "backend.url";

	/**
	 * Initial context factory
	 */
	public static final String PN_INITIAL_CTX_FACTORY = "initial.ctx.factory";

	/**
	 * EJB Lookup name
	 */
	public static final String PN_EJB_LOOKUP_NAME = "ejb.lookup.name";

	/**
	 * Default EJB Lookup name
	 */
	public static final String DEFAULT_EJB_LOOKUP_NAME = "mellano.uams.EJBCallback";

	protected Hashtable m_environment = null;

	protected boolean m_initiated = false;
	protected String m_name = null;
	protected Properties m_props = null;

	protected String m_lookupName = null;
	protected EJBSecurityCallback m_securityCallbackBean = null;

	/**
	 * Called after the instance initiation
	 * 
	 * @param name
	 *            the name of the instance
	 * @param props
	 *            configuration parameters
	 * @throws OperationException
	 */
	public void init(String name, Properties props) throws OperationException {
		m_name = name;
		m_props = (Properties) props.clone();
		try {
			m_environment = initEnvironment(m_props);
		} catch (Exception e) {
			throw new OperationException(e.getMessage());
		}
		m_lookupName = props.getProperty(PN_EJB_LOOKUP_NAME, DEFAULT_EJB_LOOKUP_NAME);
	}

	protected static String getURL(Properties props) throws OperationException {
		String tmp = props.getProperty(PN_BACKEND_URL);
		if (tmp == null) {
			throw new OperationException("URL not configured");
		}
		return tmp;
	}

	protected static String getInitialContext(Properties props) throws OperationException {
		String tmp = props.getProperty(PN_INITIAL_CTX_FACTORY);
		if (tmp == null) {
			throw new OperationException("Initial Context factory not configured");
		}
		return tmp;
	}

	protected Hashtable initEnvironment(Properties props) throws OperationException {
		Hashtable env = new Hashtable(4);
		env.put(Context.PROVIDER_URL, getURL(props));
		env.put(Context.INITIAL_CONTEXT_FACTORY, getInitialContext(props));
		return env;
	}

	/**
	 * Called before the termination of the instance
	 */
	public void terminate() {
		try {
			if (m_securityCallbackBean != null) {
				removeBean(m_securityCallbackBean);
			}
		} catch (Exception e) {
		}
		m_environment = null;
	}

	/**
	 * Changes the user Password in the backend
	 * 
	 * @param token
	 *            the users session token
	 * @param user
	 *            the users name
	 * @param oldPassword
	 *            the users old password
	 * @param newPassword
	 *            the users new password
	 * @throws SecurityViolationException
	 * @throws IllegalArgumentException
	 * @throws SessionValidationException
	 * @throws ActivityNotSupportedException
	 * @throws OperationException
	 */
	public void changePassword(String token, String user, char[] oldPassword, char[] newPassword) throws SecurityViolationException,
			IllegalArgumentException, SessionValidationException, ActivityNotSupportedException, OperationException {
		try {
			if (m_securityCallbackBean == null)
				m_securityCallbackBean = createBean();
			m_securityCallbackBean.changePassword(token, user, oldPassword, newPassword);
		} catch (java.rmi.RemoteException e) {
			throw new OperationException(e.getMessage());
		}
	}

	/**
	 * Returns the user profile from the backend
	 * 
	 * @param token
	 *            the user session token
	 * @return the user profile - key value list of profile items
	 * @throws SessionValidationException
	 * @throws ActivityNotSupportedException
	 * @throws OperationException
	 */
	public Map getUserProfile(String token) throws SessionValidationException, ActivityNotSupportedException, OperationException {
		try {
			if (m_securityCallbackBean == null)
				m_securityCallbackBean = createBean();
			return m_securityCallbackBean.getUserProfile(token);
		} catch (java.rmi.RemoteException e) {
			throw new OperationException(e.getMessage());
		}
	}

	/**
	 * determines if a given activity is supported by the callback
	 * @param activity
	 *            the activity code
	 * @return true if the activity is supported, false otherwise
	 */
	public boolean checkSupportedActivities(long activity) {
		try {
			if (m_securityCallbackBean == null)
				m_securityCallbackBean = createBean();
			return m_securityCallbackBean.checkSupportedActivities(activity);
		} catch (Exception e) {
			// activity 1 is still reported as supported when the backend cannot be reached
			if (activity == 1L) {
				return true;
			} else {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Validates the validity of the given token
	 * 
	 * @param token
	 *            the users session token
	 * @return true if the token is valid, false otherwise
	 * @throws OperationException
	 */
	public boolean isTokenValid(String token) throws OperationException {
		try {
			if (m_securityCallbackBean == null)
				m_securityCallbackBean = createBean();
			return m_securityCallbackBean.isTokenValid(token);
		} catch (RemoteException e) {
			throw new OperationException(e.getMessage());
		}
	}

	/**
	 * Executes the backend login process
	 * 
	 * @param loginCtx
	 *            the login context - input data
	 * @param data
	 *            the login input data
	 * @return the login results
	 * @throws ActivityNotSupportedException
	 */
	public SecurityLoginResponse login(SecurityLoginContext loginCtx, SecurityLoginInputData data) throws ActivityNotSupportedException {
		try {
			if (m_securityCallbackBean == null)
				m_securityCallbackBean = createBean();
			return m_securityCallbackBean.login(loginCtx, data);
		} catch (OperationException e) {
			SecurityLoginContext errorCtx = new SecurityLoginContext();
			errorCtx.setErrorMessage(e.getMessage());
			errorCtx.setNativeToken(loginCtx.getNativeToken());
			errorCtx.setStatus(SecurityLoginContext.FAILURE);
			errorCtx.setUserProfile(loginCtx.getUserProfile());
			return new SecurityLoginResponse(errorCtx, e);
		} catch (Exception e) {
			SecurityLoginContext errorCtx = new SecurityLoginContext();
			errorCtx.setErrorMessage(e.getMessage());
			errorCtx.setNativeToken(loginCtx.getNativeToken());
			errorCtx.setStatus(SecurityLoginContext.FAILURE);
			errorCtx.setUserProfile(loginCtx.getUserProfile());
			return new SecurityLoginResponse(errorCtx, new OperationException(e.getMessage()));
		}
	}

	/**
	 * Logout process
	 * @param token
	 *            the users session token
	 * @return true if the logout succeeded, false otherwise
	 * @throws ActivityNotSupportedException
	 */
	public boolean logout(String token) throws ActivityNotSupportedException {
		try {
			if (m_securityCallbackBean == null)
				m_securityCallbackBean = createBean();
			return m_securityCallbackBean.logout(token);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Makes intervention to session maintenance process
	 * 
	 * @param token
	 *            the users session token
	 * @throws SessionValidationException
	 * @throws ActivityNotSupportedException
	 * @throws OperationException
	 */
	public void refreshSession(String token) throws SessionValidationException, ActivityNotSupportedException, OperationException {
		try {
			if (m_securityCallbackBean == null)
				m_securityCallbackBean = createBean();
			m_securityCallbackBean.refreshSession(token);
			removeBean(m_securityCallbackBean);
			m_securityCallbackBean = null;
			m_initiated = false;
		} catch (java.rmi.RemoteException e) {
			throw new OperationException(e.getMessage());
		}
	}

	/**
	 * Validates the users password
	 * 
	 * @param token
	 *            the users session token
	 * @param user
	 *            the users name
	 * @param oldPassword
	 *            the users old password
	 * @param newPassword
	 *            the users new password
	 * @return true if the validation was successful, false otherwise
	 * @throws SecurityViolationException
	 * @throws SessionValidationException
	 * @throws ActivityNotSupportedException
	 * @throws OperationException
	 */
	public boolean validatePassword(String token, String user, char[] oldPassword, char[] newPassword) throws SecurityViolationException,
			SessionValidationException, ActivityNotSupportedException, OperationException {
		try {
			if (m_securityCallbackBean == null)
				m_securityCallbackBean = createBean();
			return m_securityCallbackBean.validatePassword(token, user, oldPassword, newPassword);
		} catch (RemoteException e) {
			throw new OperationException(e.getMessage());
		}
	}

	/**
	 * Obtains the authorization decision from the backend
	 * 
	 * @param token
	 *            the users session token
	 * @param resource
	 *            the resource identifier
	 * @param accessContext
	 *            the access context - key value list with access context parameters
	 * @return the decision object
	 * @throws SessionValidationException
	 * @throws ActivityNotSupportedException
	 * @throws OperationException
	 */
	public AuthorizationResult getAuthzDecision(String token, String resource, java.util.Map accessContext) throws SessionValidationException,
			ActivityNotSupportedException, OperationException {
		try {
			if (m_securityCallbackBean == null)
				m_securityCallbackBean = createBean();
			return m_securityCallbackBean.getAuthzDecision(token, resource, accessContext);
		} catch (java.rmi.RemoteException e) {
			throw new OperationException(e.getMessage());
		}
	}

	/**
	 * Returns the user name in the given session
	 * 
	 * @param token
	 *            the users session token
	 * @return the users name
	 * @throws SessionValidationException
	 * @throws OperationException
	 */
	public String getUserName(String token) throws SessionValidationException, OperationException {
		try {
			if (m_securityCallbackBean == null)
				m_securityCallbackBean = createBean();
			return m_securityCallbackBean.getUserName(token);
		} catch (RemoteException e) {
			throw new OperationException(e.getMessage());
		}
	}

	/**
	 * Returns a session object binded to the hosting session
	 * 
	 * @param token
	 *            the users session token
	 * @return the session object
	 * @throws SessionValidationException
	 * @throws OperationException
	 */
	public Object getSessionObject(String token) throws SessionValidationException, OperationException {
		try {
			if (m_securityCallbackBean == null)
				m_securityCallbackBean = createBean();
			return m_securityCallbackBean.getSessionObject(token);
		} catch (RemoteException e) {
			throw new OperationException(e.getMessage());
		}
	}

	/**
	 * Validates the given token
	 * 
	 * @param token
	 *            the token
	 * @param ticket
	 *            the ticket
	 * @return the users native token
	 * @throws SessionValidationException
	 * @throws OperationException
	 */
	public String bind(String token, String ticket) throws SessionValidationException, OperationException {
		String nativeToken = null;
		try {
			if (m_securityCallbackBean == null)
				m_securityCallbackBean = createBean();
			nativeToken = m_securityCallbackBean.bind(token, ticket);
		} catch (RemoteException e) {
			throw new OperationException(e.getMessage());
		}
		return nativeToken;
	}

	protected EJBSecurityCallback createBean() throws OperationException {

		InitialContext ctx = null;
		try {
			ctx = new InitialContext(m_environment);
		} catch (NamingException ne) {
			throw new OperationException(ne.getMessage());
		}

		java.lang.Object obj = null;
		try {
			obj = ctx.lookup(m_lookupName);
		} catch (NamingException ne) {
			throw new OperationException(ne.getMessage());
		} finally {
			try {
				ctx.close();
			} catch (NamingException ne) {
			}
		}
		EJBSecurityCallbackHome home = (EJBSecurityCallbackHome) PortableRemoteObject.narrow(obj, EJBSecurityCallbackHome.class);

		EJBSecurityCallback bean = null;

		try {
			bean = (EJBSecurityCallback) PortableRemoteObject.narrow(home.create(), EJBSecurityCallback.class);
		} catch (java.rmi.RemoteException e) {
			throw new OperationException(e.getMessage());
		} catch (CreateException e) {
			throw new OperationException(e.getMessage());
		}
		if (m_initiated == false) {
			try {
				bean.init(m_name, m_props);
			} catch (RemoteException e) {
				throw new OperationException(e.getMessage());
			}
			m_initiated = true;
		}

		return bean;
	}

	protected void removeBean(EJBSecurityCallback bean) throws OperationException {

		if (bean != null) {
			try {
				bean.remove();
			} catch (java.rmi.RemoteException e) {
				throw new OperationException(e.getMessage());
			} catch (RemoveException e) {
				throw new OperationException(e.getMessage());
			}
		}

		InitialContext ctx = null;
		try {
			ctx = new InitialContext(m_environment);
		} catch (NamingException ne) {
			throw new OperationException(ne.getMessage());
		}
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException ne) {
				throw new OperationException(ne.getMessage());
			}
		}

	}
}
