/*
 * Checks a login name and password with NTLM, using one of two validator libraries, then builds a
 * user object for that name through a configured object factory. init must run before any login,
 * because it resolves the factory and the user type id that login uses; terminate drops the
 * factory. The login name is read from shared state under login.username, not from the input data.
 * A successful login stores the new user in shared state under login.user. Every service created
 * is the tracing variant, which wraps the plain step.
 */
package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.shared.login.NTLMAuthRejectReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.IOException;
import java.util.Hashtable;

 public class NTLMAuthStepModule extends AbstractStepModule {
 
	public static final String PN_OBJECT_FACTORY = "object.factory";
	public static final String PN_USE_JCOM_NTLM = "useJcomNTLM";
	
	/**
	 * This is the fallback for the useJcomNTLM setting, which init reads once.
	 */
	protected boolean DEFAULT_USE_JCOM_NTLM = true;  
	protected boolean useJcomNTLM;
	
	protected Object m_secret;
	/**
	 * This is the type id of UamsUser as the factory knows it. It is looked up once in init and
	 * passed to every newObject call.
	 */
	protected int userType;
	protected UamsObjectFactory factory = null;
	
	public NTLMAuthStepModule() {
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException {
		super.init(ctx, props);
		
		// A missing setting is a configuration error. The value is a key for ctx.lookup, and a key
		// that resolves to nothing is rejected as well.
		String tmp = props.getString(PN_OBJECT_FACTORY, null);
		if (tmp == null) {
			throw new UamsConfigurationException(
					"Object factory is not configured: " + PN_OBJECT_FACTORY);
		}

		factory = (UamsObjectFactory) ctx.lookup(tmp);
		if (factory == null) {
			throw new UamsConfigurationException(
					"Object factory was not found: " + tmp);
		}

		// Any UamsException from the type lookup is rethrown as an operation exception carrying
		// only its nested message, so init fails.
		try {
			userType = factory.getTypeId(UamsUser.class.getName());
		} catch (UamsException e) {
			throw new UamsOperationException(
					UamsException.getNestedMessage(e));
		}
		
		useJcomNTLM = props.getBoolean(PN_USE_JCOM_NTLM, DEFAULT_USE_JCOM_NTLM);

	}

	public void terminate() throws UamsOperationException {
		super.terminate();
		factory = null;
	}

	/**
	 * The plain step is always wrapped in the tracing subclass, so only the debug-level checks
	 * there decide whether anything is logged.
	 */
	protected UamsService createService() throws UamsOperationException {
		return new TraceNTLMAuthStep();
	}

	protected class NTLMAuthStep extends AbstractStep {
		protected NTLMAuthStep() {
		}

		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {

			String accessPointHost = data.getAccessPointHost();
			String target = data.getTarget();

			//Get the user name from the shared state.
			String name = (String)getSharedState(ctx).get("login.username");
			// The password stays empty only on the non-password branch, and that branch returns
			// without using it.
			String password = "";

			UamsUser user;

			UamsCredential uamsCredential = data.getCredential();
			if (uamsCredential instanceof UamsPasswordCredential) {
				password = ((UamsPasswordCredential) uamsCredential).getPassword();

				try {
					// When true, the com.bea.jcom validator is called directly. When false, the
					// JVM is first registered under the name java2 and the com.linar.jintegra
					// validator is used.
					if (useJcomNTLM)
						com.bea.jcom.NTLMAuthenticate.validate(
							accessPointHost, target, name, password);
					else	
					{
					  com.bea.jcom.Jvm.register("java2");
					  com.linar.jintegra.NTLMAuthenticate.validate(
							accessPointHost, target, name, password);
					}
				} catch (IOException ioe) {
					// An I/O failure while validating ends with status 3 and code 100006. This
					// keeps it apart from a rejected password.
					UamsOperationException uoe = new UamsOperationException(
							100006);
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
					
					return new SPResponse(setStatus(ctx, 3), uoe);

				} catch (SecurityException se) {
					// A rejection ends with status 4 and keeps the rejection message as the
					// reason. It also sets login.wrong.password.value in shared state.
					String rejectionReason = se.getMessage();
					getSharedState(ctx).put("login.wrong.password.value", new Boolean(true));
					return new SPResponse(setStatus(ctx, 4), new NTLMAuthRejectReason(rejectionReason));
				}

				// This runs only after validation returned normally, and it builds the user for
				// the validated name.
				try {
					user = (UamsUser) factory.newObject(m_secret, name, userType);
				} catch (UamsException e) {
					UamsOperationException uoe = null;
					// Operation exceptions from the factory pass through unchanged. Any other
					// factory error is wrapped with code 100005 and logged here.
					if (e instanceof UamsOperationException)
						uoe = (UamsOperationException) e;
					else {
						uoe = new UamsOperationException(
								100005, e);
						DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
					}

					return new SPResponse(setStatus(ctx, 3), uoe);
				}

				//Insert the user to shared state for futhure use in the login
				getSharedState(ctx).put("login.user", user);
				return new SPResponse(ctx, null);

			} else { //uamsCredential not UamsPasswordCredential

				// A credential that is not a password cannot be validated, so it ends with status
				// 3 and code 100005.
				UamsOperationException uoe = new UamsOperationException(
						100005);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE,
						uoe);

				return new SPResponse(setStatus(ctx, 3), uoe);
			}
		}
	}

	protected class TraceNTLMAuthStep extends NTLMAuthStep {
		protected TraceNTLMAuthStep() {
		}

		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {

			// Entry and exit are checked against the debug level separately, so the parameter
			// tables are built only when debug output for the login service is on. The result of
			// the plain step is returned unchanged.
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("ctx", ctx == null ? "null" : ctx);
				params.put("data", data == null ? "null" : data);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}

			UamsLoginSPResponse returnObject = super.login(ctx, data);

			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", returnObject == null ? "null" : returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}

			return returnObject;
		}

	}
}
