package mellano.uamsimpl.shared.obj.impl.resource;

import mellano.uamscore.io.UamsSerializable;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.Serializable;
import java.net.URL;

/**
 * A URL specification is composed of the following segments of a URL:
 * 
 * Protocol = The encoding scheme of the web page (http:// is the encoding
 * scheme prefix) Host address = The host address (not including any followed
 * port segment) Port = The port of the host address which should appear right
 * after the host address Path = The path part of the URL, e.g.
 * /news/index.html Query = Not implemented yet Fragment = Not implemented yet
 * Parameter = Not implemented yet
 * 
 * 
 */

public class UamsUrlResourceSpec implements UamsResourceSpec, UamsSerializable,
		Serializable {

	public static final String KEY_PROTOCOL = "Protocol";

	public static final String KEY_HOST_ADDRESS = "HostAddress";

	public static final String KEY_PORT = "Port";

	public static final String KEY_PATH = "Path";

	public static final String ANY_PROTOCOL = "<any-protocol>";

	public static final String ANY_HOST = "<any-host>";

	public static final String ANY_PORT = "<any-port>";

	static final char WEB_DELIMITER = '/';

	static final char FRAGMENT_SIGN = '#';

	static final char PARAM_SIGN = '?';

	protected String protocol, hostAddress, port, path;

	/**
	 * A URL with no explicit port (getPort() returns -1) maps to ANY_PORT; the protocol's default
	 * port is not filled in. getPath excludes the query and the fragment.
	 */
	public UamsUrlResourceSpec(URL url) {
		super();
		protocol = url.getProtocol();
		hostAddress = url.getHost();
		int portInt = url.getPort();
		if (portInt == -1)
			port = ANY_PORT;
		else
			port = String.valueOf(portInt);
		path = url.getPath();
	}

	/**
	 * A missing protocol, host or port becomes a wildcard. path stays null when absent.
	 */
	public UamsUrlResourceSpec(UamsObjectHashtableSpec map) {
		super();
		protocol = (String) map.get(KEY_PROTOCOL);
		if (protocol == null)
			protocol = ANY_PROTOCOL;
		hostAddress = (String) map.get(KEY_HOST_ADDRESS);
		if (hostAddress == null)
			hostAddress = ANY_HOST;
		port = (String) map.get(KEY_PORT);
		if (port == null)
			port = ANY_PORT;
		// A non-numeric port is logged and replaced by ANY_PORT, so port always holds either
		// digits or ANY_PORT.
		if (!port.equals(ANY_PORT)) {
			try {
				Integer.parseInt(port);
			} catch (NumberFormatException e) {
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE,
						"Invalid port value " + port + " for URL resource.");
				port = ANY_PORT;
			}
		}
		path = (String) map.get(KEY_PATH);
	}

	/**
	 * Create a URL resource specification object
	 * 
	 * @param protocol
	 * @param hostAddress
	 * @param port
	 * @param path
	 */
	public UamsUrlResourceSpec(String protocol, String hostAddress, int port,
			String path) {
		super();
		if (protocol == null)
			this.protocol = ANY_PROTOCOL;
		else
			this.protocol = protocol;
		if (hostAddress == null)
			this.hostAddress = ANY_HOST;
		else
			this.hostAddress = hostAddress;
		// Zero or a negative port means any port; for example, -1 from URL.getPort maps to
		// ANY_PORT.
		if (port <= 0)
			this.port = ANY_PORT;
		else
			this.port = Integer.toString(port);
		this.path = path;
	}

	/**
	 * Protocol, host and path are lower-cased on read, so comparisons ignore case. The port is
	 * returned as stored.
	 */
	public String getProtocol() {
		return protocol.toLowerCase();
	}

	public String getHostAddress() {
		return hostAddress.toLowerCase();
	}

	public String getPort() {
		return port;
	}

	public String getPath() {
		return path == null ? null : path.toLowerCase();
	}

	/**
	 * URL resources are delimited by the web delimiter ('/').
	 * 
	 * @return WEB_DELIMITER
	 */
	public char getDelim() {
		return WEB_DELIMITER;
	}
}
