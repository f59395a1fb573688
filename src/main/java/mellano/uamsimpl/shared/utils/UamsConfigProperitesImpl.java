/*
 * Reads typed configuration values from a UamsProperties map. Scalar getters trim the stored
 * string and fall back to the default when it is missing or blank. Array getters split the value
 * on commas, and getPropertyList parses 'key=value;key=value' strings into Properties.
 * getSensitiveString decrypts values already encrypted under the uams.config.crypto key. For
 * plaintext values it encrypts them and writes the ciphertext back into the local configuration
 * entry that the loader maps the name to, while still returning the plaintext. The encryption
 * service, local configuration, loader and context are used only by that method, and
 * sharedProperties is a second map reached only through the shared-property accessors.
 */
package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsException;
import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uamsimpl.shared.module.UamsMContextLoader;
import mellano.uamsimpl.shared.module.UamsModuleContext;
import mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class UamsConfigProperitesImpl implements UamsConfigProperties {

	// -------------------------------------------------------
	// Constants
	// -------------------------------------------------------

	// UAMS Crypto
	private static final String UAMS_CONFIG_CRYPTO = "uams.config.crypto";
	// property delimiter
	public static final char DEFAULT_PROPERTY_DELIMITER = ';';
	// key value delimiter
	public static final char DEFAULT_KEY_VALUE_DELIMITER = '=';
	// -------------------------------------------------------
	// Data
	// -------------------------------------------------------

	// Uams Configuration properties
	private UamsProperties properties = null;

	// Uams Crypto
	private UamsEncryptionService crypto = null;

	// Uams configuration
	private UamsLocalPropertiesManager config = null;

	// Uams Loader
	private UamsMContextLoader loader = null;

	// Uams Context
	private UamsModuleContext context = null;

	// Uams shared Properties
	private UamsProperties sharedProperties = null;
	// -------------------------------------------------------
	// c'tor
	// -------------------------------------------------------

	/**
	 * c'tor
	 * 
	 * @param properties
	 *            - Configuration
	 */
	public UamsConfigProperitesImpl(UamsProperties properties) {
		// Leaves crypto, config, loader, context and sharedProperties null, so an instance built
		// this way throws 1600040 from getSensitiveString for any non-blank value.
		this(properties, null, null, null, null);
	}

	/**
	 * c'tor
	 * 
	 * @param properties
	 *            - Configuration
	 * @param crypto
	 * @param config
	 * @param loader
	 * @param context
	 */
	public UamsConfigProperitesImpl(UamsProperties properties,
			UamsEncryptionService crypto, UamsLocalPropertiesManager config,
			UamsMContextLoader loader, UamsModuleContext context) {
		// Passes null for sharedProperties, so getSharedProperties and setSharedProperties need an
		// instance built with the six-argument constructor.
		this(properties, null, crypto, config, loader, context);
	}

	/**
	 * c'tor
	 * 
	 * @param properties
	 * @param sharedProperties
	 * @param crypto
	 * @param config
	 * @param loader
	 * @param context
	 */
	public UamsConfigProperitesImpl(UamsProperties properties,
			UamsProperties sharedProperties, UamsEncryptionService crypto,
			UamsLocalPropertiesManager config, UamsMContextLoader loader,
			UamsModuleContext context) {
		// References are stored as given and none is checked here, so a missing collaborator shows
		// up only when a method that uses it runs.
		this.properties = properties;
		this.sharedProperties = sharedProperties;
		this.crypto = crypto;
		this.config = config;
		this.context = context;
		this.loader = loader;
	}

	// -------------------------------------------------------
	// Service methods implementation
	// -------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getSensitiveString(java.lang.String, java.lang.String)
	 */
	public String getSensitiveString(String name, String defaultValue)
			throws UamsOperationException {
		// A missing or whitespace-only value returns the default before the crypto checks, so
		// blank sensitive values never need the encryption service.
		String result = (String) properties.get(name);
		if ((result == null) || (result.trim().equals(""))) {
			return defaultValue;
		}

		// check if encryption service and configuration service are even
		// available on the client side
		if ((crypto == null) || (config == null)) {
			// Both services are required for any non-blank value, even one that is already
			// encrypted and would only need decrypting.
			String[] params = { "UamsConfigProperitesImpl" };
			throw new UamsOperationException(1600040, params);
		}

		try {
			// check if the property has been encrypted
			boolean isEncrypted = crypto.isEncrypted(null, UAMS_CONFIG_CRYPTO,
					result);
			// On the plaintext path the trimmed value is encrypted so the stored configuration can
			// be rewritten, but the caller still receives the plaintext.
			if (!isEncrypted) {
				// Trim the sensitive string
				result = result.trim();

				// encrypt
				String encrypted = crypto.encryptMsg(null, UAMS_CONFIG_CRYPTO,
						result.getBytes());
				// get variable according loader
				String variable = loader.getVariable(context, name);
				// With no loader variable for this name there is no entry to rewrite, so the
				// plaintext is returned and the computed ciphertext is dropped.
				if (variable == null) {
					return result;
				}

				// look for entry to be modified
				Iterator iter = config.getEntries(null).entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					String value = ((String) entry.getValue()).trim();
					if (key.equals(variable) && result.equals(value)) {
						config.set(null, key, encrypted);
					}
				}
			} else {
				// Decrypts and rebuilds the string with the platform default charset, the same
				// charset that result.getBytes() used when encrypting.
				byte[] decrypted = crypto.decryptMsg(null, UAMS_CONFIG_CRYPTO,
						result);
				result = new String(decrypted);
			}
			return result;

		} catch (UamsException e) {
			// Any UamsException from the calls in the try block is printed and rethrown as 1600041
			// with the cause attached.
			e.printStackTrace();
			throw new UamsOperationException(1600041, e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getString(java.lang.String, java.lang.String)
	 */
	public String getString(String name, String defaultValue) {
		// Unlike getObject, this casts to String, trims, and treats a blank value as absent, e.g.
		// '  8080 ' gives '8080' and '   ' gives defaultValue.
		Object res = properties.get(name);
		if (res == null) {
			return defaultValue;
		}
		String temp = (String) res;
		if (temp.trim().equals("")) {
			return defaultValue;
		}
		return temp.trim();
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getInt(java.lang.String, int)
	 */
	public int getInt(String name, int defaultValue)
			throws UamsOperationException {
		// Because the value comes through getString, surrounding whitespace is accepted and blank
		// values return the default. Only non-blank text that fails to parse raises 1600042, such
		// as '12a', or '3000000000' because it overflows int.
		String temp = getString(name, null);
		if (temp == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(temp);
		} catch (NumberFormatException e) {
			String[] params = { name, temp, "integer" };
			throw new UamsOperationException(1600042, params);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getLong(java.lang.String, long)
	 */
	public long getLong(String name, long defaultValue)
			throws UamsOperationException {
		// Same rule as getInt over the long range, so '3000000000' parses here.
		String temp = getString(name, null);
		if (temp == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(temp);
		} catch (NumberFormatException e) {
			String[] params = { name, temp, "long" };
			throw new UamsOperationException(1600042, params);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getFloat(java.lang.String, float)
	 */
	public float getFloat(String name, float defaultValue)
			throws UamsOperationException {
		String temp = getString(name, null);
		if (temp == null) {
			return defaultValue;
		}

		try {
			// Float.parseFloat also accepts forms such as '1e3' and 'NaN'.
			return Float.parseFloat(temp);
		} catch (NumberFormatException e) {
			String[] params = { name, temp, "float" };
			throw new UamsOperationException(1600042, params);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getBoolean(java.lang.String, boolean)
	 */
	public boolean getBoolean(String name, boolean defaultValue)
			throws UamsOperationException {
		String val = getString(name, null);
		// A blank or missing value falls back to the default, and non-blank text is passed with
		// the property name to UamsBooleanHelper.
		return val != null ? UamsBooleanHelper.parseBoolean(name, val)
				: defaultValue;
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getObject(java.lang.String, java.lang.Object)
	 */
	public Object getObject(String name, Object defaultValue) {
		// Returns the raw stored object untrimmed, so a blank string comes back as-is rather than
		// being replaced by the default.
		Object res = properties.get(name);
		return res != null ? res : defaultValue;
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getStringArray(java.lang.String, java.lang.String[])
	 */
	public String[] getStringArray(String name, String[] defaultValue) {
		// Only a missing key yields the default, because the raw value is not trimmed or
		// blank-checked first, so an empty string gives an empty array.
		Object res = properties.get(name);
		if (res == null) {
			return defaultValue;
		}

		// StringTokenizer skips empty tokens, so 'a,,b' gives ['a','b'], while a whitespace-only
		// token such as ' ' between commas becomes an empty string after trim.
		StringTokenizer st = new StringTokenizer((String) res, ",");
		Vector vec = new Vector();
		while (st.hasMoreTokens()) {
			vec.add(st.nextToken().trim());
		}

		String[] array = new String[vec.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = (String) vec.elementAt(i);
		}

		return array;
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getIntArray(java.lang.String, int[])
	 */
	public int[] getIntArray(String name, int[] defaultValue)
			throws UamsOperationException {
		Object res = properties.get(name);
		if (res == null) {
			return defaultValue;
		}

		StringTokenizer st = new StringTokenizer((String) res, ",");
		Vector vec = new Vector();
		while (st.hasMoreTokens()) {
			vec.add(st.nextToken().trim());
		}

		int[] array = new int[vec.size()];
		// Elements follow the getStringArray splitting rules. The first one that is not an int,
		// including an empty element, aborts with 1600043, which names the property but not the
		// element.
		for (int i = 0; i < array.length; i++) {
			try {
				array[i] = Integer.parseInt((String) vec.elementAt(i));
			} catch (NumberFormatException e) {
				String[] params = { name, "integer" };
				throw new UamsOperationException(1600043, params);
			}
		}

		return array;
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getLongArray(java.lang.String, long[])
	 */
	public long[] getLongArray(String name, long[] defaultValue)
			throws UamsOperationException {
		Object res = properties.get(name);
		if (res == null) {
			return defaultValue;
		}

		StringTokenizer st = new StringTokenizer((String) res, ",");
		Vector vec = new Vector();
		while (st.hasMoreTokens()) {
			vec.add(st.nextToken().trim());
		}

		// Same split-and-parse steps as getIntArray, with long elements.
		long[] array = new long[vec.size()];
		for (int i = 0; i < array.length; i++) {
			try {
				array[i] = Long.parseLong((String) vec.elementAt(i));
			} catch (NumberFormatException e) {
				String[] params = { name, "long" };
				throw new UamsOperationException(1600043, params);
			}
		}

		return array;
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getFloatArray(java.lang.String, float[])
	 */
	public float[] getFloatArray(String name, float[] defaultValue)
			throws UamsOperationException {
		Object res = properties.get(name);
		if (res == null) {
			return defaultValue;
		}

		StringTokenizer st = new StringTokenizer((String) res, ",");
		Vector vec = new Vector();
		while (st.hasMoreTokens()) {
			vec.add(st.nextToken().trim());
		}

		// Same split-and-parse steps as getIntArray, with float elements.
		float[] array = new float[vec.size()];
		for (int i = 0; i < array.length; i++) {
			try {
				array[i] = Float.parseFloat((String) vec.elementAt(i));
			} catch (NumberFormatException e) {
				String[] params = { name, "float" };
				throw new UamsOperationException(1600043, params);
			}
		}

		return array;
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getBooleanArray(java.lang.String, boolean[])
	 */
	public boolean[] getBooleanArray(String name, boolean[] defaultValue)
			throws UamsOperationException {
		Object res = properties.get(name);
		if (res == null) {
			return defaultValue;
		}

		StringTokenizer st = new StringTokenizer((String) res, ",");
		Vector vec = new Vector();
		while (st.hasMoreTokens()) {
			vec.add(st.nextToken().trim());
		}

		boolean[] array = new boolean[vec.size()];
		for (int i = 0; i < array.length; i++) {
			// Each trimmed element is handed to UamsBooleanHelper together with the property name.
			array[i] = UamsBooleanHelper.parseBoolean(name, (String) vec.elementAt(i));
		}

		return array;
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getObjectArray(java.lang.String, java.lang.Object[])
	 */
	public Object[] getObjectArray(String name, Object[] defaultValue)
			throws UamsNotImplementedException {
		// Always throws, whatever the arguments.
		throw new UamsNotImplementedException();
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.UamsProperties#entrySet()
	 */
	public Set entrySet() {
		return properties.entrySet();
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#containsKey(java.lang.String)
	 */
	public boolean containsKey(String name) {
		return properties.containsKey(name);
	}

	// ----------------------------- Added methods ----------------------------------

	// Methods not described in the interface

	/**
	 * getPropertyList
	 * 
	 * @param name
	 * @param defaultValue
	 * @param propertyDelimiter
	 * @param keyValueDelimiter
	 * @return Properties
	 * @throws UamsOperationException
	 */
	public Properties getPropertyList(String name,
			Properties defaultValue, char propertyDelimiter,
			char keyValueDelimiter) throws UamsOperationException {
		// Parses strings such as 'a=1;b=2' into Properties, trimming each key and value. A missing
		// key or a value that trims to empty returns the default.
		String tmp = (String) properties.get(name);
		if (tmp == null) {
			return defaultValue;
		}
		tmp = tmp.trim();
		int size = tmp.length();
		if (size == 0) {
			return defaultValue;
		}

		Properties res = new Properties();
		int start = 0;
		int propDelim = 0;
		int keyValDelim = 0;
		while (true) {
			// The key runs from start to the next key/value delimiter. If none remains, as with
			// the trailing 'b' in 'a=1;b' or the empty pair in 'a=1;;', the string is rejected
			// with 1600044.
			keyValDelim = tmp.indexOf(keyValueDelimiter, start);
			if (keyValDelim < 0) {
				// Note! When delimiter is not found, the string contains
				// invalide format!
				String[] params = { name, tmp };
				throw new UamsOperationException(1600044, params);
			}
			// The property delimiter is searched for from the key/value delimiter, so the key ends
			// at the first '=' and a value may contain '=', e.g. 'a=b=c' gives key a with value
			// 'b=c'.
			propDelim = tmp.indexOf(propertyDelimiter, keyValDelim);
			// For 'a=1;b=2', the first pass finds '=' at 1 and ';' at 3, stores a=1 and moves
			// start to 4. The second pass finds '=' at 5 and no ';', so b=2 is stored and the
			// result returned here.
			if (propDelim < 0) {
				// Note! Last property (or only one), use end of string as
				// delimiter
				res.setProperty(
						tmp.substring(start, keyValDelim).trim(),
						tmp.substring(keyValDelim + 1).trim());
				return res;
			}
			// A delimiter in the last position, as in 'a=1;' where ';' is index 3 of length 4,
			// exits the loop with that pair still pending. The pair is stored after the loop from
			// the current start, keyValDelim and propDelim.
			if (propDelim == size - 1) {
				// Note! Last property ended with the property delimiter.
				break;
			}

			// Note! Usually we continue here...
			res.setProperty(tmp.substring(start, keyValDelim).trim(),
					tmp.substring(keyValDelim + 1, propDelim).trim());
			start = propDelim + 1;
		}
		res.setProperty(tmp.substring(start, keyValDelim).trim(), tmp
				.substring(keyValDelim + 1, propDelim).trim());
		return res;
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getLong(java.lang.String, long, int)
	 */
	public long getLong(String name, long defaultValue, int radix)
			throws UamsOperationException {
		// Missing or blank values return the default before parsing, e.g. 'ff' with radix 16 gives
		// 255. An out-of-range radix also makes Long.parseLong throw, which is reported as 1600045
		// along with the radix.
		String temp = getString(name, null);
		try {
			return (temp == null) ? defaultValue : Long.parseLong(temp, radix);
		} catch (NumberFormatException e) {
			String[] params = { name, temp, (new Integer(radix)).toString() };
			throw new UamsOperationException(1600045, params);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getPropertyList(java.lang.String, java.util.Properties)
	 */
	public Properties getPropertyList(String name, Properties defaultValue)
			throws UamsOperationException {
		// Uses ';' between pairs and '=' between key and value.
		return getPropertyList(name, defaultValue, DEFAULT_PROPERTY_DELIMITER,
				DEFAULT_KEY_VALUE_DELIMITER);
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#getSharedProperties(java.lang.String)
	 */
	public Object getSharedProperties(String name) {
		// Requires the sharedProperties map from the six-argument constructor, because the other
		// constructors leave it null. The same applies to setSharedProperties.
		return sharedProperties.get(name);
	}

	/*
	 * (non-Javadoc)
	 * @see mellano.uams.module.UamsConfigProperties#setSharedProperties(java.lang.String, java.lang.Object)
	 */
	public void setSharedProperties(String name, Object value) {
		sharedProperties.put(name, value);
	}
}
