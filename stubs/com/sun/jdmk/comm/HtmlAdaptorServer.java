// Stand-in for JDMK's com.sun.jdmk.comm.HtmlAdaptorServer (Java Dynamic Management Kit, not on Maven Central):
// an MBean that serves the MBean server it is registered in as HTML over HTTP on loopback (default port 8082).
// Pages: /  (MBean list), /ViewObjectRes//<name>, /SetForm//<name>?attr=value..., /InvokeAction//<name>/action=<op>?param0=...
package com.sun.jdmk.comm;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HtmlAdaptorServer implements HtmlAdaptorServerMBean, MBeanRegistration, HttpHandler {
	private int port = 8082;
	private MBeanServer mbs;
	private HttpServer http;

	public HtmlAdaptorServer() {
	}

	public HtmlAdaptorServer(int port) {
		this.port = port;
	}

	public int getPort() {
		return http != null ? http.getAddress().getPort() : port;
	}

	public boolean isActive() {
		return http != null;
	}

	/**
	 * This start binds at once and throws IllegalStateException when the port cannot be opened,
	 * whereas the JDMK adaptor starts asynchronously and reports the outcome through its state.
	 */
	public synchronized void start() {
		if (http != null)
			return;
		try {
			// The stub listens on the loopback address only, so it cannot be reached from other
			// hosts, while the JDMK adaptor accepts connections on all local interfaces.
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new IllegalStateException("HTML adaptor cannot listen on port " + port + ": " + e);
		}
		http.createContext("/", this);
		http.start();
	}

	public synchronized void stop() {
		if (http != null)
			http.stop(0);
		http = null;
	}

	public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
		mbs = server;
		return name != null ? name : new ObjectName("Adaptor:name=html,port=" + port);
	}

	public void postRegister(Boolean done) {
	}

	public void preDeregister() throws Exception {
		stop();
	}

	public void postDeregister() {
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
		StringBuffer sb = new StringBuffer("<html><body>");
		int code = 200;
		try {
			if (path.startsWith("/ViewObjectRes//"))
				view(sb, new ObjectName(dec(path.substring(16))), null);
			else if (path.startsWith("/SetForm//")) {
				ObjectName on = new ObjectName(dec(path.substring(10)));
				String[] pairs = query == null ? new String[0] : query.split("&");
				for (int i = 0; i < pairs.length; i++) {
					int eq = pairs[i].indexOf('=');
					String attr = dec(pairs[i].substring(0, eq));
					mbs.setAttribute(on, new Attribute(attr, convert(dec(pairs[i].substring(eq + 1)), type(on, attr))));
				}
				view(sb, on, "Attributes set.");
			} else if (path.startsWith("/InvokeAction//")) {
				int a = path.indexOf("/action=");
				ObjectName on = new ObjectName(dec(path.substring(15, a)));
				String op = dec(path.substring(a + 8));
				MBeanOperationInfo[] ops = mbs.getMBeanInfo(on).getOperations();
				MBeanOperationInfo info = null;
				int n = query == null ? 0 : query.split("&").length;
				for (int i = 0; i < ops.length; i++)
					if (ops[i].getName().equals(op) && ops[i].getSignature().length == n)
						info = ops[i];
				if (info == null)
					throw new IllegalArgumentException("No operation " + op + " with " + n + " parameters");
				Object[] params = new Object[n];
				String[] sig = new String[n];
				for (int i = 0; i < n; i++) {
					String v = query.split("&")[i];
					sig[i] = info.getSignature()[i].getType();
					params[i] = convert(dec(v.substring(v.indexOf('=') + 1)), sig[i]);
				}
				Object r = mbs.invoke(on, op, params, sig);
				view(sb, on, "Operation " + op + " done: " + show(r));
			} else {
				Set names = new TreeSet();
				for (Iterator it = mbs.queryNames(null, null).iterator(); it.hasNext();)
					names.add(it.next().toString());
				sb.append("<h1>Agent View</h1><ul>");
				for (Iterator it = names.iterator(); it.hasNext();) {
					String s = (String) it.next();
					sb.append("<li><a href=\"/ViewObjectRes//").append(s.replace(" ", "%20")).append("\">").append(esc(s)).append("</a></li>");
				}
				sb.append("</ul>");
			}
		} catch (Exception e) {
			code = 400;
			Throwable t = e.getCause() != null ? e.getCause() : e;
			sb.append("<h1>Error</h1><p>").append(esc(String.valueOf(t))).append("</p>");
		}
		byte[] body = sb.append("</body></html>").toString().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private void view(StringBuffer sb, ObjectName on, String msg) throws Exception {
		MBeanInfo info = mbs.getMBeanInfo(on);
		sb.append("<h1>").append(esc(on.toString())).append("</h1>");
		if (msg != null)
			sb.append("<p>").append(esc(msg)).append("</p>");
		sb.append("<table border=1><tr><th>Name</th><th>Type</th><th>Access</th><th>Value</th></tr>");
		MBeanAttributeInfo[] attrs = info.getAttributes();
		for (int i = 0; i < attrs.length; i++) {
			String v;
			try {
				v = attrs[i].isReadable() ? show(mbs.getAttribute(on, attrs[i].getName())) : "";
			} catch (Exception e) {
				v = "unavailable: " + (e.getCause() != null ? e.getCause() : e);
			}
			sb.append("<tr><td>").append(attrs[i].getName()).append("</td><td>").append(attrs[i].getType()).append("</td><td>")
				.append(attrs[i].isWritable() ? "RW" : "RO").append("</td><td>").append(esc(v)).append("</td></tr>");
		}
		sb.append("</table><h2>Operations</h2><ul>");
		MBeanOperationInfo[] ops = info.getOperations();
		for (int i = 0; i < ops.length; i++)
			sb.append("<li>").append(ops[i].getReturnType()).append(' ').append(ops[i].getName()).append('(').append(ops[i].getSignature().length).append(")</li>");
		sb.append("</ul>");
	}

	private String type(ObjectName on, String attr) throws Exception {
		MBeanAttributeInfo[] attrs = mbs.getMBeanInfo(on).getAttributes();
		for (int i = 0; i < attrs.length; i++)
			if (attrs[i].getName().equals(attr))
				return attrs[i].getType();
		throw new IllegalArgumentException("No attribute " + attr);
	}

	/**
	 * Only int, long and boolean values (primitive or boxed) are parsed here, and any other
	 * attribute or parameter type gets the raw string, unlike the JDMK adaptor, which also
	 * converts types such as float and double.
	 */
	private static Object convert(String v, String type) {
		if (type.equals("int") || type.equals("java.lang.Integer"))
			return Integer.valueOf(v);
		if (type.equals("long") || type.equals("java.lang.Long"))
			return Long.valueOf(v);
		if (type.equals("boolean") || type.equals("java.lang.Boolean"))
			return Boolean.valueOf(v);
		return v;
	}

	private static String show(Object v) {
		if (v == null || !v.getClass().isArray())
			return String.valueOf(v);
		StringBuffer sb = new StringBuffer("[");
		for (int i = 0; i < Array.getLength(v); i++)
			sb.append(i > 0 ? ", " : "").append(Array.get(v, i));
		return sb.append(']').toString();
	}

	private static String dec(String s) throws IOException {
		return URLDecoder.decode(s, "UTF-8");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
