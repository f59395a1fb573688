/*
 * Holds a class name and a method name that identify a resource, built either from two strings or
 * from a hashtable keyed by KEY_CLASS_NAME and KEY_METHOD_NAME, and prints them as key=value text;
 * the delimiter is always '.'.
 */
package mellano.uamsimpl.shared.obj.impl.resource;

import mellano.uamscore.io.UamsSerializable;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;

import java.io.Serializable;

public class UamsClassResourceSpec implements UamsResourceSpec,
		UamsSerializable, Serializable {

	static final long serialVersionUID = 6990715662091017627L;

	public static final String KEY_CLASS_NAME = "ClassName";

	public static final String KEY_METHOD_NAME = "MethodName";

	protected String className = null;

	protected String method = null;

	public UamsClassResourceSpec(String className, String method) {
		super();
		this.className = className;
		this.method = method;
	}

	/**
	 * A missing key leaves its field null, and a non-String value under either key throws
	 * ClassCastException at the cast.
	 */
	public UamsClassResourceSpec(UamsObjectHashtableSpec map) {
		super();
		this.className = (String) map.get(KEY_CLASS_NAME);
		this.method = (String) map.get(KEY_METHOD_NAME);
	}

	public String getClassName() {
		return className;
	}

	public String getMethod() {
		return method;
	}

	public char getDelim() {
		return '.';
	}

	/**
	 * Null fields are skipped, so ("A","m") gives "ClassName=A MethodName=m" and (null,"m") gives
	 * " MethodName=m" with a leading space.
	 */
	public String toString() {
		StringBuilder retVal = new StringBuilder("");
		if (className != null)
			retVal.append(KEY_CLASS_NAME).append("=").append(className);
		if (method != null)
			retVal.append(" ").append(KEY_METHOD_NAME).append("=")
					.append(method);
		return retVal.toString();
	}
}
