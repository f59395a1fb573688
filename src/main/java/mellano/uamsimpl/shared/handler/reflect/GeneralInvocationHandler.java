package mellano.uamsimpl.shared.handler.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invocation handler passing every call to its target; the target's own exception is thrown
 * to the caller.
 */
public abstract class GeneralInvocationHandler implements InvocationHandler {

	protected Object target = null;

	public GeneralInvocationHandler(Object target) {
		this.target = target;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
