package mellano.uamsimpl.shared.service.config;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uamsimpl.shared.utils.io.AccessFileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the properties in memory and mirrors each single change into the storage file line by
 * line; only removeAll rewrites the whole file.
 */
public class LocalPropertiesManagerImpl implements UamsLocalPropertiesManager {

	private Properties config = null;	
	private File storage = null;
	private String title = null;

	public LocalPropertiesManagerImpl(File storage, String title) throws IOException {

		config = new Properties();
		this.storage = storage;
		this.title = title;

		// The file must already exist and be readable; a FileNotFoundException or load error
		// propagates to the caller as IOException.
		try (FileInputStream in = new FileInputStream(storage)) {
			config.load(in);
		}
	}
    
    /**
     * Retrieve a value of property with specified <code>key</code>.
	 * Retrieve the <code>value</code> of the property.
	 *
     * @param sessoin      session object that provide execution context and
     *                     credentials for method call.
     * @param key key of the property.
     * @param defaultValue value to be returned if such a property
      *                    don't exist.
     * @return value of the specified property or <code>defaultValue</code>
     *         if such a property don't exist.
     * @exception UamsSecurityException may be thrown if underlying security
     *              restrictions prevent the method from execution.
     * @exception UamsOperationException may be thrown for all other reasons
     *              including problems with connection.
     */ 
	public String get(Object sessoin, String key, String defaultValue) 
		throws UamsSecurityException, UamsOperationException {

		// The session argument is not checked; lookup goes only to the in-memory copy loaded at
		// construction or changed since.
		return config.getProperty(key, defaultValue);
	}

    /**
     * Sets a value for property with specified <code>key</code>.
	 * If <code>key</code> specifies a new property, sets this 
	 * property with specified <code>value</code>.
	 * If there is such property, sets a new value for this property.
	 *
     * @param sessoin     session object that provide execution context and
     *                    credentials for method call.
     * @param key         key of the property.
     * @param val         value of the property.
     * @exception UamsSecurityException may be thrown if underlying security
     *              restrictions prevent the method from execution.
     * @exception UamsIllegalArgumentException may be thrown if can't set
     *              property for specified <code>key</code> so if
     *              <code>key</code> or <code>value</code> is null.
     * @exception UamsOperationException may be thrown for all other reasons
     *              including problems with connection.
     */ 
	public void set(Object sessoin, String key, String val) 
		throws UamsSecurityException, UamsIllegalArgumentException,
		UamsOperationException {

		// Properties is a Hashtable and rejects null keys and values, so they are refused here
		// with a library exception instead.
		if( key == null || val == null ) {
			throw new UamsIllegalArgumentException("Key or value is null.");
		}

		// Memory is updated before the file; if the file write fails, the new value stays in
		// memory anyway.
		Object oldVal = config.setProperty(key, val);

		try {
			String newLine = escape(key, true) + "=" + escape(val, false);
			// Lines are written as key=value, escaped as load() reads them. The old line is the
			// file's last line that loads as this key, however it is spaced or escaped; for
			// example, key a with new value 2 replaces the line "a = 1" with a=2.
			String oldLine = findLine(key);
			if( oldVal != null ) {
				AccessFileHelper.replaceLine(this.storage, oldLine, newLine);
			} else {
				// new property
				AccessFileHelper.appendLine(this.storage, newLine);
			}

		} catch(IOException e) {
			throw new UamsOperationException(
				UamsException.getNestedMessage(e)
			);
		}
	}

    /**
     * Collect all client specific properties to a single Hashtable object.
     *
     * If there is no properties the returned Hashtable doesn't contain any
	 * entry.
     *
     * @param sessoin       session object that provide execution context and
     *                      credentials for method call.
     * @return <code>java.util.Hashtable</code> object contains entries
     *         with all client specific properties.
     * @exception UamsSecurityException may be thrown if underlying security
     *                              restrictions prevent the method from
     *                              execution.
     * @exception UamsOperationException may be thrown for all other reasons
     *                              including problems with connection.
     */ 
	public Hashtable getEntries(Object sessoin) throws UamsSecurityException,
		UamsOperationException {

		Hashtable map = new Hashtable();

		// The entries are copied into a new table, so changes to the returned map do not reach the
		// configuration.
		map.putAll(this.config);

		return map;
	}
    
