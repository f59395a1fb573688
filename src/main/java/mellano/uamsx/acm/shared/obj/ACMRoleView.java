/*
 * Holds an editable, detached copy of a role's name, scope, type, properties and member role
 * names. get(obj) fills the fields from an ACMRole, callers change them through the setters, and
 * set(obj) checks them with verify() before writing scope, type, properties and the member list
 * back. The name is read by get but never written by set. getSpec turns the current type and scope
 * into an ACMRoleSpecImpl.
 */
package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.storage.UamsObjectView;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class ACMRoleView implements UamsObjectView
{
	static final long serialVersionUID = -7649052241567807455L;

	protected String roleID;
	protected UamsProperties props = new UamsProperties();
	protected Vector roles = new Vector();
	protected String scope = null;
	/**
	 * -1 means no type has been set, and verify rejects it.
	 */
	protected int type = -1;

	public static final String ROLE_ID = "rid";
	public static final String SCOPE_ID = "sid";
	public static final String TYPE_ID = "tid";

	public String getRoleID() {
		return roleID;
	}

	public void setRoleID(String aroleID) {
		roleID = aroleID;
	}

	public UamsObjectSpec getSpec()
		throws UamsException
	{
		return new ACMRoleSpecImpl(type, scope);
	}

	public UamsObject get(UamsObject obj)
		throws UamsIllegalArgumentException, UamsException
	{
		if (!(obj instanceof UamsRole))
			throw new UamsIllegalArgumentException(
				"Unexpected object type in " +
				getClass().getName() +
				".get(UamsObject object) method.");
		
		ACMRole role = (ACMRole)obj;
		
		try {
			roleID = role.getName();
			props = role.getProperties();
			Enumeration rolesEnum = role.getRoles();
			// A fresh Vector is used, so names from an earlier get are replaced rather than
			// appended to.
			roles = new Vector();
			while (rolesEnum.hasMoreElements()) {
				roles.add(rolesEnum.nextElement());
			}
			scope = role.getScope();
			type = role.getType();
			return this;
		} catch (Exception e) {
			// Any failure while reading the role, checked or runtime, is printed to standard
			// output and rethrown as a UamsOperationException carrying the nested message.
			String msg = UamsException.getNestedMessage(
				null,
				e);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
	}

	public UamsObject set(UamsObject obj)
		throws UamsIllegalArgumentException, UamsException
	{
		if (!(obj instanceof UamsRole))
			throw new UamsIllegalArgumentException(
				"Unexpected object type in " +
				getClass().getName() +
				".get(UamsObject object) method.");
		
		ACMRole role = (ACMRole)obj;

		// Verification runs before any write, so a view that fails it leaves the target role
		// unchanged.
		verify();

		try {
			role.setScope(scope);
			role.setType(type);
			role.setProperties(props);
			// The target's current names are copied into a list first, so the removals below do
			// not change the enumeration being walked. The target then ends with this view's
			// names: target [a, b] and view [b, c] give [b, c].
			Enumeration e = role.getRoles();
			ArrayList list = new ArrayList();
			while (e.hasMoreElements()) {
				list.add(e.nextElement());
			}
			for (Iterator iter = list.iterator(); iter.hasNext();)
				role.removeRole((String)iter.next());

			for (int i = 0; i < roles.size(); i++)
			{
				role.addRole((String) roles.elementAt(i));
			}
			return obj;
		} catch (Exception e) {
			String msg = UamsException.getNestedMessage(
				null,
				e);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
	}

	public void setName(String name) {
		setRoleID(name);
	}

	public String getName() {
		return getRoleID();
	}

	public Object getProperty(String key) {
		return
			props == null ? null : props.get(key);
	}

	public Object getProperty(String key, Object defaultValue) {
		Object val = props == null ? null : props.get(key);
		return val == null ? defaultValue : val;
	}

	public Object setProperty(String key, Object value) {
		if (props == null)
			props = new UamsProperties();
		return props.put(key, value);
	}

	public Object removeProperty(String key) {
		return
			props == null ? null : props.remove(key);
	}

	public void addRole(String roleName) {
		if (roles == null)
			roles = new Vector();
		roles.add(roleName);
	}

	public void removeRole(String roleName) {
		if (roles != null) {
			roles.remove(roleName);
		}
	}

	public String[] getRoles() {
		Object[] arr = roles.toArray();
		int len = arr == null ? 0 : arr.length;
		String[] strArr = new String[len];
		System.arraycopy(arr, 0, strArr, 0, len);
		return strArr;
	}

	/**
	 * Replaces the whole list and skips null entries, so {"a", null, "b"} gives [a, b]. A null
	 * array leaves the list empty.
	 */
	public void setRoles(String[] roles) {
		if (this.roles == null)
			this.roles = new Vector();
		else
			this.roles.clear();

		int len = roles == null ? 0 : roles.length;
		for (int j = 0; j < len; j++)
			if (roles[j] != null)
				this.roles.add(roles[j]);
	}

	public void clearRoles() {
		if (roles != null) {
			roles.clear();
		}
	}

	public String getScope()
	{
		return scope;
	}

	/**
	 * Returns the scope held before the call; setType likewise returns the previous type.
	 */
	public String setScope(String scope)
	{
		String val = this.scope; 
		this.scope = scope;
		return val;
	}

	public int getType()
	{
		return type;
	}

	public int setType(int type)
	{
		int val = this.type; 
		this.type = type;
		return val;
	}

	/**
	 * Checks run in the order name, scope, type. A view with a null scope and type -1 therefore
	 * fails with "role scope not set", not the type message. Type 0 with a null scope passes the
	 * scope check.
	 */
	public void verify()
			throws UamsVerificationException {
		if (roleID == null) throw new UamsVerificationException("role ID not set");

		// roles of type 0 need no scope
		if (scope == null && type != 0) throw new UamsVerificationException("role scope not set");

		if (type == -1) throw new UamsVerificationException("role type not set");
	}

	/**
	 * The properties and role list get their own clones, so editing the copy does not change this
	 * view. The Vector clone is shallow and shares the name strings.
	 */
	public Object clone()
	throws CloneNotSupportedException
	{
		ACMRoleView that = (ACMRoleView)super.clone();
		that.roleID = roleID;
		that.scope = scope;
		that.type = type;
		that.props = (UamsProperties)(props == null ? null : props.clone());
		that.roles = roles == null ? null : (Vector)roles.clone();
		return that;
	}

	/**
	 * Only the id, scope and type appear here; properties and member roles are left out.
	 */
	public String toString() {
		return
			"Role{" + ROLE_ID + "=" + roleID + ", " +
			SCOPE_ID + " = " + scope + ", " +
			TYPE_ID + " = " + type + "}";
	}
}
