/*
 * Identifies an EJB method by module, bean and method name plus an optional numeric id. It is
 * built from strings or from a hashtable keyed by the KEY_ constants, and the delimiter is always
 * '.'.
 */
package mellano.uamsimpl.shared.obj.impl.resource;

import mellano.uamscore.io.UamsSerializable;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;

import java.io.Serializable;

public class UamsEjbResourceSpec implements UamsResourceSpec,
		UamsSerializable, Serializable {

	static final long serialVersionUID = 2543308645323673105L;

	public static final String KEY_METHOD_NAME = "MethodName";

	public static final String KEY_MODULE_NAME = "ModuleName";

	public static final String KEY_EJB_NAME = "EjbName";

	protected String moduleName, ejbName, method;
	
	/**
	 * -1 means no id was given; only the four-argument constructor sets it.
	 */
	protected long id = -1;

	public UamsEjbResourceSpec(String jndiName, String ejbName, String method) {
		super();
		// The jndiName argument is stored as the module name, which getModuleName returns.
		this.moduleName = jndiName;
		this.ejbName = ejbName;
		this.method = method;
	}

	/**
	 * The hashtable has no id key, so id stays -1. Missing keys leave names null, and non-String
	 * values throw ClassCastException.
	 */
	public UamsEjbResourceSpec(UamsObjectHashtableSpec map) {
		super();
		this.moduleName = (String) map.get(KEY_MODULE_NAME);
		this.ejbName = (String) map.get(KEY_EJB_NAME);
		this.method = (String) map.get(KEY_METHOD_NAME);
	}

	/**
	 * Create an EJB resource specification which includes the EJB component id
	 * 
	 * @param jndiName
	 * @param ejbName
	 * @param method
	 * @param id
	 */
	public UamsEjbResourceSpec(String jndiName, String ejbName, String method,
			long id) {
		super();
		this.moduleName = jndiName;
		this.ejbName = ejbName;
		this.method = method;
		this.id = id;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getMethod() {
		return method;
	}

	public String getEjbName() {
		return ejbName;
	}

	public long getId() {
		return id;
	}

	public char getDelim() {
		return '.';
	}

}
