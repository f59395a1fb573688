/*
 * Wraps calls made through a dynamic proxy with two authorization checks, then forwards them
 * through the module-aware superclass handler. Each call is described as a resource built from its
 * declaring class and method name, and unprotected resources pass straight through. Protected ones
 * get a PRIOR check on the arguments, then the real call, then a POST check on the arguments plus
 * the return value. The service reference is looked up again whenever the superclass's module
 * listener calls onChange.
 */
package mellano.uamsimpl.shared.handler.reflect;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.authz.pdp.UamsDirection;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsResource;
import mellano.uamsimpl.shared.authz.pdp.UamsAccessContextImpl;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationContextImpl;
import mellano.uamsimpl.shared.obj.impl.resource.UamsClassResourceSpec;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.lang.reflect.Method;

public class AuthzInvocationHandler extends SmartRefInvocationHandler {

	/**
	 * Replaced by getAuthzService when modules are refreshed; invoke reads it on every call.
	 */
	protected UamsAuthorizationService authz = null;
	protected String authzModuleName = null;
	
	public AuthzInvocationHandler(Object target,
                                  UamsModuleManagmentContext context, String moduleName,
                                  String authzModuleName,
                                  UamsAuthorizationService authz) {
		super(target, context, moduleName);
		this.authzModuleName = authzModuleName;
		this.authz = authz;
	}

	/**
	 * The superclass refreshes the target first and then the authorization service is refreshed,
	 * so both come from the same module context after it comes back up.
	 */
	protected void onChange() throws UamsException {
		super.onChange();
		getAuthzService();
	}

	/**
	 * A null lookup throws UamsOperationException; because the listener clears the disabled flag
	 * only after onChange returns, the handler then stays disabled.
	 */
	protected void getAuthzService() throws UamsException {
		authz = (UamsAuthorizationService) context.lookup(authzModuleName);
        if (authz == null) {
            throw new UamsOperationException("UAMS Authz Smart Reference cannot not obtain UAMS Authz Service"
                    + " with module name " + authzModuleName);
        }
	}

	/**
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
	 *      java.lang.reflect.Method, java.lang.Object[])
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// access resource
		String className = method.getDeclaringClass().getName();
		String methodName = method.getName();
		UamsResource resource = authz.newResourceInstance(caller,
				new UamsClassResourceSpec(className, methodName));

		if (!authz.isProtectedResource(caller, resource)){
			return super.invoke(proxy, method, args);
		}
		
		// a first parameter of type Object is taken as the subject
		Class[] parameters = method.getParameterTypes();
		Object subject = null;
		// The type is compared by name, so only a parameter declared exactly as Object counts; a
		// String first parameter leaves subject null.
		if ((parameters.length > 0) && parameters[0].getName().equals(Object.class.getName())) {
			subject = args[0];
		}

		// proxies pass null for methods without arguments
		Object[] params = (args != null) ? args : new Object[0];

		// create access context based on arguments
		String[] keys = new String[params.length];
		// Keys are one-based: three arguments become Parameter1, Parameter2, Parameter3.
		for (int i = 0; i < keys.length; i++) {
			keys[i] = "Parameter" + (i + 1);
		}
		UamsAccessContext accessCtx = new UamsAccessContextImpl(keys, params);
		UamsAuthorizationContext authzCtx = new UamsAuthorizationContextImpl("UamsSystem",
				resource, "invoke", subject, accessCtx, UamsDirection.PRIOR);
		UamsAuthorizationResult result = authz.checkAccess(authzCtx);
		// Decision code 2 aborts the call with UamsSecurityException before the target method
		// runs.
		if (result.getDecision() == 2) {
			String errorMessage = "Unsufficient permissions to access " + className + "."
					+ methodName + " for subject " + subject;
			DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, errorMessage);
			throw new UamsSecurityException(errorMessage);
		}

		Object res = super.invoke(proxy, method, args);

		// filter using adapters
		String[] rkeys = new String[keys.length + 1];
		System.arraycopy(keys, 0, rkeys, 0, keys.length);
		rkeys[keys.length] = "ReturnValue";

		Object[] robjects = new Object[params.length + 1];
		System.arraycopy(params, 0, robjects, 0, params.length);
		robjects[params.length] = res;

		// create access context based on arguments and return value
		accessCtx = new UamsAccessContextImpl(rkeys, robjects);

		authzCtx = new UamsAuthorizationContextImpl("UamsSystem", resource, "returnval", subject,
				accessCtx, UamsDirection.POST);
		result = authz.checkAccess(authzCtx);
		if (result.getDecision() == 2) {
			String errorMessage = "Unsufficient permissions to get returned value of " + className
					+ "." + methodName + " for subject " + subject;
			DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, errorMessage);
			throw new UamsSecurityException(errorMessage);
		}
		
		// The result is read back from the context rather than taken from res, so a value stored
		// under ReturnValue during the POST check is what the caller receives.
		Object filteredRes = authzCtx.getAccessContext().getValue("ReturnValue");

		return filteredRes;
	}

}
