/*
 * Exposes a password-credential service whose calls are forwarded to a remote service through an
 * invoker found in the module context. init creates the inner service, resolves the invoker named
 * by invoker.class and reads servicename. activate then obtains the remote target, so requests
 * reach a target only after both have run. Each service method places its arguments in an Object
 * array in a fixed order, tags the request with a method id from 0 to 4 and hands it to
 * handleRequest, which sends it and converts error replies and flagged failure replies into
 * exceptions that the method rethrows under its declared types.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsPasswordCredentialServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsPasswordCredentialServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class UamsPasswordCredentialServiceProxyModule extends
		UamsAbstractModule {

	private static final String timeLable = "Sun May 07 10:48:01 IDT 2006";


	public static final String PN_INVOKER = "invoker.class";

	public static final String PN_SERVICE_NAME = "servicename";

	/**
	 * Set by activate from serviceName and passed with every request; it is null before
	 * activation.
	 */
	protected UamsRemoteTarget m_target = null;

	protected UamsRemoteServiceInvoker remoteInvoker = null;

	protected String serviceName = null;

	protected UamsService service = null;

	/**
	 * Called first in init; overriding it changes which object getService returns.
	 */
	protected UamsService createService() {
		return new UamsPasswordCredentialServiceProxyModule_serviceImpl();
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException {
		// Assigned before any property is checked, so the service exists even if init then throws.
		this.service = createService();

		// get invoker
		String invokerName = props.getString(PN_INVOKER, null);
		if (invokerName == null)
			throw new UamsConfigurationException("not configured: "
					+ PN_INVOKER);

		// Cast without a type check; a registered object of another type fails here with a
		// ClassCastException instead of reaching the null check.
		remoteInvoker = (UamsRemoteServiceInvoker) (ctx.lookup(invokerName));

		if (remoteInvoker == null)
			throw new UamsOperationException("invoker not found: "
					+ invokerName);

		// get service name
		serviceName = props.getString(PN_SERVICE_NAME, null);
		if (serviceName == null)
			throw new UamsConfigurationException("not configured: "
					+ PN_SERVICE_NAME);
	}

	public void activate() throws UamsOperationException {
		super.activate();

		try {
			// Depends on remoteInvoker and serviceName set by init; without init the invoker is
			// still null here.
			m_target = remoteInvoker.getRemoteTarget(serviceName);
		} catch (UamsConfigurationException cfgEx) {
			throw cfgEx;
		}
	}

	/**
	 * Returns null; this module supplies no descriptor.
	 */
	public UamsModuleDescriptor introduce() {
		return null;
	}

	/**
	 * Clears only the service and invoker; the target from activate is kept, and getService
	 * returns null afterwards.
	 */
	public void terminate() {
		service = null;
		remoteInvoker = null;
	}

	public UamsService getService() {
		return service;
	}

	/**
	 * Non-static inner class, so every call uses the enclosing module's current remoteInvoker and
	 * m_target.
	 */
	protected class UamsPasswordCredentialServiceProxyModule_serviceImpl
			implements UamsPasswordCredentialService, UamsService {
		protected Object handleRequest(
				UamsPasswordCredentialServiceRequest request)
				throws UamsException {
			UamsGenericResponse res = remoteInvoker
					.invoke(request, m_target);
			// An error response from the invoker becomes an operation exception with code 3
			// holding only the remote message.
			if (res instanceof UamsErrorResponse) {
				DebugLog.log("N/A", this, "handleRequest()",
						" UAMS FAILURE: "
								+ ((UamsErrorResponse) res).getMessage());
				throw new UamsOperationException(3,
						((UamsErrorResponse) res).getMessage());
			}
			// A reply of any other type fails this cast with a ClassCastException, which the
			// callers wrap as a RuntimeException.
			UamsPasswordCredentialServiceResponse response = (UamsPasswordCredentialServiceResponse) res;

			if (response.UAMS_FAILURE) {
				Object exc = response.getResponse();
				// A remote UamsException is rethrown with its own type; any other payload is
				// turned into a string under code 3.
				if (exc instanceof UamsException)
					throw (UamsException) (exc);
				else
					throw new UamsOperationException(3, exc.toString());
			}
			return response.getResponse();
		}

		public void changePassword(Object owner, String username,
				String oldPassword, String newPassword)
				throws UamsSecurityException, UamsNotFoundException,
				UamsVerificationException, UamsOperationException {
			// Slots are owner, username, old password and new password under id 0;
			// changeCredentials sends the same four-slot layout with credential objects under id
			// 3.
			Object[] params = new Object[4];
			params[0] = owner;
			params[1] = username;
			params[2] = oldPassword;
			params[3] = newPassword;

			UamsPasswordCredentialServiceRequest req = new UamsPasswordCredentialServiceRequest(
					params);
			req.setMethodId(0);

			try {
				// The reply value is ignored; only a failure reply affects the caller.
				handleRequest(req);
			} catch (UamsSecurityException securityEx) {
				throw securityEx;
			} catch (UamsNotFoundException notFoundEx) {
				throw notFoundEx;
			} catch (UamsVerificationException verificationEx) {
				throw verificationEx;
			} catch (UamsOperationException operationEx) {
				throw operationEx;
			} catch (Exception genEx) {
				throw new RuntimeException(genEx.toString());
			}
		}

		public UamsCredential createPasswordCredential(Object owner,
				String username) throws UamsSecurityException,
				UamsVerificationException, UamsOperationException {
			Object[] params = new Object[2];
			params[0] = owner;
			params[1] = username;

			UamsPasswordCredentialServiceRequest req = new UamsPasswordCredentialServiceRequest(
					params);
			req.setMethodId(1);

			try {
				return (UamsCredential) (handleRequest(req));
			} catch (UamsSecurityException securityEx) {
				throw securityEx;
			} catch (UamsVerificationException verificationEx) {
				throw verificationEx;
			} catch (UamsOperationException operationEx) {
				throw operationEx;
			} catch (Exception genEx) {
				throw new RuntimeException(genEx.toString());
			}
		}

		public UamsCredential createPasswordCredential(Object owner,
				String username, long lifetime) throws UamsSecurityException,
				UamsVerificationException, UamsOperationException {
			Object[] params = new Object[3];
			params[0] = owner;
			params[1] = username;
			// The lifetime is boxed to a Long in the third slot; for example, lifetime 3600 sends
			// {owner, username, Long 3600} under id 2, while the two-argument overload sends two
			// slots under id 1.
			params[2] = new Long(lifetime);

			UamsPasswordCredentialServiceRequest req = new UamsPasswordCredentialServiceRequest(
					params);
			req.setMethodId(2);

			try {
				return (UamsCredential) (handleRequest(req));
			} catch (UamsSecurityException securityEx) {
				throw securityEx;
			} catch (UamsVerificationException verificationEx) {
				throw verificationEx;
			} catch (UamsOperationException operationEx) {
				throw operationEx;
			} catch (Exception genEx) {
				throw new RuntimeException(genEx.toString());
			}
		}

		public void changeCredentials(Object owner, String username,
				UamsCredential oldPasswordCredential,
				UamsCredential newPasswordCredential)
				throws UamsSecurityException, UamsNotFoundException,
				UamsVerificationException, UamsOperationException {
			Object[] params = new Object[4];
			params[0] = owner;
			params[1] = username;
			params[2] = oldPasswordCredential;
			params[3] = newPasswordCredential;

			UamsPasswordCredentialServiceRequest req = new UamsPasswordCredentialServiceRequest(
					params);
			req.setMethodId(3);

			try {
				handleRequest(req);
			} catch (UamsSecurityException securityEx) {
				throw securityEx;
			} catch (UamsNotFoundException notFoundEx) {
				throw notFoundEx;
			} catch (UamsVerificationException verificationEx) {
				throw verificationEx;
			} catch (UamsOperationException operationEx) {
				throw operationEx;
			} catch (Exception genEx) {
				throw new RuntimeException(genEx.toString());
			}
		}

		public boolean validatePassword(Object owner, String username,
				String password, String userContext)
				throws UamsSecurityException, UamsNotFoundException,
				UamsOperationException {
			Object[] params = new Object[4];
			params[0] = owner;
			params[1] = username;
			params[2] = password;
			params[3] = userContext;

			UamsPasswordCredentialServiceRequest req = new UamsPasswordCredentialServiceRequest(
					params);
			req.setMethodId(4);

			try {
				// The reply must be a Boolean; it is unboxed, and any other reply type surfaces as
				// a RuntimeException.
				return ((Boolean) (handleRequest(req))).booleanValue();
			} catch (UamsSecurityException securityEx) {
				throw securityEx;
			} catch (UamsNotFoundException notFoundEx) {
				throw notFoundEx;
			} catch (UamsOperationException operationEx) {
				throw operationEx;
			} catch (Exception genEx) {
				// Only the string form of the failure is kept; the original exception is not
				// chained as the cause.
				throw new RuntimeException(genEx.toString());
			}
		}
	}

}
