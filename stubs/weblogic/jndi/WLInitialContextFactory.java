// Stand-in for WebLogic's JNDI client factory (weblogic.jndi.WLInitialContextFactory). The WebLogic
// server and its t3 naming tree cannot run here: this gives one in-process naming tree, shared by
// every context it creates, where the host's part (a driver) binds what the server would deploy.
// A name not bound there, at a provider URL of OpenEJB's remote protocol (ejbd://host:port, the
// beans of mellano.uamstools.startup.ejb.UamsEjbStartup in another JVM), is looked up through
// OpenEJB's remote client with the context's principal and credentials.
// At the provider URL t3://host:port it is looked up in the server's JMS, which
// is an ActiveMQ broker at tcp://host:port (weblogic.jms.JMSServerDriver): a connection factory
// name (ending in ConnectionFactory) gives a factory of that broker, another name a topic of that
// broker (it makes topics on demand) once the broker answers.
package weblogic.jndi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;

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
							o = ejb(env, name);
						if (o == null)
							o = jms(env == null ? null : (String) env.get(Context.PROVIDER_URL), name);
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

	/** The name at an OpenEJB remote URL, looked up through OpenEJB's remote client, or null (no such URL). */
	static Object ejb(Hashtable env, String name) throws NamingException {
		String url = env == null ? null : (String) env.get(Context.PROVIDER_URL);
		if (url == null || name == null || !url.startsWith("ejbd"))
			return null;
		Hashtable e = new Hashtable(env);
		e.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.client.RemoteInitialContextFactory");
		return new InitialContext(e).lookup(name);
	}

	/** The factory or topic of the JMS server at a t3 URL, or null (no t3 URL); a server not reached is a name not found. */
	static Object jms(String url, String name) throws NamingException {
		if (url == null || name == null || !url.startsWith("t3://"))
			return null;
		ActiveMQConnectionFactory f = new ActiveMQConnectionFactory("tcp://" + url.substring(5));
		if (name.endsWith("ConnectionFactory"))
			return f;
		ActiveMQConnection c = null;
		try {
			c = (ActiveMQConnection) f.createConnection(); // the server is there
			return new ActiveMQTopic(name);
		} catch (Exception e) {
			NamingException ne = new NameNotFoundException(name + " (JMS server at " + url + ": " + e + ")");
			ne.setRootCause(e);
			throw ne;
		} finally {
			try {
				if (c != null)
					c.close();
			} catch (JMSException e) {
			}
		}
	}
}
