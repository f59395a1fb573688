package mellano.uamsimpl.external.callback;

import mellano.uams.UamsSystem;
import mellano.uams.login.direct.DirectLoginService;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.SecurityViolationException;
import mellano.uamsx.external.authz.AuthorizationResult;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.external.sess.SessionValidationException;

import java.util.Map;
import java.util.Properties;

/**
 * Supports only token validation through a direct login service. Every activity method throws
 * ActivityNotSupportedException, and checkSupportedActivities always reports false.
 */
public class UamsTokenSecurityCallback implements SecurityCallback{
	
	/** The configuration property name for the direct login service name */
	public static final String PN_DIRECT_LOGIN_SERVICE_NAME = "direct.login.service.name";
	public static final String DEFAULT_DIRECT_LOGIN_SERVICE_NAME = "UamsProxyDirectLogin";
	
	/** proxy direct login service name */
	protected String loginServiceName=null;

	/** Name of backend instance passed during initialization */
	protected String m_name = null;

	/**
	 * Initialize the object
	 *
	 * @param name name of back end instance
	 * @param props configuration properties
	 * @throws OperationException if initialization fails
	 */
	public void init(String name, Properties props) throws OperationException {
		m_name = name;
		
		// An absent, empty or whitespace-only property falls back to the default service name.
		loginServiceName = (String) props.get(PN_DIRECT_LOGIN_SERVICE_NAME);
		if (loginServiceName==null || loginServiceName.trim().length()==0) {
			loginServiceName=DEFAULT_DIRECT_LOGIN_SERVICE_NAME;
		}

	}

	/**
	 * Terminate the object
	 *
	 * @throws OperationException if termination failed.
	 */
	public void terminate() throws OperationException {

	}

	/**
	 * This method checks if indicated security activities are supported.
	 * No activities are supported by this implementation.
	 *
	 * @param activities bit mask of activities to check
	 * @return always false
	 */
	public boolean checkSupportedActivities(long activities) {
		return false;
	}

	/**
	 * Check validity of the indicated session token.
	 *
	 * @param token - session token
	 * @return true if the session is valid.
	 * 
	 */
	public boolean isTokenValid(String token) throws OperationException {
		boolean isValid = false;
		
		try {
			// The service is looked up by name on every call, not cached at init. Any Throwable,
			// including a ClassCastException when the name maps to another service type, is
			// rethrown as OperationException carrying only its message.
			DirectLoginService loginService = (DirectLoginService)UamsSystem.getService(null, loginServiceName);
			isValid = loginService.isValidTicket(token);
		} catch (Throwable e) {
			throw new OperationException(e.getMessage());
		}
		return isValid;
	}
	
	public Object getSessionObject(String token) throws SessionValidationException, OperationException{
		// The token itself serves as the session object.
		return token;
	}
	
	public String bind(String token, String ticket) throws SessionValidationException, OperationException{
		return null;
	}
	public String getUserName(String token) throws SessionValidationException, OperationException{
		return null;
	}
	
	public SecurityLoginResponse login(SecurityLoginContext loginCtx, SecurityLoginInputData input) throws ActivityNotSupportedException{
		throw new ActivityNotSupportedException(this.getClass().getName()+"does not support login activity");
	}
	public boolean logout(String token) throws ActivityNotSupportedException{
		throw new ActivityNotSupportedException(this.getClass().getName()+"does not support logout activity");
	}
	public AuthorizationResult getAuthzDecision(String token, String resourceName, Map context) throws SessionValidationException, ActivityNotSupportedException, OperationException{
		throw new ActivityNotSupportedException(this.getClass().getName()+"does not support getAuthzDecision activity");
	}
	public boolean validatePassword(String token, String username, char[] clearOldPasswd, char[] clearNewPasswd) throws SessionValidationException, SecurityViolationException, ActivityNotSupportedException, OperationException{
		throw new ActivityNotSupportedException(this.getClass().getName()+"does not support validatePassword activity");
	}
	public void changePassword(String token,String username,char[] clearOldPasswd,char[] clearNewPasswd) throws SessionValidationException,SecurityViolationException,IllegalArgumentException,ActivityNotSupportedException,OperationException{
		throw new ActivityNotSupportedException(this.getClass().getName()+"does not support changePassword activity");
	}
	public Map getUserProfile(String token) throws SessionValidationException, ActivityNotSupportedException, OperationException{
		throw new ActivityNotSupportedException(this.getClass().getName()+"does not support getUserProfile activity");
	}
	public void refreshSession(String token) throws SessionValidationException, ActivityNotSupportedException, OperationException{
		throw new ActivityNotSupportedException(this.getClass().getName()+"does not support refreshSession activity");
	}
}
