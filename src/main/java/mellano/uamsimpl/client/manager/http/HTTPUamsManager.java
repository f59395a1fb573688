package mellano.uamsimpl.client.manager.http;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.shared.utils.io.CheckedObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * UamsManager implementation using HTTP protocol. The communication with the
 * remote UamsManager is done through a servlet. The URL used for the
 * communication can be specified in the constructor.
 */
public class HTTPUamsManager implements UamsManager {
	/**
	 * Check returned headers value of a request (Fail)
	 */
	public static final int FAIL_STATUS = 0;
	/**
	 * Check returned headers value of a request (Success)
	 */
	public static final int SUCCESS_STATUS = 1;
	/**
	 * Check returned headers value of a request (UamsObject was not found)
	 */
	public static final int NOT_FOUND_STATUS = 2;
	/**
	 * Check returned headers value of a request (UamsObject already exist, and
	 * duplicate is not allowed)
	 */
	public static final int DUPLICATION_STATUS = 3;
	/**
	 * Check returned headers value of a request (Target did not accept the
	 * UamsObject)
	 */
	public static final int NOT_VERIFIED_STATUS = 4;
	/**
	 * Check returned headers value of a request (UamsException occurs)
	 */
	public static final int UAMS_FAIL_STATUS = 5;

	/**
	 * Default servlet address
	 */
	public static final String DEFAULT_MANAGER_URL = "http://localhost:7001/UamsWebApp/UamsObjectManagerServlet";
	/**
	 * HTTP Servlet URL property string
	 */
	public static final String PN_HTTP_MANAGER_URL = "httpmanager.servlet.url";
	/**
	 * HTTP Servlet Targat URL property string
	 */
	public static final String PN_HTTP_MANAGER_TARGET = "httpmanager.servlet.target";

	/**
	 * URL that the HTTPUamsManager will work with
	 */
	protected String urlStr = DEFAULT_MANAGER_URL;
	protected String targetStr = null;
	protected Hashtable props = null;

	/**
	 * Constructs an HTTPUamsManager that works with the default URL.
	 */
	public HTTPUamsManager() {
		urlStr = UamsSystem.getProperty(PN_HTTP_MANAGER_URL, DEFAULT_MANAGER_URL);
		targetStr = UamsSystem.getProperty(PN_HTTP_MANAGER_TARGET, null);
	}

	/**
	 * only servlet url is needed
	 */
	public HTTPUamsManager(String url) {
		if (url != null)
			urlStr = url;
	}

	/**
	 * use url and conn_properties.
	 */
	public HTTPUamsManager(String url, Hashtable conn_props) {
		if (url != null)
			urlStr = url;
		props = conn_props;
	}

	/**
	 * Opens an {@link Object} representing a client connection.
	 * <p>
	 * 
	 * @param callerTicket The {@link Principal} representing the identity of a
	 *                     user, used to authorize the caller.
	 * @return An {@link Object} representing a client connection.
	 * @throws UamsException if {@link Object} representing connection cannot be
	 *                       opened.
	 */
	@Override
	public Object openUamsSession(java.security.Principal callerTicket) throws UamsException {
		return callerTicket;
	}

	/**
	 * Closes the {@link Object} representing a client connection.
	 * <p>
	 * 
	 * @param o An {@link Object} representing a client connection.
	 */
	@Override
	public void closeUamsSession(Object o) throws UamsException {
	}

	/**
	 * Adds a new UamsRole to the underlying system.
	 * 
	 * @param o          An {@link Object} representing a client connection provided
	 *                   by the openUamsSession.
	 * @param uamsObject The UamsRole to add.
	 * @exception UamsDuplicationException    If the UamsRole accroding to
	 *                                        UamsManager policy, is already in the
	 *                                        system, and duplications is not
	 *                                        allowed.
	 * @exception UamsVerificationException   If the UamsRole is not according to the
	 *                                        policy of the system.
	 * @exception UamsException               General exception.
	 */
	@Override
	public void addRole(Object o, UamsRole uamsObject)
			throws UamsDuplicationException, UamsVerificationException, UamsException {
		connect("add", o, "role", uamsObject, null, 0);

	}

