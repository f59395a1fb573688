/*
 * Describes a named crypto resource whose settings sit in an optional hashtable, and each getter
 * reads one fixed key from it. String getters return null and numeric getters return -1 when there
 * is no table, the key is missing or the value fails to parse. Expiration values go through
 * dateToLong, which takes a Long as it is or parses dd/MM/yyyy text.
 */
package mellano.uamsimpl.shared.obj.impl.resource;

import mellano.uamscore.io.UamsSerializable;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class UamsCryptoResourceSpec implements UamsResourceSpec,
		UamsSerializable, Serializable {

	
	static final long serialVersionUID = 4210454087592440638L;
	
	private String name;

	private UamsObjectHashtableSpec map = null;

	/**
	 * One instance is shared by all objects, so parse calls lock on it because SimpleDateFormat
	 * keeps mutable parse state.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat(
			"dd/MM/yyyy");

	static {
		// Strict parsing rejects a day or month out of range instead of rolling it into the next
		// month.
		format.setLenient(false);
	}

	/**
	 * With this constructor map stays null, so every settings getter returns its null or -1
	 * default.
	 */
	public UamsCryptoResourceSpec(String name) {
		super();
		this.name = name;
	}

	public UamsCryptoResourceSpec(String name, UamsObjectHashtableSpec map) {
		super();
		this.name = name;
		this.map = map;
	}

	public char getDelim() {
		return '.';
	}

	public String getName() {
		return name;
	}

	public String getAlgorithmName() {
		if (map == null)
			return null;
		String temp = (String) map.get("algorithmName");
		return temp;
	}

	public String getAlgorithmMode() {
		if (map == null)
			return null;
		String temp = (String) map.get("algorithmMode");
		return temp;
	}

	public String getAlgorithmPadding() {
		if (map == null)
			return null;
		String temp = (String) map.get("algorithmPadding");
		return temp;
	}

	public long getMessageExpiration() {
		if (map == null)
			return -1;
		Object temp = map.get("messageExpiration");

		long i = -1;
		if (temp == null)
			return i;
		try {
			// dateToLong throws ParseException for unparseable text, and the catch leaves i at -1,
			// so a malformed date reads the same as an absent one.
			i = dateToLong(temp);
		} catch (Exception e) {
		}
		return i;

	}

	public int getKeyLength() {
		if (map == null)
			return -1;
		Object temp = map.get("keyLength");
		int i = -1;
		if (temp == null)
			return i;
		try {
			// The value is parsed from toString(), so both Integer objects and numeric strings
			// work; " 128" with a blank is not trimmed, fails and yields -1.
			i = Integer.parseInt(temp.toString());
		} catch (NumberFormatException e) {
		}
		return i;
	}

	public long getKeyExpiration() {
		if (map == null)
			return -1;
		Object temp = map.get("keyExpiration");

		long i = -1;

		if (temp == null)
			return i;
		try {
			i = dateToLong(temp);
		} catch (Exception e) {
		}
		return i;
	}

	public long getKeyUsageLimit() {
		if (map == null)
			return -1;
		Object temp = map.get("keyUsageLimit");
		long i = -1;
		if (temp == null)
			return i;
		try {
			i = Long.parseLong(temp.toString());
		} catch (NumberFormatException e) {
		}
		return i;
	}

	public int getKeyHistoryLength() {
		if (map == null)
			return -1;
		Object temp = map.get("keyHistoryLength");
		int i = -1;
		if (temp == null)
			return i;
		try {
			i = Integer.parseInt(temp.toString());
		} catch (NumberFormatException e) {
		}
		return i;

	}

	public String[] getKeyHistory() {
		if (map == null)
			return null;
		// The stored value must be a String array; any other type throws ClassCastException.
		return (String[]) map.get("keyHistory");
	}

	public String getCurrentKey() {
		if (map == null)
			return null;
		String temp = (String) map.get("currentKeyId");
		return temp;

	}

	public long getHeaderAttributes() {
		if (map == null)
			return -1;
		Object temp = map.get("headerAttributes");
		long i = -1;
		if (temp == null)
			return i;
		try {
			i = Long.parseLong(temp.toString());
		} catch (NumberFormatException e) {
		}
		return i;
	}

	public long getTrailerAttributes() {
		if (map == null)
			return -1;
		Object temp = map.get("trailerAttributes");
		long i = -1;
		if (temp == null)
			return i;
		try {
			i = Long.parseLong(temp.toString());
		} catch (NumberFormatException e) {
		}
		return i;
	}

	/**
	 * Null gives 0, not -1, but the getters check for null first, so only direct calls can get 0.
	 * Other non-Long objects are turned to text and parsed to epoch milliseconds in the default
	 * time zone.
	 */
	public static long dateToLong(Object dateObj) throws ParseException {
		if (dateObj == null)
			return 0;

		if (dateObj instanceof Long) {
			return ((Long) dateObj).longValue();
		}

		synchronized (format) {
			return format.parse(dateObj.toString()).getTime();
		}
	}

}