    /**
     * Put all client specific properties that are contains by the 
	 * given Hashtable object to the properties configuration.
	 * <code>entries</code> are a set of <code>key</code> - <code>value</code>
	 * pairs that represent client specific properties.
	 * <code>key</code> is of <code>String</code> type.
     *
     * @param session       session object that provide execution context and
     *                      credentials for method call.
     * @param entries       <code>java.util.Hashtable</code> object with entries
     *                      with all client specific properties.
     * @exception UamsSecurityException may be thrown if underlying security
     *                              restrictions prevent the method from
     *                              execution.
     * @exception UamsOperationException may be thrown for all other reasons
     *                              including problems with connection.
     */
	public void putAll(Object session, Hashtable entries) throws UamsSecurityException,
		UamsOperationException {

		// Each entry goes through set(), so each one is written to the file separately. A
		// UamsOperationException part way through leaves the earlier entries applied.
		Iterator iter = entries.entrySet().iterator();
		while( iter.hasNext() ) {

			Map.Entry entry = (Map.Entry) iter.next();
			try { 			
				set(session, entry.getKey().toString(), entry.getValue().toString());

			} catch(UamsIllegalArgumentException e) {
				// don't handle this case
			}
		}

	}

    /**
     * Removes property with specified <code>key</code>.
	 * @param sessoin session object that provide execution context and
     *                credentials for method call.
     * @param key the key of the property to remove.
     * @exception UamsSecurityException may be thrown if if underlying security
     *              restrictions prevent the method from execution.
     * @exception UamsIllegalArgumentException may be thrown if <code>key</code>
     *              is null.
     * @exception UamsOperationException may be thrown for all other reasons
     *              including problems with connection.
     */
	public void remove(Object sessoin, String key) throws UamsSecurityException,
		UamsIllegalArgumentException, UamsOperationException {

		if( key == null ) {
			throw new UamsIllegalArgumentException("Key is null.");
		}

		// For a missing key, remove returns null and the file is left untouched.
		Object oldVal = config.remove(key);
		try {
			String newLine = "";
			String oldLine = findLine(key);
			if( oldVal != null ) {
				// The matching line is replaced by an empty string rather than deleted.
				AccessFileHelper.replaceLine(this.storage, oldLine, newLine);
			}

		} catch(IOException e) {
			throw new UamsOperationException(
				UamsException.getNestedMessage(e)
			);
		}
	}

    /**
     * Remove all client specific properties.
     * @param session session object that provide execution context and
     *                credentials for method call.
     * @exception UamsSecurityException may be thrown if if underlying security
     *              restrictions prevent the method from execution.
     * @exception UamsOperationException may be thrown for all other reasons
     *              including problems with connection.
     */
	public void removeAll(Object session) throws UamsSecurityException,
		UamsOperationException {
		// Memory is cleared before the write, so a failed write still leaves the in-memory
		// configuration empty.
		config.clear();
		// Opening the stream truncates the file. store() then writes title as a header comment
		// followed by the (now empty) properties.
		try (FileOutputStream out = new FileOutputStream(this.storage)) {
			config.store(out, this.title);
		} catch(IOException e) {
			throw new UamsOperationException(
				UamsException.getNestedMessage(e)
			); 
		}
	}

	/** Escapes a key or value so that load() reads it back: a backslash, a character outside
	 * printable ASCII, a leading blank, and in a key also '=', ':', '#', '!' and blanks. */
	private static String escape(String text, boolean isKey) {
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt(i);
			if( c < 0x20 || c > 0x7e ) {
				sb.append(String.format("\\u%04x", (int) c));
			} else if( c == '\\' || (isKey && "=:#! ".indexOf(c) >= 0) || (i == 0 && c == ' ') ) {
				sb.append('\\').append(c);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Returns the trimmed last line of the file that loads as the given key, or null. */
	private String findLine(String key) throws IOException {
		String found = null;
		try (BufferedReader in = new BufferedReader(new FileReader(this.storage))) {
			for( String line; (line = in.readLine()) != null; ) {
				Properties entry = new Properties();
				entry.load(new StringReader(line));
				if( entry.containsKey(key) ) {
					found = line.trim();
				}
			}
		}
		return found;
	}
}