	/**
	 * Removes the role representing by the {@link Principal} from the underlying
	 * system.
	 * <p>
	 * An exception is thrown if the role is not present.
	 * 
	 * @param o             An {@link Object} representing a client connection
	 *                      provided by the openUamsSession.
	 * @param roleIdenttity The Role to remove
	 * @exception UamsNotFoundException Thrown when the role is not present.
	 * @exception UamsException         General exception.
	 */
	@Override
	public void removeRole(Object o, Principal roleIdenttity) throws UamsNotFoundException, UamsException {
		removeRole(o, roleIdenttity.getName());

	}

	/**
	 * Removes the role defined by name.
	 * <p>
	 * An exception is thrown if the role is not present.
	 * 
	 * @param o        An {@link Object} representing a client connection provided
	 *                 by the openUamsSession.
	 * @param roleName The name of the Role to remove.
	 * @exception UamsNotFoundException Thrown when the UamsRole is not present.
	 * @exception UamsException         General exception.
	 */
	@Override
	public void removeRole(Object o, String roleName) throws UamsNotFoundException, UamsException {
		connect("del", o, "role", new UamsRoleImpl(roleName), null, 0);
	}

	/**
	 * Gets a uamsRole.
	 * <p>
	 * An exception is thrown if the uamsRole is not present. Example usage:
	 * 
	 * <pre>
	 * {
	 * 	&#064;code
	 * 	UamsRole uamsRole;
	 * 	uamsRole = (UamsRole) uamsMngr.getRole(o, callerPrincipal);
	 * }
	 * </pre>
	 * 
	 * @param o              An {@link Object} representing a client connection
	 *                       provided by the openUamsSession.
	 * @param targetIdentity The {@link Principal} of the object to get.
	 * @return The full {@link UamsObject} of the target.
	 * @exception UamsNotFoundException Thrown when the integrity has not complete
	 *                                  set of UamsObject and role.
	 * @exception UamsException         General exception.
	 */
	@Override
	public UamsRole getRole(Object o, Principal targetIdentity) throws UamsNotFoundException, UamsException {
		return getRole(o, targetIdentity.getName());

	}

	/**
	 * Gets a uamsRole.
	 * <p>
	 * An exception is thrown if the uamsRole is not present. Example usage:
	 * 
	 * <pre>
	 * {
	 * 	&#064;code
	 * 	UamsRole uamsRole;
	 * 	uamsRole = (UamsRole) uamsMngr.getRole(o, &quot;Manager&quot;);
	 * }
	 * </pre>
	 * 
	 * @param o             An {@link Object} representing a client connection
	 *                      provided by the openUamsSession.
	 * @param roleName      The name of the uamsRole to get.
	 * @return The full {@link UamsObject} of the target.
	 * @exception UamsNotFoundException Thrown when the integrity has not complete
	 *                                  set of UamsObject and role.
	 * @exception UamsException         General exception.
	 */
	@Override
	public UamsRole getRole(Object o, String roleName) throws UamsNotFoundException, UamsException {
		URLConnection conn = connect("get", o, "role", new UamsRoleImpl(roleName), null, 0);
		ObjectInputStream istream;
		UamsRole retObj = null;
		try (InputStream in = conn.getInputStream()) {
			istream = new CheckedObjectInputStream(in);
			retObj = (UamsRole) istream.readObject();
			istream.close();
		} catch (Exception e) {
			String msg = UamsException.getNestedMessage("HTTPObjectManager error: ", e);
			throw new UamsOperationException(msg);
		}
		return retObj;

	}

	/**
	 * Sets/Replaces the UamsRole in the underlying system. The new object will
	 * contain the "same" principal as the one set be method.
	 * <p>
	 * An exception is thrown if the target is not present. Example usage:
	 * 
	 * <pre>
	 * {
	 * 	&#064;code
	 * 	UamsRole uamsRole;
	 * 	uamsRole = uamsMngr.getRole(o, &quot;Manager&quot;); // Get the UamsRole.
	 * 	uamsRole.getProperties().setProperty(&quot;age&quot;, &quot;12&quot;); // Perform the modification.
	 * 	uamsMngr.setRole(o, uamsRole);
	 * }
	 * </pre>
	 * 
	 * @param o          An {@link Object} representing a client connection provided
	 *                   by the openUamsSession.
	 * @param uamsObject The new UamsObject that will take the place of the
	 *                   UamsObject that is already in the system.
	 * @exception UamsNotFoundException       Thrown when the UamsRole is not present.
	 * @exception UamsVerificationException   Thrown when the UamsRole does not
	 *                                        comply with UamsObjectManager POLICY.
	 * @exception UamsException               General exception.
	 */
	@Override
	public void setRole(Object o, UamsRole uamsObject) throws UamsNotFoundException, UamsException {
		connect("set", o, "role", uamsObject, null, 0);

	}

