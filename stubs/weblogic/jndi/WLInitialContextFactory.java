// Stand-in for WebLogic's JNDI client factory (weblogic.jndi.WLInitialContextFactory). The WebLogic
// server and its t3 naming tree cannot run here: this gives one in-process naming tree, shared by
// every context it creates, where the host's part (a driver) binds what the server would deploy.
package weblogic.jndi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class WLInitialContextFactory implements InitialContextFactory {
	private static final Hashtable TREE = new Hashtable();

	public Context getInitialContext(final Hashtable env) throws NamingException {
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
			new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
					String op = m.getName();
					String name = args != null && args.length > 0 && args[0] != null ? args[0].toString() : null;
					if (op.equals("lookup")) {
						Object o = TREE.get(name);
						if (o == null)
							throw new NameNotFoundException(name);
						return o;
					}
					if (op.equals("bind") && TREE.containsKey(name))
						throw new NameAlreadyBoundException(name);
					if (op.equals("bind") || op.equals("rebind")) {
						TREE.put(name, args[1]);
						return null;
					}
					if (op.equals("unbind")) {
						TREE.remove(name);
						return null;
					}
					if (op.equals("close"))
						return null;
					if (op.equals("getEnvironment"))
						return env;
					if (op.equals("hashCode"))
						return Integer.valueOf(System.identityHashCode(proxy));
					if (op.equals("equals"))
						return Boolean.valueOf(proxy == args[0]);
					if (op.equals("toString"))
						return "WebLogic stand-in context";
					throw new OperationNotSupportedException(op);
				}
			});
	}
}
