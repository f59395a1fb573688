/*
 * Wraps each overridable operation of the EJB callback proxy with trace output. Each override logs
 * "method entry" with its arguments, delegates to the superclass, then logs "method exit" with the
 * result, using the same two UamsLog constants throughout. The superclass calls createBean,
 * removeBean and initEnvironment on itself, so those calls reach the overrides here and appear as
 * nested entry/exit pairs inside the public call that triggered them. When the superclass throws,
 * the exception passes straight through and no exit entry is written.
 */
package mellano.uamsx.external.callback.ejb;

import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.SecurityViolationException;
import mellano.uamsx.external.authz.AuthorizationResult;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.external.sess.SessionValidationException;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class TraceEJBSecurityCallbackProxy extends EJBSecurityCallbackProxy {

	/**
	 * Null arguments are replaced by the string "null" because Hashtable rejects null values with
	 * a NullPointerException. The same substitution is used for every argument and result logged
	 * in this class.
	 */
	public String bind(String token, String ticket) throws SessionValidationException, OperationException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("token", token == null ? "null" : token);
		paramsIn.put("ticket", ticket == null ? "null" : ticket);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		// If no bean is cached yet, this triggers createBean, so its entry/exit pair is logged
		// between this method's entry and exit.
		String returnObject = super.bind(token, ticket);

		Hashtable paramsOut = new Hashtable();
		paramsOut.put("returnObject", returnObject == null ? "null" : returnObject);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
		return returnObject;
	}

	/**
	 * Only token and user go into the entry map; the two password arrays are passed on but never
	 * logged.
	 */
	public void changePassword(String token, String user, char[] oldPassword, char[] newPassword) throws SecurityViolationException,
			IllegalArgumentException, SessionValidationException, ActivityNotSupportedException, OperationException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("token", token == null ? "null" : token);
		paramsIn.put("user", user == null ? "null" : user);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		super.changePassword(token, user, oldPassword, newPassword);

		// The exit map stays empty because the method returns nothing.
		Hashtable paramsOut = new Hashtable();

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
	}

	/**
	 * The superclass catches every Exception and returns a value instead, so a backend failure
	 * still produces an exit entry: true for activity 1, false otherwise.
	 */
	public boolean checkSupportedActivities(long activity) {
		Hashtable paramsIn = new Hashtable();
		// Primitive arguments and results are boxed because Hashtable stores only objects.
		paramsIn.put("activity", new Long(activity));

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		boolean returnObject = super.checkSupportedActivities(activity);

		Hashtable paramsOut = new Hashtable();
		paramsOut.put("returnObject", new Boolean(returnObject));

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
		return returnObject;
	}

	/**
	 * Runs whenever the superclass finds no cached bean, for example on the first call after init
	 * and on the first call after refreshSession has discarded the bean. There are no arguments to
	 * log.
	 */
	protected EJBSecurityCallback createBean() throws OperationException {
		Hashtable paramsIn = new Hashtable();

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		EJBSecurityCallback returnObject = super.createBean();

		Hashtable paramsOut = new Hashtable();
		// The bean reference itself is logged, so what appears depends on its toString.
		paramsOut.put("returnObject", returnObject == null ? "null" : returnObject);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
		return returnObject;
	}

	/**
	 * The access context map is logged as a single value, not expanded key by key.
	 */
	public AuthorizationResult getAuthzDecision(String token, String resource, Map accessContext) throws SessionValidationException,
			ActivityNotSupportedException, OperationException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("token", token == null ? "null" : token);
		paramsIn.put("resource", resource == null ? "null" : resource);
		paramsIn.put("accessContext", accessContext == null ? "null" : accessContext);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		AuthorizationResult returnObject = super.getAuthzDecision(token, resource, accessContext);

		Hashtable paramsOut = new Hashtable();
		paramsOut.put("returnObject", returnObject == null ? "null" : returnObject);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
		return returnObject;
	}

	public Object getSessionObject(String token) throws SessionValidationException, OperationException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("token", token == null ? "null" : token);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		Object returnObject = super.getSessionObject(token);

		Hashtable paramsOut = new Hashtable();
		paramsOut.put("returnObject", returnObject == null ? "null" : returnObject);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
		return returnObject;
	}

	public String getUserName(String token) throws SessionValidationException, OperationException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("token", token == null ? "null" : token);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		String returnObject = super.getUserName(token);

		Hashtable paramsOut = new Hashtable();
		paramsOut.put("returnObject", returnObject == null ? "null" : returnObject);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
		return returnObject;
	}

	public Map getUserProfile(String token) throws SessionValidationException, ActivityNotSupportedException, OperationException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("token", token == null ? "null" : token);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		java.util.Map returnObject = super.getUserProfile(token);

		Hashtable paramsOut = new Hashtable();
		paramsOut.put("returnObject", returnObject == null ? "null" : returnObject);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
		return returnObject;
	}

	/**
	 * The entry map holds the whole props object, so every configuration property, not only the
	 * keys the proxy reads, reaches the log.
	 */
	public void init(String name, Properties props) throws OperationException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("name", name == null ? "null" : name);
		paramsIn.put("props", props == null ? "null" : props);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		// super.init calls initEnvironment, which resolves to the override below, so that pair is
		// nested inside this one. A null props is logged as "null" but then fails in super.init
		// when it is cloned.
		super.init(name, props);

		Hashtable paramsOut = new Hashtable();

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
	}

	protected java.util.Hashtable initEnvironment(Properties props) throws OperationException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("props", props == null ? "null" : props);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		// If backend.url or initial.ctx.factory is missing, the superclass throws and only the
		// entry is logged; otherwise the exit shows the built environment table.
		java.util.Hashtable returnObject = super.initEnvironment(props);

		Hashtable paramsOut = new Hashtable();
		paramsOut.put("returnObject", returnObject == null ? "null" : returnObject);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
		return returnObject;
	}

	public boolean isTokenValid(String token) throws OperationException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("token", token == null ? "null" : token);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		boolean returnObject = super.isTokenValid(token);

		Hashtable paramsOut = new Hashtable();
		paramsOut.put("returnObject", new Boolean(returnObject));

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
		return returnObject;
	}

	/**
	 * The superclass turns caught exceptions into a failure response, so failed logins also get an
	 * exit entry showing that response.
	 */
	public SecurityLoginResponse login(SecurityLoginContext loginCtx, SecurityLoginInputData data) throws ActivityNotSupportedException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("loginCtx", loginCtx == null ? "null" : loginCtx);
		paramsIn.put("data", data == null ? "null" : data);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		SecurityLoginResponse returnObject = super.login(loginCtx, data);

		Hashtable paramsOut = new Hashtable();
		paramsOut.put("returnObject", returnObject == null ? "null" : returnObject);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
		return returnObject;
	}

	public boolean logout(String token) throws ActivityNotSupportedException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("token", token == null ? "null" : token);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		// Any exception in the superclass becomes false, so the exit entry records false rather
		// than being skipped.
		boolean returnObject = super.logout(token);

		Hashtable paramsOut = new Hashtable();
		paramsOut.put("returnObject", new Boolean(returnObject));

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
		return returnObject;
	}

	public void refreshSession(String token) throws SessionValidationException, ActivityNotSupportedException, OperationException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("token", token == null ? "null" : token);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		// After a successful refresh the superclass removes and forgets the bean. This trace
		// therefore contains a nested removeBean pair, and the next operation logs a fresh
		// createBean pair.
		super.refreshSession(token);

		Hashtable paramsOut = new Hashtable();

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
	}

	/**
	 * Called from refreshSession and terminate in the superclass. A null bean is logged as "null",
	 * and the superclass then only opens and closes a naming context.
	 */
	protected void removeBean(EJBSecurityCallback bean) throws OperationException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("bean", bean == null ? "null" : bean);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		super.removeBean(bean);

		Hashtable paramsOut = new Hashtable();

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
	}

	public void terminate() {
		Hashtable paramsIn = new Hashtable();

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		// The superclass swallows errors from removeBean, so this exit entry is written even when
		// removal fails. A nested removeBean entry appears only if a bean is cached.
		super.terminate();

		Hashtable paramsOut = new Hashtable();

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
	}

	/**
	 * As in changePassword, the old and new password arrays are left out of the entry map.
	 */
	public boolean validatePassword(String token, String user, char[] oldPassword, char[] newPassword) throws SecurityViolationException,
			SessionValidationException, ActivityNotSupportedException, OperationException {
		Hashtable paramsIn = new Hashtable();
		paramsIn.put("token", token == null ? "null" : token);
		paramsIn.put("user", user == null ? "null" : user);

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", paramsIn);

		boolean returnObject = super.validatePassword(token, user, oldPassword, newPassword);

		Hashtable paramsOut = new Hashtable();
		paramsOut.put("returnObject", new Boolean(returnObject));

		DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", paramsOut);
		return returnObject;
	}
}