	/**
	 * Get an enumeration contains Uamsroles.
	 * <p>
	 * Example usages: 1. get based on filter, no more than defined max number
	 * 
	 * <pre>
	 * {
	 * 	&#064;code
	 * 	Enumeration e = uamsMngr.getRoles(o, &quot;(age &lt;= 18) &amp;&amp; (gender=male)&quot;, 10);
	 * }
	 * </pre>
	 * 
	 * 2. get all uamsroles, no more than defined max number
	 * 
	 * <pre>
	 * {
	 * 	&#064;code
	 * 	Enumeration e = uamsMngr.getRoles(o, null, 10000);
	 * }
	 * </pre>
	 * 
	 * 3. get based on filter, no limitation
	 * 
	 * <pre>
	 * {
	 * 	&#064;code
	 * 	Enumeration e = uamsMngr.getRoles(o, &quot;(age &lt;= 18) &amp;&amp; (gender=male)&quot;, 0);
	 * }
	 * </pre>
	 * 
	 * 
	 * @param o         An Object representing a client connection provided by the
	 *                  openUamsSession.
	 * @param filter    A filter, or null.
	 * @param maxAmount Max number of uamsRoles to return.
	 * @return An enumeration of UamsRole.
	 * @exception UamsException General exception.
	 */
	@Override
	public UamsEnumeration getRoles(Object o, String filter, long maxAmount) throws UamsException {
		URLConnection conn = connect("enum", o, "role", new UamsRoleImpl("enum"), filter, (int) maxAmount);
		ObjectInputStream istream;
		UamsEnumeration retObj = null;
		try (InputStream in = conn.getInputStream()) {
			istream = new CheckedObjectInputStream(in);
			retObj = (UamsEnumeration) istream.readObject();
			istream.close();
		} catch (Exception e) {
			String msg = UamsException.getNestedMessage("HTTPObjectManager error: ", e);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
		return retObj;

	}

	/**
	 * Adds a new UamsUser to the underlying system.
	 * <p>
	 * 
	 * @param o          An Object representing a client connection provided by the
	 *                   openUamsSession.
	 * @param uamsObject The UamsUser to add.
	 * @exception UamsDuplicationException   If the UamsUser accroding to
	 *                                        UamsManager policy, is already in the
	 *                                        system, and duplications is not
	 *                                        allowed.
	 * @exception UamsVerificationException   If the UamsUser is not according to the
	 *                                        policy of the system.
	 * @exception UamsException               General exception.
	 */
	@Override
	public void addUser(Object o, UamsUser uamsObject)
			throws UamsDuplicationException, UamsVerificationException, UamsException {
		connect("add", o, "user", uamsObject, null, 0);

	}

	/**
	 * Removes the user defined by name.
	 * 
	 * <p>
	 * An exception is thrown if the UamsUser is not present.
	 * 
	 * @param o             An Object representing a client connection provided by
	 *                      the openUamsSession.
	 * @param userIdentityt The name of the UamsUser to remove.
	 * @exception UamsNotFoundException Thrown when the UamsUser is not present.
	 * @exception UamsException         General exception.
	 */
	@Override
	public void removeUser(Object o, String userIdentityt) throws UamsNotFoundException, UamsException {
		connect("del", o, "user", new UamsUserImpl(userIdentityt), null, 0);

	}

	/**
	 * Removes the target representing by the Principal.
	 * 
	 * <p>
	 * An exception is thrown if the UamsUser is not present.
	 * 
	 * @param o     An Object representing a client connection provided by the
	 *              openUamsSession.
	 * @param terget The Principal of the UamsUser to remove.
	 * @exception UamsNotFoundException Thrown when the UamsUser is not present.
	 * @exception UamsException         General exception.
	 */
	@Override
	public void removeUser(Object o, Principal terget) throws UamsNotFoundException, UamsException {
		removeUser(o, terget.getName());

	}

	/**
	 * Gets a UamsUser.
	 * 
	 * <p>
	 * An exception is thrown if the target is not present. Example usage:
	 * 
	 * <pre>
	 * {
	 * 	&#064;code
	 * 	UamsUser uamsUser;
	 * 	uamsUser = uamsMngr.getUser(o, userName);
	 * }
	 * </pre>
	 * 
	 * @param o              An Object representing a client connection provided by
	 *                       the openUamsSession.
	 * @param uamsName       The name of the UamsUser to get.
	 * @return The full {@link UamsUser} of the target.
	 * @exception UamsNotFoundException Thrown when the integrity has not complete
	 *                                  set of UamsUser and UamsRole.
	 * @exception UamsException         General exception.
	 */
	@Override
	public UamsUser getUser(Object o, String uamsName) throws UamsNotFoundException, UamsException {
		URLConnection conn = connect("get", o, "user", new UamsUserImpl(uamsName), null, 0);
		ObjectInputStream istream;
		UamsUser retObj = null;
		try (InputStream in = conn.getInputStream()) {
			istream = new CheckedObjectInputStream(in);
			retObj = (UamsUser) istream.readObject();
			istream.close();
		} catch (Exception e) {
			String msg = UamsException.getNestedMessage("HTTPObjectManager error: ", e);
			throw new UamsOperationException(msg);
		}
		return retObj;

	}

	/**
	 * Gets a UamsUser.
	 * 
	 * <p>
	 * An exception is thrown if the target is not present. Example usage:
	 * 
	 * <pre>
	 * {
	 * 	&#064;code
	 * 	UamsUser uamsUser;
	 * 	uamsUser = uamsMngr.getUser(o, userPrincipal);
	 * }
	 * </pre>
	 * 
	 * @param o       An Object representing a client connection provided by the
	 *                openUamsSession.
	 * @param terget  The Principal of the UamsUser to get.
	 * @return The full {@link UamsUser} of the user.
	 * @exception UamsNotFoundException Thrown when the integrity does not have
	 *                                  complete set of UamsUser and UamsRole.
	 * @exception UamsException         General exception.
	 */
	@Override
	public UamsUser getUser(Object o, Principal terget) throws UamsNotFoundException, UamsException {
		return getUser(o, terget.getName());

	}

	/**
	 * Sets/Replaces the user in the underlying system. The new object will contain
	 * the "same" Principal as the one set be method.
	 * <p>
	 * An exception is thrown if the target is not present. Example usage:
	 * 
	 * <pre>
	 * {
	 * 	&#064;code
	 * 	UamsUser uamsUser;
	 * 	uamsUser = uamsMngr.getUser(o, userName); // Get the UamsUser.
	 * 	uamsUser.getProperties().setProperty(&quot;age&quot;, &quot;12&quot;); // Perform the modification.
	 * 	uamsMngr.setUser(o, uamsUser);
	 * }
	 * </pre>
	 * 
	 * @param o               An Object representing a client connection provided
	 *                        by the openUamsSession.
	 * @param uamsObject      The new UamsUser that will take the place of the
	 *                        UamsUser that is already in the system.
	 * @exception UamsNotFoundException       Thrown when the UamsUser is not present.
	 * @exception UamsVerificationException   Thrown when the UamsUser does not
	 *                                        comply with UamsObjectManager POLICY.
	 * @exception UamsException               General exception.
	 */
	@Override
	public void setUser(Object o, UamsUser uamsObject) throws UamsNotFoundException, UamsVerificationException,
			UamsException {
		connect("set", o, "user", uamsObject, null, 0);

	}

	/**
	 * Get an enumeration of UamsUser
	 * 
	 * <p>
	 * Example usages: 1. get based on filter, no more than defined max number
	 * 
	 * <pre>
	 * {
	 * 	&#064;code
	 * 	Enumeration e = uamsMngr.getUsers(o, &quot;(age &lt;= 18) &amp;&amp; (gender=male)&quot;, 10);
	 * }
	 * </pre>
	 * 
	 * 2. get all users, no more than defined max number
	 * 
	 * <pre>
	 * {
	 * 	&#064;code
	 * 	Enumeration e = uamsMngr.getUsers(o, null, 10000);
	 * }
	 * </pre>
	 * 
	 * 3. get based on filter, no limitation
	 * 
	 * <pre>
	 * {
	 * 	&#064;code
	 * 	Enumeration e = uamsMngr.getUsers(o, &quot;(age &lt;= 18) &amp;&amp; (gender=male)&quot;, 0);
	 * }
	 * </pre>
	 * 
	 * @param o      An Object representing a client connection provided by the
	 *               openUamsSession.
	 * @param filter A filter, or null.
	 * @param max    Max number of users to return.
	 * @return An enumeration or UamsUser.
	 * @exception UamsException General exception.
	 */
	@Override
	public UamsEnumeration getUsers(Object o, String filter, long max) throws UamsException {
		URLConnection conn = connect("enum", o, "user", new UamsUserImpl("enum"), filter, (int) max);
		ObjectInputStream istream;
		UamsEnumeration retObj = null;
		try (InputStream in = conn.getInputStream()) {
			istream = new CheckedObjectInputStream(in);
			retObj = (UamsEnumeration) istream.readObject();
			istream.close();
		} catch (Exception e) {
			String msg = UamsException.getNestedMessage("HTTPObjectManager error: ", e);
			throw new UamsOperationException(msg);
		}
		return retObj;

	}

	private URLConnection getConnection(String s) throws UamsException {
		URL url = null;
		URLConnection conn = null;
		try {
			url = new URL(s);

		} catch (MalformedURLException mue) {
			String msg = UamsException.getNestedMessage("HTTPUamsManager error: invalid url address.", mue);
			throw new UamsOperationException(msg);
		}

		try {
			conn = url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
		} catch (IOException e) {
			String msg = UamsException.getNestedMessage("HTTPUamsManager error: failed to open URL connection.", e);
			throw new UamsOperationException(msg);
		}
		return conn;
	}

	private URLConnection connect(String req, Object ticket, String obj, UamsObject uamsobj, String filter, int max)
			throws UamsException {
		URLConnection urlConnection = getConnection(urlStr);
		String sTicket = ((Principal) ticket).getName();
		ObjectOutputStream os;
		try {
			urlConnection.setRequestProperty("UamsTicket", sTicket);
			urlConnection.setRequestProperty("UamsObjType", obj);
			urlConnection.setRequestProperty("UamsRequest", req);
			if (filter != null) {
				urlConnection.setRequestProperty("UamsGetFilter", filter);
			}
			if (max > 0) {
				urlConnection.setRequestProperty("UamsGetMax", Integer.toString(max));
			}
			if (props != null) {
				Enumeration propertyNames = props.keys();
				while (propertyNames.hasMoreElements()) {
					String pName = (String) propertyNames.nextElement();
					if (pName.equals("UamsURL")) {
						targetStr = (String) props.get(pName);
						continue;
					}
					String val = (String) props.get(pName);
					urlConnection.setRequestProperty(pName, val);
				}
			}
			if (targetStr != null) {
				urlConnection.setRequestProperty("UamsURL", targetStr);
			}
			os = new ObjectOutputStream(urlConnection.getOutputStream());
			if (uamsobj != null) {
				os.writeObject(uamsobj);
				os.flush();
				os.close();
			}
			urlConnection.connect();
		} catch (IOException e) {
			String msg = UamsException.getNestedMessage("HTTPObjectManager error: ", e);
			throw new UamsOperationException(msg);
		}

		int status = urlConnection.getHeaderFieldInt("UamsStatus", UAMS_FAIL_STATUS);
		String errMsg = urlConnection.getHeaderField("UamsErrMessage");
		checkReturnStatus(status, errMsg);

		return urlConnection;
	}

	private void checkReturnStatus(int status, String msg) throws UamsException {
		switch (status) {
		case FAIL_STATUS:
			throw new UamsOperationException("HTTPUamsManager error: " + msg);
		case SUCCESS_STATUS:
			break;
		case NOT_FOUND_STATUS:
			throw new UamsNotFoundException(msg);
		case DUPLICATION_STATUS:
			throw new UamsDuplicationException(msg);
		case NOT_VERIFIED_STATUS:
			throw new UamsVerificationException(msg);
		case UAMS_FAIL_STATUS:
			throw new UamsOperationException(msg);
		default:
			throw new UamsOperationException("HTTPUamsManager error: unknown return status.");
		}
	}
}
